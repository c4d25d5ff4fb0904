/*
 * Declares a lookup of adjacency records between a source node and a destination node, each
 * identified by node type and id.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeAdjacencyData;

import java.util.List;

public interface NodeAdjacencyDataService {

  List<NodeAdjacencyData> getNodeAdjacencyData(NodeType sourceNodeType, Long sourceNodeId,
      NodeType destinationNodeType, Long destinationNodeId);
}
