/*
 * Spring Data JPA access to GVW surcharge details.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.GVWSurchargeDetail;

import org.springframework.data.jpa.repository.JpaRepository;

public interface GVWSurchargeDetailRepository extends JpaRepository<GVWSurchargeDetail, Long> {
	
	/**
	 * Returns null when no row carries this trip book id.
	 */
	GVWSurchargeDetail findByTripBookId(Long id);

}
