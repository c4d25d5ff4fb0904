package com.dortavik.prime.tracking.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.maps.common.model.replicagoogle.LatLng;

/**
 * The PrimeNodeService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService
 * extends it, so the one implementation serves both.
 */
public interface PrimeNodeService {
  LatLng getNodeLatLng(Long nodeId, NodeType nodeType);
  String getDisplayStringFromTypeAndId(NodeType nodeType, Long id);
}
