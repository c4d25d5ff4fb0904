/*
 * Declares the validation contract for pilot activity actions. One broad check takes the logged-in
 * user, the duty, the current and next activity, the full activity list, the request and its
 * trigger source. Narrower checks cover whether an activity has started or ended, plan completion,
 * activity start, data on the end event, allocation updates and trip verification. Only the broad
 * action check and the trip-verification check declare InvalidActionException; the
 * allocation-update check returns nothing.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;

import java.util.List;

import org.joda.time.DateTime;

public interface ActivityActionValidation {
  /**
   * Both returns a boolean and declares InvalidActionException, so callers must handle a false
   * result as well as a thrown failure.
   */
  boolean validateAction(
      User loggedInUser,
      PilotDuty pilotDuty,
      PilotActivity pilotActivity,
      PilotActivity nextPilotActivity,
      List<PilotActivity> pilotActivities,
      PilotActionRequestDTO pilotActionRequestDTO,
      HistoryTriggerSource triggerSource)
      throws InvalidActionException;

  boolean checkHasStarted(PilotActivity pilotActivity);

  boolean checkHasEnded(PilotActivity pilotActivity);

  /**
   * planSeq is a primitive int, so a sequence must always be supplied and cannot be null, unlike
   * the boxed arguments elsewhere in this interface.
   */
  boolean checkHasCompletedPlan(
      PilotActivity pilotActivity, List<PilotActivityPlan> plans, int planSeq);

  boolean validateActivityStart(
      final PilotActivity pilotActivity, final List<PilotActivity> pilotActivities);

  /**
   * Returns a PilotActivity rather than a boolean, so the end-event check hands an activity back
   * to the caller.
   */
  PilotActivity validateActivityDataOnActivtyEndEvent(final PilotActivity pilotActivity);

  /**
   * overridePreCheck, the new planned times, the vehicle id and the origin node are all reference
   * types, so any of them may arrive as null.
   */
  void validateUpdateAllocationRequest(
      List<BasicPilotInfoDTO> pilots,
      List<PilotActivity> pilotActivities,
      Boolean overridePreCheck,
      DateTime newPlannedStartTime,
      DateTime newPlannedEndTime,
      Long newVehicleId,
      Long newOriginNode);
  /**
   * Returns nothing; a failed verification can only surface as InvalidActionException.
   */
  void validateTripVerification(PilotActionRequestDTO pilotActionRequestDTO, PilotActivity activity)
      throws InvalidActionException;
}
