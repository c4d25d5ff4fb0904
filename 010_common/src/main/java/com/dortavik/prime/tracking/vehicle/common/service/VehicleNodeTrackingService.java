package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.events.PrimeEventType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleInfoDTO;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * The tracking rows (one per stop) of trips and non-trips: lookups, saves and the scheduled,
 * estimated and actual times on them.
 */
public interface VehicleNodeTrackingService {

  VehicleNodeTracking getVehicleNodeTracking(Long id);

  /**
   * Active rows of the vehicle at the node with the given stop sequence whose eta is after the
   * given time.
   */
  List<VehicleNodeTracking> getVehicleNodeTrackings(DateTime after, NodeType nodeType, Long nodeId,
      int stopSequence, String vehicleNumber);

  /**
   * Active rows of one journey in stop order.
   */
  List<VehicleNodeTracking> findByJourneyTypeAndJourneyId(JourneyType journeyType, Long journeyId);

  List<VehicleNodeTracking> findByJourneyTypeAndJourneyIdAndNodeTypeAndIsActiveIsTrueOrderByStopSequenceAsc(
      JourneyType journeyType, Long journeyId, NodeType nodeType);

  VehicleNodeTracking getFirstVehicleNodeTracking(JourneyType journeyType, Long journeyId);

  VehicleNodeTracking getFirstPitstopOrClientWarehouseTracking(JourneyType journeyType, Long journeyId);

  VehicleNodeTracking getLastPitstopOrClientWarehouseTracking(JourneyType journeyType, Long journeyId);

  /**
   * The pitstop responsible for the row's node: a pitstop itself, a warehouse's pitstop from the
   * given map, a fuel pump's responsible pitstop.
   */
  Long getResponsiblePitStopId(VehicleNodeTracking vehicleNodeTracking,
      Map<Long, Long> clientWarehouseToPitStopMap);

  VehicleInfoDTO getVehicleInfoDtoFromTrackingId(Long trackingId);

  VehicleNodeTracking save(VehicleNodeTracking vehicleNodeTracking);

  List<VehicleNodeTracking> save(List<VehicleNodeTracking> vehicleNodeTrackings);

  /**
   * Fills scheduled in/out, eta and etd of the rows (in stop order) from the scheduled placement
   * and departure, the distance between stops and the halt at each stop.
   */
  void updateScheduledInOutAndEtaTimings(List<VehicleNodeTracking> vehicleNodeTrackings,
      String vehicleNumber, VehicleType vehicleType, String clientCode,
      DateTime schPlacementTimestamp, DateTime schDepartureTimestamp) throws PrimeException;

  /**
   * Fills the missing actual in/out times of the rows the vehicle has passed, up to and with the
   * row at sequenceReached (the node it has left), none later than now.
   */
  void updateBackFillInOutEtaTime(List<VehicleNodeTracking> vehicleNodeTrackings,
      String vehicleNumber, DateTime placedTimestamp, int sequenceReached);

  /**
   * Records a GPS node-in or node-out of the vehicle at the row's node at the given time.
   */
  void triggerVehicleGpsEvent(VehicleNodeTracking vehicleNodeTracking, PrimeEventType primeEventType,
      DateTime eventTime);

  /**
   * Active rows of one journey in stop order (the order later rows are compared against the ones
   * before them).
   */
  List<VehicleNodeTracking> getStopSequenceOrderedByJourneyTypeAndJourneyId(JourneyType journeyType,
      Long journeyId);

  VehicleNodeTracking getLastVehicleNodeTracking(JourneyType journeyType, Long journeyId);

  /**
   * Index, in the given stop-ordered rows, of the last row the vehicle has reached (actual in
   * time set); null when it has reached none.
   */
  Integer getLastVisitedNodeSequence(List<VehicleNodeTracking> vehicleNodeTrackings);

  /**
   * Active rows at the node of trips that have departed and are not closed.
   */
  List<VehicleNodeTracking> getRunningTripsNodeTrackingByNodeIdAndNodeType(Long nodeId,
      NodeType nodeType);
}
