/*
 * Reads, applies and reverses pilot penalties. It covers app summaries and lists, lookups by
 * penalty type and time, penalties around activity start and deletion, pitstop delays and breach
 * runs, and the events for duties that were not accepted or not reported.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppPenaltyDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppPenaltySummaryDTO;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotAutoAllocationParamsDto;
import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotPenalty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.handover.VehicleAssetHandover;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleNodeTrackingOverrides;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyNotAcceptedEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyNotReportedEvent;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The pilot penalty service, implemented by PilotPenaltyServiceImpl.
 */
public interface PilotPenaltyService {
  /**
   * Both app-facing methods declare InvalidAccessTokenException, and getPilotPenalties takes no
   * pilot argument at all.
   */
  PilotAppPenaltySummaryDTO getPilotPenaltySummary(List<Long> pilotDutyIds) throws InvalidAccessTokenException;
  List<PilotAppPenaltyDTO> getPilotPenalties() throws InvalidAccessTokenException;
  List<PilotAppPenaltyDTO> getPenaltiesByTripId(Long tripId);
  List<PilotAppPenaltyDTO> getPenaltiesByDutyId(Long dutyId);
  void processLateReportedPenalty(PilotDuty pilotDuty);
  /**
   * The time bounds here and in the next method are Long, while
   * getByPilotIdAndPenaltyTypeInAndCreatedTimeBetween takes DateTime, so convert before calling.
   */
  List<PilotPenalty> getPilotPenaltiesByPenaltyTypeAndCreatedTimeBetweenAndIsActiveIsTrue(Long startTime, Long endTime, PenaltyType penaltyType);
  List<PilotPenalty> getPilotPenaltiesByPenaltyTypeAndCreatedTimeBetweenForPilots(Long startTime, Long endTime, PenaltyType penaltyType, List<Long> pilotIds);
  /**
   * Takes a list of penalty types, where the two methods above each take a single type.
   */
  List<PilotPenalty> getByPilotIdAndPenaltyTypeInAndCreatedTimeBetween(DateTime startTime, DateTime endTime, List<PenaltyType> penaltyType, Long pilotId);
  void applyPenaltiesForPilotIndisciplineOnActivityStart(PilotActivity pilotActivity);
  /**
   * The id of the user making the change is passed in, unlike
   * applyPenaltiesForPilotIndisciplineOnActivityStart.
   */
  void processIndisciplinePenaltyOnActivityDelete(PilotActivity pilotActivity, Long userIdResponsibleForChange);
  /**
   * Every lookup arrives as a map filled by the caller; by their names, they are keyed by duty id,
   * vnt id and activity id.
   */
  void takePilotPitstopDelayActions(VehicleNodeTrackingDto tmpDto, PilotActivity x, Map<Long, PilotDuty> pilotDutyIdToDutyMap, Map<Long, List<VehicleNodeTrackingOverrides>> vntIdToOverridesMap, Map<Long, List<VehicleAssetHandover>> vntIdToHandoversMap, Map<Long, List<PilotActivityPlan>> acitivityIdToActivityPlansMap);
  /**
   * Takes a nat and returns a DateTime; the pilot id is passed next to the duty.
   */
  DateTime getNatAfterPenalty(PilotDuty pilotDuty, DateTime nat, Long pilotId);
  /**
   * Overloaded on the event class, so the compile-time type of the argument picks the handler.
   */
  void handleEvent(DutyNotAcceptedEvent event);
  void handleEvent(DutyNotReportedEvent event);
  /**
   * Takes the pilot id and an execution timestamp; the next method does the same for duty not
   * reported.
   */
  void createDutyNotAcceptedEvent(Long pilotId, DateTime executionTimestamp);
  void createDutyNotReportedEvent(Long pilotId, DateTime executionTimestamp);

  /**
   * Penalties after a breach run: each removed activity gets the penalty chosen for it (none for
   * NO_PENALTY or when none was chosen), each deleted duty a NOT_REPORTED penalty.
   */
  void applyPenalties(Map<Long, PenaltyType> activityIdToPenaltyMap, List<Long> removedActivityIds,
      List<PilotDuty> deletedDuties, Long userId, PilotAutoAllocationParamsDto inputParams);
}
