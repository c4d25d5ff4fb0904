/*
 * Declares two pilot queries: a pilot's last activity, switched by a fromDuty flag, and a
 * yes-or-no check pairing a pilot with a trip.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.app.LastActivityDTO;

public interface CustomQueryService {

  LastActivityDTO findPilotLastActivity(Long pilotId, boolean fromDuty);

  boolean isValidPilotOnboardedForTrip(Long pilotId, Long tripId);
}
