/*
 * Spring Data repository for MedianTat; the derived Top query returns one active row matching the
 * exact start and end node ids and types, or null when none exists.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.incentive;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.incentive.MedianTat;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MedianTatRepository extends JpaRepository<MedianTat, Long> {

  MedianTat findTopByStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndIsActiveTrue(Long startNodeId, NodeType startNodeType, Long endNodeId, NodeType endNodeType);

}
