/*
 * Spring Data JPA access to document handling charge details.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.DocumentHandlingChargesDetails;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DocumentHandlingChargesDetailRepository extends JpaRepository<DocumentHandlingChargesDetails, Long>{
	
	/**
	 * Returns null when the trip book has no row; a second row for it makes the query fail.
	 */
	DocumentHandlingChargesDetails findByTripBookId (Long tripBookId);

}
