/*
 * Extends the shared HopPolylineService with polyline lookups between two prime nodes: by node
 * objects, by node type and id, in bulk over node pairs, or by start-end hash codes, each taking a
 * forceRefresh flag. A separate call returns straight-line haversine distances for node pairs as a
 * map keyed by string.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.pilot.common.dto.PrimeNodePair;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface HopPolylineService extends com.dortavik.prime.tracking.common.service.HopPolylineService {

  <T1 extends IPrimeNode, T2 extends IPrimeNode> HopPolylineDto getHopPolyline(T1 startNode,
      T2 endNode, boolean forceRefresh);

  HopPolylineDto getHopPolyline(NodeType startNodeType, Long startNode,
      NodeType endNodeType, Long endNode, boolean forceRefresh);

  List<HopPolylineDto> getHopPolyline(
      Collection<PrimeNodePair> primeNodePairs, boolean forceRefresh);

  Map<String, HopPolylineDto> getByStartEndNodeHashIn(
      List<String> hashCodes, boolean forceRefresh);

  Map<String, Double> getHaversineDistanceMap(List<PrimeNodePair> primeNodePairs);

}
