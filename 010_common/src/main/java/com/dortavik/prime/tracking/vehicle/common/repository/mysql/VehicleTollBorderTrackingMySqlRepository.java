/*
 * A Spring Data JPA repository whose derived queries load only active tracking rows of one
 * journey.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleTollBorderTracking;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VehicleTollBorderTrackingMySqlRepository extends JpaRepository<VehicleTollBorderTracking, Long> {

    List<VehicleTollBorderTracking> findByJourneyIdAndIsActiveTrueOrderByStopSequenceAsc(Long journeyId);


    /**
     * Returns null if no row matches, and throws if more than one does.
     */
    VehicleTollBorderTracking findByJourneyIdAndNodeIdAndNodeTypeAndIsActiveTrue(Long journeyId, Long nodeId, NodeType nodeType);

    /**
     * Matches the same start/end pair that getUniqueKey joins.
     */
    List<VehicleTollBorderTracking> findByJourneyIdAndStartNodeAndEndNodeAndIsActiveTrueOrderByStopSequence(Long journeyId, String startNode, String endNode);

}
