/*
 * Contract for loading a Pilot by its pilot id.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Pilot;

public interface PilotProfileService {

  Pilot getPilotByPilotId(Long pilotId);

}
