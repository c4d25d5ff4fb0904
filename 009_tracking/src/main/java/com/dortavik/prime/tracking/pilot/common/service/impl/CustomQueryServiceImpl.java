/*
 * Delegates pilot-app queries to PilotAppCustomQueryRepository. The last activity of a trip's
 * primary or non-primary pilot is converted by LastActivityConvertor into the app DTO, and the
 * onboarding check for a pilot on a trip is passed straight through.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.converter.app.LastActivityConvertor;
import com.dortavik.prime.tracking.pilot.common.dto.app.LastActivityCustomDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.LastActivityDTO;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.custom.PilotAppCustomQueryRepository;
import com.dortavik.prime.tracking.pilot.common.service.CustomQueryService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomQueryServiceImpl implements CustomQueryService {

	private static final Logger log = LoggerFactory.getLogger(CustomQueryServiceImpl.class);

	@Autowired
	private PilotAppCustomQueryRepository pilotAppCustomQueryRepository;

	@Override
	public LastActivityDTO findPilotLastActivity(Long tripId, boolean isPrimaryPilot) {
		LastActivityCustomDTO lastActivityCustomDTO = pilotAppCustomQueryRepository.findPilotLastActivity(tripId,
				isPrimaryPilot);
		// The repository row goes through the converter unchanged; what a null row becomes is
		// decided by LastActivityConvertor.
		return LastActivityConvertor.convertFrom(lastActivityCustomDTO);
	}

	@Override
	public boolean isValidPilotOnboardedForTrip(Long pilotId, Long lhtId) {
		return pilotAppCustomQueryRepository.isValidPilotOnboardedForTrip(pilotId, lhtId);
	}

}
