/*
 * JPA repository for green tax details, fetched as a single row per trip book id.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.GreenTaxDetail;

import org.springframework.data.jpa.repository.JpaRepository;

public interface GreenTaxDetailRepository extends JpaRepository<GreenTaxDetail, Long> {

	GreenTaxDetail findByTripBookId(Long tripBookId);

}
