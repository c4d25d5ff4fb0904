/*
 * JPA repository for multiple pickup and delivery details; its finder returns the single active
 * row of a trip book.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.MultiplePickupDeliveryDetail;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MultiplePickupDeliveryDetailRepository extends JpaRepository<MultiplePickupDeliveryDetail, Long> {

	MultiplePickupDeliveryDetail findByTripBookIdAndIsActiveIsTrue(Long tripBookId);
}
