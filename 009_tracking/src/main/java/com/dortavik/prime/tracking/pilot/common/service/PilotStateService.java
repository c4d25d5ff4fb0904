package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

/**
 * The pilot state service, implemented by PilotStateServiceImpl.
 */
public interface PilotStateService {
  void updatePilotStatesTable(Long pilotId, PilotCacheObject pilotCacheObject);
}
