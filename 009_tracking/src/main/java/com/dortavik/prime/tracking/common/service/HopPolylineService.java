/*
 * Three overloads of one polyline lookup: for node objects, for type and id pairs, and for many
 * pairs at once. Each passes a forceRefresh flag through.
 */
package com.dortavik.prime.tracking.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.pilot.common.dto.PrimeNodePair;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;

import java.util.Collection;
import java.util.List;

/**
 * The HopPolylineService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.HopPolylineService
 * extends it, so the one implementation serves both.
 */
public interface HopPolylineService {
  <T1 extends IPrimeNode, T2 extends IPrimeNode> HopPolylineDto getHopPolyline(T1 startNode, T2 endNode, boolean forceRefresh);
  /**
   * Same lookup with each end given as its NodeType and id instead of a node object.
   */
  HopPolylineDto getHopPolyline(NodeType startNodeType, Long startNode, NodeType endNodeType, Long endNode, boolean forceRefresh);
  /**
   * Batch form taking many start and end pairs, with one forceRefresh for all of them.
   */
  List<HopPolylineDto> getHopPolyline(Collection<PrimeNodePair> primeNodePairs, boolean forceRefresh);
}
