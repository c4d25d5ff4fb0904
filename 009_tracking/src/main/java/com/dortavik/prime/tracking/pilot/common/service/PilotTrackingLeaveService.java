/*
 * Each method takes a duty or a pilot id, returns nothing, and changes leaves as a side effect;
 * one also takes the duty's activities and another a penalty type.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Leave changes driven by duty events: duty out, pilot report and penalties.
 */
public interface PilotTrackingLeaveService {

  void applyLeaveWhenDutyOutMarkedFromAwayPS(PilotDuty pilotDuty);

  /**
   * giveRest is a Boolean rather than a primitive, so callers can pass null.
   */
  void shiftLeavesOnDutyOut(PilotDuty pilotDuty, List<PilotActivity> activities, Boolean giveRest);

  void updateOverlappingPilotLeaveOnPilotReport(Long pilotId, DateTime reportTimestamp);

  /**
   * Takes only a pilot id and an end timestamp, with no start.
   */
  void createDNGLeaves(Long pilotId, DateTime endTimestamp);

  void preponeLeaveOnPenalty(PilotDuty pilotDuty, PenaltyType penaltyType);

  void extendLeaveOnPenalty(PilotDuty pilotDuty);
}
