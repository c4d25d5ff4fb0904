/*
 * Spring Data JPA access to child split custom field values, active rows only.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.ChildSplitCustomField;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChildSplitCustomFieldRepository extends JpaRepository<ChildSplitCustomField, Long> {

	/**
	 * Batch form that covers several trip books in one IN query.
	 */
	List<ChildSplitCustomField> findByTripBookIdInAndIsActiveIsTrue(List<Long> tripBookIds);

	/**
	 * Single trip book form, which returns an empty list rather than null when nothing matches.
	 */
	List<ChildSplitCustomField> findByTripBookIdAndIsActiveIsTrue(Long tripBookId);
	
}
