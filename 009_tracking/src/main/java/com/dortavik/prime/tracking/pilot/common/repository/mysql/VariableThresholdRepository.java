/*
 * Reads active VariableThreshold rows for sets of start nodes, end nodes and measured entity
 * types.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.MeasuredEntityType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.VariableThreshold;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VariableThresholdRepository extends JpaRepository<VariableThreshold, Long> {

    /**
     * Each list is an independent IN filter, so pairs are not matched one to one. Start ids 1 and
     * 2 with end ids 3 and 4 also return the 1 to 4 and 2 to 3 thresholds.
     */
    List<VariableThreshold> findByStartNodeIdInAndEndNodeIdInAndMeasuredEntityTypeInAndIsActiveIsTrue(List<Long> startNodeIds,
            List<Long> endNodeIds, List<MeasuredEntityType> measuredEntityType);
}
