/*
 * Declares operations on unavailability records for pilots and vehicles: adding, approving,
 * updating, ending and deleting entries, two no-argument auto-approve and auto-reject operations,
 * and queries over a time window, the current moment or the future. Pilot queries are keyed by
 * Long pilot ids, except the current-timestamp lookup by empCode, and vehicle queries by vehicle
 * number strings. Several queries combine a vehicle with its mapped pilots, or a pilot with its
 * mapped vehicle.
 */
package com.dortavik.prime.tracking.pilot.common.service.primePro;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.PilotVehicleUnavailabilityDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.AppliedUnavailabilityResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotUnavailabilityDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotUnavailabilityResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.UnavailabilityBlockedResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.UnavailabilityDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.UnavailabilityResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.VehicleUnavailabilityDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.VehicleUnavailabilityResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.unavailability.VehicleUnavailabilityResponse;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityReason;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Unavailability;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

public interface PilotVehicleUnavailabilityService {

  /**
   * Only the pilot variant takes an isOps flag and declares InvalidAccessTokenException, which
   * callers must catch; both add methods take a flag for deleting overlapping entries.
   */
  PilotUnavailabilityResponseDto addPilotUnavailability(
      PilotUnavailabilityDto pilotUnavailabilityDto,
      boolean autoDeleteOverLappingUnavailability,
      boolean isOps)
      throws InvalidAccessTokenException;

  VehicleUnavailabilityResponseDto addVehicleUnavailability(
      VehicleUnavailabilityDto vehicleUnavailabilityDto, boolean autoDeleteOverLappingUnavailability);

  void deleteUnavailability(Long id);

  void approveUnavailability(Long id);

  void autoRejectPreviousUnavailability();

  void autoApproveUnavailability();

  /**
   * Takes the target id separately from the dto and returns the Unavailability model.
   */
  Unavailability updateUnavailability(
      UnavailabilityDto unavailabilityDto, Long id, boolean editMappingDates);

  AppliedUnavailabilityResponseDto getUnavailabilityAndVehicleDetailsForPilot(
      User user);

  UnavailabilityBlockedResponseDto getVehicleUpcomingUnavailability(String vehicleNumber);

  UnavailabilityBlockedResponseDto getPilotUpcomingUnavailability(Long pilotId);

  /**
   * Window bounds are Joda DateTime values, and results come back as a flat list rather than
   * grouped per pilot.
   */
  List<Unavailability> getPilotUnavailableForDuration(
      List<Long> pilotIds, DateTime startTime, DateTime endTime);

  List<Unavailability> getVehiclesUnavailableForDuration(
      List<String> vehicleNumbers, DateTime startTime, DateTime endTime);

  /**
   * Keyed by the UnavailabilityReason enum, so each reason appears at most once.
   */
  Map<UnavailabilityReason, String> getLeaveReason();

  VehicleUnavailabilityResponse getVehicleAndMappedPrimaryPilotsUnavailability(
      String vehicleNumber, DateTime startTime, DateTime endTime);

  List<PilotVehicleUnavailabilityDto> getUnavailabilityForVehicleListOnCurrentTimestamp(
      List<String> vehicleNumbers);

  Unavailability createUpdateVehicleUnavailabilityOnTripReject(
      String vehicleNumber, Integer tripVerificationId);

  Unavailability getVehicleUnavailabilityOnTripReject(String vehicleNumber);

  /**
   * Both current-timestamp lookups return Optional, so callers must handle the empty case instead
   * of null.
   */
  Optional<Unavailability> getVehicleUnavailabilityOnCurrentTimestamp(String vehicleNumber);

  Optional<Unavailability> getPilotUnavailabilityOnCurrentTimestamp(String empCode);

  void markVehicleAvailable(String vehicleNumber);

  List<PilotVehicleUnavailabilityDto> getUnavailabilityForPilotListOnCurrentTimestamp(
      List<Long> pilotIds);

  List<UnavailabilityResponseDto> getAllFutureVehicleAndMappedPilotUnavailability(String vehicleNumber);

  List<UnavailabilityResponseDto> getAllFuturePilotAndMappedVehicleUnavailability(Long pilotId);

  void endOrDeleteUnavailability(Long id);
}
