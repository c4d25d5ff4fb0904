/*
 * Spring Data JPA access to billing readiness records.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.BillingReadiness;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BillingReadinessRepository extends JpaRepository<BillingReadiness, Long> {
	
	/**
	 * Only rows with isActive true count, and the result is null when none match.
	 */
	BillingReadiness findByTripBookIdAndIsActiveIsTrue(Long tripBookId);

}
