/*
 * Contract for assembling one pilot's trip tracking and profile details from an id.
 */
package com.dortavik.prime.tracking.pilot.common.service.primePro;

import com.dortavik.prime.tracking.pilot.common.dto.FoPilotTrackingDTO;

public interface FoPilotTrackingService {

  FoPilotTrackingDTO getTrackingDetails(Long pilotId);
}
