/*
 * Stores and queries unavailability windows for pilots and vehicles in one table, where each row
 * is keyed by a string refId plus a refType: a pilot's numeric id written as text, or a vehicle
 * number. New windows pass through field validation and, when the latest pilot-vehicle mapping is
 * not COMPLETED, an on-trip check built from planned and in-progress mappings. They are then saved
 * by addUnavailability under a per-ref lock, after an overlap search against PENDING and APPROVED
 * rows. Rows move from PENDING to APPROVED or REJECTED through explicit approval and scheduled
 * auto jobs. Removal is soft, by clearing isActive, and ending a window sets its end to now. The
 * read methods join rows with pilot-vehicle mappings to give combined pilot and vehicle views,
 * over the current instant or a given time window.
 */
package com.dortavik.prime.tracking.pilot.common.service.primePro.impl;

import static com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants.IST;
import static com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityRefType.VEHICLE;
import static com.dortavik.prime.tracking.pilot.common.util.Constants.SYSTEM_USER;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.context.CommonUserContext;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.PilotVehicleUnavailabilityDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.AppliedUnavailabilityResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotUnavailabilityDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotUnavailabilityResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.UnavailabilityBlockedResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.UnavailabilityDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.UnavailabilityLiteResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.UnavailabilityResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.VehicleUnavailabilityDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.VehicleUnavailabilityResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.unavailability.MappedPilotUnavailabilityResponse;
import com.dortavik.prime.tracking.pilot.common.dto.unavailability.VehicleUnavailabilityResponse;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityReason;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityRefType;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityStatus;
import com.dortavik.prime.tracking.pilot.common.enums.app.UnavailabilityError;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotVehicleMappingStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotVehicleMapping;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Unavailability;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.UnavailabilityRepository;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleMappingService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleUnavailabilityService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.Validator;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service whose Lombok-generated constructor is autowired with every final field, including
 * the provider of its own proxy.
 */
@Slf4j
@Service
@AllArgsConstructor(onConstructor = @__({@Autowired}))
public class PilotVehicleUnavailabilityServiceImpl implements PilotVehicleUnavailabilityService {

  // Source of pilot-vehicle mappings by pilot, by vehicle and by mapping status. Its results
  // decide whether the on-trip check runs and which pilot or vehicle is paired in the combined
  // views.
  private final PilotVehicleMappingService pilotVehicleMappingService;
  // Holds every unavailability row. Queries whose names include IsActive skip rows that
  // deleteUnavailability has soft deleted.
  private final UnavailabilityRepository unavailabilityRepository;
  // Returns, as epoch milliseconds, the time until which a planned or in-progress vehicle is taken
  // by a trip, or null when there is none.
  private final VehicleInternalService vehicleInternalService;
  // Gives the logged-in pilot for requests made by a primary pilot.
  private final PilotAppSessionService sessionService;
  // Looks up a pilot by id limited to the caller's vendor code, for requests made on a pilot's
  // behalf.
  private final UserService userService;
  // This bean's own proxy, so that addUnavailability runs under its lock.
  private final ObjectProvider<PilotVehicleUnavailabilityServiceImpl> self;

  // Status names for findUpcomingUnavailability, which takes statuses as strings. PENDING and
  // APPROVED count as upcoming; REJECTED rows never block a new window.
  private static final List<String> upcomingStatuses = Arrays.asList(UnavailabilityStatus.PENDING.name(), UnavailabilityStatus.APPROVED.name());
  // The same two statuses as enum values, for the derived overlap query, which takes the enum
  // type.
  private static final List<UnavailabilityStatus> upcomingUnavailabilityStatuses = Arrays.asList(UnavailabilityStatus.PENDING, UnavailabilityStatus.APPROVED);

  // Creates a pilot window and returns it as a pilot response. The pilot is resolved first, then
  // the DTO is validated, then the trip check runs if it applies, and last the row is saved under
  // the lock. Both branches save the same record; they differ only in whether the on-trip check
  // runs first.
  @Override
  public PilotUnavailabilityResponseDto addPilotUnavailability(final PilotUnavailabilityDto unavailabilityDto,
                                                               boolean isDirectlyApproved, boolean isPrimaryPilot)
      throws InvalidAccessTokenException {
    final User user;
    // Comparing with Boolean.TRUE autoboxes the primitive flag; a primary pilot always acts on
    // their own session identity, whatever pilotId the DTO carries.
    if (TRUE.equals(isPrimaryPilot)) {
      user = sessionService.getSessionPilot();
    } else {
      CommonUserContext commonUserContext = UserContext.current();
      // On-behalf requests read the vendor code from the thread's user context, so a pilot of
      // another vendor is not found by this lookup.
      user = userService.findByIdAndVendorCodeAndIsActive(unavailabilityDto.getPilotId(),
              commonUserContext.getVendorCode());
    }
    // Overwrites the requested id with the resolved user's id, so the checks below and the saved
    // refId all use the same pilot.
    unavailabilityDto.setPilotId(user.getId());
    validatePilotDto(unavailabilityDto);
    validatePilotUnavailabilityDto(unavailabilityDto);
    // Only the most recently created mapping matters. No mapping, or one already COMPLETED, means
    // no vehicle trip can block the pilot, so the else branch skips the trip check.
    final PilotVehicleMapping latestPilotVehicleMapping = pilotVehicleMappingService
        .getLatestCreatedMappingByPilotId(unavailabilityDto.getPilotId());
    if (latestPilotVehicleMapping != null && !PilotVehicleMappingStatus.COMPLETED
        .equals(latestPilotVehicleMapping.getMappingStatus())) {
      final UnavailabilityBlockedResponseDto pilotUpcomingUnavailability =
          getPilotUpcomingUnavailability(user.getId());
      // Example: if the mapped vehicle's trip ends at 18:00 and the pilot asks to start at 16:00,
      // then 18:00 is after 16:00 and VEHICLE_ON_TRIP is thrown. A start of 19:00 passes.
      if (isVehicleOnTrip(pilotUpcomingUnavailability.getVehicleOnTripUnavailability(),
          unavailabilityDto.getStartTime())) {
        throw new PrimeException(UnavailabilityError.VEHICLE_ON_TRIP.name());
      }
      // Called through the proxy from self rather than on this, so the @Locks advice on
      // addUnavailability applies; a plain internal call would skip it.
      final Unavailability unavailability = self.getObject().addUnavailability(unavailabilityDto.getPilotId().toString(),
              UnavailabilityRefType.PILOT,
          UnavailabilityDto.builder().startTime(unavailabilityDto.getStartTime())
                  .endTime(unavailabilityDto.getEndTime()).remarks(unavailabilityDto.getRemarks())
                  .unavailabilityReason(unavailabilityDto.getUnavailabilityReason()).build(), isDirectlyApproved);
      return convertToPilotResponseDto(unavailability);
    } else {
      final Unavailability unavailability = self.getObject().addUnavailability(unavailabilityDto.getPilotId().toString(),
              UnavailabilityRefType.PILOT,
          UnavailabilityDto.builder().startTime(unavailabilityDto.getStartTime())
              .endTime(unavailabilityDto.getEndTime()).remarks(unavailabilityDto.getRemarks())
              .unavailabilityReason(unavailabilityDto.getUnavailabilityReason()).build(), isDirectlyApproved);
      return convertToPilotResponseDto(unavailability);
    }
  }

  // Vehicle counterpart of addPilotUnavailability. The vehicle number is the refId, and the latest
  // mapping is looked up by vehicle rather than by pilot.
  @Override
  public VehicleUnavailabilityResponseDto addVehicleUnavailability(
      final VehicleUnavailabilityDto unavailabilityDto, boolean isDirectlyApproved) {
    // The null checks run before the time checks, because the time checks read the DTO's start and
    // end times.
    validateVehicleDto(unavailabilityDto);
    validateVehicleUnavailabilityDto(unavailabilityDto);
    final PilotVehicleMapping latestPilotVehicleMapping = pilotVehicleMappingService
        .getLatestCreatedMappingByVehicleNumber(unavailabilityDto.getVehicleNumber());
    if (latestPilotVehicleMapping != null && !PilotVehicleMappingStatus.COMPLETED
        .equals(latestPilotVehicleMapping.getMappingStatus())) {
      // The upcoming-unavailability view of this vehicle gives the trip window as the first entry
      // of its on-trip list, which isVehicleOnTrip reads.
      final UnavailabilityBlockedResponseDto vehicleUpcomingUnavailability =
          getVehicleUpcomingUnavailability(unavailabilityDto.getVehicleNumber());
      if (isVehicleOnTrip(vehicleUpcomingUnavailability.getVehicleOnTripUnavailability(),
          unavailabilityDto.getStartTime())) {
        throw new PrimeException(UnavailabilityError.VEHICLE_ON_TRIP.name());
      }
      final Unavailability unavailability = self.getObject().addUnavailability(unavailabilityDto.getVehicleNumber(),
              UnavailabilityRefType.VEHICLE,
          UnavailabilityDto.builder().startTime(unavailabilityDto.getStartTime())
              .endTime(unavailabilityDto.getEndTime()).remarks(unavailabilityDto.getRemarks())
              .unavailabilityReason(unavailabilityDto.getUnavailabilityReason()).build(), isDirectlyApproved);
      return convertToVehicleResponseDto(unavailability);
    } else {
      final Unavailability unavailability = self.getObject().addUnavailability(unavailabilityDto.getVehicleNumber(),
              UnavailabilityRefType.VEHICLE,
          UnavailabilityDto.builder().startTime(unavailabilityDto.getStartTime())
              .endTime(unavailabilityDto.getEndTime()).remarks(unavailabilityDto.getRemarks())
              .unavailabilityReason(unavailabilityDto.getUnavailabilityReason()).build(), isDirectlyApproved);
      return convertToVehicleResponseDto(unavailability);
    }
  }

  // Soft deletes one row by id. A missing row and an already inactive row both give
  // UNAVAILABILITY_DOES_NOT_EXIST, because the lookup only sees active rows.
  @Transactional
  @Override
  public void deleteUnavailability(Long unavailabilityId) {
    Unavailability unavailability = unavailabilityRepository
        .findByIdAndIsActiveIsTrue(unavailabilityId);
    if (unavailability == null) {
      throw new PrimeException(UnavailabilityError.UNAVAILABILITY_DOES_NOT_EXIST.name());
    }
    deleteUnavailability(unavailability);
  }

  // Clearing isActive keeps the row in the table, but every IsActive-filtered lookup stops
  // returning it from then on.
  private void deleteUnavailability(@NotNull Unavailability unavailability) {
    unavailability.setIsActive(FALSE);
    unavailabilityRepository.save(unavailability);
  }

  // Approves any active row whatever its current status, so a REJECTED row can also become
  // APPROVED here.
  @Transactional
  @Override
  public void approveUnavailability(Long unavailabilityId) {
    Unavailability unavailability = unavailabilityRepository
        .findByIdAndIsActiveIsTrue(unavailabilityId);
    if (unavailability == null) {
      throw new PrimeException(UnavailabilityError.UNAVAILABILITY_DOES_NOT_EXIST.name());
    }
    unavailability.setStatus(UnavailabilityStatus.APPROVED);
    unavailability.setApprovedOnTimestamp(DateTime.now());
    // The approver is always the system user here, unlike direct approval in addUnavailability,
    // which records the caller's user id.
    unavailability.setApprovedBy(Constants.SYSTEM_USER);
    unavailabilityRepository.save(unavailability);
  }

  // Rejects PENDING windows whose end has already passed, so they can no longer be approved by
  // autoApproveUnavailability.
  @Override
  public void autoRejectPreviousUnavailability() {
    DateTime dateTime = DateTime.now();
    // An end exactly equal to now also qualifies, since the query uses LessThanEqual.
    List<Unavailability> unavailabilities = unavailabilityRepository.
        findByEndTimestampLessThanEqualAndStatusAndIsActiveIsTrue(dateTime,
            UnavailabilityStatus.PENDING);
    if (CollectionUtils.isEmpty(unavailabilities)) {
      log.info("Unavailability collection is empty");
      return;
    }
    // Only the status changes; timestamps and approver fields stay as they were.
    for (Unavailability unavailability : unavailabilities) {
      unavailability.setStatus(UnavailabilityStatus.REJECTED);
    }
    // All changed rows are written in one saveAll call instead of one save per row.
    unavailabilityRepository.saveAll(unavailabilities);
  }

  // Approves every active PENDING row, whatever its times, so it picks up only what
  // autoRejectPreviousUnavailability has not already turned to REJECTED.
  @Transactional
  @Override
  public void autoApproveUnavailability() {
    List<Unavailability> unavailabilities = unavailabilityRepository.
        findByStatusAndIsActiveIsTrue(UnavailabilityStatus.PENDING);
    if (CollectionUtils.isEmpty(unavailabilities)) {
      log.info("No unavailability exist.");
      return;
    }
    for (Unavailability unavailability : unavailabilities) {
      // Each id is read again by approveUnavailability, which sets the approval time and the
      // system user as approver.
      approveUnavailability(unavailability.getId());
    }
  }

  // Edits the times, reason and remarks of an existing window. It runs the same time, overlap and
  // on-trip rules as creation, but lets the row overlap itself.
  @Override
  public Unavailability updateUnavailability(final UnavailabilityDto unavailabilityDto, Long userId,
                                             boolean isPilotAppRequest) {
    final Unavailability unavailability = unavailabilityRepository
        .findByIdAndIsActiveIsTrue(unavailabilityDto.getId());
    if (unavailability == null) {
      throw new PrimeException(UnavailabilityError.UNAVAILABILITY_DOES_NOT_EXIST.name());
    }
    // Requests from the pilot app may edit only PENDING rows; other callers may also edit APPROVED
    // or REJECTED ones.
    if (isPilotAppRequest) {
      validateStatusIsPending(unavailability);
    }
    // The new times must both lie in the future and be in order, so a window that has already
    // started cannot be edited through this method.
    validateUnavailabilityUpdate(unavailabilityDto);
    // The overlap search matches on refId and status only, not on refType, and it can return the
    // row being edited.
    final List<Unavailability> overLappingUnavailabilityList = unavailabilityRepository
        .findByRefIdAndEndTimestampGreaterThanEqualAndStartTimestampLessThanEqualAndStatusInAndIsActiveIsTrue(
            unavailability.getRefId(),
            unavailabilityDto.getStartTime(), unavailabilityDto.getEndTime(),
            upcomingUnavailabilityStatuses);
    // The clash rules are as follows. No result, or a single result with this row's id, passes.
    // Two results, or one result with another id, throw UNAVAILABILITY_ALREADY_EXIST. For example,
    // editing row 7 when the search returns only row 7 passes; if it returns rows 7 and 9, it
    // throws.
    if (!CollectionUtils.isEmpty(overLappingUnavailabilityList)
        && (overLappingUnavailabilityList.size() > 1
        || !overLappingUnavailabilityList.get(0).getId().equals(unavailability.getId()))) {
      throw new PrimeException(UnavailabilityError.UNAVAILABILITY_ALREADY_EXIST.name());
    }
    if (UnavailabilityRefType.PILOT.equals(unavailability.getRefType())) {
      // With no caller-supplied user id, the pilot is taken from the row's refId. A supplied id
      // takes precedence for the on-trip lookup.
      if (userId == null) {
        userId = Long.valueOf(unavailability.getRefId());
      }
      final UnavailabilityBlockedResponseDto pilotUpcomingUnavailability =
          getPilotUpcomingUnavailability(userId);
      if (isVehicleOnTrip(pilotUpcomingUnavailability.getVehicleOnTripUnavailability(),
          unavailabilityDto.getStartTime())) {
        throw new PrimeException(UnavailabilityError.VEHICLE_ON_TRIP.name());
      }
      return updateAndSave(unavailability, unavailabilityDto);
    } else if (UnavailabilityRefType.VEHICLE.equals(unavailability.getRefType())) {
      final UnavailabilityBlockedResponseDto vehicleUpcomingUnavailability =
          getVehicleUpcomingUnavailability(unavailability.getRefId());
      if (isVehicleOnTrip(vehicleUpcomingUnavailability.getVehicleOnTripUnavailability(),
          unavailabilityDto.getStartTime())) {
        throw new PrimeException(UnavailabilityError.VEHICLE_ON_TRIP.name());
      }
      return updateAndSave(unavailability, unavailabilityDto);
    }
    // A ref type that is neither PILOT nor VEHICLE gets back a new, unsaved, empty Unavailability,
    // and nothing is written.
    return new Unavailability();
  }

  // Copies only the editable fields onto the loaded entity. refId, refType, status and approval
  // fields keep their stored values before it is saved.
  private Unavailability updateAndSave(final Unavailability unavailability,
                                       final UnavailabilityDto unavailabilityDto) {
    unavailability.setStartTimestamp(unavailabilityDto.getStartTime());
    unavailability.setEndTimestamp(unavailabilityDto.getEndTime());
    unavailability.setReason(unavailabilityDto.getUnavailabilityReason());
    unavailability.setRemarks(unavailabilityDto.getRemarks());
    return unavailabilityRepository.save(unavailability);
  }

  // Builds the pilot's screen view: upcoming windows (including rejected ones) and past windows
  // from the last year. It covers both the pilot and the vehicle they are currently driving,
  // merged into one list each and ordered by start time.
  @Override
  public AppliedUnavailabilityResponseDto getUnavailabilityAndVehicleDetailsForPilot(User user) {
    AppliedUnavailabilityResponseDto responseDto = new AppliedUnavailabilityResponseDto();
    List<UnavailabilityResponseDto> appliedUnavailability = new ArrayList<>();
    List<UnavailabilityResponseDto> previousUnavailability = new ArrayList<>();
    // The null check comes after the empty lists are built but before any lookup, so a null user
    // reaches no repository call.
    if (user == null) {
      throw new PrimeException("User is null");
    }
    DateTime currentTime = DateTime.now();
    // Vehicle windows are included only while the pilot has an IN_PROGRESS mapping. The vehicle
    // number in the response is set only in that case.
    PilotVehicleMapping pilotVehicleMapping = pilotVehicleMappingService
        .findByPilotIdAndMappingStatusAndIsActive(user.getId(),
            PilotVehicleMappingStatus.IN_PROGRESS);
    if (pilotVehicleMapping != null) {
      // Unlike the upcoming-statuses field, this list adds REJECTED, so the pilot also sees
      // requests that were turned down.
      List<Unavailability> appliedVehicleUnavailability =
          unavailabilityRepository.findUpcomingUnavailability(pilotVehicleMapping.getVehicleNumber(),
              currentTime.getMillis(),
              Arrays.asList(UnavailabilityStatus.APPROVED.name(), UnavailabilityStatus.PENDING.name(),
                  UnavailabilityStatus.REJECTED.name()),
              UnavailabilityRefType.VEHICLE.name());
      appliedUnavailability.addAll(convert(appliedVehicleUnavailability));
      // The past window runs from exactly one year before now up to now, in epoch milliseconds.
      List<Unavailability> previousVehicleUnavailability =
          unavailabilityRepository.findPreviousUnavailability(pilotVehicleMapping.getVehicleNumber(),
              currentTime.minusYears(1).getMillis(), currentTime.getMillis(),
              UnavailabilityRefType.VEHICLE.name());
      previousUnavailability.addAll(convert(previousVehicleUnavailability));
      responseDto.setVehicleNumber(pilotVehicleMapping.getVehicleNumber());
    }
    List<Unavailability> appliedPilotUnavailability = unavailabilityRepository
        .findUpcomingUnavailability(user.getId().toString(), currentTime.getMillis(),
            Arrays.asList(UnavailabilityStatus.APPROVED.name(), UnavailabilityStatus.PENDING.name(),
                UnavailabilityStatus.REJECTED.name()),
            UnavailabilityRefType.PILOT.name());
    appliedUnavailability.addAll(convert(appliedPilotUnavailability));
    List<Unavailability> previousPilotUnavailability =
        unavailabilityRepository.findPreviousUnavailability(user.getId().toString(),
        currentTime.minusYears(1).getMillis(), currentTime.getMillis(),
        UnavailabilityRefType.PILOT.name());
    previousUnavailability.addAll(convert(previousPilotUnavailability));
    // Vehicle and pilot rows are interleaved by start time. For example, a pilot window at 09:00
    // sorts before a vehicle window at 11:00, whichever list it came from.
    responseDto.setAppliedUnavailabilities(appliedUnavailability.stream()
        .sorted(Comparator.comparing(UnavailabilityDto::getStartTime))
        .collect(Collectors.toList()));
    responseDto.setPreviousUnavailabilities(previousUnavailability.stream()
        .sorted(Comparator.comparing(UnavailabilityDto::getStartTime))
        .collect(Collectors.toList()));
    // The pilot name is set even when there is no mapping and both lists are empty.
    responseDto.setPilotName(user.getNameDetailsFromUser());
    return responseDto;
  }

  // Maps rows to response DTOs in list order. A null or empty input gives an empty, mutable list.
  private List<UnavailabilityResponseDto> convert(
      List<Unavailability> unavailabilities) {
    List<UnavailabilityResponseDto> responseDtos = new ArrayList<>();
    if (!CollectionUtils.isEmpty(unavailabilities)) {
      for (Unavailability unavailability : unavailabilities) {
        UnavailabilityResponseDto dto = new UnavailabilityResponseDto();
        dto.setId(unavailability.getId());
        dto.setStartTime(unavailability.getStartTimestamp());
        dto.setEndTime(unavailability.getEndTimestamp());
        dto.setRemarks(unavailability.getRemarks());
        dto.setUnavailabilityReason(unavailability.getReason());
        dto.setRefId(unavailability.getRefId());
        dto.setRefType(unavailability.getRefType());
        dto.setUnavailabilityStatus(unavailability.getStatus());
        responseDtos.add(dto);
      }
    }
    return responseDtos;
  }

  // Returns a vehicle's upcoming PENDING and APPROVED windows plus a one-element list describing
  // its trip block. A null vehicle number fails fast instead of querying.
  @Override
  public UnavailabilityBlockedResponseDto getVehicleUpcomingUnavailability(String vehicleNumber) {
    if (vehicleNumber == null) {
      throw new PrimeException("Vehicle number is null");
    }
    List<UnavailabilityLiteResponseDto> appliedUnavailability = getUpcomingAppliedUnavailability(
        vehicleNumber, DateTime.now(), upcomingStatuses,
        UnavailabilityRefType.VEHICLE.name());
    // Planned and in-progress mappings are looked up separately. Each gives its vehicle number, or
    // null, to the trip-end lookup.
    final PilotVehicleMapping plannedMapping = pilotVehicleMappingService
        .findByVehicleNumberAndMappingStatusAndIsActive(vehicleNumber,
            PilotVehicleMappingStatus.PLANNED);
    final String plannedVehicleNumber =
        plannedMapping != null ? plannedMapping.getVehicleNumber() : null;
    final PilotVehicleMapping inProgressMapping = pilotVehicleMappingService
        .findByVehicleNumberAndMappingStatusAndIsActive(vehicleNumber,
            PilotVehicleMappingStatus.IN_PROGRESS);
    final String inProgressVehicleNumber =
        inProgressMapping != null ? inProgressMapping.getVehicleNumber() : null;
    final UnavailabilityLiteResponseDto vehicleOnTripUnavailability =
        vehicleOnTripUnavailability(plannedVehicleNumber, inProgressVehicleNumber);
    // The on-trip list always holds exactly one element, which is an empty DTO when no trip
    // applies. isVehicleOnTrip relies on that element's end time.
    return UnavailabilityBlockedResponseDto.builder()
            .appliedUnavailability(appliedUnavailability)
        .vehicleOnTripUnavailability(Collections.singletonList(vehicleOnTripUnavailability))
        .build();
  }

  // Pilot counterpart of getVehicleUpcomingUnavailability. The pilot id is written as text for the
  // refId query, and the mappings are found by pilot instead of by vehicle.
  @Override
  public UnavailabilityBlockedResponseDto getPilotUpcomingUnavailability(Long userId) {
    if (userId == null) {
      throw new PrimeException("User id is null");
    }
    final List<UnavailabilityLiteResponseDto> appliedUnavailability = getUpcomingAppliedUnavailability(
        userId.toString(), DateTime.now(), upcomingStatuses, UnavailabilityRefType.PILOT.name());
    final PilotVehicleMapping plannedMapping = pilotVehicleMappingService
        .findByPilotIdAndMappingStatusAndIsActive(userId, PilotVehicleMappingStatus.PLANNED);
    final String plannedVehicleNumber =
        plannedMapping != null ? plannedMapping.getVehicleNumber() : null;
    final PilotVehicleMapping inProgressMapping = pilotVehicleMappingService
        .findByPilotIdAndMappingStatusAndIsActive(userId, PilotVehicleMappingStatus.IN_PROGRESS);
    final String inProgressVehicleNumber =
        inProgressMapping != null ? inProgressMapping.getVehicleNumber() : null;
    final UnavailabilityLiteResponseDto vehicleOnTripUnavailability =
        vehicleOnTripUnavailability(plannedVehicleNumber, inProgressVehicleNumber);
    return UnavailabilityBlockedResponseDto.builder()
            .appliedUnavailability(appliedUnavailability)
        .vehicleOnTripUnavailability(Collections.singletonList(vehicleOnTripUnavailability))
        .build();
  }

  // Turns the trip end from the vehicle service into a pseudo window, from now to the trip end,
  // marked APPROVED.
  private UnavailabilityLiteResponseDto vehicleOnTripUnavailability(
      String plannedVehicleNumber, String inProgressVehicleNumber) {
    // With neither a planned nor an in-progress vehicle, no remote lookup is made.
    if (plannedVehicleNumber == null && inProgressVehicleNumber == null) {
      return new UnavailabilityLiteResponseDto();
    }
    // The result is epoch milliseconds; null means the vehicle service reports no trip block.
    final Long vehicleOnTripUnavailability =
        vehicleInternalService.getVehicleOnTripUnavailability(plannedVehicleNumber, inProgressVehicleNumber);
    if (vehicleOnTripUnavailability != null) {
      // Example: a returned value for 18:00 gives a window from the current instant to 18:00. Any
      // requested start before 18:00 is then treated as on trip.
      return UnavailabilityLiteResponseDto.builder()
              .startTime(DateTime.now()).endTime(new DateTime(vehicleOnTripUnavailability))
              .status(UnavailabilityStatus.APPROVED).build();
    }
    return new UnavailabilityLiteResponseDto();
  }

  // Loads the upcoming rows for one ref and keeps only their start, end and status. With no rows,
  // the initial empty list is returned.
  private List<UnavailabilityLiteResponseDto> getUpcomingAppliedUnavailability(String refId,
                                                                               DateTime startTime,
                                                                               List<String> statuses,
                                                                               String refType) {
    List<UnavailabilityLiteResponseDto> liteResponseDtos = new ArrayList<>();
    List<Unavailability> upcomingUnavailability = unavailabilityRepository
            .findUpcomingUnavailability(refId, startTime.getMillis(), statuses, refType);
    if (!CollectionUtils.isEmpty(upcomingUnavailability)) {
      liteResponseDtos = upcomingUnavailability.stream()
              .map(x -> UnavailabilityLiteResponseDto.builder()
                      .startTime(x.getStartTimestamp()).endTime(x.getEndTimestamp())
                      .status(x.getStatus()).build()).collect(Collectors.toList());
    }
    return liteResponseDtos;
  }

  // The pilot id is parsed from the text refId with Long.valueOf, so a non-numeric refId raises
  // NumberFormatException. A null row gives null.
  private PilotUnavailabilityResponseDto convertToPilotResponseDto(
      Unavailability unavailability) {
    if (unavailability != null) {
      PilotUnavailabilityResponseDto responseDto = new PilotUnavailabilityResponseDto();
      responseDto.setId(unavailability.getId());
      responseDto.setRefType(unavailability.getRefType());
      responseDto.setPilotId(Long.valueOf(unavailability.getRefId()));
      responseDto.setStartTime(unavailability.getStartTimestamp());
      responseDto.setEndTime(unavailability.getEndTimestamp());
      responseDto.setRemarks(unavailability.getRemarks());
      responseDto.setUnavailabilityStatus(unavailability.getStatus());
      responseDto.setUnavailabilityReason(unavailability.getReason());
      return responseDto;
    }
    return null;
  }

  // Same shape as the pilot conversion, but the refId is copied unchanged as the vehicle number.
  private VehicleUnavailabilityResponseDto convertToVehicleResponseDto(
      final Unavailability unavailability) {
    if (unavailability != null) {
      final VehicleUnavailabilityResponseDto responseDto = new VehicleUnavailabilityResponseDto();
      responseDto.setId(unavailability.getId());
      responseDto.setRefType(unavailability.getRefType());
      responseDto.setVehicleNumber(unavailability.getRefId());
      responseDto.setStartTime(unavailability.getStartTimestamp());
      responseDto.setEndTime(unavailability.getEndTimestamp());
      responseDto.setRemarks(unavailability.getRemarks());
      responseDto.setUnavailabilityStatus(unavailability.getStatus());
      responseDto.setUnavailabilityReason(unavailability.getReason());
      return responseDto;
    }
    return null;
  }

  // Both checks read the captured DTO rather than the lambda argument. Each pairs a predicate with
  // the message for a failed check, and get returns the validated object.
  private PilotUnavailabilityDto validatePilotDto(final PilotUnavailabilityDto pilotUnavailabilityDto) {
    return Validator.of(pilotUnavailabilityDto, true)
        .validate(Function.identity(), x -> null != pilotUnavailabilityDto,
            "Unavailability Dto is null")
        .validate(Function.identity(), x -> null != pilotUnavailabilityDto.getPilotId(),
            "Pilot Id is null").get();
  }

  // Checks that the DTO and its vehicle number are present before any time check reads from the
  // DTO.
  private VehicleUnavailabilityDto validateVehicleDto(
      final VehicleUnavailabilityDto vehicleUnavailabilityDto) {
    return Validator.of(vehicleUnavailabilityDto, true)
        .validate(Function.identity(), x -> null != vehicleUnavailabilityDto,
            "Unavailability Dto is null")
        .validate(Function.identity(), x -> null != vehicleUnavailabilityDto.getVehicleNumber(),
            "Vehicle number is null").get();
  }

  // Checks for edits: the start and end lie after this instant, the end lies after the start, and
  // remarks are present. Comparisons are by instant, so the zone of the reference time plays no
  // part.
  private void validateUnavailabilityUpdate(final UnavailabilityDto unavailabilityDto) {
    final DateTime referenceTime = DateTime.now();
    final DateTime startTimestampIst = unavailabilityDto.getStartTime();
    final DateTime endTimestampIst = unavailabilityDto.getEndTime();
    Validator.of(unavailabilityDto, true)
        .validate(Function.identity(), x -> startTimestampIst.isAfter(referenceTime.getMillis()),
            "Start Time should be after current time")
        .validate(Function.identity(), x -> endTimestampIst.isAfter(referenceTime.getMillis()),
            "End Time should be after current time")
        .validate(Function.identity(), x -> endTimestampIst.isAfter(startTimestampIst),
            "End Time should be after start time")
        .validate(Function.identity(), x -> null != unavailabilityDto.getRemarks(),
            "Remarks is null").get();
  }

  // Only PENDING rows pass; the message names the two statuses that are refused.
  private void validateStatusIsPending(final Unavailability originalUnavailability) {
    Validator.of(originalUnavailability, true)
        .validate(Function.identity(), o1 -> UnavailabilityStatus.PENDING.equals(o1.getStatus()),
            "APPROVED / REJECTED unavailability can not be modified").get();
  }

  // Same four time and remarks rules as the update check. Moving the reference time into the IST
  // zone does not change the instant that isAfter compares.
  private VehicleUnavailabilityDto validateVehicleUnavailabilityDto(
      final VehicleUnavailabilityDto vehicleUnavailabilityDto) {
    final DateTime referenceTime = DateTime.now().withZone(IST);
    final DateTime startTimestampIst = vehicleUnavailabilityDto.getStartTime();
    final DateTime endTimestampIst = vehicleUnavailabilityDto.getEndTime();
    return Validator.of(vehicleUnavailabilityDto, true)
        .validate(Function.identity(), x -> startTimestampIst.isAfter(referenceTime.getMillis()),
            "Start Time should be after current time")
        .validate(Function.identity(), x -> endTimestampIst.isAfter(referenceTime.getMillis()),
            "End Time should be after current time")
        .validate(Function.identity(), x -> endTimestampIst.isAfter(startTimestampIst),
            "End Time should be after start time")
        .validate(Function.identity(), x -> null != vehicleUnavailabilityDto.getRemarks(),
            "Remarks is null").get();
  }

  // Pilot counterpart of the vehicle check. For example, at 10:00 a start of 09:30 fails the first
  // rule, and a start of 11:00 with an end of 10:30 fails the third.
  private PilotUnavailabilityDto validatePilotUnavailabilityDto(
      final PilotUnavailabilityDto pilotUnavailabilityDto) {
    final DateTime referenceTime = DateTime.now().withZone(IST);
    final DateTime startTimestamp = pilotUnavailabilityDto.getStartTime();
    final DateTime endTimestamp = pilotUnavailabilityDto.getEndTime();
    return Validator.of(pilotUnavailabilityDto, true)
        .validate(Function.identity(), x -> startTimestamp.isAfter(referenceTime.getMillis()),
            "Start Time should be after current time")
        .validate(Function.identity(), x -> endTimestamp.isAfter(referenceTime.getMillis()),
            "End Time should be after current time")
        .validate(Function.identity(), x -> endTimestamp.isAfter(startTimestamp),
            "End Time should be after start time")
        .validate(Function.identity(), x -> null != pilotUnavailabilityDto.getRemarks(),
            "Remarks is null").get();
  }

  // The lock key joins the ref type name to the refId. For example, VEHICLE and KA01 give
  // VEHICLEKA01, so two concurrent adds for the same ref are serialized between the overlap check
  // and the save.
  @Locks({
      @Lock(ns = LockNamespace.UNAVAILABILITY_REF_ID_REF_TYPE, key = "#{#args[1].name().concat(#args[0])}")
  })
  public Unavailability addUnavailability(final String refId, final UnavailabilityRefType refType,
      final UnavailabilityDto unavailabilityDto, boolean isDirectlyApproved) {
    // The overlap test is end at or after the new start, and start at or before the new end.
    // Example: an existing 10:00-12:00 window and a new 12:00-14:00 request match, so touching
    // windows count as overlapping.
    final List<Unavailability> overLappingUnavailabilityList = unavailabilityRepository
        .findByRefIdAndEndTimestampGreaterThanEqualAndStartTimestampLessThanEqualAndStatusInAndIsActiveIsTrue(
            refId,
            unavailabilityDto.getStartTime(), unavailabilityDto.getEndTime(),
            upcomingUnavailabilityStatuses);
    // Any overlap at all rejects the new row, because there is no existing row to exclude as there
    // is in updateUnavailability.
    if (!CollectionUtils.isEmpty(overLappingUnavailabilityList)) {
      throw new PrimeException(UnavailabilityError.UNAVAILABILITY_ALREADY_EXIST.name());
    }
    // The builder sets neither status nor isActive; status is chosen just below.
    final Unavailability unavailability = Unavailability.builder()
        .refId(refId).refType(refType).startTimestamp(unavailabilityDto.getStartTime())
        .endTimestamp(unavailabilityDto.getEndTime()).reason(unavailabilityDto.getUnavailabilityReason())
        .remarks(unavailabilityDto.getRemarks()).build();
    // Direct approval stamps the time and the current context user's id. Otherwise the row waits
    // as PENDING for approval or the auto jobs.
    if (isDirectlyApproved) {
      unavailability.setStatus(UnavailabilityStatus.APPROVED);
      unavailability.setApprovedOnTimestamp(DateTime.now());
      unavailability.setApprovedBy(UserContext.current().getUserId());
    } else {
      unavailability.setStatus(UnavailabilityStatus.PENDING);
    }
    return unavailabilityRepository.save(unavailability);
  }

  // Reads only the first element of the on-trip list. An empty list or a missing end time means no
  // trip. Otherwise the request is blocked when the trip ends strictly after the requested start,
  // so a start exactly at the trip end is allowed.
  private boolean isVehicleOnTrip(
      final List<UnavailabilityLiteResponseDto> vehicleOnTripUnavailability,
      final DateTime startTime) {
    if (CollectionUtils.isEmpty(vehicleOnTripUnavailability)
        || vehicleOnTripUnavailability.get(0).getEndTime() == null) {
      return false;
    }
    final UnavailabilityLiteResponseDto unavailabilityLiteResponseDto = vehicleOnTripUnavailability
        .get(0);
    return unavailabilityLiteResponseDto.getEndTime().isAfter(startTime);
  }

  // Pilot ids are turned into text because refId is a string column; the repository does the
  // time-range match in epoch milliseconds.
  @Override
  public List<Unavailability> getPilotUnavailableForDuration(
      List<Long> pilotIds, DateTime startTime, DateTime endTime) {
    List<String> refId =
        pilotIds.stream().map(Object::toString).collect(Collectors.toList());
    return unavailabilityRepository
        .findUnavailableForDuration(refId, startTime.getMillis(), endTime.getMillis());
  }

  // Vehicle numbers are already refIds, so they are passed through unchanged.
  @Override
  public List<Unavailability> getVehiclesUnavailableForDuration(
      List<String> vehicles, DateTime startTime, DateTime endTime) {
    return unavailabilityRepository
        .findUnavailableForDuration(vehicles, startTime.getMillis(),
            endTime.getMillis());
  }

  // Maps each reason constant to its display text, giving one entry per enum value in a HashMap
  // with no set order.
  @Override
  public Map<UnavailabilityReason, String> getLeaveReason() {
    Map<UnavailabilityReason, String> reason = new HashMap<>();
    UnavailabilityReason[] values = UnavailabilityReason.values();
    for (UnavailabilityReason unavailabilityReason : values) {
      reason.put(unavailabilityReason, unavailabilityReason.getReason());
    }
    return reason;
  }

  // Gives the vehicle's own approved windows in the range, and for each pilot mapped to it in that
  // range, that pilot's approved windows during the part of the mapping inside the range.
  @Override
  public VehicleUnavailabilityResponse getVehicleAndMappedPrimaryPilotsUnavailability(
      final String vehicleNumber,
      final DateTime startTime,
      final DateTime endTime) {
    return VehicleUnavailabilityResponse.builder()
        .vehicleNumber(vehicleNumber)
        .startTime(startTime)
        .endTime(endTime)
        .vehicleUnavailability(getVehicleUnavailability(vehicleNumber, startTime, endTime))
        .mappedPilotUnavailability(getMappedPilotUnavailabilityForVehicle(vehicleNumber, startTime, endTime))
        .build();
  }

  // Reuses the batch query with a one-element ref list. Rows are mapped to the
  // unavailability-package DTO, which carries no id or status.
  private List<com.dortavik.prime.tracking.pilot.common.dto.unavailability.UnavailabilityDto> getVehicleUnavailability(
      final String vehicleNumber,
      final DateTime startTime,
      final DateTime endTime) {
    return unavailabilityRepository.findApprovedUnavailabilityBetween(
        UnavailabilityRefType.VEHICLE,
        Collections.singletonList(vehicleNumber),
        startTime,
        endTime
    ).stream()
        .map(this::convertToUnavailabilityDto)
        .collect(Collectors.toList());
  }

  // Clips each mapping to the range first, so a pilot's windows are matched only against the time
  // the pilot actually held the vehicle inside the range.
  private List<MappedPilotUnavailabilityResponse> getMappedPilotUnavailabilityForVehicle(final String vehicleNumber,
                                                                                         final DateTime startTime,
                                                                                         final DateTime endTime) {
    final List<PilotVehicleMapping> mappings = pilotVehicleMappingService.getPilotsMappedToVehicleBetween(
        vehicleNumber,
        startTime,
        endTime
    ).stream()
        .map(pvm -> truncatePilotVehicleMappingToTimeframe(pvm, startTime, endTime))
        .collect(Collectors.toList());

    // One pilot can appear more than once if they had several mappings in the range; their rows
    // are fetched once and shared.
    final List<String> pilotIDs = mappings.stream()
        .map(PilotVehicleMapping::getPilotId)
        .map(String::valueOf)
        .collect(Collectors.toList());

    // With no mapped pilots the second query is skipped and an empty list is returned.
    if (pilotIDs.isEmpty()) {
      return Collections.emptyList();
    }

    // Rows are grouped by refId parsed back to Long, so the keys match the Long pilot ids of the
    // mappings.
    final Map<Long, List<Unavailability>> pilotIdToUnavailability =
        unavailabilityRepository
            .findApprovedUnavailabilityBetween(UnavailabilityRefType.PILOT, pilotIDs, startTime, endTime)
            .stream()
            .collect(Collectors.groupingBy(unav -> Long.valueOf(unav.getRefId())));
    // Each mapping gives one response, even with no windows; such pilots get an empty list from
    // getOrDefault.
    return mappings.stream()
        .map(pvm -> getMappedPilotUnavailability(pvm, pilotIdToUnavailability.getOrDefault(pvm.getPilotId(),
            Collections.emptyList())))
        .collect(Collectors.toList());
  }

  // Clips a mapping to the range. A mapping already inside the range is returned as the same
  // object. Otherwise a new, unsaved copy is built, carrying only pilot, vehicle, times, status
  // and eligibility.
  private PilotVehicleMapping truncatePilotVehicleMappingToTimeframe(final PilotVehicleMapping mapping,
                                                                     final DateTime startTime,
                                                                     final DateTime endTime) {
    // An open-ended mapping, with a null end, is always clipped so that the overlap filter below
    // has an end time to compare.
    if (mapping.getMappedStartTime().isBefore(startTime) ||
        mapping.getMappedEndTime() == null ||
        mapping.getMappedEndTime().isAfter(endTime)) {
      // Example: a range of 10:00-18:00 and a mapping from 08:00 with no end give a clipped
      // mapping of 10:00-18:00. A mapping of 12:00-14:00 is returned unchanged.
      final DateTime mappedStartTime = TimeUtilsPrime.maxDateTime(mapping.getMappedStartTime(), startTime);
      final DateTime mappedEndTime = mapping.getMappedEndTime() == null
          ? endTime
          : TimeUtilsPrime.minDateTime(mapping.getMappedEndTime(), endTime);
      return PilotVehicleMapping.builder()
          .pilotId(mapping.getPilotId())
          .vehicleNumber(mapping.getVehicleNumber())
          .mappedStartTime(mappedStartTime)
          .mappedEndTime(mappedEndTime)
          .mappingStatus(mapping.getMappingStatus())
          .isEligibleForAllocation(mapping.getIsEligibleForAllocation())
          .build();

    }
    return mapping;
  }

  // Pairs the clipped mapping's pilot and times with the pilot's windows that fall inside it.
  private MappedPilotUnavailabilityResponse getMappedPilotUnavailability(final PilotVehicleMapping pvm,
                                                                         final List<Unavailability> pilotUnavailability) {
    return new MappedPilotUnavailabilityResponse(pvm.getPilotId(), pvm.getMappedStartTime(), pvm.getMappedEndTime(),
        getUnavailabilityDuringMapping(pvm, pilotUnavailability));
  }

  private List<com.dortavik.prime.tracking.pilot.common.dto.unavailability.UnavailabilityDto> getUnavailabilityDuringMapping(
      final PilotVehicleMapping pvm,
      final List<Unavailability> pilotUnavailability
  ) {
    // Keeps windows that overlap the mapping strictly. For a mapping of 10:00-14:00, a window of
    // 14:00-15:00 is dropped because its start is not before 14:00, while 13:00-15:00 is kept.
    return pilotUnavailability.stream()
        .filter(unav -> unav.getStartTimestamp().isBefore(pvm.getMappedEndTime()))
        .filter(unav -> unav.getEndTimestamp().isAfter(pvm.getMappedStartTime()))
        .map(this::convertToUnavailabilityDto)
        .collect(Collectors.toList());
  }

  // Builds the unavailability-package DTO, which shares its simple name with the imported app DTO
  // and so is written with its full name.
  private com.dortavik.prime.tracking.pilot.common.dto.unavailability.UnavailabilityDto convertToUnavailabilityDto(
      final Unavailability va) {
    return com.dortavik.prime.tracking.pilot.common.dto.unavailability.UnavailabilityDto.builder()
        .refId(va.getRefId())
        .refType(va.getRefType())
        .startTime(va.getStartTimestamp())
        .endTime(va.getEndTimestamp())
        .remarks(va.getRemarks())
        .unavailabilityReason(va.getReason())
        .build();
  }

  // The in-progress mappings are keyed by vehicle number, which lets the shared helper pair each
  // vehicle with its current pilot.
  @Override
  public List<PilotVehicleUnavailabilityDto> getUnavailabilityForVehicleListOnCurrentTimestamp(
      final List<String> vehicleNumbers) {

    final Map<String, PilotVehicleMapping> pilotVehicleMappingMap =
        pilotVehicleMappingService.getInProgressPilotVehicleMappingForVehicleNumbers(vehicleNumbers);
    log.debug("pvm map: {}", pilotVehicleMappingMap);
    return getUnavailabilityOnCurrentTimestamp(vehicleNumbers, pilotVehicleMappingMap);
  }

  // An empty or null id list returns early. Otherwise only pilots with an in-progress mapping give
  // results, one per mapped vehicle.
  @Override
  public List<PilotVehicleUnavailabilityDto> getUnavailabilityForPilotListOnCurrentTimestamp(final List<Long> pilotIds) {
    if(CollectionUtils.isEmpty(pilotIds)) {
      return Collections.emptyList();
    }

    final Map<String, PilotVehicleMapping> pilotVehicleMappingMap =
        pilotVehicleMappingService.getInProgressPilotVehicleMappingForPilotIds(pilotIds);
    log.debug("pvm map: {}", pilotVehicleMappingMap);
    // The map's keys are vehicle numbers, so the result lists vehicles, and pilots without an
    // in-progress mapping do not appear.
    return getUnavailabilityOnCurrentTimestamp(new ArrayList<>(pilotVehicleMappingMap.keySet()), pilotVehicleMappingMap);
  }

  // For each vehicle number, in input order, reports the approved window covering this instant, if
  // any, and the same for its currently mapped pilot.
  private List<PilotVehicleUnavailabilityDto> getUnavailabilityOnCurrentTimestamp(
      final List<String> vehicleNumbers,
      final Map<String, PilotVehicleMapping> pilotVehicleMappingMap
  ) {

    log.debug("Vehicle numbers in req {}", vehicleNumbers);
    if (CollectionUtils.isEmpty(vehicleNumbers)) {
      return Collections.emptyList();
    }
    // One instant is used for both queries, so the vehicle and pilot results describe the same
    // moment.
    final DateTime currentTimestamp = DateTime.now();

    // Both bounds are strict: a window must have started before now and end after now. If two such
    // rows share a refId, toMap throws IllegalStateException.
    final Map<String, Unavailability> vehicleUnavailabilityMap = unavailabilityRepository
        .findByStartTimestampBeforeAndEndTimestampAfterAndRefIdInAndRefTypeAndStatusAndIsActive(
            currentTimestamp,
            currentTimestamp,
            vehicleNumbers,
            UnavailabilityRefType.VEHICLE,
            UnavailabilityStatus.APPROVED,
            TRUE
        ).stream()
        .collect(Collectors.toMap(Unavailability::getRefId, Function.identity()));
    log.debug("vehicleUnavailabilityMap: {}", vehicleUnavailabilityMap);

    // Get pilot ids
    final List<String> pilotIds = pilotVehicleMappingMap.values()
        .stream()
        .map(PilotVehicleMapping::getPilotId)
        .map(Object::toString)
        .collect(Collectors.toList());

    // Keys are the pilot ids parsed back to Long, to match the Long id taken from each mapping
    // below.
    final Map<Long, Unavailability> pilotIdToUnavailabilityMap = unavailabilityRepository
        .findByStartTimestampBeforeAndEndTimestampAfterAndRefIdInAndRefTypeAndStatusAndIsActive(
            currentTimestamp,
            currentTimestamp,
            pilotIds,
            UnavailabilityRefType.PILOT,
            UnavailabilityStatus.APPROVED,
            TRUE
        ).stream()
        .collect(Collectors.toMap(unavailability -> Long.valueOf(unavailability.getRefId()), Function.identity()));
    log.debug("pilotIdToUnavailabilityMap: {}", pilotIdToUnavailabilityMap);

    // Every requested vehicle gets an entry, with only its number set when no window covers now.
    return vehicleNumbers.stream().map(vehicleNumber -> {
      final PilotVehicleUnavailabilityDto pilotVehicleUnavailabilityDto = new PilotVehicleUnavailabilityDto();

      // Getting vehicle Unavailability info
      final VehicleUnavailabilityDto vehicleUnavailabilityDto = new VehicleUnavailabilityDto();
      vehicleUnavailabilityDto.setVehicleNumber(vehicleNumber);
      final Unavailability vehicleUnavailability = vehicleUnavailabilityMap.get(vehicleNumber);
      setVehicleUnavailabilityFields(vehicleUnavailabilityDto, vehicleUnavailability);

      pilotVehicleUnavailabilityDto.setVehicleUnavailabilityDto(vehicleUnavailabilityDto);
      final PilotVehicleMapping pilotVehicleMapping =
          pilotVehicleMappingMap.get(vehicleNumber);

      // Without an in-progress mapping, the pilot part of the entry is left unset.
      if (pilotVehicleMapping != null) {
        // Getting pilot unavailability info
        final Long pilotId = pilotVehicleMapping.getPilotId();
        final PilotUnavailabilityDto pilotUnavailabilityDto = new PilotUnavailabilityDto();
        pilotUnavailabilityDto.setPilotId(pilotId);
        final Unavailability pilotUnavailability = pilotIdToUnavailabilityMap.get(pilotId);
        setPilotUnavailabilityFields(pilotUnavailabilityDto, pilotUnavailability);

        pilotVehicleUnavailabilityDto.setPilotUnavailabilityDto(pilotUnavailabilityDto);
      }
      log.debug("pilotVehicleUnavailabilityDto: {}", pilotVehicleUnavailabilityDto);
      return pilotVehicleUnavailabilityDto;
    }).collect(Collectors.toList());
  }

  // Keeps one running trip-rejection block per vehicle. The newest active block by end time is
  // extended if it covers now; otherwise a new approved block is created from now.
  @Override
  public Unavailability createUpdateVehicleUnavailabilityOnTripReject(
      final String vehicleNumber, final Integer unavailabilityHours) {
    final UnavailabilityReason unavailabilityReason = UnavailabilityReason.ALLOCATED_TRIP_REJECTION;
    Unavailability unavailability =
        unavailabilityRepository.findTopByRefIdAndRefTypeAndReasonAndIsActiveTrueOrderByEndTimestampDesc(
        vehicleNumber, VEHICLE, unavailabilityReason);
    // Example: with 4 hours at 10:00, the end becomes 14:00. A running block of 09:00-16:00 would
    // have its end moved back to 14:00, since the end is replaced rather than maximised.
    final DateTime endTimestamp = DateTime.now().plusHours(unavailabilityHours);
    if(Objects.isNull(unavailability)) {
      final Unavailability newUnavailability = createTripRejectUnavailability(
          vehicleNumber, VEHICLE, endTimestamp, unavailabilityReason);
      return unavailabilityRepository.save(newUnavailability);
    }

    // A block that has already ended, or has not started yet, is left alone and a new one is
    // created beside it.
    if(unavailability.getEndTimestamp().isAfterNow() && unavailability.getStartTimestamp().isBeforeNow()) {
      unavailability.setEndTimestamp(endTimestamp);
      return unavailabilityRepository.save(unavailability);
    }

    final Unavailability newUnavailability = createTripRejectUnavailability(
        vehicleNumber, VEHICLE, endTimestamp, unavailabilityReason);
    return unavailabilityRepository.save(newUnavailability);
  }

  // Returns the newest active trip-rejection row for the vehicle, by end time, whether it is past,
  // current or future, or null when there is none.
  @Override
  public Unavailability getVehicleUnavailabilityOnTripReject(final String vehicleNumber) {
    final UnavailabilityReason unavailabilityReason = UnavailabilityReason.ALLOCATED_TRIP_REJECTION;
    Unavailability unavailability =
        unavailabilityRepository.findTopByRefIdAndRefTypeAndReasonAndIsActiveTrueOrderByEndTimestampDesc(
            vehicleNumber, VEHICLE, unavailabilityReason);

    return unavailability;
  }

  // Builds an already approved row that starts now. The remarks are the reason's constant name,
  // and the approver is the system user.
  private Unavailability createTripRejectUnavailability(
      final String vehicleNumber, final UnavailabilityRefType unavailabilityRefType,
      final DateTime endTimestamp, final UnavailabilityReason unavailabilityReason) {
    return Unavailability.builder()
            .refId(vehicleNumber)
            .refType(unavailabilityRefType)
            .startTimestamp(DateTime.now())
            .endTimestamp(endTimestamp)
            .reason(unavailabilityReason)
            .remarks(unavailabilityReason.name())
            .status(UnavailabilityStatus.APPROVED)
            .approvedOnTimestamp(DateTime.now())
            .approvedBy(SYSTEM_USER)
            .build();
  }

  // With a null row, the DTO keeps only the vehicle number set by the caller.
  private void setVehicleUnavailabilityFields(
      final VehicleUnavailabilityDto vehicleUnavailabilityDto, final Unavailability vehicleUnavailability) {
    if (vehicleUnavailability != null) {
      vehicleUnavailabilityDto.setUnavailabilityReason(vehicleUnavailability.getReason());
      vehicleUnavailabilityDto.setId(vehicleUnavailability.getId());
      vehicleUnavailabilityDto
          .setStartTime(vehicleUnavailability.getStartTimestamp());
      vehicleUnavailabilityDto.setEndTime(vehicleUnavailability.getEndTimestamp());
      vehicleUnavailabilityDto.setRemarks(vehicleUnavailability.getRemarks());
    }
  }

  // With a null row, the DTO keeps only the pilot id set by the caller.
  private void setPilotUnavailabilityFields(
      final PilotUnavailabilityDto pilotUnavailabilityDto,
      final Unavailability pilotUnavailability) {
    if (pilotUnavailability != null) {
      pilotUnavailabilityDto
          .setUnavailabilityReason(pilotUnavailability.getReason());
      pilotUnavailabilityDto.setId(pilotUnavailability.getId());
      pilotUnavailabilityDto.setStartTime(pilotUnavailability.getStartTimestamp());
      pilotUnavailabilityDto.setEndTime(pilotUnavailability.getEndTimestamp());
      pilotUnavailabilityDto.setRemarks(pilotUnavailability.getRemarks());
    }
  }

  // Uses strict bounds, so a window that starts or ends exactly now is not returned.
  @Override
  public Optional<Unavailability> getVehicleUnavailabilityOnCurrentTimestamp(final String vehicleNumber) {
    final DateTime currentTimestamp = DateTime.now();

    return unavailabilityRepository
        .findByStartTimestampBeforeAndEndTimestampAfterAndRefIdAndRefTypeAndStatusAndIsActive(
            currentTimestamp,
            currentTimestamp,
            vehicleNumber,
            UnavailabilityRefType.VEHICLE,
            UnavailabilityStatus.APPROVED,
            TRUE
        );
  }

  // Pilot counterpart of the vehicle lookup; the pilot id is already text, as stored in refId.
  @Override
  public Optional<Unavailability> getPilotUnavailabilityOnCurrentTimestamp(final String pilotId) {
    final DateTime currentTimestamp = DateTime.now();

    return unavailabilityRepository
        .findByStartTimestampBeforeAndEndTimestampAfterAndRefIdAndRefTypeAndStatusAndIsActive(
            currentTimestamp,
            currentTimestamp,
            pilotId,
            UnavailabilityRefType.PILOT,
            UnavailabilityStatus.APPROVED,
            TRUE
        );
  }

  // Ends now both the vehicle's current approved window and that of its in-progress pilot, if
  // present. An empty or null number returns silently without any lookup.
  @Override
  public void markVehicleAvailable(final String vehicleNumber) {
    if (StringUtils.isEmpty(vehicleNumber)) {
      return;
    }
    final Optional<Unavailability> vehicleUnavailability = getVehicleUnavailabilityOnCurrentTimestamp(vehicleNumber);

    // The chain yields empty when there is no in-progress mapping or the pilot has no current
    // window.
    final Optional<Unavailability> pilotUnavailability = Optional.ofNullable(
        pilotVehicleMappingService.findByVehicleNumberAndMappingStatusAndIsActive(
            vehicleNumber,
            PilotVehicleMappingStatus.IN_PROGRESS
        ))
        .map(PilotVehicleMapping::getPilotId)
        .map(Object::toString)
        .flatMap(this::getPilotUnavailabilityOnCurrentTimestamp);

    // Each present window is ended by setting its end to now and saving it; the two are
    // independent writes.
    vehicleUnavailability.ifPresent(this::endUnavailability);
    pilotUnavailability.ifPresent(this::endUnavailability);

    // The exception is thrown only when both lookups came back empty, so no row has been changed
    // at that point.
    if (!vehicleUnavailability.isPresent() && !pilotUnavailability.isPresent()) {
      throw new PrimeException("No unavailability present for the vehicle.");
    }
  }

  // Lists upcoming approved windows of the vehicle, then those of its in-progress pilot, in that
  // order without sorting. Pending and rejected rows are left out.
  @Override
  public List<UnavailabilityResponseDto> getAllFutureVehicleAndMappedPilotUnavailability(
      final String vehicleNumber) {
    if (StringUtils.isEmpty(vehicleNumber)) {
      return Collections.emptyList();
    }
    final DateTime currentTime = DateTime.now();

    final List<Unavailability> unavailabilities = unavailabilityRepository.findUpcomingUnavailability(
        vehicleNumber,
        currentTime.getMillis(),
        Collections.singletonList(UnavailabilityStatus.APPROVED.name()),
        UnavailabilityRefType.VEHICLE.name()
    );

    // The pilot's rows are appended to the list the repository returned.
    unavailabilities.addAll(
        Optional.ofNullable(
            pilotVehicleMappingService.findByVehicleNumberAndMappingStatusAndIsActive(
                vehicleNumber,
                PilotVehicleMappingStatus.IN_PROGRESS
            )
        )
            .map(PilotVehicleMapping::getPilotId)
            .map(Object::toString)
            .map(pilotId -> unavailabilityRepository.findUpcomingUnavailability(
                pilotId,
                currentTime.getMillis(),
                Collections.singletonList(UnavailabilityStatus.APPROVED.name()),
                UnavailabilityRefType.PILOT.name()
            ))
            .orElse(Collections.emptyList())
    );

    return convert(unavailabilities);
  }

  // Mirror of the vehicle method: the pilot's approved upcoming rows first, then those of the
  // vehicle they are currently driving.
  @Override
  public List<UnavailabilityResponseDto> getAllFuturePilotAndMappedVehicleUnavailability(final Long pilotId) {
    if (pilotId == null) {
      return Collections.emptyList();
    }
    final DateTime currentTime = DateTime.now();

    final List<Unavailability> unavailabilities = unavailabilityRepository.findUpcomingUnavailability(
        pilotId.toString(),
        currentTime.getMillis(),
        Collections.singletonList(UnavailabilityStatus.APPROVED.name()),
        UnavailabilityRefType.PILOT.name()
    );

    unavailabilities.addAll(
        Optional.ofNullable(
            pilotVehicleMappingService.findByPilotIdAndMappingStatusAndIsActive(pilotId, PilotVehicleMappingStatus.IN_PROGRESS)
        )
            .map(PilotVehicleMapping::getVehicleNumber)
            .map(vehicleNumber -> unavailabilityRepository.findUpcomingUnavailability(
                vehicleNumber,
                currentTime.getMillis(),
                Collections.singletonList(UnavailabilityStatus.APPROVED.name()),
                UnavailabilityRefType.VEHICLE.name()
            ))
            .orElse(Collections.emptyList())
    );

    return convert(unavailabilities);
  }

  // Running windows are ended now, and future ones are soft deleted. Anything else, such as a
  // window already over, raises an exception.
  @Override
  public void endOrDeleteUnavailability(final Long unavailabilityId) {
    final DateTime currentTime = DateTime.now();

    final Unavailability unavailability = unavailabilityRepository.findByIdAndIsActiveIsTrue(unavailabilityId);
    if (unavailability == null) {
      throw new PrimeException("No active unavailability found to delete.");
    }

    // Both bounds are strict. A window starting at exactly the current instant is neither current
    // nor future, so it reaches the exception.
    final boolean isCurrentUnavailability = unavailability
        .getStartTimestamp().isBefore(currentTime) &&
        unavailability.getEndTimestamp().isAfter(currentTime);

    // Example: at 10:00 a window of 12:00-13:00 is future and deleted. A window of 09:00-11:00 is
    // current and ends at 10:00. A window of 07:00-08:00 is refused.
    final boolean isFutureUnavailability = unavailability
        .getStartTimestamp().isAfter(currentTime) &&
        unavailability.getEndTimestamp().isAfter(currentTime);

    if (isCurrentUnavailability) {
      endUnavailability(unavailability);
    } else if (isFutureUnavailability) {
      deleteUnavailability(unavailability);
    } else {
      throw new PrimeException("Past unavailability cannot be deleted.");
    }
  }

  // The start and status stay as they were; only the end moves, to the time of this call.
  private void endUnavailability(final Unavailability unavailability) {
    unavailability.setEndTimestamp(DateTime.now());
    unavailabilityRepository.save(unavailability);
  }
}
