/*
 * Declares sending latitude and longitude details to the tracker for a manual pilot action on a
 * duty.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;

public interface TrackerService {

  void sendLatLongDetailsToTrackerForManualAction(Long dutyId, PilotActionRequestDTO pilotActionRequest);

}
