/*
 * Spring Data repository that fetches HopPolyline rows in bulk by precomputed start-end node hash,
 * or one at a time by start and end node type and id.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.HopPolyline;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface HopPolylineRepository extends JpaRepository<HopPolyline, Long> {

  List<HopPolyline> findByStartEndNodeHashIn(List<String> startEndNodeHashs);

  /**
   * Returns null when no polyline matches, and throws when several do.
   */
  HopPolyline findByStartNodeTypeAndStartNodeIdAndEndNodeTypeAndEndNodeId(NodeType startNodeType, Long startNodeId, NodeType endNodeType, Long endNodeId);

}
