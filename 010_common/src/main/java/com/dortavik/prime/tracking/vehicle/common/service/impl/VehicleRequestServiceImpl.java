/*
 * Stores and updates vehicle requests attached to a journey, which is either a line haul trip or a
 * non-trip, and keeps the hub escalation on the matching vehicle info in step. Request-specific
 * details live in a JSON metadata column written with Gson. That column holds a change request, a
 * state-blocked flag, mismatch details or fuel filling details, and it is read back as
 * PlannedVehicleChangeRequestDTO when building DTOs. Requests come from manual creation, auto-plan
 * batches, journey mismatches and fuel filling SOPs. Trip lifecycle events pass through
 * updateVehicleRequestOnLineHaulTripChangeEvent to handlers that approve, stale, deactivate,
 * re-point or rebuild active requests, stamping system user 1L.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import static com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestStatus.REJECTED;
import static com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType.AUTO_PLACEMENT_TIME_REVISION_REQUEST;
import static com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType.AUTO_PLANNING_REVISION_REQUEST;
import static com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType.JOURNEY_MISMATCH;
import static com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType.PLACEMENT_REVISION_REQUEST;
import static com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType.STATE_BLOCKED_REVISION_REQUEST;

import com.google.gson.Gson;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.events.PrimeEventType;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.PlannedVehicleChangeRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.StateBlockedVehicleDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleFuelRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleMismatchRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleRequestInputDTO;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestStatus;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType;
import com.dortavik.prime.tracking.vehicle.common.dto.VehicleJourneyMismatchDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.VehicleRequestDTO;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.NonTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleFillingSop;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleRequest;
import com.dortavik.prime.tracking.vehicle.common.model.redis.VehicleInfo;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleRequestRepository;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripTrackService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripVehiclePlanningRelationService;
import com.dortavik.prime.tracking.vehicle.common.service.NonTripService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleFillingSopService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleInfoService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleRequestService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service whose collaborators are injected by field autowiring; it keeps no state of its
 * own between calls.
 */
@Slf4j
@Service
public class VehicleRequestServiceImpl implements VehicleRequestService {

  /**
   * Every read and write of VehicleRequest rows in this class goes through this repository, and
   * most of its finders only return rows with isActive true.
   */
  @Autowired
  VehicleRequestRepository vehicleRequestRepository;

  @Autowired
  LineHaulTripVehiclePlanningRelationService lineHaulTripVehiclePlanningRelationService;

  /**
   * Used to find the vehicle info for a journey and to raise or clear the hub escalation when a
   * request is created or cancelled.
   */
  @Autowired
  VehicleInfoService vehicleInfoService;

  /**
   * Loads line haul trips by journey id for the trip-side branches, the mismatch creation and the
   * fuel SOP filtering.
   */
  @Autowired
  LineHaulTripService lineHaulTripService;

  /**
   * Used only to find the active FUEL_PUMP stops already tracked for a trip, so that fuel requests
   * are not built for those pumps.
   */
  @Autowired
  VehicleNodeTrackingService vehicleNodeTrackingService;

  /**
   * Loads non-trip journeys for the NON_TRIP branches of the event handlers.
   */
  @Autowired
  NonTripService nonTripService;

  /**
   * Supplies the active filling SOPs for a vehicle type and route when a trip's route changes.
   */
  @Autowired
  VehicleFillingSopService vehicleFillingSopService;

  /**
   * Revalidates a trip that has already departed after its route changes.
   */
  @Autowired
  LineHaulTripTrackService lineHaulTripTrackService;

  /**
   * Creates one request from user input, saves it, then updates the hub escalation for its type.
   * isHQTR is unboxed in the ternary below, so it must not be null.
   */
  @Override
  public VehicleRequestDTO createVehicleRequest(
      VehicleRequestInputDTO requestInputDTO, Long hubId, Boolean isHQTR) {
    // The vehicle info is looked up before anything is saved and is used only in the escalation
    // step at the end.
    VehicleInfo vehicleInfo = vehicleInfoService
        .getRelevantVehicleInfo(requestInputDTO.getVehicleNumber(),
            requestInputDTO.getJourneyType(), requestInputDTO.getJourneyId());

    /** previous vehicle number in changeRequest defaults to map existing
     * alloted vehicle to the current vehicle request
     * this is to be done only when the request_type  is Placement_revision request
     */
    if (requestInputDTO.getVehicleRequestType().equals(PLACEMENT_REVISION_REQUEST)
        && requestInputDTO.getChangeRequestDTO() != null
        && null == requestInputDTO.getChangeRequestDTO().getPreviousVehicleNumber()) {
      // This must run before getMetaData serializes the change request, so the default lands in
      // the stored JSON. Example: vehicle "A" with no previous number stores previousVehicleNumber
      // "A", which convertToVehicleRequestDTO later returns.
      requestInputDTO.getChangeRequestDTO()
          .setPreviousVehicleNumber(requestInputDTO.getVehicleNumber());
    }

    VehicleRequest vehicleRequest = new VehicleRequest();
    vehicleRequest.setVehicleNumber(requestInputDTO.getVehicleNumber());
    vehicleRequest.setVehicleRequestType(requestInputDTO.getVehicleRequestType());
    // State-blocked requests store only the blocked flag as metadata, and their status depends on
    // that flag rather than always being CREATED.
    if (STATE_BLOCKED_REVISION_REQUEST.equals(requestInputDTO.getVehicleRequestType())) {
      vehicleRequest.setMetaData(getMetaDataForStateBlockedRequest(requestInputDTO));
      // if state blocked status is true then keep the request in created state
      // else mark the request completed
      if (requestInputDTO.getStateBlockedStatus()){
        vehicleRequest.setVehicleRequestStatus(VehicleRequestStatus.CREATED);
      } else {
        vehicleRequest.setVehicleRequestStatus(VehicleRequestStatus.COMPLETED);
      }
    } else {
      vehicleRequest.setVehicleRequestStatus(VehicleRequestStatus.CREATED);
      // Stores the change request as JSON; getObjForPlannedVehicleRequestDTO parses the same shape
      // back.
      vehicleRequest.setMetaData(getMetaData(requestInputDTO));
    }
    vehicleRequest.setRemarks(requestInputDTO.getRemarks());
    vehicleRequest.setJourneyId(requestInputDTO.getJourneyId());
    vehicleRequest.setJourneyType(requestInputDTO.getJourneyType());
    vehicleRequest.setCreatedBy(requestInputDTO.getCreatedById());
    // New manual requests start active, which the active-only finders and the cancel and event
    // paths depend on.
    vehicleRequest.setIsActive(true);
    // The instance returned by save is kept, and that is what the DTO is built from.
    vehicleRequest = vehicleRequestRepository.save(vehicleRequest);
    // With isHQTR true, the escalation goes to the origin CWH responsible pitstop of the vehicle
    // info instead of the caller's hub.
    vehicleInfoService
        .updateHubEscalationOnVehicleRequestCreation(requestInputDTO.getVehicleRequestType(),
            vehicleInfo, isHQTR ? vehicleInfo.getOriginCwhResponsiblePitstopId() : hubId);
    return convertToVehicleRequestDTO(vehicleRequest);
  }

  /**
   * Serializes only the change request part of the input; a new Gson instance is made on each
   * call.
   */
  private String getMetaData(VehicleRequestInputDTO requestInputDTO) {
    Gson gson = new Gson();
    return gson.toJson(requestInputDTO.getChangeRequestDTO());
  }

  /**
   * Writes a StateBlockedVehicleDTO holding just the flag. Gson ignores JSON fields with no
   * matching field, so when this metadata is read back as a change request, those change-request
   * fields come out unset.
   */
  private String getMetaDataForStateBlockedRequest(VehicleRequestInputDTO requestInputDTO) {
    Gson gson = new Gson();
    StateBlockedVehicleDTO stateBlockedVehicleDTO = new StateBlockedVehicleDTO();
    stateBlockedVehicleDTO.setStateBlockedStatus(requestInputDTO.getStateBlockedStatus());
    return gson.toJson(stateBlockedVehicleDTO);
  }

  @Override
  public List<VehicleRequestDTO> createAutoPlanVehicleRequest(
      List<VehicleRequestInputDTO> requestInputDTOList) {
    // Distinct journey ids keep the lookup query to one IN clause; the journey type is fixed to
    // TRIP whatever the inputs carry.
    Set<Long> lineHaulTripIds = new HashSet<>();
    requestInputDTOList.forEach(dto -> lineHaulTripIds.add(dto.getJourneyId()));

    //fetch request for given list of line haul trip if any
    List<VehicleRequest> existingVehicleRequest = vehicleRequestRepository
        .findAllByJourneyIdInAndJourneyTypeAndVehicleRequestTypeInAndIsActiveIsTrue(
            new ArrayList<>(lineHaulTripIds), JourneyType.TRIP,
            Arrays
                .asList(AUTO_PLANNING_REVISION_REQUEST, AUTO_PLACEMENT_TIME_REVISION_REQUEST));

    // map jouney id to vehicle request
    Map<Long, Pair<VehicleRequestType, VehicleRequest>> journeyIdToVehicleRequestMap = null;
    // The map stays null when nothing exists, and the lookup below checks for that. If one journey
    // has several existing requests, the later one in the query result overwrites the earlier one,
    // so only that one is compared.
    if (!CollectionUtils.isEmpty(existingVehicleRequest)) {
      journeyIdToVehicleRequestMap = new HashMap<>();
      for (VehicleRequest vr : existingVehicleRequest) {
        journeyIdToVehicleRequestMap
            .put(vr.getJourneyId(), Pair.of(vr.getVehicleRequestType(), vr));
      }
    }

    // flag to update existing request on only basis of time- change request
    boolean updatedExistingRequest = false;
    // Collects both updated existing rows and newly created rows for the result.
    List<VehicleRequest> savedVehicleRequest = new ArrayList<>();

    for (VehicleRequestInputDTO request : requestInputDTOList) {
      // The flag is reset on every input so that an update decision for one trip cannot carry over
      // to the next.
      updatedExistingRequest = false;
      Pair<VehicleRequestType, VehicleRequest> existingPair =
          !CollectionUtils.isEmpty(journeyIdToVehicleRequestMap) ? journeyIdToVehicleRequestMap
              .get(request.getJourneyId()) : null;
      // Only the request in the pair is used; the stored type in its key is read again from the
      // request itself.
      VehicleRequest existingRequest = existingPair != null ? existingPair.getValue() : null;

      if (existingRequest != null) {

        // The existing request's metadata is parsed so its placement time can be compared with the
        // incoming one.
        PlannedVehicleChangeRequestDTO changeRequestDTO = getObjForPlannedVehicleRequestDTO(existingRequest);

        // skip if the new request is an auto planned vehicle change for the same vehicle
        if (AUTO_PLANNING_REVISION_REQUEST.equals(request.getVehicleRequestType()) &&  // if request type is of auto planned vehicle change
            existingRequest.getVehicleNumber().equals(request.getVehicleNumber()) || // existing vehicle number and new vehicle number matches or
            // new request type is auto placement time change and existing metadata has the same placement time
            (AUTO_PLACEMENT_TIME_REVISION_REQUEST.equals(request.getVehicleRequestType()) &&
                changeRequestDTO.getIsPlacementTimeChangeRequired() &&
                changeRequestDTO.getUpdatedPlacementTimestamp()
                    .equals(request.getChangeRequestDTO().getUpdatedPlacementTimestamp()))) {
          // Skips the input when it is auto-planning with the same vehicle number, or
          // auto-placement-time with a change already required at the same timestamp. Because &&
          // binds tighter than ||, the vehicle-number check pairs only with the auto-planning
          // type. Example: existing auto-planning for trip 7 with vehicle "A", new auto-planning
          // for trip 7 with "A", so nothing is saved.
          updatedExistingRequest = false;
          continue;
        }
        // new and existing request are both auto placement time change with different
        // placement times: only the existing request is updated
        else if (request.getVehicleRequestType().equals(
            AUTO_PLACEMENT_TIME_REVISION_REQUEST) &&
            // if request type is auto placement time change and approved time is not same
            (AUTO_PLACEMENT_TIME_REVISION_REQUEST.equals(existingRequest.getVehicleRequestType())
                && changeRequestDTO.getIsPlacementTimeChangeRequired() &&
                !changeRequestDTO.getUpdatedPlacementTimestamp()
                    .equals(request.getChangeRequestDTO().getUpdatedPlacementTimestamp()))) {
          // Example: the existing auto-placement-time request holds timestamp 1000, and the new
          // auto-placement-time input for the same trip holds 2000. The existing row is updated in
          // place, and no second row is created.
          updatedExistingRequest = true;
        }
      }

      // The update path needs both an existing auto-placement-time request and the flag. Any other
      // pairing, such as a new auto-planning input with a different vehicle, creates a new row
      // next to the existing one.
      if (existingRequest != null &&
          AUTO_PLACEMENT_TIME_REVISION_REQUEST
              .equals(existingRequest.getVehicleRequestType()) && updatedExistingRequest) {
        // Only the metadata changes; status, vehicle number and id stay as they were. The
        // previous-vehicle default below is not applied on this path.
        existingRequest.setMetaData(getMetaData(request));
        savedVehicleRequest
            .add(vehicleRequestRepository.save(existingRequest));
      } else {
        // previous vehicle number in changeRequest defaults to map existing vehicle to
        // the current vehicle request
        if (request.getChangeRequestDTO() != null
            && null == request.getChangeRequestDTO().getPreviousVehicleNumber()) {
          // Unlike createVehicleRequest, this default applies to every request type in the batch.
          request.getChangeRequestDTO()
              .setPreviousVehicleNumber(request.getVehicleNumber());
        }

        // Rows created here copy no remarks and trigger no hub escalation.
        VehicleRequest vehicleRequest = new VehicleRequest();
        vehicleRequest.setVehicleNumber(request.getVehicleNumber());
        vehicleRequest.setVehicleRequestType(request.getVehicleRequestType());
        vehicleRequest.setVehicleRequestStatus(VehicleRequestStatus.CREATED);
        vehicleRequest.setMetaData(getMetaData(request));
        vehicleRequest.setJourneyId(request.getJourneyId());
        vehicleRequest.setJourneyType(request.getJourneyType());
        vehicleRequest.setCreatedBy(request.getCreatedById());
        savedVehicleRequest
            .add(vehicleRequestRepository.save(vehicleRequest));
      }
    }
    // Inputs that were skipped produce no DTO, so the result can be shorter than the input list.
    List<VehicleRequestDTO> resultSetDTO = new ArrayList<>();
    savedVehicleRequest
        .forEach(vehicleRequest -> resultSetDTO.add(convertToVehicleRequestDTO(vehicleRequest)));
    return resultSetDTO;
  }

  /**
   * Fills the DTO from the entity columns and from the change request parsed out of the metadata.
   * Timestamps become epoch milliseconds. A missing approval timestamp gives null, while the
   * creation timestamp is dereferenced and must be set.
   */
  @Override
  public VehicleRequestDTO convertToVehicleRequestDTO(VehicleRequest vehicleRequest) {
    PlannedVehicleChangeRequestDTO changeRequestDTO = getObjForPlannedVehicleRequestDTO(
        vehicleRequest);
    return VehicleRequestDTO.builder().vehicleRequestId(vehicleRequest.getId())
        .journeyId(vehicleRequest.getJourneyId())
        .journeyType(vehicleRequest.getJourneyType())
        .vehicleNumber(vehicleRequest.getVehicleNumber())
        .vehicleRequestType(vehicleRequest.getVehicleRequestType())
        .approvedById(vehicleRequest.getApprovedById()).approvalTimestamp(
            null != vehicleRequest.getApprovalTimestamp() ? vehicleRequest.getApprovalTimestamp()
                .getMillis() : null)
        .creationTimestamp(vehicleRequest.getCreatedTimestamp().getMillis())
        .reasonForRejection(vehicleRequest.getReasonForRejection())
        .vehicleRequestStatus(vehicleRequest.getVehicleRequestStatus())
        .reason(changeRequestDTO.getReason())
        .additionalReason(changeRequestDTO.getAdditionalReason())
        .suggestedVehicleNumber(changeRequestDTO.getSuggestedVehicleNumber())
        .updatedPlacementTimestamp(changeRequestDTO.getUpdatedPlacementTimestamp())
        .previousVehicleNumber(changeRequestDTO.getPreviousVehicleNumber())
        .remarks(vehicleRequest.getRemarks()).build();
  }

  /**
   * Shared parser for the metadata column, used both to build DTOs and to compare placement times
   * in the auto-plan batch.
   */
  private PlannedVehicleChangeRequestDTO getObjForPlannedVehicleRequestDTO(
      VehicleRequest vehicleRequest) {
    Gson gson = new Gson();
    return gson.fromJson(vehicleRequest.getMetaData(), PlannedVehicleChangeRequestDTO.class);
  }

  /**
   * Records a JOURNEY_MISMATCH request in CREATED state with the client, commodity, route and
   * temperature details as metadata. The journey id is taken from the loaded trip, so the trip
   * must exist. No hub escalation is done here.
   */
  @Override
  public VehicleRequest createVehicleRequest(final VehicleJourneyMismatchDTO journeyMismatchDTO) {
    VehicleRequest vehicleRequest = new VehicleRequest();
    LineHaulTrip lineHaulTrip = lineHaulTripService.getLineHaulTrip(journeyMismatchDTO.getJourneyId());
    vehicleRequest.setJourneyId(lineHaulTrip.getId());
    vehicleRequest.setJourneyType(journeyMismatchDTO.getJourneyType());
    vehicleRequest.setVehicleRequestStatus(VehicleRequestStatus.CREATED);
    vehicleRequest.setCreatedBy(journeyMismatchDTO.getCreatedById());
    vehicleRequest.setVehicleNumber(journeyMismatchDTO.getVehicleNumber());
    vehicleRequest.setVehicleRequestType(VehicleRequestType.JOURNEY_MISMATCH);

    VehicleMismatchRequestDTO metaDataDTO = VehicleMismatchRequestDTO.builder()
        .clientCode(journeyMismatchDTO.getClientCode())
        .commodityName(journeyMismatchDTO.getCommodityName())
        .routeName(journeyMismatchDTO.getRouteName())
        .currentTemperature(journeyMismatchDTO.getCurrentTemperature())
        .build();
    Gson gson = new Gson();
    vehicleRequest.setMetaData(gson.toJson(metaDataDTO));

    return vehicleRequestRepository.save(vehicleRequest);
  }

  /**
   * Batch save with no other processing; also used to persist newly built fuel filling requests.
   */
  @Override
  public void save(final List<VehicleRequest> vehicleRequests) {
    vehicleRequestRepository.saveAll(vehicleRequests);
  }

  /**
   * Single save that returns the persisted instance.
   */
  @Override
  public VehicleRequest save(final VehicleRequest vehicleRequest) {
    return vehicleRequestRepository.save(vehicleRequest);
  }


  /**
   * If the vehicle number (ignoring case) and the type are unchanged, only the metadata is
   * replaced. Otherwise the old row is deleted and a new request is created under a new id. That
   * also repeats the hub escalation done on creation.
   */
  @Override
  public void updateVehicleRequest(VehicleRequestInputDTO requestInputDTO, Long hubId, Boolean isHQTR) {
    // The request id must refer to an existing row, because the lookup falls back to null and is
    // dereferenced right away.
    VehicleRequest existingRequest = vehicleRequestRepository.findById(requestInputDTO.getRequestId()).orElse(null);
    if (requestInputDTO.getVehicleNumber().equalsIgnoreCase(existingRequest.getVehicleNumber()) && requestInputDTO
        .getVehicleRequestType().equals(existingRequest.getVehicleRequestType())) {
      // The two types are equal on this branch, so the existing type decides between the
      // state-blocked flag metadata and the change request metadata.
      existingRequest.setMetaData(STATE_BLOCKED_REVISION_REQUEST.equals(existingRequest.getVehicleRequestType())
          ? getMetaDataForStateBlockedRequest(requestInputDTO) : getMetaData(requestInputDTO));
      vehicleRequestRepository.save(existingRequest);
    } else {
      // The old row is removed rather than deactivated. The replacement gets a new id and goes
      // through the full creation rules again, including the state-blocked status choice.
      vehicleRequestRepository.delete(existingRequest);
      createVehicleRequest(requestInputDTO, hubId, isHQTR);
    }
  }

  @Override
  public List<VehicleRequest> getAllVehicleRequests() {
    return vehicleRequestRepository.findAll();
  }

  @Override
  public List<VehicleRequest> getAllVehicleRequests(VehicleRequestStatus requestStatus) {
    // The repository is passed the enum name as a string, not the enum itself.
    return vehicleRequestRepository.findByVehicleRequestStatus(requestStatus.name());
  }

  @Override
  public List<VehicleRequest> getAllVehicleRequest(String vehicleNumber, VehicleRequestStatus requestStatus) {
    // Filters by vehicle number and by status name, with no filter on isActive in this call.
    return vehicleRequestRepository.findByVehicleNumberAndVehicleRequestStatus(vehicleNumber, requestStatus.name());
  }

  /**
   * Builds APPROVED FUEL_FILLING requests for a trip, one per filling SOP whose fuel pump is not
   * already a tracked stop. It saves them in one batch and returns the same built list.
   */
  @Override
  public List<VehicleRequest> createFillingSopVehicleRequests(final LineHaulTrip lineHaulTrip,
                                                               final List<VehicleFillingSop> vehicleFillingSops) {

    List<VehicleRequest> vehicleRequests = new ArrayList<>();
    Gson gson = new Gson();
    // Example: the trip tracks pumps 11 and 12, and the SOPs name pumps 11 and 13, so only the SOP
    // for pump 13 becomes a request.
    List<VehicleFillingSop> tmpList = getUniqueVehicleFillingSops(lineHaulTrip, vehicleFillingSops);

    for (VehicleFillingSop vehicleFillingSop : tmpList) {
      VehicleFuelRequestDTO fuelRequestMetaDataDTO = VehicleFuelRequestDTO.builder()
          .fillingUpto(vehicleFillingSop.getFillingUpto())
          .fuelPumpId(vehicleFillingSop.getFuelPumpId()).build();
      // Uses the trip's current vehicle number and fixes the journey type to TRIP. The metadata
      // holds the filling amount and the pump id.
      VehicleRequest vehicleRequest = VehicleRequest.builder().
              vehicleNumber(lineHaulTrip.getVehicleNumber()).
              vehicleRequestType(VehicleRequestType.FUEL_FILLING).
              vehicleRequestStatus(VehicleRequestStatus.APPROVED).
              journeyId(lineHaulTrip.getId()).
              journeyType(JourneyType.TRIP).
              metaData(gson.toJson(fuelRequestMetaDataDTO)).
              build();
      vehicleRequests.add(vehicleRequest);
    }
    save(vehicleRequests);
    return vehicleRequests;
  }

  /**
   * Returns the SOPs whose fuel pump id is not the node id of any active FUEL_PUMP tracking entry
   * for the trip. Input order is kept, and SOPs that repeat a pump are all kept.
   */
  @Override
  public List<VehicleFillingSop> getUniqueVehicleFillingSops(final LineHaulTrip lineHaulTrip,
                                                             final List<VehicleFillingSop> vehicleFillingSops) {
    List<VehicleFillingSop> deltaVehicleFillingSops = new ArrayList<>();

    List<VehicleNodeTracking> trackingForJourney =
            vehicleNodeTrackingService.findByJourneyTypeAndJourneyIdAndNodeTypeAndIsActiveIsTrueOrderByStopSequenceAsc(
                    JourneyType.TRIP, lineHaulTrip.getId(), NodeType.FUEL_PUMP);

    // Keyed by node id, so only membership matters; if two tracking entries share a node, the
    // later one replaces the earlier one.
    Map<Long, VehicleNodeTracking> fuelPumpTrackingMap = new HashMap<>();
    trackingForJourney.forEach(vnt -> {
      VehicleNodeTracking tracking = fuelPumpTrackingMap.put(vnt.getNodeId(), vnt);
    });

    vehicleFillingSops.forEach(vehicleFillingSop -> {
      if(!fuelPumpTrackingMap.containsKey(vehicleFillingSop.getFuelPumpId())) {
          deltaVehicleFillingSops.add(vehicleFillingSop);
        }
    });

    return deltaVehicleFillingSops;
  }

  /**
   * Convenience overload that loads the trip by id first.
   */
  @Override
  public List<VehicleFillingSop> getUniqueVehicleFillingSops(final Long lineHaultripId,
                                                             final List<VehicleFillingSop> vehicleFillingSops) {
    return getUniqueVehicleFillingSops(lineHaulTripService.getLineHaulTrip(lineHaultripId), vehicleFillingSops);
  }

  /**
   * Active requests of the given types for one journey, newest update first.
   */
  @Override
  public List<VehicleRequest> getVehicleRequest(final Long journeyId,
      final JourneyType journeyType,  final List<VehicleRequestType> vehicleRequestType) {
    return vehicleRequestRepository
        .findAllByJourneyIdAndJourneyTypeAndVehicleRequestTypeInAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
            journeyId, journeyType, vehicleRequestType);
  }

  @Override
  public List<VehicleRequestDTO> getVehicleRequestDTOList(final JourneyType journeyType,
      final Long journeyId) {
    // Only manual placement revision requests are listed here, not the auto-planning ones.
    List<VehicleRequest> vehicleRequestList = getVehicleRequest(journeyId, journeyType,
        Arrays.asList(PLACEMENT_REVISION_REQUEST));
    List<VehicleRequestDTO> resultDTO = new ArrayList<>();
    vehicleRequestList.forEach(vehicleRequest -> resultDTO
        .add(convertToVehicleRequestDTO(vehicleRequest)));
    return resultDTO;
  }

  @Override
  public List<VehicleRequestDTO> getStateBlockedVehicleRequestDTOList(final JourneyType journeyType,
      final Long journeyId) {
    List<VehicleRequest> vehicleRequestList = getVehicleRequest(journeyId, journeyType,
        Arrays.asList(STATE_BLOCKED_REVISION_REQUEST));
    List<VehicleRequestDTO> resultDTO = new ArrayList<>();
    vehicleRequestList.forEach(vehicleRequest -> resultDTO
        .add(convertToVehicleRequestDTO(vehicleRequest)));
    return resultDTO;
  }

  @Override
  public List<VehicleRequestDTO> getRejectedVehicleRequestDTOList(final JourneyType journeyType,
      final Long journeyId, final VehicleRequestType vehicleRequestType) {
    // Active requests of one type whose status is REJECTED, newest first.
    List<VehicleRequest> vehicleRequestList = getRejectVehicleRequest(journeyId, journeyType,
        vehicleRequestType);
    List<VehicleRequestDTO> resultDTO = new ArrayList<>();
    vehicleRequestList.forEach(vehicleRequest -> resultDTO
        .add(convertToVehicleRequestDTO(vehicleRequest)));
    return resultDTO;
  }

  private List<VehicleRequest> getRejectVehicleRequest(final Long journeyId,
      final JourneyType journeyType, final VehicleRequestType vehicleRequestType) {
    return vehicleRequestRepository
        .findAllByJourneyIdAndJourneyTypeAndVehicleRequestTypeAndVehicleRequestStatusAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
            journeyId, journeyType, vehicleRequestType, REJECTED);
  }

  /**
   * Cancels a request when it is found and is either state-blocked (in any status) or still
   * CREATED. The request is marked CANCELLED and inactive, attributed to userId. Returns null when
   * the request is missing or cannot be cancelled.
   */
  @Override
  public VehicleRequestDTO cancelVehicleRequest(Long vehicleRequestId, Long userId, Long hubId, Boolean isHQTR) {
    VehicleRequest vehicleRequest = vehicleRequestRepository.findById(vehicleRequestId).orElse(null);
    // state blocked requests can be cancelled in any status, other requests only when created
    if (null != vehicleRequest &&
        (vehicleRequest.getVehicleRequestType().equals(STATE_BLOCKED_REVISION_REQUEST) ||
            VehicleRequestStatus.CREATED.equals(vehicleRequest.getVehicleRequestStatus()))) {
      vehicleRequest.setVehicleRequestStatus(VehicleRequestStatus.CANCELLED);
      vehicleRequest.setLastUpdatedBy(userId);
      vehicleRequest.setIsActive(false);
      vehicleRequest = vehicleRequestRepository.save(vehicleRequest);
      // Reloads the journey's remaining active placement revision requests after the save, so the
      // cancelled one is already excluded.
      List<VehicleRequest> vehicleRequestList = vehicleRequestRepository
          .findAllByJourneyIdAndJourneyTypeAndVehicleRequestTypeInAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
              vehicleRequest.getJourneyId(), vehicleRequest.getJourneyType(), Arrays.asList(PLACEMENT_REVISION_REQUEST));
      // The escalation is cleared for PLACEMENT_REVISION_REQUEST whatever type was cancelled.
      // Example: if two placement revisions were active and one is cancelled, one is left, so
      // nothing is cleared.
      if (CollectionUtils.isEmpty(vehicleRequestList)) {
        VehicleInfo relevantVehicleInfo =
            vehicleInfoService.getRelevantVehicleInfo(vehicleRequest.getJourneyType(),vehicleRequest.getJourneyId());
        vehicleInfoService.updateHubEscalationOnVehicleRequestCancellation(PLACEMENT_REVISION_REQUEST,
            relevantVehicleInfo, isHQTR ? relevantVehicleInfo.getOriginCwhResponsiblePitstopId() : hubId);
      }
      // isHQTR is unboxed above as well, so it must not be null on this path.
      return convertToVehicleRequestDTO(vehicleRequest);
    }
    return null;
  }

  @Override
  public List<VehicleRequest> getAllPlacementRevisionRequestForLineHaulTripIds(
      final List<Long> journeyIdList) {
    return vehicleRequestRepository.findAllByJourneyIdInAndJourneyTypeAndVehicleRequestTypeAndIsActiveIsTrue(
        journeyIdList, JourneyType.TRIP, PLACEMENT_REVISION_REQUEST);
  }

  @Override
  public List<VehicleRequestDTO> getAllStateBlockedRequestForLineHaulTripIds(
      final List<Long> journeyIdList) {

    List<VehicleRequest> vehicleRequestList = vehicleRequestRepository
        .findAllByJourneyIdInAndJourneyTypeAndVehicleRequestTypeAndIsActiveIsTrue(
        journeyIdList, JourneyType.TRIP, STATE_BLOCKED_REVISION_REQUEST);
    List<VehicleRequestDTO> vehicleRequestDTOS = new ArrayList<>();
    for (VehicleRequest vehicleRequest : vehicleRequestList) {
      vehicleRequestDTOS.add(convertToVehicleRequestDTO(vehicleRequest));
    }
    return vehicleRequestDTOS;
  }


  /**
   * Deactivates every active request of a journey, of any type or status, as system user 1L.
   * Returns null when there was nothing to change; otherwise it returns the saved rows. Statuses
   * are left unchanged.
   */
  @Override
  public List<VehicleRequest> markAllVehicleRequestInactiveOnTripDelete(final Long journeyId,
                                                                               final JourneyType journeyType) {
    List<VehicleRequest> vehicleRequestList =
            vehicleRequestRepository.findByJourneyIdAndJourneyTypeAndIsActiveIsTrue(journeyId, journeyType);
    if(CollectionUtils.isEmpty(vehicleRequestList)) {
      return null;
    }
    vehicleRequestList.forEach(request -> {
      request.setIsActive(false);
      request.setLastUpdatedBy(1L);
      request.setLastUpdatedTimestamp(DateTime.now());
    });
    return vehicleRequestRepository.saveAll(vehicleRequestList);
  }

  /**
   * Moves the journey's active APPROVED fuel filling requests to a new vehicle number. Returns
   * null when there are none; otherwise it returns the saved rows.
   */
  @Override
  public List<VehicleRequest> updateFillingSOPRequestOnVehicleChange(Long journeyId, JourneyType journeyType,
                                                                     String vehicleNumber) {
    List<VehicleRequest> vehicleRequestList =
        vehicleRequestRepository
            .findAllByJourneyIdAndJourneyTypeAndVehicleRequestTypeAndVehicleRequestStatusAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
                journeyId, journeyType, VehicleRequestType.FUEL_FILLING, VehicleRequestStatus.APPROVED);
    if(CollectionUtils.isEmpty(vehicleRequestList)) {
      log.debug("no vehicle filling sop request found for journeyId {} and journeyType {}",journeyId, journeyType);
      return null;
    }
    vehicleRequestList.forEach(vehicleRequest -> {
      vehicleRequest.setVehicleNumber(vehicleNumber);
    });
    return vehicleRequestRepository.saveAll(vehicleRequestList);
  }

  /**
   * Replaces the trip's active APPROVED fuel filling requests: the old ones are deactivated first,
   * and then one new APPROVED request is built per SOP in the given list. If the trip had no such
   * requests, it returns before building anything.
   */
  @Override
  public void modifyFuelFillingSOPRequestOnRouteChange(List<VehicleFillingSop> fillingSopList, LineHaulTrip lineHaulTrip) {
    List<VehicleRequest> requestList =
        vehicleRequestRepository
            .findAllByJourneyIdAndJourneyTypeAndVehicleRequestTypeAndVehicleRequestStatusAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
                lineHaulTrip.getId(), lineHaulTrip.getJourneyType(), VehicleRequestType.FUEL_FILLING,
                VehicleRequestStatus.APPROVED);
    if (CollectionUtils.isEmpty(requestList)) {
      return;
    }

    requestList.forEach(request -> request.setIsActive(false));
    vehicleRequestRepository.saveAll(requestList);
    // The same list is cleared and reused for the replacements, after the deactivated rows are
    // saved.
    requestList.clear();

    Gson gson = new Gson();
    for (VehicleFillingSop vehicleFillingSop : fillingSopList) {
      VehicleFuelRequestDTO fuelRequestMetaDataDTO = VehicleFuelRequestDTO.builder()
          .fillingUpto(vehicleFillingSop.getFillingUpto())
          .fuelPumpId(vehicleFillingSop.getFuelPumpId()).build();
      // Unlike createFillingSopVehicleRequests, these SOPs are not filtered against tracked pumps.
      // The journey type is fixed to TRIP even though the lookup used the trip's own journey type.
      VehicleRequest vehicleRequest = VehicleRequest.builder().
          vehicleNumber(lineHaulTrip.getVehicleNumber()).
              vehicleRequestType(VehicleRequestType.FUEL_FILLING).
              vehicleRequestStatus(VehicleRequestStatus.APPROVED).
              journeyId(lineHaulTrip.getId()).
              journeyType(JourneyType.TRIP).
              metaData(gson.toJson(fuelRequestMetaDataDTO)).
              build();
      requestList.add(vehicleRequest);
    }
    save(requestList);
  }

  /**
   * Routes a trip lifecycle event to its handler. A missing journey id or type is only logged, and
   * any event type not listed does nothing.
   */
  @Override
  public void updateVehicleRequestOnLineHaulTripChangeEvent(Long journeyId, JourneyType journeyType,
      PrimeEventType primeEventType) {
    if (journeyId == null || journeyType == null) {
      log.error("not a valid combination of journey id {} and journey type {}", journeyId, journeyType);
      return;
    }
    switch (primeEventType) {
      case TRIP_EVENT_TRIP_DELETE:
        markAllVehicleRequestInactiveOnTripDelete(journeyId, journeyType);
        break;
      case TRIP_EVENT_VEHICLE_CHANGE:
        updateVehicleRequestOnVehicleChange(journeyId, journeyType);
        break;
      case TRIP_EVENT_PLACEMENT_TIME_CHANGE:
        updateVehicleRequestOnPlacementTimeChange(journeyId, journeyType);
        break;
      case TRIP_EVENT_ROUTE_CHANGE:
        updateVehicleRequestOnRouteChange(journeyId, journeyType);
        break;
      case TRIP_EVENT_TRIP_START:
        markAllPlacementRelatedRequestAsStale(journeyId, journeyType);
        break;
      case TRIP_EVENT_TRIP_END:
        markAllRouteMismatchRequestAsStale(journeyId, journeyType);
        break;
      default:
        return;
    }
  }

  /**
   * For a trip that has not departed and is still active, a placement time change approves its
   * CREATED auto-planning and placement revision requests. For a non-trip, it only re-points fuel
   * requests to the non-trip's current vehicle.
   */
  private void updateVehicleRequestOnPlacementTimeChange(Long journeyId, JourneyType journeyType) {
    if (journeyType.equals(JourneyType.TRIP)) {
      // placement time change
      LineHaulTrip lineHaulTrip = lineHaulTripService.getLineHaulTrip(journeyId);
      if (lineHaulTrip == null) {
        log.error("No line haul trip found for journey id {} and journey type {}", journeyId,
            journeyType);
        return;
      }
      // Once the trip has a departure timestamp, or is inactive, placement requests are left as
      // they are.
      if (lineHaulTrip.getDepartureTimestamp() == null && lineHaulTrip.getIsActive()) {
        log.debug("the vehicle has not yet departed and any vehicle or time change will be for any placement related request");
        fulfilPlacementRevisionRequestOnPlacementTimeChange(lineHaulTrip.getId(), JourneyType.TRIP);
      }
    } else {
      // placement time change
      NonTrip nonTrip = nonTripService.getNonTrip(journeyId);
      if (nonTrip == null) {
        log.error("No line haul trip found for journey id {} and journey type {}", journeyId,
            journeyType);
        return;
      }
      updateFillingSOPRequestOnVehicleChange(nonTrip.getId(), JourneyType.NON_TRIP,
          nonTrip.getVehicleNumber());
    }
  }

  /**
   * Approves only requests still in CREATED state; state-blocked requests are not part of this
   * list.
   */
  private void fulfilPlacementRevisionRequestOnPlacementTimeChange(Long journeyId,
      JourneyType journeyType) {
    List<VehicleRequest> vehicleRequestList = vehicleRequestRepository
        .findAllByJourneyIdAndJourneyTypeAndVehicleRequestTypeInAndVehicleRequestStatusAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
            journeyId, journeyType,
            Arrays.asList(AUTO_PLANNING_REVISION_REQUEST, PLACEMENT_REVISION_REQUEST),
            VehicleRequestStatus.CREATED);
    if (CollectionUtils.isEmpty(vehicleRequestList)) {
      return;
    }
    approveVehicleRequestList(vehicleRequestList);
  }

  /**
   * Approval is attributed to system user 1L, for both the approver and the last updater.
   */
  private void approveVehicleRequestList(final List<VehicleRequest> vehicleRequestList) {
    vehicleRequestList.forEach(vehicleRequest -> {
      vehicleRequest.setVehicleRequestStatus(VehicleRequestStatus.APPROVED);
      vehicleRequest.setLastUpdatedBy(1L);
      vehicleRequest.setLastUpdatedTimestamp(DateTime.now());
      vehicleRequest.setApprovedById(1L);
      vehicleRequest.setApprovalTimestamp(DateTime.now());
    });
    vehicleRequestRepository.saveAll(vehicleRequestList);
  }

  /**
   * On journey start, the CREATED state-blocked, auto-planning and placement revision requests
   * become STALE. Both branches run the same query; they differ only in which journey record must
   * exist first. The rows stay active, so the active-only finders still return them.
   */
  private void markAllPlacementRelatedRequestAsStale(Long journeyId, JourneyType journeyType) {
    if (journeyType.equals(JourneyType.TRIP)) {
      LineHaulTrip lineHaulTrip = lineHaulTripService.getLineHaulTrip(journeyId);
      if (lineHaulTrip == null) {
        return;
      }
      List<VehicleRequest> vehicleRequestList = vehicleRequestRepository
          .findAllByJourneyIdAndJourneyTypeAndVehicleRequestTypeInAndVehicleRequestStatusAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
              journeyId,
              journeyType,
              Arrays.asList(STATE_BLOCKED_REVISION_REQUEST, AUTO_PLANNING_REVISION_REQUEST,
                  PLACEMENT_REVISION_REQUEST), VehicleRequestStatus.CREATED);
      if (CollectionUtils.isEmpty(vehicleRequestList)) {
        return;
      }
      vehicleRequestList.forEach(vehicleRequest -> {
        vehicleRequest.setVehicleRequestStatus(VehicleRequestStatus.STALE);
        vehicleRequest.setLastUpdatedBy(1L);
        vehicleRequest.setLastUpdatedTimestamp(DateTime.now());
      });
      vehicleRequestRepository.saveAll(vehicleRequestList);
    } else {
      NonTrip nonTrip = nonTripService.getNonTrip(journeyId);
      if (nonTrip == null) {
        return;
      }
      // mark all required as stale on actual start of trip
      List<VehicleRequest> vehicleRequestList = vehicleRequestRepository
          .findAllByJourneyIdAndJourneyTypeAndVehicleRequestTypeInAndVehicleRequestStatusAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
              journeyId,
              journeyType,
              Arrays.asList(STATE_BLOCKED_REVISION_REQUEST, AUTO_PLANNING_REVISION_REQUEST,
                  PLACEMENT_REVISION_REQUEST), VehicleRequestStatus.CREATED);
      if (CollectionUtils.isEmpty(vehicleRequestList)) {
        return;
      }
      vehicleRequestList.forEach(vehicleRequest -> {
        vehicleRequest.setVehicleRequestStatus(VehicleRequestStatus.STALE);
        vehicleRequest.setLastUpdatedBy(1L);
        vehicleRequest.setLastUpdatedTimestamp(DateTime.now());
      });
      vehicleRequestRepository.saveAll(vehicleRequestList);
    }

  }

  /**
   * On journey end, CREATED JOURNEY_MISMATCH requests become STALE. In the non-trip branch a
   * missing non-trip is logged but does not stop the update.
   */
  private void markAllRouteMismatchRequestAsStale(Long journeyId, JourneyType journeyType) {
    if (journeyType.equals(JourneyType.TRIP)) {
      LineHaulTrip lineHaulTrip = lineHaulTripService.getLineHaulTrip(journeyId);
      if (lineHaulTrip == null) {
        return;
      }
      List<VehicleRequest> vehicleRequestList = vehicleRequestRepository
          .findAllByJourneyIdAndJourneyTypeAndVehicleRequestTypeInAndVehicleRequestStatusAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
              journeyId, journeyType, Arrays.asList(JOURNEY_MISMATCH), VehicleRequestStatus.CREATED);
      if (CollectionUtils.isEmpty(vehicleRequestList)) {
        return;
      }
      vehicleRequestList.forEach(vehicleRequest -> {
        vehicleRequest.setVehicleRequestStatus(VehicleRequestStatus.STALE);
        vehicleRequest.setLastUpdatedBy(1L);
        vehicleRequest.setLastUpdatedTimestamp(DateTime.now());
      });
      vehicleRequestRepository.saveAll(vehicleRequestList);
    } else {
      NonTrip nonTrip = nonTripService.getNonTrip(journeyId);
      if (nonTrip == null) {
        log.error("No line haul trip found for journey id {} and journey type {}", journeyId,
            journeyType);
      }

      List<VehicleRequest> vehicleRequestList = vehicleRequestRepository
          .findAllByJourneyIdAndJourneyTypeAndVehicleRequestTypeInAndVehicleRequestStatusAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
              journeyId, journeyType, Arrays.asList(JOURNEY_MISMATCH), VehicleRequestStatus.CREATED);
      if (CollectionUtils.isEmpty(vehicleRequestList)) {
        return;
      }
      vehicleRequestList.forEach(vehicleRequest -> {
        vehicleRequest.setVehicleRequestStatus(VehicleRequestStatus.STALE);
        vehicleRequest.setLastUpdatedBy(1L);
        vehicleRequest.setLastUpdatedTimestamp(DateTime.now());
      });
      vehicleRequestRepository.saveAll(vehicleRequestList);
    }
  }

  /**
   * For a trip, the fuel requests are rebuilt from the active SOPs for its vehicle type and actual
   * route. VehicleType.valueOf throws IllegalArgumentException if the stored type name matches no
   * constant.
   */
  private void updateVehicleRequestOnRouteChange(Long journeyId, JourneyType journeyType) {
    if (journeyId == null || journeyType == null) {
      log.error("not a valid combination of journey id {} and journey type {}", journeyId, journeyType);
      return;
    }
    if (journeyType.equals(JourneyType.TRIP)) {
      // route change
      LineHaulTrip lineHaulTrip = lineHaulTripService.getLineHaulTrip(journeyId);
      if (lineHaulTrip == null) {
        log.error("No line haul trip found for journey id {} and journey type {}", journeyId,
            journeyType);
        return;
      }
      // recreate the fuel filling requests from the filling sops of the actual route
      List<VehicleFillingSop> vehicleFillingSopList = vehicleFillingSopService
          .findByVehicleTypeAndRouteIdAndIsActive(VehicleType.valueOf(lineHaulTrip.getVehicleType()),
              lineHaulTrip.getActualRouteId(), true);
      modifyFuelFillingSOPRequestOnRouteChange(vehicleFillingSopList, lineHaulTrip);

      // Only a departed, active trip gets its CREATED mismatch requests approved and is then
      // revalidated as user 1L.
      if (lineHaulTrip.getDepartureTimestamp() != null && lineHaulTrip.getIsActive()) {
        fulfilJourneyMismatchRequestOnVehicleChange(lineHaulTrip.getId(), JourneyType.TRIP);
        lineHaulTripTrackService.validateLineHaulTrip(lineHaulTrip.getId(), 1L);
      }
    } else {
      // route change
      NonTrip nonTrip = nonTripService.getNonTrip(journeyId);
      if (nonTrip == null) {
        log.error("No line haul trip found for journey id {} and journey type {}", journeyId,
            journeyType);
        return;
      }
      // A non-trip gets no fuel rebuild on route change, only the mismatch approval once it has
      // departed.
      if (nonTrip.getActDepartureTimestamp() != null && nonTrip.getIsActive()) {
        fulfilJourneyMismatchRequestOnVehicleChange(nonTrip.getId(), JourneyType.NON_TRIP);
      }
    }
  }

  /**
   * Handles a vehicle change. Fuel requests follow the new vehicle first. Before departure,
   * placement-related requests are approved; after departure, mismatch requests are approved
   * instead.
   */
  private void updateVehicleRequestOnVehicleChange(Long journeyId, JourneyType journeyType) {
    if (journeyId == null || journeyType == null) {
      log.error("not a valid combination of journey id {} and journey type {}", journeyId,
          journeyType);
      return;
    }
    if (journeyType.equals(JourneyType.TRIP)) {
      // vehicle change
      LineHaulTrip lineHaulTrip = lineHaulTripService.getLineHaulTrip(journeyId);
      if (lineHaulTrip == null) {
        log.error("No line haul trip found for journey id {} and journey type {}", journeyId,
            journeyType);
        return;
      }
      updateFillingSOPRequestOnVehicleChange(lineHaulTrip.getId(), JourneyType.TRIP,
          lineHaulTrip.getVehicleNumber());
      if (lineHaulTrip.getDepartureTimestamp() == null && lineHaulTrip.getIsActive()) {
        log.debug("the vehicle has not yet departed and any vehicle or time change will be for any placement related request");
        fulfilPlacementRevisionRequestOnVehicleChange(lineHaulTrip.getId(), JourneyType.TRIP);
      }
      if (lineHaulTrip.getDepartureTimestamp() != null && lineHaulTrip.getIsActive()) {
        log.debug("since the trip has started and the vehicle change will correspond to a journey mismatch request");
        fulfilJourneyMismatchRequestOnVehicleChange(journeyId, journeyType);
      }
      // This runs after the approval above, so a CREATED state-blocked request approved there is
      // then also deactivated here.
      markAllStateBlockedRequestInActiveOnVehicleChange(journeyId,journeyType);
    } else {
      // vehicle change
      NonTrip nonTrip = nonTripService.getNonTrip(journeyId);
      if (nonTrip == null) {
        log.error("No line haul trip found for journey id {} and journey type {}", journeyId,
            journeyType);
        return;
      }
      updateFillingSOPRequestOnVehicleChange(nonTrip.getId(), JourneyType.NON_TRIP,
          nonTrip.getVehicleNumber());
      if (nonTrip.getActDepartureTimestamp() != null && nonTrip.getIsActive()) {
        log.debug("since the trip has started and the vehicle change will correspond to a journey mismatch request");
        fulfilJourneyMismatchRequestOnVehicleChange(journeyId, journeyType);
      }
    }
  }

  /**
   * Deactivates every active state-blocked request of the journey, whatever its status, and tags
   * it with a remark so the reason can be seen on the row.
   */
  private void markAllStateBlockedRequestInActiveOnVehicleChange(final Long journeyId,
      final JourneyType journeyType) {
    List<VehicleRequest> vehicleRequestList = vehicleRequestRepository
        .findByJourneyIdAndJourneyTypeAndVehicleRequestTypeAndIsActiveIsTrue(journeyId, journeyType,
            STATE_BLOCKED_REVISION_REQUEST);
    if (CollectionUtils.isEmpty(vehicleRequestList)) {
      return;
    }
    vehicleRequestList.forEach(vehicleRequest -> {
      vehicleRequest.setIsActive(false);
      vehicleRequest.setLastUpdatedBy(1L);
      vehicleRequest.setLastUpdatedTimestamp(DateTime.now());
      vehicleRequest.setRemarks("VEHICLE-CHANGE MARK INACTIVE");
    });
    vehicleRequestRepository.saveAll(vehicleRequestList);
  }

  /**
   * Approves CREATED JOURNEY_MISMATCH requests; it is used after both a vehicle change and a route
   * change.
   */
  private void fulfilJourneyMismatchRequestOnVehicleChange(Long journeyId, JourneyType journeyType) {
    List<VehicleRequest> vehicleRequestList = vehicleRequestRepository
        .findAllByJourneyIdAndJourneyTypeAndVehicleRequestTypeInAndVehicleRequestStatusAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
            journeyId, journeyType, Arrays.asList(JOURNEY_MISMATCH), VehicleRequestStatus.CREATED);
    if (CollectionUtils.isEmpty(vehicleRequestList)) {
      return;
    }
    approveVehicleRequestList(vehicleRequestList);
  }

  /**
   * Unlike the placement-time path, this also approves CREATED state-blocked requests, along with
   * auto-planning and placement revisions.
   */
  private void fulfilPlacementRevisionRequestOnVehicleChange(Long journeyId,
      JourneyType journeyType) {
    List<VehicleRequest> vehicleRequestList = vehicleRequestRepository
        .findAllByJourneyIdAndJourneyTypeAndVehicleRequestTypeInAndVehicleRequestStatusAndIsActiveIsTrueOrderByLastUpdatedTimestampDesc(
            journeyId, journeyType,
            Arrays.asList(STATE_BLOCKED_REVISION_REQUEST, AUTO_PLANNING_REVISION_REQUEST,
                PLACEMENT_REVISION_REQUEST), VehicleRequestStatus.CREATED);
    if (CollectionUtils.isEmpty(vehicleRequestList)) {
      return;
    }
    approveVehicleRequestList(vehicleRequestList);
  }
}
