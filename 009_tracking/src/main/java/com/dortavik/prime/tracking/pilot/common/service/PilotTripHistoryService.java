/*
 * Builds and reads pilot trip history. It updates a PilotTrip from an activity, saves history
 * rows, works out bonus, performance, distances and mileage, and reads history by trip, activity
 * or recency.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.NodeInOutInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PseActionLog;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The pilot trip history service, implemented by PilotTripHistoryServiceImpl.
 */
public interface PilotTripHistoryService {
  /**
   * Declares the broad checked Exception, so callers must catch or rethrow it.
   */
  PilotTrip updatePilotTripHistory(Long activityId, PilotActivity activity) throws Exception;
  List<PilotTripHistory> save(List<PilotTripHistory> histories);
  void calculateAndSaveBonusForTrip(PilotTrip pilotTrip);
  /**
   * Batch form over a map of Long keys to PilotTrip; the single form below it spells its flag as
   * backfill.
   */
  void populatePilotTripPerformance(Map<Long, PilotTrip> pilotTrips, boolean backFill);
  void populatePilotTripPerformance(PilotTrip pilotTrip, boolean backfill);
  /**
   * Picks one PilotAction from the list according to hasLeftNode.
   */
  PilotAction getPilotActionForNode(boolean hasLeftNode, List<PilotAction> pilotActions);
  /**
   * Combines tracking points, pilot action plans and PseActionLog entries for the start and end of
   * a hop into one NodeInOutInfoDto.
   */
  NodeInOutInfoDto getNodeInOutTimes(VehicleNodeTrackingDto startNode, VehicleNodeTrackingDto endNode, PilotTripHistory.PilotDutyTransactionType transactionType, PilotAction leftNodePlan, PilotAction reachedNodePlan, PseActionLog pseStartAction, PseActionLog pseEndAction);
  Integer getCountOfTotalPointsInPilotTrips(List<Long> pilotTripIds);
  List<PilotTripHistory> getByPilotTripIdInAndAndTransactionTypeIn(List<Long> pilotTripIds, List<PilotTripHistory.PilotDutyTransactionType> pilotDutyTransactionTypes);
  /**
   * Two maps over the same activity ids, one for actual distance and one for distance; both hold
   * Double values.
   */
  Map<Long, Double> getActivityIdToActualDistanceMap(List<Long> activityIds);
  Map<Long, Double> getActivityIdToDistanceMap(List<Long> activityIds);
  List<PilotTripHistory> getPilotTripHistoryByTripId(Long pilotTripId);
  Map<Long, List<PilotTripHistory>> getPilotHistoryFromPilotTripIdIn(List<Long> pilotTripIds);
  List<PilotTripHistory> getRecentTripHistory(int size);
  void updatePilotAverageMileage(Long pilotId);
  void updatePilotTripDetail(Long pilotTripId);
  /**
   * calculationComplete is a Boolean, and the span is given as two Joda DateTime values.
   */
  void backfillPilotTrip(Boolean calculationComplete, DateTime start, DateTime end);
  /**
   * Returns a Long, not a DateTime, worked out from the nodes, the vehicle, the client and the
   * departure time.
   */
  Long getEstimatedTat(Long pilotTripId, NodeDto startNode, NodeDto endNode, String vehicleNumber, String vehicleType, String clientCode, DateTime departureTime);
  Double getPilotAverageMileage(Long pilotId, String vehicleType);
}
