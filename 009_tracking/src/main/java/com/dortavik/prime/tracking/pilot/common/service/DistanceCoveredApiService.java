package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.DistanceCoveredDto;
import com.dortavik.prime.tracking.pilot.common.dto.PrimeNodePair;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Nodes are always given as a NodeType and id pair. getDistanceMap keys its results by String
 * rather than by PrimeNodePair, so readers need the key form the implementation builds.
 */
public interface DistanceCoveredApiService {

  /**
   * Gets the distance information for the vehicle between
   * two nodes, details of which are mentioned in the parameters
   */
  DistanceCoveredDto getDistanceCoveredData(String vehicleNumber, NodeType sourceNodeType,
      Long sourceNodeId, NodeType destinationNodeType, Long destinationNodeId,
      Long vehicleNodeTrackingId, DateTime eventStartTime, DateTime eventEndTime);

  /**
   * Returns the distance between the two given nodes.
   */
  Double getDistanceFromLatLng(NodeType sourceNodeType, Long sourceNodeId,
      NodeType destinationNodeType, Long destinationNodeId);

  /**
   * Fetches the distance for a set of given node pairs.
   */
  Map<String, Double> getDistanceMap(List<PrimeNodePair> primeNodePairs);
}
