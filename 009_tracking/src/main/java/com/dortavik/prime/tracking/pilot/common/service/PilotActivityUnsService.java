/*
 * Contract for listing activities that had considerable toll or checkpost stoppages during the
 * previous day.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActivityUnsDto;

import java.util.List;

public interface PilotActivityUnsService {

  List<PilotActivityUnsDto> findActivitiesWithExtraStoppageInLastday();
}
