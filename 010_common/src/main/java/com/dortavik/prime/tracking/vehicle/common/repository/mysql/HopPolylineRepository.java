/*
 * Spring Data JPA repository for hop polylines whose queries are derived from method names: lookup
 * by the four node fields, batch lookup by key strings, hops shorter than a distance, and lookup
 * by key pattern.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.HopPolyline;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HopPolylineRepository extends JpaRepository<HopPolyline, Long> {
  HopPolyline findByStartNodeTypeAndStartNodeIdAndEndNodeTypeAndEndNodeId(NodeType startNodeType,
      Long startNodeId, NodeType endNodeType, Long endNodeId);

  /**
   * Each field matches its own collection independently, so results can pair starts and ends never
   * requested together; findByStartEndNodeHashIn matches exact pairs.
   */
  List<HopPolyline> findByStartNodeTypeInAndStartNodeIdInAndEndNodeTypeInAndEndNodeIdIn(
      Collection<NodeType> startNodeType, Collection<Long> startNodeId,
      Collection<NodeType> endNodeType, Collection<Long> endNodeId);

  List<HopPolyline> findByStartEndNodeHashIn(Collection<String> startEndNodeHashes);

  List<HopPolyline> findByStartNodeTypeAndStartNodeIdAndEndNodeTypeAndDistanceInMetersLessThan(
      NodeType startNodeType, Long startNodeId, NodeType endNodeType, long distanceInMeters);

  List<HopPolyline> findByStartEndNodeHashLike(String startEndNodeHashLike);
}
