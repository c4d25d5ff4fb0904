/*
 * Declares lookups of stored route polylines between pairs of typed nodes, where a flag lets a
 * missing pair be fetched from Google and stored. The lookups come in single, batch and
 * one-start-node forms.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.PrimeNodePair;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.HopPolyline;

import java.util.Collection;
import java.util.List;

public interface HopPolylineService {

  HopPolyline getByStartNodeAndEndNode(
      NodeType startNodeType, Long startNodeId,
      NodeType endNodeType, Long endNodeId, boolean queryGoogleIfRequired);

  List<HopPolyline> getHopPolylines(Collection<PrimeNodePair> distanceQuery, boolean queryGoogleIfRequired);

  List<HopPolyline> getNearestNodes(NodeType start, Long nodeId, NodeType to, long maxDistanceInMeters);

  List<HopPolyline> getPolylines(NodeType start, Long nodeId, NodeType to);

  /**
   * Unpacks two node objects into type and id, so callers holding nodes reach the same lookup as
   * callers holding raw values.
   */
  default HopPolyline getByStartNodeAndEndNode(IPrimeNode startNode, IPrimeNode endNode,
      boolean queryGoogleIfRequired) {
    return getByStartNodeAndEndNode(startNode.getNodeType(), startNode.getNodeId(),
        endNode.getNodeType(), endNode.getNodeId(), queryGoogleIfRequired);
  }
}
