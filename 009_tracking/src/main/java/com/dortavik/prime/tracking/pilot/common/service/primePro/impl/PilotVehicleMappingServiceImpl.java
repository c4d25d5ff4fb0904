/*
 * Keeps pilot-to-vehicle assignments as PilotVehicleMapping rows that move from PLANNED or
 * straight to IN_PROGRESS and end as COMPLETED, alongside a per-row allocation-eligibility flag. A
 * spreadsheet upload is parsed into rows, each pilot code is resolved to an active user, and each
 * row is sent through the locked public map or unmap methods, with all unmaps handled before any
 * maps. A map request either starts at once, completing the pilot's and the vehicle's current
 * mappings, or stores a PLANNED row. The scheduled execute() later promotes that row once both
 * current mappings are off a trip. Whether a vehicle is on a trip comes from
 * VehicleInternalService, and most state changes are saved straight to the repository, while the
 * remaining methods are read-only queries.
 */
package com.dortavik.prime.tracking.pilot.common.service.primePro.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.PrimeProperty;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.dto.PilotVehicleDTO;
import com.dortavik.prime.tracking.pilot.common.dto.PilotVehicleMappingDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotVehicleMappingDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotVehicleMappingUploadDto;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotVehicleMappingStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotVehicleMapping;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotVehicleMappingRepository;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutUtilService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleMappingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class PilotVehicleMappingServiceImpl implements PilotVehicleMappingService {

  private static final Logger log = LoggerFactory.getLogger(PilotVehicleMappingServiceImpl.class);

  @Autowired
  private UserService userService;

  @Autowired
  private VehicleService vehicleService;

  @Autowired
  private PilotVehicleMappingRepository pilotVehicleMappingRepository;

  @Autowired
  private PilotPayoutUtilService payoutUtilService;

  @Autowired
  private PrimePropertyService primePropertyService;

  @Autowired
  private VehicleInternalService vehicleInternalService;

  /**
   * Self-reference injected lazily, so the bean can depend on itself without a
   * circular-construction failure; the upload helpers call through it rather than through this, so
   * the call goes via the Spring bean and its annotations.
   */
  @Lazy
  @Autowired
  private PilotVehicleMappingService pilotVehicleMappingService;

  /**
   * Returns pilot code mapped to error message for the rows that threw; an empty map means no row
   * raised an exception, though rows whose pilot code matches no active user are skipped without
   * an entry.
   */
  @Override
  public Map<String, String> uploadExcel(MultipartFile inputFile, String vendorCode)
      throws Exception {
    // The parser is given these headers as required, and each parsed row carries the vehicle
    // number, pilot code, a map/unmap status and the update-current-trip flag.
    List<String> mandatoryColumns = Arrays.asList("VehicleNumber", "PilotCode", "Status",
        "UpdateCurrentTrip");
    List<PilotVehicleMappingUploadDto> vehicleMappingUploadDtos =
        payoutUtilService.convertToUploadTransactionFromInputFileAndMandatoryColumns(inputFile,
            mandatoryColumns);
    return alterPilotVehicleMapping(vehicleMappingUploadDtos, vendorCode);
  }

  @Override
  public String getExcelFormatForMapping() {
    // Reads the sheet layout from a configurable property; null when the property is not set.
    PrimeProperty property = primePropertyService
        .getProperty(PrimePropertyName.PILOT_VEHICLE_MAPPING_EXCEL_FORMAT);
    if (property != null) {
      return property.getVariableValue();
    }
    return null;
  }

  /**
   * Per-row failures are caught and recorded, so one bad row never stops the rest. Results are
   * keyed by pilot code in a HashMap, so a pilot appearing twice with two failures keeps only the
   * later message.
   */
  private Map<String, String> alterPilotVehicleMapping
      (List<PilotVehicleMappingUploadDto> uploadDto, String vendorCode) {

    // Rows with status false are unmaps and run first, so a sheet that moves a pilot can free the
    // old vehicle before the new mapping is checked.
    List<PilotVehicleMappingUploadDto> unmapPilotVehicle=uploadDto.stream().filter(x->
        !x.isStatus()).collect(Collectors.toList());
    Map<String, String> result = new HashMap<>();
    if(!CollectionUtils.isEmpty(unmapPilotVehicle)){
      log.info("Marking pilot as inactive size is {}",unmapPilotVehicle.size());
      for(PilotVehicleMappingUploadDto pilotVehicleMappingUploadDto:unmapPilotVehicle){
        try {
          unMapPilotVehicle(pilotVehicleMappingUploadDto, vendorCode);
        } catch (Exception ex){
          result.put(pilotVehicleMappingUploadDto.getPilotCode(), ex.getMessage());
        }
      }
    }
    // Rows with status true are map requests, processed after every unmap has finished.
    List<PilotVehicleMappingUploadDto> mapPilotVehicle=uploadDto.stream().filter(
        PilotVehicleMappingUploadDto::isStatus).collect(Collectors.toList());
    if(!CollectionUtils.isEmpty(mapPilotVehicle)){
      log.info("Marking pilot as active size is {}",mapPilotVehicle.size());

      for(PilotVehicleMappingUploadDto pilotVehicleMappingUploadDto:mapPilotVehicle){
        try{
          mapPilotVehicle(pilotVehicleMappingUploadDto, vendorCode);
        } catch (Exception ex){
          result.put(pilotVehicleMappingUploadDto.getPilotCode(), ex.getMessage());
        }
      }
    }
    return result;
  }

  /**
   * Looks up active users by the row's employee code and uses the first match; if none is found
   * the row is silently ignored rather than reported.
   */
  private void mapPilotVehicle(PilotVehicleMappingUploadDto uploadDto,String vendorCode){
    List<User> users=userService.findByActiveEmpCode(Collections.singletonList(uploadDto
        .getPilotCode()));
    if(!CollectionUtils.isEmpty(users)){
      User user=users.get(0);
      // The vendor code comes from the upload call, not the sheet, so every row is checked against
      // the uploading vendor.
      PilotVehicleMappingDto mappingDto=PilotVehicleMappingDto.builder().pilotId(user.getId())
          .vehicleNumber(uploadDto.getVehicleNumber()).vendorCode(vendorCode)
          .onCurrentTrip(uploadDto.isUpdateCurrentTrip()).build();
      // Called through the injected bean so the per-pilot lock on the public method is in play for
      // uploaded rows too.
      pilotVehicleMappingService.mapPilotVehicle(mappingDto);
    }
  }

  /**
   * Same lookup as the map helper; the update-current-trip flag is copied, but the public unmap
   * path reads only pilot id, vehicle number and vendor code.
   */
  private void unMapPilotVehicle(PilotVehicleMappingUploadDto uploadDto,String vendorCode){
    List<User> users=userService.findByActiveEmpCode(Collections.singletonList(uploadDto
        .getPilotCode()));
    if(!CollectionUtils.isEmpty(users)){
      User user=users.get(0);
      PilotVehicleMappingDto mappingDto=PilotVehicleMappingDto.builder().pilotId(user.getId())
          .vehicleNumber(uploadDto.getVehicleNumber()).onCurrentTrip(uploadDto
          .isUpdateCurrentTrip()).vendorCode(vendorCode).build();
      pilotVehicleMappingService.unMapPilotVehicle(mappingDto);
    }
  }

  /**
   * The lock key is taken from the first argument's pilotId, so the lock is per pilot, with a
   * 100-second timeout.
   */
  @Locks(@Lock(ns = LockNamespace.PILOT_VEHICLE_MAPPING, key = "#{#args[0].pilotId}",
      timeoutInSeconds = 100))
  @Override
  public PilotVehicleMapping mapPilotVehicle(PilotVehicleMappingDto pilotVehicleMappingDto) {
    if (pilotVehicleMappingDto != null) {
      return mapPilotVehicle(pilotVehicleMappingDto.getVehicleNumber(),
          pilotVehicleMappingDto.getPilotId(), pilotVehicleMappingDto.getVendorCode(),
          pilotVehicleMappingDto.isOnCurrentTrip());
    }
    // A null dto yields a new, unsaved mapping instead of an error.
    return new PilotVehicleMapping();
  }

  /**
   * Ends the pilot's IN_PROGRESS mapping first, which throws if the pilot is not the vendor's or
   * is still on a trip, and only then drops any PLANNED mapping for the pilot.
   */
  @Override
  public void markPilotVehicleMappingAsCompletedOrInactive(Long pilotId, String vendorCode) {
    unMapPilotVehicleByPilotId(pilotId, vendorCode);
    PilotVehicleMapping plannedPilotMapping =
        findByPilotIdAndMappingStatusAndIsActive(pilotId, PilotVehicleMappingStatus.PLANNED);
    if (plannedPilotMapping != null) {
      // The planned mapping's own vehicle number is passed, so the vehicle check in
      // removePlannedMapping always matches here.
      removePlannedMapping(new PilotVehicleMappingDto(pilotId,
          plannedPilotMapping.getVehicleNumber(), vendorCode, Boolean.FALSE));
    }
  }

  /**
   * Cancels a pilot's pending PLANNED mapping by marking it inactive rather than deleting it, and
   * returns the saved row; a null dto returns null.
   */
  @Override
  public PilotVehicleMapping removePlannedMapping(
      PilotVehicleMappingDto pilotVehicleMappingDto) {
    if (pilotVehicleMappingDto != null) {
      PilotVehicleMapping plannedPilotMapping =
          findByPilotIdAndMappingStatusAndIsActive(pilotVehicleMappingDto.getPilotId(),
              PilotVehicleMappingStatus.PLANNED);
      // The request's vehicle must equal the planned row's vehicle; otherwise nothing changes and
      // an exception is thrown.
      if (plannedPilotMapping != null && plannedPilotMapping.getPilotId()
          .equals(pilotVehicleMappingDto.getPilotId())
          && plannedPilotMapping.getVehicleNumber()
          .equals(pilotVehicleMappingDto.getVehicleNumber())) {
        plannedPilotMapping.setIsActive(Boolean.FALSE);
        plannedPilotMapping = pilotVehicleMappingRepository.save(plannedPilotMapping);
        // Scheduling a plan took the pilot's and the vehicle's current IN_PROGRESS mappings out of
        // allocation; cancelling it puts both back. A null lookup is tolerated by
        // addForAllocationBucket.
        PilotVehicleMapping inProgressPilotMapping =
            findByPilotIdAndMappingStatusAndIsActive(pilotVehicleMappingDto.getPilotId(),
                PilotVehicleMappingStatus.IN_PROGRESS);
        PilotVehicleMapping inProgressVehicleMapping =
            findByVehicleNumberAndMappingStatusAndIsActive(
                pilotVehicleMappingDto.getVehicleNumber(), PilotVehicleMappingStatus.IN_PROGRESS);
        addForAllocationBucket(inProgressVehicleMapping);
        addForAllocationBucket(inProgressPilotMapping);
        return plannedPilotMapping;
      } else {
        throw new PrimeException("Pilot and vehicle number mismatch. Both not in planned state");
      }
    }
    return null;
  }

  /**
   * Core map logic. Both pilot and vehicle must be active and belong to the vendor; the comparison
   * ignores case, and a null vendorCode fails the check because equalsIgnoreCase(null) is false.
   */
  private PilotVehicleMapping mapPilotVehicle(String vehicleNumber, Long
      pilotId, String vendorCode, boolean onCurrentTrip) {
    if (vehicleNumber != null && pilotId != null) {
      User user = userService.findByIdAndIsActive(pilotId);
      if (user == null || !user.getVendorCode().equalsIgnoreCase(vendorCode)) {
        log.error("Pilot does not belong to this vendor");
        throw new PrimeException("Pilot does not belong to this vendor");
      }
      Vehicle vehicle = vehicleService.getByVehicleNumberAndIsActiveIsTrue(vehicleNumber);
      if (vehicle == null || !vehicle.getOwner().equalsIgnoreCase(vendorCode)) {
        log.error("Vehicle does not belong to this vendor");
        throw new PrimeException("Vehicle does not belong to this vendor");
      }
      log.info("Creating mapping for pilotId {} and vehicleNumber {}", pilotId, vehicleNumber);
      // The pilot's and the vehicle's current IN_PROGRESS rows; either may be null, and both are
      // reused by the immediate and the planned branches below.
      PilotVehicleMapping pilotMapping =
          findByPilotIdAndMappingStatusAndIsActive(pilotId, PilotVehicleMappingStatus.IN_PROGRESS);
      PilotVehicleMapping vehicleMapping =
          findByVehicleNumberAndMappingStatusAndIsActive(vehicleNumber,
              PilotVehicleMappingStatus.IN_PROGRESS);
      // Re-mapping a pilot to the vehicle it already drives is rejected before any state changes.
      if (pilotMapping != null && pilotMapping.getVehicleNumber().equals(vehicleNumber)) {
        throw new PrimeException("Vehicle already mapped to this pilot.");
      }
      // Immediate path: only the pilot's current vehicle is checked for a running trip, and an
      // unknown trip state counts as running, so the request is refused.
      if (onCurrentTrip) {
        if (pilotMapping != null &&
            isVehicleOnTrip(pilotMapping.getVehicleNumber())) {
          log.info("Pilot trip is not completed for vehicle {}", pilotMapping.getVehicleNumber());
          throw new PrimeException("Pilot is Already mapped for vehicle " + pilotMapping
              .getVehicleNumber() + " and trip is not completed");
        }
        // Both current mappings are closed (null-safe) before the new one is created, so neither
        // pilot nor vehicle keeps two IN_PROGRESS rows from this path.
        completePilotVehicleMapping(pilotMapping);
        completePilotVehicleMapping(vehicleMapping);
        // If the vehicle already has a PLANNED mapping pending, the new IN_PROGRESS row is created
        // ineligible for allocation; otherwise it is eligible at once. Existing PLANNED rows are
        // left untouched in this branch.
        PilotVehicleMapping plannedVehicleMapping = findByVehicleNumberAndMappingStatusAndIsActive
            (vehicleNumber, PilotVehicleMappingStatus.PLANNED);
        if (plannedVehicleMapping != null) {
          return createMapping(vehicleNumber, pilotId, DateTime.now(),
              PilotVehicleMappingStatus.IN_PROGRESS, Boolean.FALSE);
        } else {
          return createMapping(vehicleNumber, pilotId, DateTime.now(),
              PilotVehicleMappingStatus.IN_PROGRESS, Boolean.TRUE);
        }
      }
      // Planned path allows at most one PLANNED row per pilot and one per vehicle; an existing one
      // must first be removed via removePlannedMapping.
      PilotVehicleMapping plannedPilotMapping = findByPilotIdAndMappingStatusAndIsActive(pilotId,
          PilotVehicleMappingStatus.PLANNED);
      if (plannedPilotMapping != null) {
        log.info("Pilot mapping already exist for vehicle number {} and pilotId {}",
            plannedPilotMapping.getVehicleNumber(), plannedPilotMapping.getPilotId());
        throw new PrimeException("Future Pilot mapping already exist for vehicle number " +
            plannedPilotMapping.getVehicleNumber() + " Please remove this mapping");
      }
      PilotVehicleMapping plannedVehicleMapping = findByVehicleNumberAndMappingStatusAndIsActive
          (vehicleNumber, PilotVehicleMappingStatus.PLANNED);
      if (plannedVehicleMapping != null) {
        log.info("Vehicle mapping already exist for pilotId {} and vehicle number {}",
            plannedVehicleMapping.getPilotId(), plannedVehicleMapping.getVehicleNumber());
        throw new PrimeException("Future Vehicle mapping already exist with pilot Id "
            + plannedVehicleMapping.getPilotId() + " Please remove this mapping");
      }
      // While a plan is pending, the pilot's and vehicle's current mappings are withdrawn from
      // allocation; removePlannedMapping and execute restore eligibility later.
      removeFromAllocationBucket(pilotMapping);
      removeFromAllocationBucket(vehicleMapping);
      // Start time is null until promotion. Example: pilot on vehicle A plans vehicle B, so the A
      // row becomes ineligible and the B plan is saved ineligible; with no current pilot mapping
      // the plan is eligible immediately.
      if (pilotMapping != null) {
        return createMapping(vehicleNumber, pilotId, null, PilotVehicleMappingStatus
            .PLANNED, Boolean.FALSE);
      } else {
        return createMapping(vehicleNumber, pilotId, null, PilotVehicleMappingStatus
            .PLANNED, Boolean.TRUE);
      }
    } else {
      throw new PrimeException("Either vehicle number is null or pilotId is null");
    }
  }

  /**
   * Clears the allocation flag and saves; null input is ignored so callers can pass lookups that
   * found nothing.
   */
  private void removeFromAllocationBucket(PilotVehicleMapping pilotVehicleMapping) {
    if (pilotVehicleMapping != null) {
      pilotVehicleMapping.setIsEligibleForAllocation(Boolean.FALSE);
      pilotVehicleMappingRepository.save(pilotVehicleMapping);
    }
  }

  /**
   * Sets the allocation flag back to true and saves; null input is ignored.
   */
  private void addForAllocationBucket(PilotVehicleMapping pilotVehicleMapping) {
    if (pilotVehicleMapping != null) {
      pilotVehicleMapping.setIsEligibleForAllocation(Boolean.TRUE);
      pilotVehicleMappingRepository.save(pilotVehicleMapping);
    }
  }

  /**
   * Scheduled sweep over every active PLANNED mapping, trying to promote each one in list order.
   */
  @Override
  public void execute() {
    List<PilotVehicleMapping> plannedMapping =
        getAllActiveMappingByStatus(PilotVehicleMappingStatus.PLANNED);
    log.info("Planned mapping size is {}", plannedMapping.size());
    if (!CollectionUtils.isEmpty(plannedMapping)) {
      for (PilotVehicleMapping pilotVehicleMapping : plannedMapping) {
        execute(pilotVehicleMapping);
      }
    }
  }

  /**
   * isTripCompleted also completes the mapping it checks, so the pilot's current mapping is closed
   * as soon as its trip ends, even when the vehicle's is still running.
   */
  private void execute(PilotVehicleMapping pilotVehicleMapping) {
    boolean pilotTripCompleted = false;
    PilotVehicleMapping pilotMapping =
        findByPilotIdAndMappingStatusAndIsActive(pilotVehicleMapping.getPilotId(),
            PilotVehicleMappingStatus.IN_PROGRESS);
    PilotVehicleMapping vehicleMapping =
        findByVehicleNumberAndMappingStatusAndIsActive(
            pilotVehicleMapping.getVehicleNumber(), PilotVehicleMappingStatus.IN_PROGRESS);
    // Example: pilot's old vehicle idle, plan's vehicle still on a trip, so the old mapping is
    // completed and the plan becomes eligible but stays PLANNED; a later sweep promotes it once
    // the vehicle's trip ends.
    if (isTripCompleted(pilotMapping)) {
      addForAllocationBucket(pilotVehicleMapping);
      pilotTripCompleted = true;
    }
    // The vehicle is checked only after the pilot side is done, so its current mapping is never
    // completed while the pilot is still on a trip.
    if (pilotTripCompleted && isTripCompleted(vehicleMapping)) {
      markedInProgressMapping(pilotVehicleMapping);
    }
  }

  /**
   * Promotion stamps the start time now, sets IN_PROGRESS and allows indexing; the eligibility
   * flag is not touched here because execute already set it.
   */
  private PilotVehicleMapping
  markedInProgressMapping(PilotVehicleMapping pilotVehicleMapping) {
    if (pilotVehicleMapping != null) {
      pilotVehicleMapping.setMappedStartTime(DateTime.now());
      pilotVehicleMapping.setMappingStatus(PilotVehicleMappingStatus.IN_PROGRESS);
      pilotVehicleMapping.setIsIndexingAllowed(Boolean.TRUE);
      return pilotVehicleMappingRepository.save(pilotVehicleMapping);
    } else {
      log.warn("No pilot vehicle mapping found. Please check !!");
    }
    return null;
  }

  /**
   * Returns true when there is no mapping or its vehicle is off a trip, and in the non-null case
   * closes the mapping as a side effect; completePilotVehicleMapping(null) does nothing.
   */
  private boolean isTripCompleted(PilotVehicleMapping pilotVehicleMapping) {
    if (pilotVehicleMapping != null && isVehicleOnTrip(pilotVehicleMapping.getVehicleNumber())) {
      return false;
    }
    completePilotVehicleMapping(pilotVehicleMapping);
    return true;
  }

  /**
   * Same per-pilot lock as the map method, so a map and an unmap for one pilot share the same lock
   * key.
   */
  @Locks(@Lock(ns = LockNamespace.PILOT_VEHICLE_MAPPING, key = "#{#args[0].pilotId}",
      timeoutInSeconds = 100))
  @Override
  public PilotVehicleMapping unMapPilotVehicle(
      PilotVehicleMappingDto
          pilotVehicleMappingDto) {
    if (pilotVehicleMappingDto != null) {
      // Uses the pilot's active mapping with the latest start time, which must be IN_PROGRESS and
      // on the requested vehicle, or the call throws.
      PilotVehicleMapping pilotVehicleMapping =
          getLatestScheduledMappingByPilotId(pilotVehicleMappingDto.getPilotId());
      if (pilotVehicleMapping != null &&
          pilotVehicleMapping.getVehicleNumber().equals(pilotVehicleMappingDto.getVehicleNumber())
          && PilotVehicleMappingStatus.IN_PROGRESS.equals(pilotVehicleMapping.getMappingStatus())) {
        // Delegates to the pilot-id path, which repeats the vendor check and refuses while a trip
        // is running.
        return unMapPilotVehicleByPilotId(pilotVehicleMapping.getPilotId(),
            pilotVehicleMappingDto.getVendorCode());
      } else {
        throw new PrimeException("Pilot is not mapped with the vehicle");
      }
    }
    return null;
  }

  /**
   * Returns the completed row, or null when the pilot has no IN_PROGRESS mapping or pilotId is
   * null; the vendor check runs even when there is nothing to complete.
   */
  @Override
  public PilotVehicleMapping unMapPilotVehicleByPilotId(Long pilotId, String vendorCode) {
    if (pilotId != null) {
      User user = userService.findByIdAndIsActive(pilotId);
      if (user == null || !user.getVendorCode().equalsIgnoreCase(vendorCode)) {
        log.error("Pilot does not belong to this vendor");
        throw new PrimeException("Pilot does not belong to this vendor");
      }
      PilotVehicleMapping pilotMapping =
          findByPilotIdAndMappingStatusAndIsActive(pilotId, PilotVehicleMappingStatus.IN_PROGRESS);
      if (pilotMapping != null && isVehicleOnTrip(pilotMapping.getVehicleNumber())) {
        log.info("Pilot trip is not completed for vehicle {}", pilotMapping.getVehicleNumber());
        throw new PrimeException("Pilot is currently running on a trip.");
      }
      return completePilotVehicleMapping(pilotMapping);
    }
    return null;
  }

  /**
   * Vehicle-side counterpart: the vehicle must be active and owned by the vendor, and its current
   * mapping cannot end mid-trip; returns null when there is nothing to complete.
   */
  @Override
  public PilotVehicleMapping unMapPilotVehicleByVehicleNumber(String vehicleNumber,
      String vendorCode) {
    if (vehicleNumber != null) {
      Vehicle vehicle = vehicleService.getByVehicleNumberAndIsActiveIsTrue(vehicleNumber);
      if (vehicle == null || !vehicle.getOwner().equalsIgnoreCase(vendorCode)) {
        log.error("Vehicle does not belong to this vendor");
        throw new PrimeException("Vehicle does not belong to this vendor");
      }
      PilotVehicleMapping vehicleMapping =
          findByVehicleNumberAndMappingStatusAndIsActive(vehicleNumber,
              PilotVehicleMappingStatus.IN_PROGRESS);
      if (vehicleMapping != null && isVehicleOnTrip(vehicleMapping.getVehicleNumber())) {
        log.info("Vehicle trip is not completed {}", vehicleNumber);
        throw new PrimeException("Trip is not completed for vehicle " + vehicleNumber
            + ". You cannot add/remove vehicle while trip in transit");
      }
      return completePilotVehicleMapping(vehicleMapping);
    }
    return null;
  }

  /**
   * Builds and saves a new row; indexing is always allowed on creation, and the start time is null
   * for PLANNED rows.
   */
  private PilotVehicleMapping createMapping(String vehicleNumber, Long pilotId,
                                            DateTime startTime,
                                            PilotVehicleMappingStatus
                                                pilotVehicleMappingStatus,
                                            Boolean isEligibleAllocation) {
    PilotVehicleMapping pilotVehicleMapping = PilotVehicleMapping.builder()
        .pilotId(pilotId).vehicleNumber(vehicleNumber)
        .mappedStartTime(startTime).mappingStatus(pilotVehicleMappingStatus)
        .isEligibleForAllocation(isEligibleAllocation)
        .isIndexingAllowed(Boolean.TRUE).build();
    return pilotVehicleMappingRepository.save(pilotVehicleMapping);
  }

  /**
   * Ends a mapping with COMPLETED and an end time of now; indexing is set to null rather than
   * false. Null input returns null so callers can pass empty lookups.
   */
  private PilotVehicleMapping completePilotVehicleMapping(PilotVehicleMapping pilotVehicleMapping) {
    if (pilotVehicleMapping != null) {
      log.info("Completing pilot vehicle mapping for id {}", pilotVehicleMapping.getId());
      pilotVehicleMapping.setMappingStatus(PilotVehicleMappingStatus.COMPLETED);
      pilotVehicleMapping.setMappedEndTime(DateTime.now());
      pilotVehicleMapping.setIsIndexingAllowed(null);
      return pilotVehicleMappingRepository.save(pilotVehicleMapping);
    }
    return null;
  }

  // An unknown trip state is treated as the vehicle being on a trip.
  private Boolean isVehicleOnTrip(String vehicleNumber) {
    Boolean vehicleOnTrip = vehicleInternalService.isVehicleOnTrip(vehicleNumber);
    return vehicleOnTrip != null ? vehicleOnTrip : Boolean.TRUE;
  }

  @Override
  public List<PilotVehicleMapping>
  getAllActiveMappingByStatus(PilotVehicleMappingStatus mappingStatus) {
    return pilotVehicleMappingRepository
        .findByIsActiveIsTrueAndMappingStatus(mappingStatus);
  }

  /**
   * Returns one row even if several match; with no ordering given, which duplicate comes back
   * depends on the repository.
   */
  @Override
  public PilotVehicleMapping findByPilotIdAndMappingStatusAndIsActive
      (Long pilotId, PilotVehicleMappingStatus mappingStatus) {
    return pilotVehicleMappingRepository
        .findTopByPilotIdAndMappingStatusAndIsActiveIsTrue(pilotId, mappingStatus);
  }

  /**
   * Active PLANNED and IN_PROGRESS rows for the given vehicles, so a vehicle can appear twice,
   * once per status.
   */
  @Override
  public List<PilotVehicleMapping> getActiveVehiclesForMatching(List<String> vehicles) {
    return pilotVehicleMappingRepository
      .findByVehicleNumberInAndMappingStatusInAndIsActiveIsTrue(vehicles,
        Arrays.asList(PilotVehicleMappingStatus.PLANNED,
          PilotVehicleMappingStatus.IN_PROGRESS));
  }

  /**
   * Latest active mapping by start time; PLANNED rows have no start time yet, so the result
   * depends on how the store orders nulls.
   */
  @Override
  public PilotVehicleMapping getLatestScheduledMappingByPilotId(Long pilotId) {
    return pilotVehicleMappingRepository
        .findTop1ByPilotIdAndIsActiveIsTrueOrderByMappedStartTimeDesc(pilotId);
  }

  /**
   * Ordered by creation time instead, so a just-created PLANNED row can come back first.
   */
  @Override
  public PilotVehicleMapping getLatestCreatedMappingByPilotId(Long pilotId) {
    return pilotVehicleMappingRepository.findTopByPilotIdAndIsActiveIsTrueOrderByCreatedTimestampDesc(pilotId);
  }

  @Override
  public PilotVehicleMapping getLatestCreatedMappingByVehicleNumber(String vehicleNumber) {
    return pilotVehicleMappingRepository.findTopByVehicleNumberAndIsActiveIsTrueOrderByCreatedTimestampDesc(vehicleNumber);
  }

  @Override
  public PilotVehicleMapping getLatestScheduledMappingByVehicleNumber(String vehicleNumber) {
    return pilotVehicleMappingRepository
        .findTop1ByVehicleNumberAndIsActiveIsTrueOrderByMappedStartTimeDesc(vehicleNumber);
  }

  @Override
  public PilotVehicleMapping findByVehicleNumberAndMappingStatusAndIsActive
      (String vehicleNumber, PilotVehicleMappingStatus mappingStatus) {
    return pilotVehicleMappingRepository
        .findTopByVehicleNumberAndMappingStatusAndIsActiveIsTrue(vehicleNumber, mappingStatus);
  }

  @Override
  public List<PilotVehicleMapping>
      findByVehicleNumberInAndMappingStatusAndIsActive(List<String> vehicleNumbers,
                            PilotVehicleMappingStatus mappingStatus) {
    return pilotVehicleMappingRepository.
        findByVehicleNumberInAndMappingStatusAndIsActiveIsTrue(vehicleNumbers, mappingStatus);
  }

  /**
   * A blank or null vehicle number together with a null pilot id is rejected. When a pilot id is
   * given it takes precedence over the vehicle number, and PLANNED rows are excluded by their
   * status name.
   */
  private PilotVehicleMapping findByVehicleNumberOrPilotIdAndTimestampInBetweenMappingStartTimeAndEndTime(
      String vehicleNumber, Long pilotId, @Valid @NotNull Long timestamp) {
    if (StringUtils.isEmpty(vehicleNumber) && pilotId == null) {
      throw new PrimeException("vehicle number or pilot id is mandatory with timestamp");
    }
    if (vehicleNumber != null && pilotId == null) {
      return pilotVehicleMappingRepository
          .findByVehicleNumberAndTimeStampAndPilotVehicleMappingStatusNot(
          vehicleNumber, timestamp,
              PilotVehicleMappingStatus.PLANNED.toString()).orElse(null);
    }
    return pilotVehicleMappingRepository.findByPilotIdAndTimeStampAndPilotVehicleMappingStatusNot(
        pilotId, timestamp,
        PilotVehicleMappingStatus.PLANNED.toString()).orElse(null);
  }

  /**
   * Echoes the requested timestamp into the result rather than a time from the mapping, and throws
   * when no mapping covers it.
   */
  @Override
  public PilotVehicleDTO getPilotVehicleMappingDetails(
      String vehicleNumber, Long pilotId, @Valid @NotNull Long timestamp) {
    PilotVehicleDTO dto = new PilotVehicleDTO();
    PilotVehicleMapping pilotVehicleMapping = findByVehicleNumberOrPilotIdAndTimestampInBetweenMappingStartTimeAndEndTime
        (vehicleNumber, pilotId, timestamp);
    if (pilotVehicleMapping == null) {
      throw new PrimeException("No pilotVehicleMapping exists with this pilot id: " + pilotId + " or " +
          "vehicle number: " + vehicleNumber);
    } else {
      dto.setVehicleNumber(pilotVehicleMapping.getVehicleNumber());
      dto.setPilotId(pilotVehicleMapping.getPilotId());
      dto.setTimestamp(timestamp);
    }
    return dto;
  }

  /**
   * Collects mappings overlapping the window: completed ones that started before endTime and ended
   * after startTime, plus open IN_PROGRESS ones started before endTime. For a 10:00–12:00 window,
   * 09:00–10:30 and an in-progress row from 11:00 are included, but 08:00–09:30 is not.
   */
  @Override
  public List<PilotVehicleMapping> getPilotsMappedToVehicleBetween
      (String vehicleNumber, DateTime startTime, DateTime endTime) {
    List<PilotVehicleMapping> mappings = new ArrayList<>();
    mappings.addAll(pilotVehicleMappingRepository
        .findByVehicleNumberAndMappedStartTimeBeforeAndMappedEndTimeAfterAndMappingStatusAndIsActiveTrue(
            vehicleNumber, endTime, startTime, PilotVehicleMappingStatus.COMPLETED)
    );
    mappings.addAll(pilotVehicleMappingRepository
        .findByVehicleNumberAndMappedStartTimeBeforeAndMappingStatusAndIsActiveTrue(vehicleNumber,
            endTime , PilotVehicleMappingStatus.IN_PROGRESS));
    return mappings;
  }

  /**
   * Keyed by vehicle number; if a vehicle has two IN_PROGRESS rows, the later one in the result
   * list wins.
   */
  @Override
  public Map<String, PilotVehicleMapping> getInProgressPilotVehicleMappingForVehicleNumbers(List<String> vehicleNumbers) {
    List<PilotVehicleMapping> pilotVehicleMappingList = pilotVehicleMappingRepository
        .findByVehicleNumberInAndMappingStatusAndIsActiveIsTrue(vehicleNumbers,
            PilotVehicleMappingStatus.IN_PROGRESS);
    return pilotVehicleMappingList.stream().collect(
        Collectors.toMap(PilotVehicleMapping::getVehicleNumber,
            Function.identity(), (mapping1,mapping2) -> mapping2));
  }

  /**
   * Although the lookup is by pilot id, the map is keyed by vehicle number, with later duplicates
   * replacing earlier ones.
   */
  @Override
  public Map<String, PilotVehicleMapping> getInProgressPilotVehicleMappingForPilotIds(List<Long> pilotIds) {
    List<PilotVehicleMapping> pilotVehicleMappingList;
    pilotVehicleMappingList = pilotVehicleMappingRepository
        .findByPilotIdInAndMappingStatusInAndIsActiveIsTrue(pilotIds,
            Collections.singletonList(PilotVehicleMappingStatus.IN_PROGRESS));
    return pilotVehicleMappingList.stream().collect(
        Collectors.toMap(PilotVehicleMapping::getVehicleNumber,
            Function.identity(), (mapping1,mapping2) -> mapping2));
  }

  @Override
  public List<PilotVehicleMappingDTO> getLastCompletedPilotVehicleMappingForVehicleNumbers(
      List<String> vehicleNumbers) {
    return pilotVehicleMappingRepository.findLastActiveCompletedPilotVehicleMappingForVehicleList(
        vehicleNumbers).stream().map(this::convert).collect(Collectors.toList());
  }

  /**
   * Picks any allocation-eligible PLANNED or IN_PROGRESS row for the vehicle; if several qualify,
   * which one is returned is unspecified, and none throws.
   */
  @Override
  public PilotVehicleMapping getCurrentPVMappingForVehicle(String vehicleNumber) {
    List<PilotVehicleMapping> pilotVehicleMappings = this.getActiveVehiclesForMatching(Collections
      .singletonList(vehicleNumber));
    PilotVehicleMapping pvMapping = pilotVehicleMappings.stream().filter(PilotVehicleMapping
      ::getIsEligibleForAllocation).findAny().orElseThrow(() -> new PrimeException(
        "No pilot vehicle mapping present for vehicle" + vehicleNumber));

    return pvMapping;
  }

  @Override
  public List<PilotVehicleMappingDTO> getMappingForVehiclesByStatus(List<String> vehicles, PilotVehicleMappingStatus
      status) {
    return pilotVehicleMappingRepository
      .findByVehicleNumberInAndMappingStatusAndIsActiveIsTrue(vehicles, status).stream()
      .map(this::convert).collect(Collectors.toList());
  }

  /**
   * Wraps the single pilot id in a list to reuse the multi-pilot repository query.
   */
  @Override
  public List<PilotVehicleMapping> getPilotVehicleMappingsForPilotIdAndMappingStatusIn(Long pilotId, List<PilotVehicleMappingStatus> pilotVehicleMappingStatuses) {
    return pilotVehicleMappingRepository
        .findByPilotIdInAndMappingStatusInAndIsActiveIsTrue(Collections.singletonList(pilotId), pilotVehicleMappingStatuses);
  }

  /**
   * Copies only pilot, vehicle, status and the two times; ids and the allocation and indexing
   * flags are not carried into the DTO.
   */
  private PilotVehicleMappingDTO convert(PilotVehicleMapping mapping) {
    return PilotVehicleMappingDTO.builder()
      .pilotId(mapping.getPilotId())
      .vehicleNumber(mapping.getVehicleNumber())
      .status(mapping.getMappingStatus())
      .startTime(mapping.getMappedStartTime())
      .endTime(mapping.getMappedEndTime())
      .build();
  }
}
