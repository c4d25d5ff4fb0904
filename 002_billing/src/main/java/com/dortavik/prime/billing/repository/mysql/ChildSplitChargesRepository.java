/*
 * Spring Data JPA access to child split charge records.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.ChildSplitCharges;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChildSplitChargesRepository extends JpaRepository<ChildSplitCharges, Long> {
	
	/**
	 * Fetches active charges for many trip books in one IN query; ids with no rows add nothing to
	 * the list.
	 */
	List<ChildSplitCharges> findByTripBookIdInAndIsActiveIsTrue(List<Long> tripBookIds);
	
}
