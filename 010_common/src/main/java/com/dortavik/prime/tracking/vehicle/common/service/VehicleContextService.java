/*
 * Declares vehicle-context calculations over a trip's ordered tracking rows and live VehicleInfo.
 * These include the reached point on the route polyline, ETAs, the last visited node and
 * waypoints. They also include placement and final availability times. Some methods take no
 * arguments and refresh stored values for whole groups of trips, while the others compute values
 * for one vehicle or trip.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.google.maps.model.LatLng;
import com.dortavik.prime.tracking.pilot.common.dto.eta.ApolloNodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.eta.NewEtaDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.PlacementAndAvailabilityTimeDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleAvailabilityDto;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.vehicle.common.enums.EtaType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripTrack;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.redis.VehicleInfo;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface VehicleContextService {

  /**
   * Takes a reached index plus live vehicle info and returns the index on the polyline the vehicle
   * has reached.
   */
  Integer getVehicleReachedIndexFromPolyline(List<VehicleNodeTracking> tripCompleteTracking,
      Integer reachedIndex, VehicleInfo vehicleInfo);

  void updateVehicleSection();

  List<LatLng> getPolyline(VehicleNodeTracking closedVnt, VehicleNodeTracking openVnt);

  /**
   * Returns ETAs keyed by a String, for the given ETA type and reached index.
   */
  Map<String, NewEtaDTO> getEtaMap(List<VehicleNodeTracking> tripCompleteTracking,
      EtaType etaType, Integer reachedIndex, VehicleInfo vehicleInfo);

  int getLastVisitedNodeSequenceWithContext(List<VehicleNodeTracking> tripCompleteTracking,
      VehicleInfo vehicleInfo);

  VehicleAvailabilityDto getFinalAvailability(String vehicleNumber,
      Boolean hasTripStarted, Boolean hasEndNodePlacement);

  List<ApolloNodeDto> getWayPoints(List<VehicleNodeTracking> tripCompleteTracking, int count);

  DateTime getFinalAvailabilityTimeFromEta(List<VehicleNodeTracking> tripCompleteTracking);

  /**
   * Gives placement and availability together for a vehicle between two nodes, while the method
   * below derives availability from an already known placement time.
   */
  PlacementAndAvailabilityTimeDto getPlacementAndAvailabilityFromEta(String vehicleNumber, VehicleType vehicleType, String departmentCode,
      Long nodeId, Long destinationNodeId);

  DateTime getAvailabilityTimeFromEta(VehicleType vehicleType, String departmentCode,
      Long nodeId, Long destinationNodeId, DateTime placementTime);

  /**
   * Updates one trip's LineHaulTripTrack with final availability and returns it. The no-argument
   * method after it covers all placed and running trips.
   */
  LineHaulTripTrack updateFinalAvailabilityForPlacedAndRunningTrip(LineHaulTrip trip,
      LineHaulTripTrack ltt);

  void updateFinalAvailabilityTimeForPlacedAndRunningTrips();

  void updatePlacementAndFinalAvailabilityTimeForPlannedTrips();

  Boolean getPilotAvailabilityForFutureTrip(String vehicleNumber, Long pilotAllocationId,
      Long currentNodeId, DateTime trackingTime);

  DateTime getManuallyEnteredUnloadTime(String vehicleNumber, Long tripId);
}
