/*
 * Decides which vehicles can be matched to a trip window by checking each vehicle's active pilot
 * mapping and the recorded unavailability of both the vehicle and its pilot. The list overload
 * takes only mappings flagged eligible for allocation. It removes vehicles and pilots that have
 * unavailability overlapping the window and keeps a mapping only when both of its sides survive.
 * The DTO overload runs that check against every active vehicle. isVehicleUnavailable applies the
 * same rules to a single vehicle, taking the window end from the trip closure time that
 * vehicleInternalService returns for the DTO's lht id.
 */
package com.dortavik.prime.tracking.pilot.common.service.primePro.impl;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.VehicleMatchingDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.VehicleUnavailableDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotVehicleMapping;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Unavailability;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleMappingService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleUnavailabilityService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.VehicleMatchingService;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class VehicleMatchingServiceImpl implements VehicleMatchingService {

  @Autowired
  private PilotVehicleMappingService pilotVehicleMappingService;

  @Autowired
  private VehicleService vehicleService;

  @Autowired
  private VehicleInternalService vehicleInternalService;

  @Autowired
  private PilotVehicleUnavailabilityService pilotVehicleUnavailabilityService;

  @Override
  public List<String> getMatchedVehicles(final VehicleMatchingDto vehicleMatchingDto) {
    // A null request returns null, not an empty list.
    if (vehicleMatchingDto != null) {
      List<Vehicle> activeVehicles = vehicleService.getAllActiveVehicles();
      List<String> vehicles = activeVehicles
          .stream()
          .map(Vehicle::getVehicleNumber)
          .collect(Collectors.toList());
      return getMatchedVehicles(vehicles,
          vehicleMatchingDto.getExpectedTripStartTime(),
          vehicleMatchingDto.getExpectedTripClosedTime());
    }
    return null;
  }

  @Override
  public Boolean isVehicleUnavailable(final VehicleUnavailableDto vehicleUnavailableDto) {
    // Starts as TRUE, so every early exit reports the vehicle as unavailable.
    Boolean vehicleUnavailable = Boolean.TRUE;

    if (null == vehicleUnavailableDto || vehicleUnavailableDto.getVehicleNumber() == null)
      return vehicleUnavailable;
    Long expectedTripClosureTime = vehicleInternalService
        .getExpectedTripClosureTime(vehicleUnavailableDto.getLhtId());
    List<PilotVehicleMapping> pilotVehicleMappings = pilotVehicleMappingService
        .getActiveVehiclesForMatching(
            Collections.singletonList(vehicleUnavailableDto.getVehicleNumber()));

    // On an empty mapping list anyMatch is false, so the check below returns TRUE in that case as
    // well.
    boolean isEligibleForAllocation =
        pilotVehicleMappings.stream().anyMatch(PilotVehicleMapping::getIsEligibleForAllocation);

    // Without a mapping eligible for allocation the vehicle is reported as unavailable.
    if (CollectionUtils.isEmpty(pilotVehicleMappings) || !isEligibleForAllocation) {
      return vehicleUnavailable;
    }

    // The pilot to check is taken from the first eligible mapping only.
    PilotVehicleMapping pilotVehicleMapping = pilotVehicleMappings.stream()
        .filter(PilotVehicleMapping::getIsEligibleForAllocation)
        .findFirst().orElse(new PilotVehicleMapping());

    List<Unavailability> vehiclesUnavailabilities =
        pilotVehicleUnavailabilityService.getVehiclesUnavailableForDuration(Collections
                .singletonList(vehicleUnavailableDto.getVehicleNumber()),
            vehicleUnavailableDto.getExpectedTripStartTime(),
            new DateTime(expectedTripClosureTime));

    List<Unavailability> pilotUnavailabilities =
        pilotVehicleUnavailabilityService.getPilotUnavailableForDuration(Collections
                .singletonList(pilotVehicleMapping.getPilotId()),
            vehicleUnavailableDto.getExpectedTripStartTime(),
            new DateTime(expectedTripClosureTime));

    // TRUE if either list is non-empty; e.g. no vehicle unavailability but one pilot
    // unavailability in the window gives TRUE.
    vehicleUnavailable = !(CollectionUtils.isEmpty(vehiclesUnavailabilities)
        && CollectionUtils.isEmpty(pilotUnavailabilities));

    return vehicleUnavailable;
  }

  @Override
  public List<String> getMatchedVehicles(final List<String> vehicles,
      final DateTime expectedTripStartTime, final DateTime expectedTripClosedTime) {
    // The random id is printed in both log lines so the start and result of one call can be paired
    // in logs.
    String uuid = UUID.randomUUID().toString();
    List<String> matchedVehicles = new ArrayList<>();
    log.info("Getting matched vehicles for est {} and ect {} and UUID is {}", expectedTripStartTime,
        expectedTripClosedTime, uuid);
    // Both ends must be present and the close strictly after the start; otherwise the result is an
    // empty list.
    if (expectedTripStartTime != null && expectedTripClosedTime != null
        && expectedTripClosedTime.isAfter(expectedTripStartTime)) {
      List<PilotVehicleMapping> plannedVehiclesForMatching =
          pilotVehicleMappingService.getActiveVehiclesForMatching(vehicles);
      if (!CollectionUtils.isEmpty(plannedVehiclesForMatching)) {
        List<PilotVehicleMapping> eligiblePilotVehicleMapping = plannedVehiclesForMatching.stream()
            .filter(PilotVehicleMapping::getIsEligibleForAllocation)
            .collect(Collectors.toList());
        // Pilots and vehicles are filtered as two separate lists, and the filter below pairs them
        // again through the mappings.
        List<Long> plannedPilots = eligiblePilotVehicleMapping.stream()
            .map(PilotVehicleMapping::getPilotId).collect(Collectors.toList());
        List<String> plannedVehicles = eligiblePilotVehicleMapping.stream()
            .map(PilotVehicleMapping::getVehicleNumber).collect(Collectors.toList());

        List<Long> eligiblePilots = filterUnavailablePilots(plannedPilots, expectedTripStartTime,
            expectedTripClosedTime);
        List<String> eligibleVehicles =
            filterUnavailableVehicles(plannedVehicles, expectedTripStartTime,
                expectedTripClosedTime);

        // A mapping is kept only if both its vehicle and its pilot survived; e.g. with (V1,p1),
        // (V2,p2), (V3,p3), V2 unavailable and p3 unavailable, the result is [V1].
        matchedVehicles = eligiblePilotVehicleMapping.stream().filter(
            x -> eligibleVehicles.contains(x.getVehicleNumber()) && eligiblePilots
                .contains(x.getPilotId())).map(
            PilotVehicleMapping::getVehicleNumber).collect(Collectors.toList());
      }
    }

    log.info("Matched vehicles are {} for UUID {}", matchedVehicles, uuid);
    return matchedVehicles;
  }

  private List<String> filterUnavailableVehicles(List<String> vehicles, DateTime startTime,
      DateTime endTime) {
    // Unavailability rows for vehicles carry the vehicle number as their ref id, which is what
    // lets them be subtracted from the input list.
    List<Unavailability> unavailabilities =
        pilotVehicleUnavailabilityService.getVehiclesUnavailableForDuration(vehicles, startTime,
            endTime);
    if (!CollectionUtils.isEmpty(unavailabilities)) {
      List<String> unavailableVehicles =
          unavailabilities.stream().map(Unavailability::getRefId).collect(Collectors.toList());
      // The subtraction itself is done by CommonUtils.minus; when no unavailability is found, the
      // input list is returned as is.
      return CommonUtils.minus(vehicles, unavailableVehicles);
    }
    return vehicles;
  }

  private List<Long> filterUnavailablePilots(List<Long> pilotIds, DateTime startTime,
      DateTime endTime) {
    List<Unavailability> unavailabilities =
        pilotVehicleUnavailabilityService.getPilotUnavailableForDuration(pilotIds, startTime,
            endTime);
    if (!CollectionUtils.isEmpty(unavailabilities)) {
      // Pilot ref ids are strings parsed with Long.valueOf, so a ref id that is not numeric throws
      // NumberFormatException.
      List<Long> unavailablePilotIds =
          unavailabilities.stream().map(Unavailability::getRefId).map(Long::valueOf)
              .collect(Collectors.toList());
      return CommonUtils.minus(pilotIds, unavailablePilotIds);
    }
    return pilotIds;
  }
}
