/*
 * Looks up one Pilot by its primary key through the Spring Data repository and hands back null,
 * not an empty Optional, when no row matches.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Pilot;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotProfileRepository;
import com.dortavik.prime.tracking.pilot.common.service.PilotProfileService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotProfileServiceImpl implements PilotProfileService {

  @Autowired
  PilotProfileRepository pilotProfileRepository;

  @Override
  public Pilot getPilotByPilotId(Long pilotId) {
    // orElse(null) turns a missing pilot into null instead of an exception, so every caller must
    // check the result before using it.
    return pilotProfileRepository.findById(pilotId).orElse(null);
  }
}
