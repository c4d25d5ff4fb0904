/*
 * Declares the contract for non-trip journeys of a vehicle. It covers lookups by id, vehicle, time
 * window or tracking list, and creating non-trips and dry runs, which are returned as
 * LinehaulTripDto. It also covers deleting them and shifting their start or end time against their
 * tracking rows. Callers pass vehicle numbers as strings and times as Joda DateTime.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleDryRunCreationDto;
import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.vehicle.common.model.NonTrip;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.transaction.annotation.Transactional;

public interface NonTripService {

  List<NonTrip> getNonTripWithDepartureTimeBetween(String vehicleNumber, DateTime start,
                                                   DateTime end);

  NonTrip getNonTrip(Long id);

  List<NonTrip> getNonTrip(Collection<Long> ids);

  NonTrip getRunningNonTripForVehicle(String vehicleNumber);

  NonTrip getLatestRunningOrPlacedNonTrip(String vehicleNumber);

  List<NonTrip> getNonTrips(String vehicleNumber, VehicleDutyType type, DateTime time);

  NonTrip getNonTripForTimestamp(String vehicleNumber, DateTime time);

  /**
   * Resolves the non-trips behind a list of tracking rows and returns them in a map keyed by a
   * Long.
   */
  Map<Long, NonTrip> getNonTrips(List<VehicleNodeTracking> vehicleNodeTrackings);

  List<NonTrip> getCurrentPlannedNonTrips(String vehicleNumber);

  List<Long> removeClosedNonTripIds(List<Long> nonTripIds);

  /**
   * Creation from a planned trip plus its tracking rows is declared transactional, like
   * createDryRun below.
   */
  @Transactional
  LinehaulTripDto createNonTrip(NonTrip plannedTrip, List<VehicleNodeTracking> trackings)
          throws PrimeException;

  /**
   * Two direct dry-run forms: one takes a single source and destination node, the other takes a
   * list of nodes, and both take a departure time and duty type.
   */
  LinehaulTripDto createDirectDryRun(String vehicleNumber, DateTime nodeDepartureTime,
                                     IPrimeNode sourceNode, IPrimeNode destinationNode, VehicleDutyType dutyType)
          throws PrimeException;

  LinehaulTripDto createDirectDryRun(String vehicleNumber, DateTime nodeDepartureTime,
                                     List<IPrimeNode> sourceNode, VehicleDutyType dutyType)
          throws PrimeException;

  @Transactional
  LinehaulTripDto createDryRun(VehicleDryRunCreationDto dryRunDto) throws PrimeException;

  TripStatus getTripStatus(NonTrip plannedTrip);

  /**
   * Deletion reports its outcome as a boolean, for one trip or for a list.
   */
  boolean deleteNonTrip(NonTrip nonTrip);

  boolean deleteNonTrip(List<NonTrip> trips);

  List<NonTrip> getNonTripWithPlacementTimestampAfter(String vehicleNumber, DateTime updatedDateTime);

  /**
   * Both delay methods take the trip, its tracking rows and the target time, and differ only in
   * whether the start or the end is moved.
   */
  void delayTripForStartTime(NonTrip nonTrip, List<VehicleNodeTracking> vntList, DateTime toDate);

  void delayTripForEndTime(NonTrip nonTrip, List<VehicleNodeTracking> vntList, DateTime toDate);
}
