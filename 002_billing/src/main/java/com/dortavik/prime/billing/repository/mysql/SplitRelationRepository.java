/*
 * Spring Data JPA access to parent-child trip book split relations, active rows only.
 */
package com.dortavik.prime.billing.repository.mysql;

import com.dortavik.prime.billing.entity.mysql.SplitRelation;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SplitRelationRepository extends JpaRepository<SplitRelation, Long> {
	
	/**
	 * Returns all active children of one parent.
	 */
	List<SplitRelation> findByParentTripBookIdAndIsActiveIsTrue(Long id);

	/**
	 * A child must have at most one active relation, since two would make the query fail.
	 */
	SplitRelation findByChildTripBookIdAndIsActiveIsTrue(Long tripBookId);

    /**
     * Batch form that takes a set of parent ids.
     */
    List<SplitRelation> findByParentTripBookIdInAndIsActiveIsTrue(Set<Long> parentTripBookIds);


}
