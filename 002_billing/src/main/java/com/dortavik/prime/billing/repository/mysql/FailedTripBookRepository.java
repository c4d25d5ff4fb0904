/*
 * Spring Data JPA access to failed trip book records, active rows only.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.FailedTripBook;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FailedTripBookRepository extends JpaRepository<FailedTripBook, String> {

	/**
	 * Matches the entity's id field together with isActive true, and returns null if no active row
	 * matches.
	 */
	FailedTripBook findByIdAndIsActiveIsTrue(Long tripBookId);

	/**
	 * The same lookup, keyed by journey id.
	 */
	FailedTripBook findByJourneyIdAndIsActiveIsTrue(Long journeyId);

}
