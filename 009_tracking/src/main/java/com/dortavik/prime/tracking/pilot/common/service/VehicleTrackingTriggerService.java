/*
 * Declares the trip and tracking data this module asks for: trips, trackings and the trackings
 * around them, looked up by tracking or journey id, by vehicle number or by an ETD window. It also
 * declares pod upload, ticket and allPilotsRemoved calls. Batch methods take id lists and return
 * lists or maps keyed by the Long id.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.CwhPersonInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.NodeDescriptorPairDTO;
import com.dortavik.prime.tracking.pilot.common.dto.TicketDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotUnsDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.CashHandoverDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.NextVehicleNodeTrackingsResponse;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PrevVehicleNodeTrackingsResponse;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDetentionAllowanceDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.CwhDetentionTimeDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.DestinationCwhPodUploadInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.LineHaulTripBasicInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.NextTripRelationDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.PodUploadInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleContextInfo;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleNodeTrackingIdJourneyIdDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.DetailedTripInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.StoppageAlertDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.TripTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertTicketChangeType;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotAppPodType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleNodeTrackingOverrides;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.web.multipart.MultipartFile;

/**
 * Client of the vehicle tracking service's internal endpoints (at vehicle.internalurl).
 */
public interface VehicleTrackingTriggerService {

  /**
   * Finds the trip from a journey type and journey id; the overload below finds it from a tracking
   * id instead.
   */
  LinehaulTripDto lookupTripDtoForTripId(JourneyType journeyType, Long journeyId);

  LinehaulTripDto lookupTripDtoForTripId(Long vehicleNodeTrackingId);

  VehicleInfoDTO getVehicleInfo(String vehicleNumber, Long trackingId);

  /**
   * PilotAllocationServiceImpl calls this only with a non-empty id list and replaces a null result
   * with an empty list.
   */
  List<VehicleNodeTrackingDto> getVehicleTrackingInfo(List<Long> trackingIds);

  /**
   * Returns the trackings that follow the given one, in order; the variant below is named to stop
   * at the next pitstop.
   */
  NextVehicleNodeTrackingsResponse getNextVehicleTrackingsInOrder(Long vehicleNodeTrackingId);

  NextVehicleNodeTrackingsResponse getNextVehicleTrackingsTillNextPitstopInOrder(Long vehicleNodeTrackingId);

  void allPilotsRemoved(Long journeyId);

  Boolean isAdvancePendingForTrackingId(Long trackingId);

  CustomVehicleNodeTrackingDto previousAndNextPitstopOrCwhTrackingAcrossTrips(Long trackingId);

  PilotAppPodType getPodRequirement(Long vehicleNodeTrackingId);

  /**
   * Takes the multipart file for the given tracking on behalf of actionUserId and returns a
   * String.
   */
  String uploadPodThroughPilotApp(Long actionUserId, Long vehicleNodeTrackingId,
      MultipartFile file);

  String getDestinationCwhFirstVnt(Long vehicleNodeTrackingId);

  Map<Long, CashHandoverDto> getAdvanceClosureData(List<Long> vntIds);

  PilotUnsDetailsDto getUNSByPilot(String vehicleNumber, Long startTimestamp, Long endTimestamp);

  /**
   * Takes Joda DateTime bounds, while getUNSByPilot and getNextTripRelationsBetweenForVehicle take
   * Long timestamps for their ranges.
   */
  List<DetailedTripInfoDTO> getTripsClosedBetween(DateTime startTime, DateTime endTime);

  List<StoppageAlertDTO> getStoppagesByPreviousVntAndAlertType(List<Long> vntId,
      AlertType alertType);

  VehicleNodeTrackingDto getVehicleTrackingInfoByVntId(Long vntId);

  boolean createOrUpdateTicket(TicketDto ticketDto, AlertTicketChangeType ticketChangeType,
      Long vntId);

  boolean closeTickets(List<String> generatorIds);

  List<CwhDetentionTimeDto> getDestinationCwhWaitingTimeInfo(List<Long> tripIds);

  /**
   * Same signature as VehicleInternalService.getVehicleNodeTrackingJourneyIdMappings.
   */
  List<VehicleNodeTrackingIdJourneyIdDto> getVehicleNodeTrackingJourneyIdMappings(List<Long> vntIds);

  List<LineHaulTripBasicInfoDto> getLineHaulTripsInfo(List<Long> journeyIds);

  List<DestinationCwhPodUploadInfoDto> getDestinationCwhUploadPodInfo(List<Long> tripIds);

  List<PodUploadInfoDto> getOriginAndDestinationCwhPodUploadInfo(List<Long> tripIds);

  Map<Long, List<VehicleNodeTrackingOverrides>> getOverrideTypesForVntId(List<Long> trackingIds);

  TripTrackingDto getTripTrackingByVehicleNumber(String vehicleNumber);

  /**
   * Trip and non-trip journey ids come in two separate lists.
   */
  List<VehicleNodeTrackingDetentionAllowanceDto> getVehicleTrackingInfoByJourneyIds(List<Long> tripIds, List<Long> nonTripIds);

  List<NextTripRelationDto> getNextTripRelationsBetweenForVehicle(Long startTime, Long endTime,
      String vehicleNumber);

  /**
   * The wildcard return type lets an implementation return a list of any TrackingDto subtype.
   */
  List<? extends TrackingDto> getTrackingsForVehicleNumber(String vehicleNumber,
      boolean hardRefresh);

  /**
   * Returns a boxed Boolean, unlike the primitive boolean of
   * hasVehicleReachedAtFurtherNodeAcrossTrips, so unboxing a null result would throw
   * NullPointerException.
   */
  Boolean isOrderOfFromVntIdLessThanToVntId(Long fromVntId, Long toVntId);

  boolean hasVehicleReachedAtFurtherNodeAcrossTrips(Long currVnt);

  /**
   * The only method here that declares the checked PrimeException, so every caller must catch or
   * declare it.
   */
  String getCurrentVehicleOnVnt(Long vntId) throws PrimeException;

  List<CwhPersonInfoDto> getCwhDetailById(Long clientWarehouseId);

  PrevVehicleNodeTrackingsResponse getPreviousPitstopTrackingForVehicleInOrder(Long vehicleNodeTrackingId);

  Long getIndentIdFromLhtId(Long journeyId);

  List<VehicleNodeTrackingDto> getLoadingAndUnloadingTrackings(Long journeyId);

  VehicleNodeTrackingDto getLastTripVntForGiventNonTripVnt(Long nonTripVntId);

  List<NodeDescriptorPairDTO> getNodeDescriptors(Long vntId);

  /**
   * Batch lookup that returns one VehicleContextInfo per vntId, keyed by the Long id.
   */
  Map<Long, VehicleContextInfo> getVehicleInformationByVntIds(List<Long> vntIds);

  Long getNextTripForPrePlacementVnt(Long vehicleNodeTrackingId);

  VehicleNodeTrackingDto getPrePlacementVntForLht(Long lineHaulTripId);

  Boolean getIsTripValidated(Long lineHaulTripId);

  /**
   * Takes an ETD window as two DateTimes plus node ids; its result type carries the current
   * tracking, the next tracking and the ordered nodes that PilotAllocationServiceImpl reads.
   */
  List<CustomVehicleNodeTrackingDto> getAllPitStopTrackingsWithEtdBetween(DateTime etdFrom,
      DateTime etdTo, List<Long> nodeIds);

  /**
   * Same ETD window for a single node, whose NodeType is passed alongside its id.
   */
  List<CustomVehicleNodeTrackingDto> getTrackingsForNodeWithEtdBetween(DateTime etdFrom,
      DateTime etdTo, Long nodeId, NodeType nodeType);

  /**
   * Single-id lookup that returns the same CustomVehicleNodeTrackingDto type as the two window
   * queries above.
   */
  CustomVehicleNodeTrackingDto getCustomVntForId(Long vehicleNodeTrackingId);
}
