/*
 * JPA repository for trip detention details; its finder lists the active detention rows of one
 * trip book.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.TripDetentionDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TripDetentionDetailRepository extends JpaRepository<TripDetentionDetail, Long>{

	List<TripDetentionDetail> findByTripBookIdAndIsActiveIsTrue(Long tripBookId);

}
