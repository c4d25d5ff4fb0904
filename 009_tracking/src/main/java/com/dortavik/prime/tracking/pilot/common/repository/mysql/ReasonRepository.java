/*
 * Spring Data lookups for Reason rows with Integer ids, where each custom query returns only rows
 * whose active flag is true.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.ReasonCategory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Reason;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ReasonRepository extends JpaRepository<Reason, Integer> {

    Optional<Reason> findByIdAndIsActiveTrue(Long id);

    /**
     * Matches the exact reason, sub-reason and category together; an empty Optional means no
     * active row has that combination.
     */
    Optional<Reason>
    findByReasonAndSubReasonAndReasonCategoryAndIsActiveTrue(String reason, String subReason, ReasonCategory reasonCategory);

    List<Reason> findByReasonCategoryAndIsActiveTrue(ReasonCategory reasonCategory);

    List<Reason> findAllByIsActiveTrue();
}
