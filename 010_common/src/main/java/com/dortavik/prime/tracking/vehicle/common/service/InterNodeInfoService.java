/*
 * Declares travel-time lookups between a current and a previous node, each given as a NodeType and
 * an id. It offers a boxed Long in milliseconds, a primitive long computed value, and a batch form
 * mapping each PrimeNodePair to milliseconds.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.PrimeNodePair;

import java.util.Collection;
import java.util.Map;

public interface InterNodeInfoService {

  Long getTatBetweenNodeMillis(
      NodeType currentNodeType,
      Long currentNodeId,
      NodeType previousNodeType,
      Long previousNodeId);

  long getComputedTatBetweenNode(
      NodeType currentNodeType,
      Long currentNodeId,
      NodeType previousNodeType,
      Long previousNodeId);

  Map<PrimeNodePair, Long> getTatInMillis(Collection<PrimeNodePair> primeNodePairs);
}
