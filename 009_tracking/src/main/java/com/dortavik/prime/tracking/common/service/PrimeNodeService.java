package com.dortavik.prime.tracking.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.maps.common.model.replicagoogle.LatLng;
import com.dortavik.prime.tracking.common.model.PrimeNode;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;

import java.util.List;
import java.util.Map;

/**
 * The PrimeNodeService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService
 * extends it, so the one implementation serves both.
 */
public interface PrimeNodeService {
  LatLng getNodeLatLng(Long nodeId, NodeType nodeType);
  String getDisplayStringFromTypeAndId(NodeType nodeType, Long id);

  /**
   * The prime_node rows of one node type, keyed "TYPE:nodeId" (e.g. "PITSTOP:42").
   */
  Map<String, PrimeNode> getAllNodeIdTypeToPrimeNodeMap(NodeType nodeType);

  /**
   * Inserts new rows and updates the others.
   */
  List<PrimeNode> save(List<PrimeNode> primeNodes);

  /**
   * The node's coordinates as the Google maps point the tracking.common callers work with.
   */
  default com.google.maps.model.LatLng getNodeLatLng(IPrimeNode node) {
    return toGoogleLatLng(getNodeLatLng(node.getNodeId(), node.getNodeType()));
  }

  /**
   * The same point as a Google maps point; null stays null.
   */
  static com.google.maps.model.LatLng toGoogleLatLng(LatLng latLng) {
    return null == latLng ? null : new com.google.maps.model.LatLng(latLng.lat, latLng.lng);
  }
}
