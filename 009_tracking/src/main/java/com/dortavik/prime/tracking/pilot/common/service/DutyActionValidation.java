/*
 * Declares checks on a PilotDuty and on incoming actions: boolean predicates for confirmed,
 * started and ended states and temperature, and void validators for auto check-in, duty creation
 * and temperature saving. The void validators return nothing, so callers learn of a failed check
 * only through an exception or a side effect.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

import org.joda.time.DateTime;

public interface DutyActionValidation {

  /**
   * The only method here that declares InvalidActionException; the void validators below declare
   * no checked exception.
   */
  boolean validateAction(User user, PilotDuty pilotDuty, PilotActionRequestDTO actionRequest)
      throws InvalidActionException;

  boolean checkHasConfirmed(PilotDuty pilotDuty);

  boolean checkHasStarted(PilotDuty pilotDuty);

  boolean checkHasEnded(PilotDuty pilotDuty);

  boolean pilotDutyTemperatureCheck(PilotDuty pilotDuty);

  void validateAutoCheckInDuty(PilotDuty duty, NodeDto node);

  /**
   * PilotAutoCheckInEvent has no import, so it resolves from this same package.
   */
  void validateAutoCheckIn(PilotAutoCheckInEvent event);

  void validateDutyCreationPermission(Long pilotId);

  void validateDutyCreation(Long pilotId, DateTime dutyDate);

  void validateSaveTemperatureForDuty(Double temperature, PilotDuty todaysDuty);
}
