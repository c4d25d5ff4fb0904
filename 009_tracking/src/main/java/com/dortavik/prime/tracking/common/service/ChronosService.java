package com.dortavik.prime.tracking.common.service;

import com.dortavik.athena.utility.enums.NodeType;

/**
 * The ChronosService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.ChronosService
 * extends it, so the one implementation serves both.
 */
public interface ChronosService {
  boolean isVehicleNearPitstop(String vehicleNumber, Long pitstopId, NodeType nodeType);
}
