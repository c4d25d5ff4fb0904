/*
 * Declares automatic transitions of PilotActivity: completing a planned activity, closing or
 * completing lists of earlier activities, and starting or ending one activity at a given time for
 * a HistoryTriggerSource. The single-activity methods return a boolean and may throw
 * InvalidActionException; the list methods return nothing and declare no checked exception.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;

import java.util.List;

import org.joda.time.DateTime;

public interface DutyAutoActionService {

  boolean autoCompletePlannedActivity(PilotActivity previousActivity)
      throws InvalidActionException;

  void autoCloseActivities(List<PilotActivity> previousActivities);

  void autoCompletePreviousVehicleActivities(List<PilotActivity> previousActivities);

  boolean autoActivityStart(PilotActivity pilotActivity, DateTime dateTime,
      HistoryTriggerSource historyTriggerSource) throws InvalidActionException;

  /**
   * hardUpdate is a boxed Boolean, so null compiles as an argument; autoActivityStart has no such
   * flag.
   */
  boolean autoActivityEnd(PilotActivity pilotActivity, DateTime dateTime,
      HistoryTriggerSource historyTriggerSource, Boolean hardUpdate) throws InvalidActionException;
}
