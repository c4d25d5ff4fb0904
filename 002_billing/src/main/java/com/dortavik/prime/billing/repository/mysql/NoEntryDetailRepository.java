/*
 * Spring Data JPA access to no-entry detail records.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.NoEntryDetail;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NoEntryDetailRepository extends JpaRepository<NoEntryDetail, Long> {
	
		/**
		 * Returns a single result per trip book id, or null when there is none.
		 */
		NoEntryDetail findByTripBookId(Long id);

}
