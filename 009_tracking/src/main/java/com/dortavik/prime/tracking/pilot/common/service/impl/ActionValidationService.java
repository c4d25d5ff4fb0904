/*
 * Abstract base for pilot action validators: subclasses implement validatePilotActivityAction,
 * which may throw InvalidActionException, and can use the package-private helpers here. The
 * helpers check that the action inputs are all present, log the pilot and activity ids, and check
 * that sensor data has coordinates and a recent GPS fix.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.ProcessedSensorData;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ActionValidationService {

  private static final Logger log = LoggerFactory.getLogger(ActionValidationService.class);

  protected abstract void validatePilotActivityAction(
      PilotDutyActionType actionType,
      User pilot,
      PilotDuty duty,
      PilotActionRequestDTO actionRequestDTO)
      throws InvalidActionException;

  boolean validateActionDto(
      PilotDutyActionType actionType,
      User pilot,
      PilotDuty duty,
      PilotActionRequestDTO actionRequestDTO) {
    log.info("Validating action dto");
    // Returns false if any of the four inputs is null; it does not look inside the request.
    return actionType != null
        && pilot != null
        && duty != null
        && actionRequestDTO != null;
  }

  /**
   * Dereferences pilot and the request, so it needs both to be non-null, as checked by
   * validateActionDto.
   */
  void logActionInfo(User pilot, PilotActionRequestDTO actionRequestDTO) {
    log.info(
        "Validating pilot activity action for pilotId {} and activityId {}",
        pilot.getId(),
        actionRequestDTO.getActivityId());
  }

  // Requires coordinates and a GPS fix less than 30 minutes old.
  boolean validateProcessedSensorData(ProcessedSensorData processedSensorData) {
    // The limit is 30 * 60 * 1000 = 1,800,000 ms: a fix 29 minutes old gives 1,740,000 and passes,
    // exactly 30 minutes fails; the GPS timestamp must be non-null, and one ahead of now gives a
    // negative difference and passes.
    return processedSensorData != null
        && processedSensorData.getLatitude() != null
        && processedSensorData.getLongitude() != null
        && DateTime.now().getMillis() - processedSensorData.getGpsTimestamp().getMillis()
            < 30 * 60 * 1000;
  }
}
