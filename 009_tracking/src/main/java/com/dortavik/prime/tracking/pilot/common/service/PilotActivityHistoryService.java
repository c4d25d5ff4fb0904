/*
 * Declares parsing of a pilot activity trigger DTO, which may throw any checked Exception.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotActivityTriggerDto;

public interface PilotActivityHistoryService {

  void parseVehicleActivityHistoryTrigger(PilotActivityTriggerDto dto) throws Exception;
}
