/*
 * Declares reads and updates of LineHaulTrip records: lookup by id, active-only lookups,
 * per-vehicle latest, running, placed, planned or closed trips, and time-window queries on Joda
 * DateTime. It also offers status predicates and first or last pitstop and client warehouse nodes.
 * GenericTripService in this document uses getLineHaulTrip to load a trip named by a trip
 * relation, and getActiveLineHaulTrips to turn journey ids from node trackings into candidate
 * trips.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.vehicle.BasicNodeDTO;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.vehicle.common.dto.PlacementAssuranceDto;
import com.dortavik.prime.tracking.vehicle.common.dto.VehicleTripDetailDto;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public interface LineHaulTripService {

  /**
   * GenericTripService loads relation targets through this method, which applies no active filter,
   * unlike getActiveLineHaulTrip.
   */
  LineHaulTrip getLineHaulTrip(Long tripId);

  LineHaulTrip getActiveLineHaulTrip(Long tripId);

  /**
   * GenericTripService accepts a null or empty result here, but sorts any non-empty list in place,
   * so a returned list must be mutable.
   */
  List<LineHaulTrip> getActiveLineHaulTrips(List<Long> ids);

  Map<Long, LineHaulTrip> getLineHaulTripsMap(List<VehicleNodeTracking> vehicleNodeTrackings);

  VehicleTripDetailDto getLineHaulTripDetail(Long vnTId);

  LineHaulTrip getLatestTripForVehicle(String vehicleNumber);

  /**
   * The same vehicle's next active trip by placement time; null when there is none.
   */
  LineHaulTrip getNextTrip(LineHaulTrip lineHaulTrip);

  LineHaulTrip getLatestTripForVehicleExcludingPlannedTrips(String vehicleNumber);

  LineHaulTrip getRunningTripForVehicle(String vehicleNumber);

  /**
   * Batch form over Vehicle objects, returning a map with String keys.
   */
  Map<String, LineHaulTrip> getLatestTripForVehicles(List<Vehicle> vehicles);

  List<LineHaulTrip> getClosedLineHaulTrips(DateTime startTime, DateTime endTime);

  List<LineHaulTrip> getRunningLineHaulTrips();

  List<LineHaulTrip> getCurrentPlacedOrRunningTrips();

  LineHaulTrip getPlacedOrRunningLineHaulTripForTimestamp(String vehicleNumber, DateTime timestamp);

  LineHaulTrip getLatestRunningOrPlacedOrPlannedTrip(String vehicleNumber);

  List<LineHaulTrip> getAllPlannedTrip(String vehicleNumber);

  LineHaulTrip getLatestRunningOrPlacedTrip(String vehicleNumber);

  List<LineHaulTrip> getCurrentPlannedLineHaulTrips();

  List<LineHaulTrip> getCurrentPlannedLineHaulTrips(String vehicleNumber);

  List<LineHaulTrip> getCurrentPlacedLineHaulTrips();

  /**
   * Both this and getLastFewLinehaulTrips take an int limit; this one restricts the result to
   * closed trips.
   */
  List<LineHaulTrip> getLastClosedLinehaulTrips(String vehicleNumber, int limit);

  LineHaulTrip getLastClosedTrip(String vehicleNumber);

  List<LineHaulTrip> getLastFewLinehaulTrips(String vehicleNumber, int limit);

  List<LineHaulTrip> getClosedTripUpdatedAfter(DateTime updatedAfter);

  /**
   * These four boolean checks sit beside getTripStatus, which returns the TripStatus enum for the
   * same trip.
   */
  boolean isRunning(LineHaulTrip lineHaulTrip);

  boolean isPlanned(LineHaulTrip lineHaulTrip);

  boolean isPlaced(LineHaulTrip lineHaulTrip);

  boolean isClosed(LineHaulTrip lineHaulTrip);

  TripStatus getTripStatus(LineHaulTrip lineHaulTrip);

  List<Long> removeClosedTripIds(List<Long> lineHaulTripIds);

  List<LineHaulTrip> getTripsAfterUpdated(DateTime updatedAfter);

  void deltaUpdateLineHaulTrip(LineHaulTrip lineHaulTrip);

  List<PlacementAssuranceDto> getPlacementAssuranceDtoList();

  BasicNodeDTO getFirstPitstopOrClientWarehouseNodeDto(LineHaulTrip lineHaulTrip);

  BasicNodeDTO getLastPitstopOrClientWarehouseNodeDto(LineHaulTrip lineHaulTrip);

  List<LineHaulTrip> getAllActivePlannedOrPlacedOrRunningTrip(String vehicleNumber);

  List<LineHaulTrip> getPlannedPlacedRunningTripForRouteId(Long id);

  List<LineHaulTrip> getAllPlannedAndPlacedLineHaulTripsForHub(Hub hub);

  Map<Long, String> getOldTripCode(List<LineHaulTrip> lineHaulTrips);
}
