/*
 * Builds a field-officer view of one pilot: the trips behind that pilot's in-progress and
 * completed vehicle mappings, each trip's tracked nodes with display names, each trip's order id,
 * and the pilot's hubs, state and profile. getTrackingDetails drives a fixed sequence: mappings,
 * trip info, trip ids, node tracking per trip, node display names, order ids, trip DTOs, then
 * pilot details. Each step after the trip ids reads lists and maps built before it, so the order
 * of calls matters. Collaborators are injected once through the constructor and no mutable state
 * is kept between calls.
 */
package com.dortavik.prime.tracking.pilot.common.service.primePro.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.converter.DisplayPilotStateConverter;
import com.dortavik.prime.tracking.pilot.common.converter.VehicleNodeTrackingConverter;
import com.dortavik.prime.tracking.pilot.common.dto.FoPilotTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.dto.TripDetailsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleTrackingRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.PilotProfileDetails;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.LineHaulTripBasicInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.LineHaulTripMapResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.LineHaulTripVyomOrderDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotVehicleMappingStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotVehicleMapping;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleNodeTracking;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.LineHaulTripCustomRepository;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.IndentService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.impl.VehicleNodeTrackingExternalService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.FoPilotTrackingService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleMappingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class FoPilotTrackingServiceImpl implements FoPilotTrackingService {

  private final PilotVehicleMappingService pilotVehicleMappingService;
  private final LineHaulTripCustomRepository lineHaulTripCustomRepository;
  private final VehicleNodeTrackingExternalService vehicleNodeTrackingExternalService;
  private final VehicleNodeTrackingConverter vehicleNodeTrackingConverter;
  private final PrimeNodeService primeNodeService;
  private final IndentService indentService;
  private final UserService userService;
  private final PilotPoolCacheService pilotPoolCacheService;
  private final DriverErpService driverErpService;
  private final DisplayPilotStateConverter displayPilotStateConverter;

  /**
   * The userId argument is used as the pilot id for both the mapping lookup and the pilot section.
   * Trips whose client code is null pass the MTRF filter, because the constant is the receiver of
   * equals.
   */
  @Override
  public FoPilotTrackingDTO getTrackingDetails(Long userId) {

    //find pilot-vehicle-mappings for pilot
    // in_progress, completed
    List<PilotVehicleMapping> pilotVehicleMappingList = pilotVehicleMappingService
        .getPilotVehicleMappingsForPilotIdAndMappingStatusIn(userId,
            Arrays.asList(PilotVehicleMappingStatus.IN_PROGRESS, PilotVehicleMappingStatus.COMPLETED));

    //find line-haul-trip-info for pilot-vehicle-mappings
    List<LineHaulTripBasicInfoDto> lineHaulTripBasicInfoDTOs = lineHaulTripCustomRepository.findByFilters(
        pilotVehicleMappingList);

    // lht Ids list except MTRF
    List<Long> lhtIds = lineHaulTripBasicInfoDTOs.stream()
        .filter(x -> !"MTRF".equals(x.getClientCode()))
        .map(LineHaulTripBasicInfoDto::getTripId)
        .collect(Collectors.toList());

    // client call to get vnt list against lht id in map
    Map<Long, List<VehicleNodeTracking>> lhtIdToVntMap = getLhtIdToVntMap(lhtIds);

    // Must run after the node map is built because it walks every node in it; names are keyed by
    // node-tracking id, not trip id.
    Map<Long, String> vntIdToDisplayNameMap = getVntIdToDisplayNameMap(lhtIdToVntMap);

    // Uses the same filtered trip ids, so MTRF trips get no order id either.
    Map<Long, String> lhtIdToOrderIdMap = getLhtIdToOrderIdMap(lhtIds);

    //construct dto
    FoPilotTrackingDTO foPilotTrackingDTO = new FoPilotTrackingDTO();

    // prepare trip wise vnt DTOs along with the orderId
    foPilotTrackingDTO.setTripDetailsDTOS(
        getTripDetailsDTOs(lhtIds, lhtIdToVntMap, lhtIdToOrderIdMap, vntIdToDisplayNameMap));

    // addPilotDetails fills and returns the same instance, so the reassignment keeps the reference
    // unchanged.
    foPilotTrackingDTO = addPilotDetails(userId, foPilotTrackingDTO);

    return foPilotTrackingDTO;
  }

  /**
   * Wraps all trip ids in a single TRIP-journey request, so one external call returns node lists
   * for every trip, keyed by trip id.
   */
  private Map<Long, List<VehicleNodeTracking>> getLhtIdToVntMap(List<Long> lhtIds) {
    VehicleTrackingRequestDTO vehicleTrackingRequestDTO = new VehicleTrackingRequestDTO();
    vehicleTrackingRequestDTO.setJourneyIds(lhtIds);
    vehicleTrackingRequestDTO.setJourneyType(JourneyType.TRIP);
    return vehicleNodeTrackingExternalService.getVehicleNodeList(vehicleTrackingRequestDTO);
  }

  /**
   * Flattens every trip's node list into one map from node-tracking id to display name, skipping
   * trips whose list is null or empty. For example, trip 11 with nodes 501 and 502 and trip 12
   * with no nodes yield two entries, 501 and 502; a repeated node id keeps the last name written.
   */
  private Map<Long, String> getVntIdToDisplayNameMap(
      Map<Long, List<VehicleNodeTracking>> lhtIdToVntMap) {
    Map<Long, String> vntIdToDisplayNameMap = new HashMap<>();
    for (Map.Entry<Long, List<VehicleNodeTracking>> entry : lhtIdToVntMap.entrySet()) {
      List<VehicleNodeTracking> vehicleNodeTrackingList = entry.getValue();
      if (!CollectionUtils.isEmpty(vehicleNodeTrackingList)) {
        for (VehicleNodeTracking vehicleNodeTracking : vehicleNodeTrackingList) {
          // One display-name lookup per node, so the number of calls grows with the total node
          // count across trips.
          String displayName = primeNodeService.getDisplayStringFromTypeAndId(
              vehicleNodeTracking.getNodeType(), vehicleNodeTracking.getNodeId());
          vntIdToDisplayNameMap.put(vehicleNodeTracking.getId(), displayName);
        }
      }
    }

    log.info("vntIdToDisplayNameMap: {}", vntIdToDisplayNameMap);

    return vntIdToDisplayNameMap;

  }

  /**
   * Returns an empty map when the indent response is null or holds no entries. Otherwise it keeps
   * only requested trip ids whose entry and order id are both present; with ids 11 and 12 and a
   * response holding only 11 with its order id set, the result has just key 11.
   */
  private Map<Long, String> getLhtIdToOrderIdMap(List<Long> lhtIds) {
    LineHaulTripMapResponseDto lineHaulTripMapResponseDto = indentService.getLineHaulTripInfoMap(
        lhtIds);
    Map<Long, String> lhtIdToOrderIdMap = new HashMap<>();
    if ((lineHaulTripMapResponseDto != null) && (!CollectionUtils.isEmpty(
        lineHaulTripMapResponseDto.getLineHaulTripVyomOrderDtoMap()))) {
      Map<Long, LineHaulTripVyomOrderDto> lineHaulTripVyomOrderDtoMap = lineHaulTripMapResponseDto.getLineHaulTripVyomOrderDtoMap();

      for (Long lhtId : lhtIds) {
        LineHaulTripVyomOrderDto lineHaulTripVyomOrderDto = lineHaulTripVyomOrderDtoMap.get(lhtId);
        if ((lineHaulTripVyomOrderDto != null) && (lineHaulTripVyomOrderDto.getOrderId() != null)) {
          lhtIdToOrderIdMap.put(lhtId, lineHaulTripVyomOrderDto.getOrderId());
        }

      }

    }
    log.info("lhtId to orderId map: {}", lhtIdToOrderIdMap);

    return lhtIdToOrderIdMap;
  }

  /**
   * Emits one TripDetailsDTO per trip id in input order, dropping trips with no tracked nodes. For
   * example, ids 11 and 12 where only 11 has three nodes produce a single entry for 11 holding
   * three converted node DTOs.
   */
  private List<TripDetailsDTO> getTripDetailsDTOs(List<Long> lhtIds,
      Map<Long, List<VehicleNodeTracking>> lhtIdToVntMap,
      Map<Long, String> lhtIdToOrderIdMap, Map<Long, String> vntIdToDisplayNameMap) {
    List<TripDetailsDTO> tripDetailsDTOs = new ArrayList<>();

    for (Long lhtId : lhtIds) {
      List<VehicleNodeTracking> vehicleNodeTrackingList = lhtIdToVntMap.get(lhtId);

      if (!CollectionUtils.isEmpty(vehicleNodeTrackingList)) {
        TripDetailsDTO tripDetailsDTO = new TripDetailsDTO();

        List<VehicleNodeTrackingDto> vehicleNodeTrackingDTOs =
            vehicleNodeTrackingConverter.convertListFrom(
                vehicleNodeTrackingList, vntIdToDisplayNameMap);
        tripDetailsDTO.setVehicleNodeTrackingDTOs(vehicleNodeTrackingDTOs);
        // Left null when the order-id map has no entry for this trip.
        tripDetailsDTO.setOrderId(lhtIdToOrderIdMap.get(lhtId));
        tripDetailsDTO.setTripId(lhtId);
        tripDetailsDTOs.add(tripDetailsDTO);
      }

    }
    return tripDetailsDTOs;

  }

  /**
   * Hub and state fields are set only when the pilot cache returns an entry; the user record and
   * ERP profile are read regardless, and the identity fields are always copied from the user.
   */
  private FoPilotTrackingDTO addPilotDetails(Long pilotId, FoPilotTrackingDTO foPilotTrackingDTO) {
    PilotCacheObject pilotStates = pilotPoolCacheService.get(pilotId, true);
    User user = userService.findById(pilotId);
    if (pilotStates != null) {
      // The home hub name is resolved with a fixed PITSTOP node type, since only the stored node
      // id is read; a null id leaves parentHub unset.
      if (pilotStates.getHomeNode().getNodeId() != null) {

        foPilotTrackingDTO.setParentHub(primeNodeService.getDisplayStringFromTypeAndId(
            NodeType.PITSTOP, pilotStates.getHomeNode().getNodeId()));
      }
      // Unlike the home hub, the current hub uses the node type held on the cache entry.
      if (pilotStates.getCurrentNodeDto() != null) {
        foPilotTrackingDTO.setCurrentHub(primeNodeService.getDisplayStringFromTypeAndId(
            pilotStates.getCurrentNodeDto().getNodeType(),
            pilotStates.getCurrentNodeDto().getNodeId()));
      }
      foPilotTrackingDTO.setPilotState(displayPilotStateConverter.getState(pilotStates));
    }

    PilotProfileDetails pilotProfileDetails = driverErpService
        .getPilotProfileDetailsForDashboard(
            user.getEmpCode());
    // Date of joining stays unset when the ERP lookup yields no profile.
    if (pilotProfileDetails != null) {
      foPilotTrackingDTO.setDateOfJoining(pilotProfileDetails.getDateOfJoining());
    }
    foPilotTrackingDTO.setPilotId(pilotId);
    foPilotTrackingDTO.setEmpCode(user.getEmpCode());
    foPilotTrackingDTO.setPilotPhoneNumber(user.getContactNo());
    foPilotTrackingDTO.setFirstName(user.getFirstName());
    return foPilotTrackingDTO;
  }
}
