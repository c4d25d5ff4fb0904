/*
 * Declares operations on pilot-vehicle mapping records: a spreadsheet upload and its expected
 * format, creating, completing, unmapping and removing mappings, and lookups by pilot id, vehicle
 * number, status and time range. Single lookups return the PilotVehicleMapping model, while some
 * batch lookups return PilotVehicleMappingDTO lists or maps. Status filters use
 * PilotVehicleMappingStatus; FoPilotTrackingServiceImpl reads a pilot's IN_PROGRESS and COMPLETED
 * mappings through getPilotVehicleMappingsForPilotIdAndMappingStatusIn.
 */
package com.dortavik.prime.tracking.pilot.common.service.primePro;

import com.dortavik.prime.tracking.pilot.common.dto.PilotVehicleDTO;
import com.dortavik.prime.tracking.pilot.common.dto.PilotVehicleMappingDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotVehicleMappingDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotVehicleMappingStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotVehicleMapping;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.web.multipart.MultipartFile;

public interface PilotVehicleMappingService {

  /**
   * Receives the multipart file and the uploader's identifier and returns string pairs; the throws
   * Exception clause makes every caller handle or rethrow any checked failure.
   */
  Map<String, String> uploadExcel(MultipartFile file, String uploadedBy) throws Exception;

  String getExcelFormatForMapping();

  PilotVehicleMapping mapPilotVehicle(PilotVehicleMappingDto pilotVehicleMappingDto);

  void markPilotVehicleMappingAsCompletedOrInactive(Long pilotVehicleMappingId, String reason);

  PilotVehicleMapping removePlannedMapping(PilotVehicleMappingDto unMapPilotVehicleDto);

  void execute();

  PilotVehicleMapping unMapPilotVehicle(PilotVehicleMappingDto mappingDto);

  /**
   * Unmapping can be keyed by pilot id with a reason, or by vehicle number with the modifier's
   * identifier, besides the dto form above.
   */
  PilotVehicleMapping unMapPilotVehicleByPilotId(Long pilotId, String reason);

  PilotVehicleMapping unMapPilotVehicleByVehicleNumber(String vehicleNumber, String modifiedBy);

  List<PilotVehicleMapping> getAllActiveMappingByStatus(PilotVehicleMappingStatus status);

  PilotVehicleMapping findByPilotIdAndMappingStatusAndIsActive(
      Long pilotId, PilotVehicleMappingStatus status);

  List<PilotVehicleMapping> getActiveVehiclesForMatching(List<String> vehicleNumberList);

  PilotVehicleMapping getLatestScheduledMappingByPilotId(Long pilotId);

  PilotVehicleMapping getLatestCreatedMappingByPilotId(Long pilotId);

  PilotVehicleMapping getLatestCreatedMappingByVehicleNumber(String vehicleNumber);

  PilotVehicleMapping getLatestScheduledMappingByVehicleNumber(String vehicleNumber);

  PilotVehicleMapping findByVehicleNumberAndMappingStatusAndIsActive(
      String vehicleNumber, PilotVehicleMappingStatus status);

  List<PilotVehicleMapping> findByVehicleNumberInAndMappingStatusAndIsActive(
      List<String> vehicleNumbers, PilotVehicleMappingStatus status);

  PilotVehicleDTO getPilotVehicleMappingDetails(
      String vehicleNumber, Long driverId, Long vehiclePairDriverId);

  /**
   * The week bounds are Joda DateTime values, matching the rest of this interface.
   */
  List<PilotVehicleMapping> getPilotsMappedToVehicleBetween(
      String vehicleNumber, DateTime weekStart, DateTime weekEnd);

  /**
   * Results are keyed by vehicle number, so each vehicle maps to at most one mapping.
   */
  Map<String, PilotVehicleMapping> getInProgressPilotVehicleMappingForVehicleNumbers(
      List<String> vehicleNumbers);

  Map<String, PilotVehicleMapping> getInProgressPilotVehicleMappingForPilotIds(
      List<Long> pilotIds);

  List<PilotVehicleMappingDTO> getLastCompletedPilotVehicleMappingForVehicleNumbers(
      List<String> vehicleNumbers);

  PilotVehicleMapping getCurrentPVMappingForVehicle(String vehicleNumber);

  List<PilotVehicleMappingDTO> getMappingForVehiclesByStatus(
      List<String> vehicleNumbers, PilotVehicleMappingStatus status);

  /**
   * Takes a list of statuses so one call can cover several; the tracking service passes
   * IN_PROGRESS and COMPLETED together.
   */
  List<PilotVehicleMapping> getPilotVehicleMappingsForPilotIdAndMappingStatusIn(
      Long pilotId, List<PilotVehicleMappingStatus> status);
}
