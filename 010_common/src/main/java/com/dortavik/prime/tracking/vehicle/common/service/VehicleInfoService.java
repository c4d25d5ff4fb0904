/*
 * Contract for reading and writing VehicleInfo records in three sets: current ones looked up by
 * vehicle number, and planned and closed ones looked up by journey type and id. Bulk readers
 * return lists or maps. Update hooks take an ActionSource and a NodeEventDto for journey
 * placement, start and closure, and the node-in and node-out hooks also take the journey's
 * tracking rows. Further methods cover hub escalation for vehicle requests, GPS data, availability
 * and cleanup jobs.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.athena.utility.dto.NodeEventDto;
import com.dortavik.prime.tracking.common.dto.events.PrimeEventType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.ProcessedSensorData;
import com.dortavik.prime.tracking.pilot.common.dto.trip.JourneyIdTypeDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleAvailabilityDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleInfoDTO;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType;
import com.dortavik.prime.tracking.vehicle.common.enums.ActionSource;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.redis.VehicleInfo;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface VehicleInfoService {

  VehicleInfo getCurrentVehicleInfo(String vehicleNumber);

  VehicleInfo getPlannedVehicleInfo(JourneyType journeyType, Long journeyId);

  /**
   * Batch form of the single-journey lookup above; the returned map is keyed by String, not by
   * journey id.
   */
  Map<String, VehicleInfo> getPlannedVehicleInfo(List<JourneyIdTypeDto> journeyIdTypeDtoList);

  Map<String, VehicleInfo> getClosedVehicleInfo(List<JourneyIdTypeDto> journeyIdTypeDtoList);

  VehicleInfo getClosedVehicleInfo(JourneyType journeyType, Long journeyId);

  Set<String> getVehicleInfoKeySet();

  List<VehicleInfo> getAllCurrentVehicleInfos();

  /**
   * Overload restricted to the given vehicle numbers; it returns a map where the no-argument form
   * returns a list.
   */
  Map<String, VehicleInfo> getAllCurrentVehicleInfos(Set<String> vehicleNumberSet);

  VehicleInfo getBasicCurrentVehicleInfo(String vehicleNumber);

  Map<String, VehicleInfo> getAllCurrentVehicleNumberToVehicleInfoMap();

  /**
   * Keyed by Long journey id, unlike the String-keyed batch lookups.
   */
  Map<Long, VehicleInfo> getAllPlannedJourneyIdToVehicleInfoMap();

  Map<Long, VehicleInfo> getAllClosedJourneyIdToVehicleInfoMap();

  void setCurrentVehicleInfo(VehicleInfo vehicleInfo);

  void setPlannedVehicleInfo(VehicleInfo vehicleInfo);

  void setClosedVehicleInfo(VehicleInfo vehicleInfo);

  /**
   * Reads the stored values for a set of string keys and returns them as a list.
   */
  List<VehicleInfo> getValues(Set<String> keySet);

  VehicleInfo sync(String vehicleNumber);

  VehicleInfo updateOnJourneyClosure(ActionSource actionSource, JourneyType journeyType, Long closedJourneyId, NodeEventDto nodeEventDto);

  VehicleInfo updateOnJourneyStart(ActionSource actionSource, JourneyType journeyType, Long journeyId, NodeEventDto nodeEventDto);

  VehicleInfo updateOnJourneyPlacement(ActionSource actionSource, JourneyType journeyType, Long journeyId, NodeEventDto nodeEventDto);

  VehicleInfo updateVehicleInfosFromNodeInEvent(JourneyType journeyType, Long journeyId, List<VehicleNodeTracking> vehicleNodeTrackingList, NodeEventDto nodeEventDto);

  VehicleInfo updateVehicleInfosFromNodeOutEvent(JourneyType journeyType, Long journeyId, List<VehicleNodeTracking> vehicleNodeTrackingList, NodeEventDto nodeEventDto);

  VehicleInfo updateHubEscalationOnVehicleRequestCreation(VehicleRequestType vehicleRequestType, JourneyType journeyType, Long journeyId, Long hubId);

  /**
   * Overload that takes an already loaded VehicleInfo instead of a journey type and id.
   */
  VehicleInfo updateHubEscalationOnVehicleRequestCreation(VehicleRequestType vehicleRequestType, VehicleInfo vehicleInfo, Long hubId);

  VehicleInfo updateHubEscalationOnVehicleRequestCancellation(VehicleRequestType vehicleRequestType, VehicleInfo vehicleInfo, Long hubId);

  VehicleInfoDTO getVehicleInfoDtoByVehicleNodeTrackingId(Long trackingId);

  VehicleInfo updateOnJourneyValidation(Long linehaultripId, JourneyType trip);

  void updateCurrentVehicleInfoFromGpsData(Map<String, List<ProcessedSensorData>> vehicleNumberToProcessedSensorDataList);

  List<String> getVehicleInfoWithoutJourneyId();

  VehicleInfo getRelevantVehicleInfo(JourneyType journeyType, Long journeyId);

  /**
   * Overload that also takes the vehicle number; VehicleNodeTrackingServiceImpl calls this form to
   * fill a VehicleInfoDTO.
   */
  VehicleInfo getRelevantVehicleInfo(String vehicleNumber, JourneyType journeyType, Long journeyId);

  VehicleAvailabilityDto getVehicleAvailability(String vehicleNumber, Boolean excludePlannedTrips, Boolean includeMaintainanceVehicles);

  List<VehicleInfo> getAllPlannedVehicleInfos();

  List<VehicleInfo> getAllClosedVehicleInfos();

  /**
   * Takes the validity window in minutes; the hub-in variant below takes none.
   */
  boolean isCurrentGpsDataConsiderable(VehicleInfo currentVehicleInfo, int gpsDataValidTimeInMins);

  boolean isCurrentGpsDataConsiderableForVehicleHubIn(VehicleInfo currentVehicleInfo);

  VehicleInfo updatePreviousNodeDetails(PrimeEventType primeEventType, VehicleNodeTracking vehicleNodeTracking);

  void clearRedundantInfos();

  void fixCurrentNodeOut();

  void updateVehicleAvailability();

  void updateVehicleAvailability(String vehicleNumber);
}
