/*
 * Spring Data JPA access to business development surcharge records.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.BusinessDevelopmentSurcharge;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BDSurchargeDetailRepository extends JpaRepository<BusinessDevelopmentSurcharge, Long> {

	/**
	 * Returns null if no row has this trip book id; two matching rows make the query fail.
	 */
	BusinessDevelopmentSurcharge findByTripBookId(Long id); 
	
}
