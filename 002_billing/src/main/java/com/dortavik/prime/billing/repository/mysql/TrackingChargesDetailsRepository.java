/*
 * Spring Data JPA access to tracking charge details.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.TrackingChargesDetails;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TrackingChargesDetailsRepository extends JpaRepository<TrackingChargesDetails, Long> {
	
	/**
	 * Returns null when the trip book has no row.
	 */
	TrackingChargesDetails findByTripBookId(Long id);

}
