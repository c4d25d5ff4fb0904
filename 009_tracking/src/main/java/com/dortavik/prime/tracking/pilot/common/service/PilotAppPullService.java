package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.response.PilotAppPullResponseDTO;

/**
 * The pilot app pull service, implemented by PilotAppPullServiceImpl.
 */
public interface PilotAppPullService {
  PilotAppPullResponseDTO getPilotTripDetails(Long pilotId);
}
