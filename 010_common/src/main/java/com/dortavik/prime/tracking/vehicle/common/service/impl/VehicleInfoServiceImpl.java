/*
 * Keeps a per-vehicle snapshot of tracking state in a key-value store under three key families:
 * one current entry per vehicle number, and one planned and one closed entry per journey type and
 * id. The current entry holds the journey the vehicle is placed on or running, the ids of its
 * planned next journeys and recently closed journeys, and its latest GPS, sensor and node position
 * data; planned and closed entries hold trip master data for their own journey. Placement, start,
 * node in/out and closure handlers move a journey between these families, and sync rebuilds one
 * vehicle's entries from the trip database. Current entries are read through
 * getCurrentVehicleInfo, which builds and stores a basic entry on a miss, so callers get a
 * non-null entry. Batch methods refresh GPS fields and availability, clear stale node positions,
 * and delete planned or closed entries that no current entry refers to.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.google.maps.model.LatLng;
import com.dortavik.athena.utility.dto.NodeEventDto;
import com.dortavik.athena.utility.enums.NodeEventStatus;
import com.dortavik.athena.utility.enums.NodeEventType;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.ProcessedSensorData;
import com.dortavik.prime.tracking.common.dto.events.PrimeEventType;
import com.dortavik.prime.tracking.pilot.common.dto.trip.ClientWarehouseDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.JourneyIdTypeDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PrevNextHubDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleAvailabilityDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleInfoDTO;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.common.model.ResponsibleHub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.common.service.FuelPumpService;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.common.service.ResponsibleHubService;
import com.dortavik.prime.tracking.common.service.VehicleService;
import com.dortavik.prime.tracking.common.util.SphericalUtil;
import com.dortavik.prime.tracking.vehicle.common.dto.VehicleTripDetailDto;
import com.dortavik.prime.tracking.vehicle.common.enums.ActionSource;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripTrack;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.NextTripRelation;
import com.dortavik.prime.tracking.vehicle.common.model.NonTrip;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.redis.VehicleInfo;
import com.dortavik.prime.tracking.vehicle.common.repository.redis.VehicleInfoRedisRepository;
import com.dortavik.prime.tracking.vehicle.common.service.ClientRouteNodeService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripTrackService;
import com.dortavik.prime.tracking.vehicle.common.service.NextTripRelationService;
import com.dortavik.prime.tracking.vehicle.common.service.NonTripService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleContextService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleFillingSopService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleInfoService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.geo.GeoJsonPoint;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class VehicleInfoServiceImpl implements VehicleInfoService {

  /**
   * A vehicle number V1 gives the key 'V1:vehicleInfo'; passing '*' as the number builds the
   * pattern used to list every current key.
   */
  private static final String CURRENT_KEY = "%s:vehicleInfo"; // vehicle number
  /**
   * With journey type TRIP and id 42 the planned key is 'TRIP:42:planned' and the closed key
   * 'TRIP:42:closed'; clearRedundantInfos rebuilds keys in this same format to match them against
   * stored keys.
   */
  private static final String PLANNED_KEY = "%s:%s:planned"; // journey type : journey id
  private static final String CLOSED_KEY = "%s:%s:closed";
  /**
   * Used only as the key of maps handed back to callers, e.g. 'TRIP:42', never as a store key.
   */
  private static final String JOURNEY_TYPE_ID =
      "%s:%s"; // journey type : journey id beware of order
  /**
   * The closed list on a current entry is trimmed to this many before a new id is added, so after
   * the add it can hold one more; sync also passes it as the count of closed trips to replay.
   */
  private static final int CLOSED_JOURNEY_LIMIT = 3; // closed journeys kept per vehicle

  @Autowired LineHaulTripTrackService lineHaulTripTrackService;
  @Autowired NextTripRelationService nextTripRelationService;
  @Autowired private VehicleInfoRedisRepository vehicleInfoRedisRepository;
  @Autowired private LineHaulTripService lineHaulTripService;
  @Autowired private NonTripService nonTripService;
  @Autowired private VehicleNodeTrackingService vehicleNodeTrackingService;
  @Autowired private HubService hubService;
  @Autowired private ClientRouteNodeService clientRouteNodeService;
  @Autowired private VehicleService vehicleService;
  @Autowired private VehicleContextService vehicleContextService;
  @Autowired private VehicleFillingSopService vehicleFillingSopService;
  @Autowired private ResponsibleHubService responsibleHubService;
  @Autowired private ClientWarehouseService clientWarehouseService;
  @Autowired private FuelPumpService fuelPumpService;

  @Override
  public VehicleInfo getCurrentVehicleInfo(String vehicleNumber) {
    VehicleInfo vehicleInfo =
        vehicleInfoRedisRepository.get(String.format(CURRENT_KEY, vehicleNumber));
    if (null == vehicleInfo) {
      VehicleInfo currentVehicleInfo = getBasicCurrentVehicleInfo(vehicleNumber);
      setCurrentVehicleInfo(currentVehicleInfo);
      return currentVehicleInfo;
    } else {
      return vehicleInfo;
    }
  }

  @Override
  public VehicleInfo getPlannedVehicleInfo(JourneyType journeyType, Long journeyId) {
    return vehicleInfoRedisRepository.get(
            String.format(PLANNED_KEY, journeyType, journeyId.toString()));
  }

  @Override
  public Map<String, VehicleInfo> getPlannedVehicleInfo(List<JourneyIdTypeDto> journeyIdTypeDtoList) {
    return this.getVehicleInfoMap(journeyIdTypeDtoList, PLANNED_KEY);
  }

  @Override
  public Map<String, VehicleInfo> getClosedVehicleInfo(List<JourneyIdTypeDto> journeyIdTypeDtoList) {
    return this.getVehicleInfoMap(journeyIdTypeDtoList, CLOSED_KEY);
  }

  /**
   * Builds store keys from the given type and id pairs, skipping pairs with a null part, and
   * fetches them in one call. The result is keyed by 'type:id' (for example 'TRIP:42') read from
   * each stored value rather than by the store key, and values that are missing or lack a journey
   * id or type are left out.
   */
  private Map<String, VehicleInfo> getVehicleInfoMap(List<JourneyIdTypeDto> journeyIdTypeDtoList, String key) {
    Set<String> keySet = new HashSet<>();
    journeyIdTypeDtoList.forEach(
        journeyIdTypeDto -> {
          if (null != journeyIdTypeDto.getJourneyId()
              && null != journeyIdTypeDto.getJourneyType()) {
            String searchKey =
                String.format(
                    key,
                    journeyIdTypeDto.getJourneyType(),
                    journeyIdTypeDto.getJourneyId().toString());
            keySet.add(searchKey);
          }
        });
    Map<String, VehicleInfo> journeyVehicleInfoMap = new HashMap<>();
    List<VehicleInfo> vehicleInfoList = vehicleInfoRedisRepository.getValues(keySet);
    vehicleInfoList.forEach(
        vehicleInfo -> {
          if (null != vehicleInfo
              && null != vehicleInfo.getJourneyId()
              && null != vehicleInfo.getJourneyType()) {
            journeyVehicleInfoMap.put(
                String.format(JOURNEY_TYPE_ID, vehicleInfo.getJourneyType(), vehicleInfo.getJourneyId().toString()),
                vehicleInfo);
          }
        });
    return journeyVehicleInfoMap;
  }

  /**
   * The id is formatted directly rather than through toString; for a Long both give the same
   * digits, so this deletes the key written by setPlannedVehicleInfo.
   */
  public void deletePlannedVehicleInfo(JourneyType journeyType, Long journeyId) {
    vehicleInfoRedisRepository.delete(String.format(PLANNED_KEY, journeyType, journeyId));
  }

  @Override
  public VehicleInfo getClosedVehicleInfo(JourneyType journeyType, Long journeyId) {
    return vehicleInfoRedisRepository.get(
            String.format(CLOSED_KEY, journeyType, journeyId.toString()));
  }

  public void deleteClosedVehicleInfo(JourneyType journeyType, Long journeyId) {
    vehicleInfoRedisRepository.delete(String.format(CLOSED_KEY, journeyType, journeyId));
  }

  @Override
  public Set<String> getVehicleInfoKeySet() {
    return vehicleInfoRedisRepository.getKeys(String.format(CURRENT_KEY, "*"));
  }

  @Override
  public List<VehicleInfo> getAllCurrentVehicleInfos() {
    Set<String> keys = vehicleInfoRedisRepository.getKeys(String.format(CURRENT_KEY, "*"));
    return vehicleInfoRedisRepository.getValues(keys);
  }

  @Override
  public Map<String, VehicleInfo> getAllCurrentVehicleInfos(Set<String> vehicleNumberSet) {
    Set<String> currentDataKeySet = new HashSet<>();
    vehicleNumberSet.forEach(
        vehicleNumber -> currentDataKeySet.add(String.format(CURRENT_KEY, vehicleNumber)));
    List<VehicleInfo> vehicleInfoList = vehicleInfoRedisRepository.getValues(currentDataKeySet);
    Map<String, VehicleInfo> vehicleNumberToVehicleInfoMap = new HashMap<>();
    vehicleInfoList.forEach(
        vehicleInfo -> {
          if (null != vehicleInfo && null != vehicleInfo.getVehicleNumber()) {
            vehicleNumberToVehicleInfoMap.put(vehicleInfo.getVehicleNumber(), vehicleInfo);
          }
        });
    return vehicleNumberToVehicleInfoMap;
  }

  @Override
  public VehicleInfo getBasicCurrentVehicleInfo(String vehicleNumber) {
    VehicleInfo currentVehicleInfo = new VehicleInfo();
    Vehicle vehicle = vehicleService.findByVehicleNumberAndIsActiveIsTrue(vehicleNumber);
    if (null != vehicle && null != vehicle.getVehicleType()) {
      currentVehicleInfo.setVehicleType(vehicle.getVehicleType());
    }
    currentVehicleInfo.setVehicleNumber(vehicleNumber);
    return currentVehicleInfo;
  }

  @Override
  public Map<String, VehicleInfo> getAllCurrentVehicleNumberToVehicleInfoMap() {
    List<VehicleInfo> vehicleInfoList = getAllCurrentVehicleInfos();
    return vehicleInfoList
        .stream()
        .collect(Collectors.toMap(VehicleInfo::getVehicleNumber, Function.identity()));
  }

  @Override
  public Map<Long, VehicleInfo> getAllPlannedJourneyIdToVehicleInfoMap() {
    List<VehicleInfo> vehicleInfoList = getAllPlannedVehicleInfos();
    return vehicleInfoList
        .stream()
        .collect(Collectors.toMap(VehicleInfo::getJourneyId, Function.identity()));
  }

  @Override
  public Map<Long, VehicleInfo> getAllClosedJourneyIdToVehicleInfoMap() {
    List<VehicleInfo> vehicleInfoList = getAllClosedVehicleInfos();
    return vehicleInfoList
        .stream()
        .collect(Collectors.toMap(VehicleInfo::getJourneyId, Function.identity()));
  }

  @Override
  public void setCurrentVehicleInfo(VehicleInfo vehicleInfo) {
    if (null != vehicleInfo.getVehicleNumber()) {
      vehicleInfoRedisRepository.set(
          String.format(CURRENT_KEY, vehicleInfo.getVehicleNumber()), vehicleInfo);
    }
  }

  @Override
  public void setPlannedVehicleInfo(VehicleInfo vehicleInfo) {
    if (null != vehicleInfo.getJourneyType() && null != vehicleInfo.getJourneyId()) {
      vehicleInfoRedisRepository.set(
          String.format(
              PLANNED_KEY, vehicleInfo.getJourneyType(), vehicleInfo.getJourneyId().toString()),
          vehicleInfo);
    }
  }

  @Override
  public void setClosedVehicleInfo(VehicleInfo vehicleInfo) {
    if (null != vehicleInfo.getJourneyType() && null != vehicleInfo.getJourneyId()) {
      vehicleInfoRedisRepository.set(
          String.format(
              CLOSED_KEY, vehicleInfo.getJourneyType(), vehicleInfo.getJourneyId().toString()),
          vehicleInfo);
    }
  }

  @Override
  public List<VehicleInfo> getValues(Set<String> keySet) {
    return vehicleInfoRedisRepository.getValues(keySet);
  }

  @Override
  public VehicleInfo sync(String vehicleNumber) {
    VehicleInfo existingCurrentVehicleInfo = getCurrentVehicleInfo(vehicleNumber);
    VehicleInfo currentVehicleInfo =
        retainFieldsFromCurrentVehicleInfo(existingCurrentVehicleInfo, new VehicleInfo());
    LineHaulTrip runningOrPlacedTrip =
        lineHaulTripService.getLatestRunningOrPlacedTrip(vehicleNumber);
    NonTrip runningOrPlacedNonTrip = null;
    List<LineHaulTrip> plannedLineHaulTrips =
        lineHaulTripService.getCurrentPlannedLineHaulTrips(vehicleNumber);
    List<NonTrip> plannedNonTrips = null;
    List<LineHaulTrip> lastClosedTrips =
        lineHaulTripService.getLastClosedLinehaulTrips(vehicleNumber, CLOSED_JOURNEY_LIMIT);
    if (null != runningOrPlacedTrip && null != runningOrPlacedNonTrip) {
      // error case
      log.info(
          "[VEHICLE INFO] incorrect state vehicle has both trip and non trip placed or running trip {} non trip {}",
          runningOrPlacedTrip.getId(),
          runningOrPlacedNonTrip.getId());
    } else if (null != runningOrPlacedTrip) {
      log.info(
          "[VEHICLE INFO] vehicle has running or placed journey type TRIP id {}",
          runningOrPlacedTrip.getId());
      // The running or placed trip becomes the current journey, which also deletes its planned and
      // closed entries and fills master data.
      currentVehicleInfo = createCurrentVehicleInfoForTrip(runningOrPlacedTrip, currentVehicleInfo);
      setCurrentVehicleInfo(currentVehicleInfo);
    } else {
      log.info("[VEHICLE INFO] vehicle has no running or placed journey");
      // The stored entry has no trip fields because it was rebuilt from the retained fields only.
      setCurrentVehicleInfo(currentVehicleInfo);
    }
    // A planned trip whose first node already has an in or out time is treated as placed or
    // running and overwrites the current entry; only one whose first tracking row lacks both times
    // gets a planned entry and joins the next journey list.
    for (LineHaulTrip plannedLineHaulTrip : plannedLineHaulTrips) {
      log.info("[VEHICLE INFO] syncing planned trip id {}", plannedLineHaulTrip.getId());
      VehicleInfo updatedCurrentVehicleInfo =
          getCurrentInfoIfVehicleIsPlacedOrRunningTrip(plannedLineHaulTrip, currentVehicleInfo);
      if (null != updatedCurrentVehicleInfo) {
        setCurrentVehicleInfo(updatedCurrentVehicleInfo);
      } else {
        // update planned info
        createPlannedVehicleInfo(plannedLineHaulTrip.getJourneyType(), plannedLineHaulTrip.getId());
      }
    }
    // Closed trips are replayed with MANUAL as source because updateOnJourneyClosure ignores TRIP
    // closures from any other source; the STOPPED event carries only the vehicle number.
    for (LineHaulTrip closedLineHaulTrip : lastClosedTrips) {
      log.info("[VEHICLE INFO] syncing closed trip id {}", closedLineHaulTrip.getId());
      NodeEventDto nodeEventDto =
          NodeEventDto.builder()
              .nodeEventStatus(NodeEventStatus.NEW)
              .nodeEventType(NodeEventType.STOPPED)
              .sourceId(closedLineHaulTrip.getVehicleNumber())
              .build();
      updateOnJourneyClosure(
          ActionSource.MANUAL, JourneyType.TRIP, closedLineHaulTrip.getId(), nodeEventDto);
    }
    // Re-reads the store because createPlannedVehicleInfo and updateOnJourneyClosure load and save
    // the current entry themselves, so the local object is not the latest copy.
    return getCurrentVehicleInfo(vehicleNumber);
  }

  /**
   * Decides from the first node tracking row of a planned trip: an out time means running (placed
   * and start times copied from the row), only an in time means placed, neither means still
   * planned and returns null. With no tracking row the passed entry comes back unchanged, so the
   * caller rewrites the current entry and creates no planned one.
   */
  private VehicleInfo getCurrentInfoIfVehicleIsPlacedOrRunningTrip(
      LineHaulTrip plannedLineHaulTrip, VehicleInfo currentVehicleInfo) {
    VehicleNodeTracking vehicleNodeTracking =
        vehicleNodeTrackingService.getFirstVehicleNodeTracking(
            JourneyType.TRIP, plannedLineHaulTrip.getId());
    if (null != vehicleNodeTracking && null != vehicleNodeTracking.getActualOutTimestamp()) {
      currentVehicleInfo = createCurrentVehicleInfoForTrip(plannedLineHaulTrip, currentVehicleInfo);
      currentVehicleInfo.setPlacedTimestamp(vehicleNodeTracking.getActualInTimestamp());
      currentVehicleInfo.setTripStartTime(vehicleNodeTracking.getActualOutTimestamp());
    } else if (null != vehicleNodeTracking && null != vehicleNodeTracking.getActualInTimestamp()) {
      currentVehicleInfo = createCurrentVehicleInfoForTrip(plannedLineHaulTrip, currentVehicleInfo);
      currentVehicleInfo.setPlacedTimestamp(vehicleNodeTracking.getActualInTimestamp());
    } else if (null != vehicleNodeTracking
        && null == vehicleNodeTracking.getActualOutTimestamp()
        && null == vehicleNodeTracking.getActualInTimestamp()) {
      return null;
    }
    return currentVehicleInfo;
  }

  /**
   * Same decision for a non-trip, except it starts from null and returns null unless the first
   * node has an in or out time.
   */
  private VehicleInfo getCurrentInfoIfVehicleIsPlacedOrRunningNonTrip(NonTrip plannedNonTrip) {
    VehicleInfo currentVehicleInfo = null;
    VehicleNodeTracking vehicleNodeTracking =
        vehicleNodeTrackingService.getFirstVehicleNodeTracking(
            JourneyType.NON_TRIP, plannedNonTrip.getId());
    if (null != vehicleNodeTracking && null != vehicleNodeTracking.getActualOutTimestamp()) {
      currentVehicleInfo = createCurrentVehicleInfoForNonTrip(plannedNonTrip, currentVehicleInfo);
      currentVehicleInfo.setTripStartTime(vehicleNodeTracking.getActualOutTimestamp());
    } else if (null != vehicleNodeTracking && null != vehicleNodeTracking.getActualInTimestamp()) {
      currentVehicleInfo = createCurrentVehicleInfoForNonTrip(plannedNonTrip, currentVehicleInfo);
    }
    return currentVehicleInfo;
  }

  /**
   * Fills the passed entry in place; the helpers' return values are ignored because they change
   * and store that same object. Journey types other than TRIP and NON_TRIP leave it untouched.
   */
  private VehicleInfo createCurrentVehicleInfo(
      JourneyType journeyType, Long journeyId, VehicleInfo vehicleInfo) {
    log.info(
        "[VEHICLE INFO] creating current vehicle info journey type {} id {}", journeyType, journeyId);
    if (journeyType.equals(JourneyType.TRIP)) {
      final LineHaulTrip lineHaulTrip = lineHaulTripService.getActiveLineHaulTrip(journeyId);
      createCurrentVehicleInfoForTrip(lineHaulTrip, vehicleInfo);
    } else if (journeyType.equals(JourneyType.NON_TRIP)) {
      NonTrip nonTrip = nonTripService.getNonTrip(journeyId);
      createCurrentVehicleInfoForNonTrip(nonTrip, vehicleInfo);
    }
    return vehicleInfo;
  }

  /**
   * Makes the trip the vehicle's current journey: its planned and closed entries are deleted so
   * the journey lives under one key family only, master data is filled in, the trip is dropped
   * from the next journey list and the entry is stored.
   */
  private VehicleInfo createCurrentVehicleInfoForTrip(
      LineHaulTrip lineHaulTrip, VehicleInfo vehicleInfo) {
    deletePlannedVehicleInfo(JourneyType.TRIP, lineHaulTrip.getId());
    deleteClosedVehicleInfo(JourneyType.TRIP, lineHaulTrip.getId());
    VehicleTripDetailDto lineHaulTripDetailDto =
        lineHaulTripService.getLineHaulTripDetail(lineHaulTrip.getId());
    updateVehicleInfoMasterData(lineHaulTrip, lineHaulTripDetailDto, vehicleInfo);
    removeIfCurrentJourneyIsInNextJourney(vehicleInfo, JourneyType.TRIP, lineHaulTrip.getId());
    setCurrentVehicleInfo(vehicleInfo);
    return vehicleInfo;
  }

  /**
   * Unlike the trip variant no master data is loaded; only the planned and closed keys are deleted
   * and the next journey list pruned before storing.
   */
  private VehicleInfo createCurrentVehicleInfoForNonTrip(NonTrip nonTrip, VehicleInfo vehicleInfo) {
    deletePlannedVehicleInfo(nonTrip.getJourneyType(), nonTrip.getId());
    deleteClosedVehicleInfo(nonTrip.getJourneyType(), nonTrip.getId());
    log.info("[VEHICLE INFO] creating current indo for NON_TRIP id {} ", nonTrip.getId());
    removeIfCurrentJourneyIsInNextJourney(vehicleInfo, nonTrip.getJourneyType(), nonTrip.getId());
    setCurrentVehicleInfo(vehicleInfo);
    return vehicleInfo;
  }

  /**
   * Removes through the iterator so the set can change during the walk without
   * ConcurrentModificationException; an element must match both type and id. The set is changed in
   * place and set back on the entry.
   */
  private VehicleInfo removeIfCurrentJourneyIsInNextJourney(
      VehicleInfo vehicleInfo, JourneyType currentJourneyType, Long currentJourneyId) {
    log.info(
        "[VEHICLE INFO] update next journey journey type {} id {}",
        currentJourneyType,
        currentJourneyId);
    if (!CollectionUtils.isEmpty(vehicleInfo.getNextJourney())) {
      Set<JourneyIdTypeDto> nextJourney = vehicleInfo.getNextJourney();
      for (Iterator<JourneyIdTypeDto> iterator = nextJourney.iterator(); iterator.hasNext(); ) {
        JourneyIdTypeDto journeyIdTypeDto = iterator.next();
        if (currentJourneyType.equals(journeyIdTypeDto.getJourneyType())
            && currentJourneyId.equals(journeyIdTypeDto.getJourneyId())) {
          iterator.remove();
        }
      }
      vehicleInfo.setNextJourney(nextJourney);
    }
    return vehicleInfo;
  }

  /**
   * Only TRIP journeys are handled; other types return null without writing. The closed entry is
   * deleted first so the journey is not kept as both planned and closed.
   */
  private VehicleInfo createPlannedVehicleInfo(JourneyType journeyType, Long plannedJourneyId) {
    log.info(
        "[VEHICLE INFO] creating planned vehicle info journey type {} id {}",
        journeyType,
        plannedJourneyId);
    deleteClosedVehicleInfo(journeyType, plannedJourneyId);
    if (JourneyType.TRIP.equals(journeyType)) {
      VehicleInfo plannedVehicleInfo = getVehicleInfoForPlannedTrip(journeyType, plannedJourneyId);
      // The vehicle number comes from the freshly built planned entry, so updateCurrentTripDetail
      // must have set it.
      VehicleInfo currentVehicleInfo = getCurrentVehicleInfo(plannedVehicleInfo.getVehicleNumber());
      // If the current entry still points at this journey id (type is not compared), its trip
      // fields are cleared before the id is added to the next journey list.
      if (null != currentVehicleInfo.getJourneyId()
          && currentVehicleInfo.getJourneyId().equals(plannedJourneyId)) {
        resetCurrentVehicleInfo(currentVehicleInfo);
      }
      currentVehicleInfo =
          getCurrentInfoUpdatedWithPlannedDetails(currentVehicleInfo, journeyType, plannedJourneyId);
      // The planned entry is written before the current entry that refers to it.
      setPlannedVehicleInfo(plannedVehicleInfo);
      setCurrentVehicleInfo(currentVehicleInfo);
      log.info(
          "[VEHICLE INFO] updated planned vehicle info journey type {} id {}",
          journeyType,
          plannedJourneyId);
      return currentVehicleInfo;
    } else if (JourneyType.NON_TRIP.equals(journeyType)) {

    }
    return null;
  }

  /**
   * Reuses the existing next journey set when it is non-empty, otherwise starts a HashSet; the
   * pair is built as (id, type), the constructor's argument order.
   */
  private VehicleInfo getCurrentInfoUpdatedWithPlannedDetails(
      VehicleInfo runningVehicleInfo, JourneyType nextJourneyType, Long nextJourneyId) {
    log.info(
        "[VEHICLE INFO] update next trip called next journey type {} id {}",
        nextJourneyType,
        nextJourneyId);
    Set<JourneyIdTypeDto> nextJourney = new HashSet<>();
    if (!CollectionUtils.isEmpty(runningVehicleInfo.getNextJourney())) {
      nextJourney = runningVehicleInfo.getNextJourney();
    }
    JourneyIdTypeDto journeyIdTypeDto = new JourneyIdTypeDto(nextJourneyId, nextJourneyType);
    nextJourney.add(journeyIdTypeDto);
    runningVehicleInfo.setNextJourney(nextJourney);
    return runningVehicleInfo;
  }

  /**
   * Origin ETA precedence: the stored planned entry's ETA (kept together with its hub request
   * map), else the track's estimated placed time, else the trip's placement time. Master data is
   * then filled on top, so trip fields come fresh from the database each time.
   */
  private VehicleInfo getVehicleInfoForPlannedTrip(JourneyType journeyType, Long journeyId) {
    LineHaulTrip lineHaulTrip = lineHaulTripService.getActiveLineHaulTrip(journeyId);
    LineHaulTripTrack lineHaulTripTrack =
        lineHaulTripTrackService.findLineHaulTripTrackingByLineHaulTripId(journeyId);
    VehicleInfo existingPlannedVehicleInfo = getPlannedVehicleInfo(journeyType, journeyId);
    VehicleInfo newPlannedVehicleInfo = new VehicleInfo();
    if (null != existingPlannedVehicleInfo) {
      newPlannedVehicleInfo =
          retainFieldsFromPlannedVehicleInfo(existingPlannedVehicleInfo, newPlannedVehicleInfo);
    } else if (null != lineHaulTripTrack && null != lineHaulTripTrack.getEstimatedPlacedTimestamp()) {
      newPlannedVehicleInfo.setOriginWarehouseEta(lineHaulTripTrack.getEstimatedPlacedTimestamp());
    } else {
      newPlannedVehicleInfo.setOriginWarehouseEta(lineHaulTrip.getPlacementTimestamp());
    }
    VehicleTripDetailDto lineHaulTripDetailDto =
        lineHaulTripService.getLineHaulTripDetail(lineHaulTrip.getId());
    updateVehicleInfoMasterData(lineHaulTrip, lineHaulTripDetailDto, newPlannedVehicleInfo);
    return newPlannedVehicleInfo;
  }

  /**
   * Closed entries start empty and carry only master data; nothing is kept from an older closed
   * entry.
   */
  private VehicleInfo getVehicleInfoForClosedTrip(Long journeyId) {
    VehicleInfo vehicleInfo = new VehicleInfo();
    LineHaulTrip lineHaulTrip = lineHaulTripService.getActiveLineHaulTrip(journeyId);
    VehicleTripDetailDto lineHaulTripDetailDto =
        lineHaulTripService.getLineHaulTripDetail(lineHaulTrip.getId());
    updateVehicleInfoMasterData(lineHaulTrip, lineHaulTripDetailDto, vehicleInfo);
    return vehicleInfo;
  }

  @Override
  public VehicleInfo updateOnJourneyClosure(
      ActionSource actionSource,
      JourneyType journeyType,
      Long closedJourneyId,
      NodeEventDto nodeEventDto) {
    log.info(
        "[VEHICLE INFO] update on journey closure source {},journey type {} id {}",
        actionSource,
        journeyType,
        closedJourneyId);
    if (journeyType.equals(JourneyType.TRIP) && !actionSource.equals(ActionSource.MANUAL)) {
      return null;
    }
    log.info(
        "[VEHICLE INFO] creating closed vehicle info journey type {} id {}",
        journeyType,
        closedJourneyId);
    // Runs before the type branch, so both journey types lose their planned entry here.
    deletePlannedVehicleInfo(journeyType, closedJourneyId);
    if (JourneyType.TRIP.equals(journeyType)) {
      final LineHaulTrip lineHaulTrip = lineHaulTripService.getActiveLineHaulTrip(closedJourneyId);
      log.info(
          "[VEHICLE INFO] updating closure vehicle info for line haul trip id {}", lineHaulTrip.getId());
      // A trip without a vehicle number gets no closed entry and the method returns null.
      if (null != lineHaulTrip.getVehicleNumber()) {
        VehicleInfo closedVehicleInfo = getVehicleInfoForClosedTrip(closedJourneyId);
        VehicleInfo currentVehicleInfo = getCurrentVehicleInfo(lineHaulTrip.getVehicleNumber());
        if (null != currentVehicleInfo.getJourneyId()
            && currentVehicleInfo.getJourneyId().equals(closedJourneyId)) {
          resetCurrentVehicleInfo(currentVehicleInfo);
        }
        currentVehicleInfo.setPreviousNodeType(null);
        currentVehicleInfo.setPreviousNodeSequence(null);
        currentVehicleInfo.setPreviousNodeId(null);
        currentVehicleInfo =
            getCurrentInfoUpdatedWithClosedDetails(
                currentVehicleInfo, JourneyType.TRIP, lineHaulTrip.getId());
        // The closed entry is written before the current entry that lists it.
        setClosedVehicleInfo(closedVehicleInfo);
        setCurrentVehicleInfo(currentVehicleInfo);
        log.info(
            "[VEHICLE INFO] updated closed vehicle info journey type {} id {}",
            journeyType,
            closedJourneyId);
        return currentVehicleInfo;
      }
    } else if (JourneyType.NON_TRIP.equals(journeyType)) {

    }
    return null;
  }

  /**
   * Trims before adding: when the set holds more than CLOSED_JOURNEY_LIMIT ids, every id after the
   * third in iteration order is removed and its closed entry deleted. With 3 stored nothing is
   * trimmed and the add gives 4; on the next closure the 4 are cut to 3 and the add gives 4 again.
   * Which ids survive follows the set's iteration order, not closure time.
   */
  private VehicleInfo getCurrentInfoUpdatedWithClosedDetails(
      VehicleInfo vehicleInfo, JourneyType journeyType, Long journeyId) {
    log.info("[VEHICLE INFO] update closed journey journey type {} id {}", journeyType, journeyId);
    Set<JourneyIdTypeDto> closedJourney = vehicleInfo.getClosedJourney();
    if (!CollectionUtils.isEmpty(closedJourney)) {
      if (closedJourney.size() > CLOSED_JOURNEY_LIMIT) {
        Iterator<JourneyIdTypeDto> closedJourneyIterator = closedJourney.iterator();
        int i = 0;
        while (closedJourneyIterator.hasNext()) {
          JourneyIdTypeDto toBeClosedJourney = closedJourneyIterator.next();
          ++i;
          if (i > CLOSED_JOURNEY_LIMIT) {
            deleteClosedVehicleInfo(
                toBeClosedJourney.getJourneyType(), toBeClosedJourney.getJourneyId());
            closedJourneyIterator.remove();
          }
        }
      }
    } else {
      closedJourney = new HashSet<>();
    }
    JourneyIdTypeDto journeyIdTypeDto = new JourneyIdTypeDto(journeyId, journeyType);
    closedJourney.add(journeyIdTypeDto);
    vehicleInfo.setClosedJourney(closedJourney);
    return vehicleInfo;
  }

  @Override
  public VehicleInfo updateOnJourneyStart(
      ActionSource actionSource,
      JourneyType journeyType,
      Long journeyId,
      NodeEventDto nodeEventDto) {
    log.info(
        "[VEHICLE INFO] update on journey start,action{} type {} id {}",
        actionSource,
        journeyType,
        journeyId);
    VehicleInfo currentVehicleInfo = getCurrentVehicleInfo(nodeEventDto.getSourceId());
    if (null != currentVehicleInfo.getJourneyId()) {
      if (currentVehicleInfo.getJourneyId().equals(journeyId)) {
        log.info(
            "[VEHICLE INFO] current info is same type {} id {}",
            journeyType,
            journeyId);
        currentVehicleInfo.setTripStartTime(nodeEventDto.getStartedAt());
        setCurrentVehicleInfo(currentVehicleInfo);
      } else {
        log.info(
            "[VEHICLE INFO] in current info vehicle is running on another journey type {} id {}",
            currentVehicleInfo.getJourneyType(),
            currentVehicleInfo.getJourneyId());
        if (actionSource.equals(ActionSource.MANUAL)) {
          sync(nodeEventDto.getSourceId());
        }
      }
    } else {
      log.info(
          "[VEHICLE INFO] currently no running or placed vehicle number {}",
          currentVehicleInfo.getVehicleNumber());
      Set<JourneyIdTypeDto> journeyIdTypeDtos = currentVehicleInfo.getNextJourney();
      JourneyIdTypeDto plannedJourneyIdTypeDto = null;
      // Type and id must both match; if several match, the last one wins.
      for (JourneyIdTypeDto journeyIdTypeDto : journeyIdTypeDtos) {
        if (journeyIdTypeDto.getJourneyType().equals(journeyType)
            && journeyIdTypeDto.getJourneyId().equals(journeyId)) {
          plannedJourneyIdTypeDto = journeyIdTypeDto;
        }
      }
      if (null != plannedJourneyIdTypeDto) {
        log.info(
            "[VEHICLE INFO] currently no running or placed vehicle and this journey is planned type {} id {}",
            journeyType,
            journeyId);
        // createCurrentVehicleInfo fills and stores currentVehicleInfo itself, so the returned
        // object reflects the promotion.
        createCurrentVehicleInfo(journeyType, journeyId, currentVehicleInfo);
        // For a TRIP the planned entry was already removed inside createCurrentVehicleInfoForTrip;
        // this call also covers NON_TRIP.
        deletePlannedVehicleInfo(journeyType, journeyId);
      } else {
        log.info(
            "[VEHICLE INFO] currently no running or placed vehicle and this journey is not planned type {} id {}",
            journeyType,
            journeyId);
        currentVehicleInfo = sync(nodeEventDto.getSourceId());
      }
    }
    return currentVehicleInfo;
  }

  @Override
  public VehicleInfo updateOnJourneyPlacement(
      ActionSource actionSource,
      JourneyType journeyType,
      Long journeyId,
      NodeEventDto nodeEventDto) {
    log.info(
        "[VEHICLE INFO] update on journey placement source {} journey type {} id {}",
        actionSource,
        journeyType,
        journeyId);
    VehicleInfo currentVehicleInfo = getCurrentVehicleInfo(nodeEventDto.getSourceId());
    if (null == currentVehicleInfo.getJourneyId()) {
      log.info(
          "[VEHICLE INFO] update on journey placement there is no current running/placed infojourney type {} id {}",
          journeyType,
          journeyId);
      createCurrentVehicleInfo(journeyType, journeyId, currentVehicleInfo);
      currentVehicleInfo.setPlacedTimestamp(nodeEventDto.getStoppedAt());
      setCurrentVehicleInfo(currentVehicleInfo);
      deletePlannedVehicleInfo(journeyType, journeyId);
    }
    return currentVehicleInfo;
  }

  @Override
  public VehicleInfo updateVehicleInfosFromNodeInEvent(
      JourneyType journeyType,
      Long journeyId,
      List<VehicleNodeTracking> vehicleNodeTrackingList,
      NodeEventDto nodeEventDto) {
    log.info(
        "[VEHICLE INFO] update vehicle infos from node in event journey type {} id {}",
        journeyType,
        journeyId);
    if (journeyType.equals(JourneyType.NON_TRIP) && !CollectionUtils.isEmpty(vehicleNodeTrackingList)) {
      Collections.sort(vehicleNodeTrackingList, Comparator.comparing(VehicleNodeTracking::getStopSequence));
      VehicleNodeTracking lastTracking = vehicleNodeTrackingList.get(vehicleNodeTrackingList.size() - 1);
      if (lastTracking.getNodeType().equals(nodeEventDto.getNodeType())
          && lastTracking.getNodeId().equals(nodeEventDto.getReferenceId())) {
        log.info(
            "[VEHICLE INFO] updating from node in event journey type {} id {} node type {} id {}",
            journeyType,
            journeyId,
            nodeEventDto.getNodeType(),
            nodeEventDto.getReferenceId());

        updateOnJourneyClosure(ActionSource.GPS, journeyType, journeyId, nodeEventDto);
      }
    }
    return null;
  }

  @Override
  public VehicleInfo updateVehicleInfosFromNodeOutEvent(
      JourneyType journeyType,
      Long journeyId,
      List<VehicleNodeTracking> vehicleNodeTrackingList,
      NodeEventDto nodeEventDto) {
    log.info(
        "[VEHICLE INFO] update vehicle infos from node out event journey type {} id {}",
        journeyType,
        journeyId);
    Collections.sort(vehicleNodeTrackingList, (v1, v2) -> v1.getStopSequence().compareTo(v2.getStopSequence()));
    VehicleInfo currentVehicleInfo = getCurrentVehicleInfo(nodeEventDto.getSourceId());
    VehicleNodeTracking firstTracking = vehicleNodeTrackingList.get(0);
    if (firstTracking.getNodeType().equals(nodeEventDto.getNodeType())
        && firstTracking.getNodeId().equals(nodeEventDto.getReferenceId())
        && null == currentVehicleInfo.getTripStartTime()) {
      log.info(
          "[VEHICLE INFO] triggering journey start from out event journey type {} id {} node type {} id {}",
          journeyType,
          journeyId,
          nodeEventDto.getNodeType(),
          nodeEventDto.getReferenceId());
      currentVehicleInfo =
          updateOnJourneyStart(ActionSource.GPS, journeyType, journeyId, nodeEventDto);
    }
    setCurrentVehicleInfo(currentVehicleInfo);
    return currentVehicleInfo;
  }

  @Override
  public VehicleInfo updateHubEscalationOnVehicleRequestCreation(
      VehicleRequestType vehicleRequestType, JourneyType journeyType, Long journeyId, Long hubId) {
    VehicleInfo vehicleInfo = getRelevantVehicleInfo(journeyType, journeyId);
    vehicleInfo = updateHubEscalationOnVehicleRequestCreation(vehicleRequestType, vehicleInfo, hubId);
    return vehicleInfo;
  }

  @Override
  public VehicleInfo updateHubEscalationOnVehicleRequestCreation(
      VehicleRequestType vehicleRequestType, VehicleInfo vehicleInfo, Long hubId) {
    Map<Long, List<VehicleRequestType>> esclationMap = vehicleInfo.getHubToActiveVehicleRequestsMap();
    if (CollectionUtils.isEmpty(esclationMap)) {
      esclationMap = new HashMap<>();
    }
    if (null == esclationMap.get(hubId)) {
      esclationMap.put(hubId, new ArrayList<>());
    }
    esclationMap.get(hubId).add(vehicleRequestType);
    vehicleInfo.setHubToActiveVehicleRequestsMap(esclationMap);
    VehicleInfo currentVehicleInfo = getCurrentVehicleInfo(vehicleInfo.getVehicleNumber());
    // vehicleInfo must carry a journey id and type, since equals is called on them.
    if (vehicleInfo.getJourneyId().equals(currentVehicleInfo.getJourneyId())
        && vehicleInfo.getJourneyType().equals(currentVehicleInfo.getJourneyType())) {
      setCurrentVehicleInfo(vehicleInfo);
    } else {
      setPlannedVehicleInfo(vehicleInfo);
    }
    return vehicleInfo;
  }

  @Override
  public VehicleInfo updateHubEscalationOnVehicleRequestCancellation(
      VehicleRequestType vehicleRequestType, VehicleInfo vehicleInfo, Long hubId) {
    Map<Long, List<VehicleRequestType>> esclationMap = vehicleInfo.getHubToActiveVehicleRequestsMap();
    esclationMap.get(hubId).remove(vehicleRequestType);
    VehicleInfo currentVehicleInfo = getCurrentVehicleInfo(vehicleInfo.getVehicleNumber());
    if (vehicleInfo.getJourneyId().equals(currentVehicleInfo.getJourneyId())
        && vehicleInfo.getJourneyType().equals(currentVehicleInfo.getJourneyType())) {
      setCurrentVehicleInfo(vehicleInfo);
    } else {
      setPlannedVehicleInfo(vehicleInfo);
    }
    return vehicleInfo;
  }

  @Override
  public VehicleInfoDTO getVehicleInfoDtoByVehicleNodeTrackingId(Long trackingId) {
    return vehicleNodeTrackingService.getVehicleInfoDtoFromTrackingId(trackingId);
  }

  @Override
  public VehicleInfo updateOnJourneyValidation(Long linehaultripId, JourneyType trip) {
    VehicleInfo vehicleInfo = getRelevantVehicleInfo(trip, linehaultripId);
    vehicleInfo.setIsTripValidated(true);
    // The info is written back to the key it was read from: current, planned or closed.
    VehicleInfo currentVehicleInfo = getCurrentVehicleInfo(vehicleInfo.getVehicleNumber());
    if (linehaultripId.equals(currentVehicleInfo.getJourneyId())
        && trip.equals(currentVehicleInfo.getJourneyType())) {
      setCurrentVehicleInfo(vehicleInfo);
    } else if (null != getPlannedVehicleInfo(trip, linehaultripId)) {
      setPlannedVehicleInfo(vehicleInfo);
    } else {
      setClosedVehicleInfo(vehicleInfo);
    }
    return vehicleInfo;
  }

  // method to update current vehicle info wrt GPS data recieved
  @Override
  public void updateCurrentVehicleInfoFromGpsData(
      Map<String, List<ProcessedSensorData>> vehicleNumberToProcessedSensorDataList) {
    // All current entries are loaded once up front; a vehicle with none gets a basic entry built
    // here and stored at the end. The last element of each reading list is taken as the latest
    // reading, so each list must be non-empty.
    Map<String, VehicleInfo> vehicleNumberToVehicleInfoMap =
        getAllCurrentVehicleNumberToVehicleInfoMap();
    vehicleNumberToProcessedSensorDataList.forEach(
        (vehicleNumber, processedSensorDataList) -> {
          VehicleInfo vehicleInfo = vehicleNumberToVehicleInfoMap.get(vehicleNumber);
          if (null == vehicleInfo) {
            vehicleInfo = getBasicCurrentVehicleInfo(vehicleNumber);
          }
          getUpdatedVehicleInfoFromCurrentGpsData(
              vehicleInfo,
              vehicleNumber,
              processedSensorDataList.get(processedSensorDataList.size() - 1));
          getUpdatedVehicleInfoFromHistoryGpsData(
              vehicleInfo, vehicleNumber, processedSensorDataList);
          setCurrentVehicleInfo(vehicleInfo);
        });
  }

  private VehicleInfo getUpdatedVehicleInfoFromCurrentGpsData(
      VehicleInfo vehicleInfo, String vehicleNumber, ProcessedSensorData processedSensorData) {
    vehicleInfo.setLastKnownFuelValue(null != processedSensorData.getFuel() ? processedSensorData.getFuel().floatValue() : null);
    vehicleInfo.setLastKnownLocationString(processedSensorData.getLocationDescription());
    vehicleInfo.setLastKnownSpeed(processedSensorData.getSpeed());
    if (vehicleInfo.getLastKnownSpeed() <= 3) {
      if (null == vehicleInfo.getStoppedSince()) {
        vehicleInfo.setStoppedSince(processedSensorData.getGpsTimestamp());
      }
    } else {
      if (null != vehicleInfo.getStoppedSince()) {
        vehicleInfo.setStoppedSince(null);
      }
    }
    vehicleInfo.setLastGpsDataReceivedTime(processedSensorData.getGpsTimestamp());
    vehicleInfo.setTemperature(
        (null != processedSensorData.getAverageTemperature())
            ? processedSensorData.getAverageTemperature().floatValue()
            : null);
    // The flag is raised when the reading is not strictly inside the trip's bounds: with min 2 and
    // max 8, readings of 2.0 and 8.0 both set it, 7.9 does not. This method never sets it back to
    // false.
    if (null != vehicleInfo.getMinimumTemperature()
        && null != vehicleInfo.getMaximumTemperature()
        && null != vehicleInfo.getTemperature()
        && (!(vehicleInfo.getTemperature() > vehicleInfo.getMinimumTemperature())
            || !(vehicleInfo.getTemperature() < vehicleInfo.getMaximumTemperature()))) {
      vehicleInfo.setIsTempOutOfRange(true);
    }
    vehicleInfo.setLastTemperatureDataReceivedTime(processedSensorData.getTemperatureTimestamp());
    vehicleInfo.setLatitude(processedSensorData.getLatitude());
    vehicleInfo.setLongitude(processedSensorData.getLongitude());
    return vehicleInfo;
  }

  private VehicleInfo getUpdatedVehicleInfoFromHistoryGpsData(
      VehicleInfo vehicleInfo,
      String vehicleNumber,
      List<ProcessedSensorData> processedSensorDataList) {
    if (null != vehicleInfo.getJourneyId()) {
    }
    return null;
  }

  /**
   * Order: trip fields first, then prev/next hub data and previous node, then client warehouse
   * grouping. The trip's vehicle type must be a valid VehicleType name, as valueOf throws
   * IllegalArgumentException otherwise.
   */
  private void updateVehicleInfoMasterData(
      LineHaulTrip lineHaulTrip,
      VehicleTripDetailDto lineHaulTripDetailDto,
      VehicleInfo vehicleInfo) {
    LineHaulTripTrack lineHaulTripTrack =
        lineHaulTripTrackService.findLineHaulTripTrackingByLineHaulTripId(lineHaulTrip.getId());
    updateCurrentTripDetail(lineHaulTrip, lineHaulTripDetailDto, vehicleInfo, lineHaulTripTrack);
    updateMasterDataPrevNextHub(lineHaulTrip, vehicleInfo);
    vehicleFillingSopService.findByVehicleTypeAndRouteIdAndIsActive(
        VehicleType.valueOf(lineHaulTrip.getVehicleType()), lineHaulTrip.getActualRouteId(), Boolean.TRUE);
    updateClientAddress(lineHaulTrip, vehicleInfo);
  }

  /**
   * Groups the client route's warehouses, in sequence order, under the hub responsible for them. A
   * warehouse whose hub is not available is moved to the first active responsible hub; warehouses
   * whose final hub is missing or unavailable are skipped. The first and last warehouse set the
   * origin and destination pitstop ids only if they resolve to an available hub, since the index
   * counts skipped warehouses too.
   */
  private void updateClientAddress(LineHaulTrip lineHaulTrip, VehicleInfo vehicleInfo) {
    Map<Long, List<ClientWarehouseDto>> cwhDetail = new HashMap<>();
    if (null != lineHaulTrip.getClientRouteId()) {
      List<ClientWarehouse> cwhList =
          clientRouteNodeService.findClientWarehousesByClientRouteIdOrderBySequenceAsc(
              lineHaulTrip.getClientRouteId());
      // Example: warehouses A (hub 5, available), B (hub 6, unavailable, responsible hub 7) and C
      // (no hub) give origin 5, no destination and the map {5: [A], 7: [B]}.
      int cwhIndex = 0;
      for (ClientWarehouse clientWarehouse : cwhList) {
        if (null != clientWarehouse.getHubId()) {
          Hub hub = hubService.findByHubId(clientWarehouse.getHubId());
          if (null != hub && !hub.getHubAvailable()) {
            List<ResponsibleHub> responsibleHubs =
                responsibleHubService.findByHubIdAndIsActive(hub.getId(), true);
            if (!CollectionUtils.isEmpty(responsibleHubs)) {
              ResponsibleHub responsibleHub = responsibleHubs.get(0);
              hub = hubService.findByHubId(responsibleHub.getResponsibleHubId());
            }
          }
          if (null != hub && hub.getHubAvailable()) {
            if (cwhIndex == 0) {
              vehicleInfo.setOriginCwhResponsiblePitstopId(hub.getId());
            }
            if (cwhIndex == cwhList.size() - 1) {
              vehicleInfo.setDestinationCwhResponsiblePitstopId(hub.getId());
            }
            if (null == cwhDetail.get(hub.getId())) {
              cwhDetail.put(hub.getId(), new LinkedList<>());
            }
            ClientWarehouseDto clientWarehouseDto =
                new ClientWarehouseDto(
                    clientWarehouse.getId(), clientWarehouse.getCode(), clientWarehouse.getAddress());
            cwhDetail.get(hub.getId()).add(clientWarehouseDto);
          }
        }
        cwhIndex++;
      }
    }
    // If the journey before this one is a NON_TRIP whose first tracked node is a pitstop, that
    // pitstop replaces the origin set above.
    NextTripRelation prevTripRel =
        nextTripRelationService.getPrev(lineHaulTrip.getJourneyType(), lineHaulTrip.getId());
    if (prevTripRel != null && prevTripRel.getJourneyType() == JourneyType.NON_TRIP) {
      List<VehicleNodeTracking> vntList =
          vehicleNodeTrackingService.findByJourneyTypeAndJourneyId(
              prevTripRel.getJourneyType(), prevTripRel.getJourneyId());
      if (!CollectionUtils.isEmpty(vntList) && vntList.get(0).getNodeType() == NodeType.PITSTOP) {
        vehicleInfo.setOriginCwhResponsiblePitstopId(vntList.get(0).getNodeId());
      }
    }
    // The map is replaced even when empty, e.g. when the trip has no client route.
    vehicleInfo.setPitstopToCwhDetailMap(cwhDetail);
  }

  /**
   * Reads the trip's active pitstop rows in stop order and maps each hub code to its own, previous
   * and next hub codes, with null neighbours at the ends. Pitstops P1, P2, P3 give P1 to (P1,
   * null, P2), P2 to (P2, P1, P3), P3 to (P3, P2, null). With one pitstop or none, the map stays
   * empty and no previous node is found.
   */
  private void updateMasterDataPrevNextHub(LineHaulTrip lineHaulTrip, VehicleInfo vehicleInfo) {
    List<VehicleNodeTracking> vehicleNodeTrackingList =
        vehicleNodeTrackingService
            .findByJourneyTypeAndJourneyIdAndNodeTypeAndIsActiveIsTrueOrderByStopSequenceAsc(
                JourneyType.TRIP, lineHaulTrip.getId(), NodeType.PITSTOP);
    VehicleNodeTracking lastVisitedNode = null;
    Map<String, PrevNextHubDto> prevNextHubDetail = new HashMap<>();
    int nodeListSize = vehicleNodeTrackingList.size();
    if (!CollectionUtils.isEmpty(vehicleNodeTrackingList) && vehicleNodeTrackingList.size() > 1) {
      for (int i = 0; i < nodeListSize; i++) {
        Hub currentHub = hubService.findByHubId(vehicleNodeTrackingList.get(i).getNodeId());
        if (null != currentHub) {
          String prevHubCode = null, nextHubCode = null;
          int prevNodeTrackingIndex = getPrevNodeTrackingIndex(i),
              nextNodeTrackingIndex = getNextNodeTrackingIndex(i, nodeListSize);
          if (prevNodeTrackingIndex != i) {
            Hub hub = hubService.findByHubId(vehicleNodeTrackingList.get(prevNodeTrackingIndex).getNodeId());
            if (null != hub) {
              prevHubCode = hub.getCode();
            }
          }
          if (nextNodeTrackingIndex != i) {
            Hub hub = hubService.findByHubId(vehicleNodeTrackingList.get(nextNodeTrackingIndex).getNodeId());
            if (null != hub) {
              nextHubCode = hub.getCode();
            }
          }
          PrevNextHubDto prevNextHubDto = new PrevNextHubDto(currentHub.getCode(), prevHubCode, nextHubCode);
          // Keyed by hub code, so a hub that appears twice keeps only the neighbours of its later
          // occurrence.
          prevNextHubDetail.put(currentHub.getCode(), prevNextHubDto);
        }
        // The last pitstop in sequence with an actual in time becomes the candidate previous node;
        // it replaces the stored one only when shouldOverwritePreviousNode allows.
        if (vehicleNodeTrackingList.get(i).getActualInTimestamp() != null) {
          lastVisitedNode = vehicleNodeTrackingList.get(i);
        }
      }
    }
    if (lastVisitedNode != null && shouldOverwritePreviousNode(lastVisitedNode, vehicleInfo)) {
      vehicleInfo.setPreviousNodeSequence(lastVisitedNode.getStopSequence());
      vehicleInfo.setPreviousNodeId(lastVisitedNode.getNodeId());
      vehicleInfo.setPreviousNodeType(lastVisitedNode.getNodeType());
    }
    vehicleInfo.setPrevNextHubDetail(prevNextHubDetail);
  }

  /**
   * Returns the index itself at the start of the list, which the caller reads as no previous node.
   */
  private int getPrevNodeTrackingIndex(int currentIndex) {
    if (currentIndex - 1 >= 0) {
      return currentIndex - 1;
    }
    return currentIndex;
  }

  /**
   * Returns the index itself at the end of the list, which the caller reads as no next node.
   */
  private int getNextNodeTrackingIndex(int currentIndex, int nodeListSize) {
    if (currentIndex + 1 < nodeListSize) {
      return currentIndex + 1;
    }
    return currentIndex;
  }

  /**
   * Does nothing unless the detail and its vehicle type are present; the detail's vehicle type and
   * commodity nature must be valid enum names, as valueOf throws IllegalArgumentException
   * otherwise.
   */
  private void updateCurrentTripDetail(
      LineHaulTrip lineHaulTrip,
      VehicleTripDetailDto vehicleTripDetailDto,
      VehicleInfo vehicleInfo,
      LineHaulTripTrack lineHaulTripTrack) {
    if (null != vehicleTripDetailDto && null != vehicleTripDetailDto.getVehicleType()) {
      vehicleInfo.setClientCode(lineHaulTrip.getClientCode());
      vehicleInfo.setClientRoute(vehicleTripDetailDto.getClientRouteName());
      // The route label is the route name with ' (via X)' appended when the via text is non-empty,
      // e.g. 'R1 (via X)'.
      vehicleInfo.setDortavikRoute(
          (vehicleTripDetailDto.getVia() != null) && !vehicleTripDetailDto.getVia().isEmpty()
              ? vehicleTripDetailDto.getRouteName()
                  + " (via "
                  + vehicleTripDetailDto.getVia()
                  + ")"
              : vehicleTripDetailDto.getRouteName());
      vehicleInfo.setVehicleNumber(vehicleTripDetailDto.getVehicleNumber());
      vehicleInfo.setVehicleType(VehicleType.valueOf(vehicleTripDetailDto.getVehicleType()));
      vehicleInfo.setVehiclePlanningId(null != vehicleTripDetailDto.getVehiclePlanningId() ? vehicleTripDetailDto.getVehiclePlanningId().longValue() : null);
      // Keeps the trip code up to and including its last '|' and appends the planning id: 'A|B|17'
      // with planning id 42 becomes 'A|B|42'. Without a '|' the prefix is empty and the code is
      // just the id; a null planning id is appended as the text 'null'.
      String tripCode = lineHaulTrip.getTripCode().substring(0,lineHaulTrip.getTripCode().lastIndexOf("|")+1);
      tripCode = tripCode.concat(String.valueOf(vehicleTripDetailDto.getVehiclePlanningId()));
      vehicleInfo.setTripCode(tripCode);
      vehicleInfo.setJourneyId(lineHaulTrip.getId());
      vehicleInfo.setJourneyType(JourneyType.TRIP);
      vehicleInfo.setVehiclePlanningId(
          (null != vehicleTripDetailDto.getVehiclePlanningId())
              ? vehicleTripDetailDto.getVehiclePlanningId().longValue()
              : null);
      vehicleInfo.setTripStartTime(lineHaulTrip.getDepartureTimestamp());
      // Temperature bounds and commodity are overwritten only when present, so an entry can keep
      // values set earlier.
      if (null != vehicleTripDetailDto.getMaxTemperature()) {
        vehicleInfo.setMaximumTemperature(
            vehicleTripDetailDto.getMaxTemperature());
      }
      if (null != vehicleTripDetailDto.getMinTemperature()) {
        vehicleInfo.setMinimumTemperature(
            vehicleTripDetailDto.getMinTemperature());
      }
      if (null != vehicleTripDetailDto.getCommodityNature()) {
        vehicleInfo.setCommodityNature(CommodityNature.valueOf(vehicleTripDetailDto.getCommodityNature()));
      }
      // Validated is derived solely from the presence of the track's validation timestamp.
      vehicleInfo.setIsTripValidated(
          (null != lineHaulTripTrack && null != lineHaulTripTrack.getValidationTimestamp())
              ? Boolean.TRUE
              : Boolean.FALSE);

      vehicleInfo.setPlacementTimestamp(lineHaulTrip.getPlacementTimestamp());
      // placedTimestamp and the critical departure time are set only when present, whereas the
      // trip start time above is always overwritten, possibly with null.
      if (null != lineHaulTrip.getPlacedTimestamp()) {
        vehicleInfo.setPlacedTimestamp(lineHaulTrip.getPlacedTimestamp());
      }
      if (null != lineHaulTrip.getPlacementAssuranceDispatchTimestamp()) {
        vehicleInfo.setCriticalDepartureTimestamp(
            lineHaulTrip.getPlacementAssuranceDispatchTimestamp());
      }
      // GeoJSON stores x as longitude and y as latitude; the trip must have a placement location,
      // as it is dereferenced here.
      GeoJsonPoint placementLocation = lineHaulTrip.getPlacementLocation();
      vehicleInfo.setPlacementLatitude(placementLocation.getY());
      vehicleInfo.setPlacementLongitude(placementLocation.getX());
    }
  }

  /**
   * Clears only trip-specific fields; GPS and sensor data, node position, placed and placement
   * data, the validation flag, the next and closed journey lists and hub requests stay as they
   * are.
   */
  private void resetCurrentVehicleInfo(VehicleInfo vehicleInfo) {
    vehicleInfo.setClientCode(null);
    vehicleInfo.setVehiclePlanningId(null);
    vehicleInfo.setClientRoute(null);
    vehicleInfo.setDortavikRoute(null);
    vehicleInfo.setTripCode(null);
    vehicleInfo.setJourneyId(null);
    vehicleInfo.setJourneyType(null);
    vehicleInfo.setTripStartTime(null);
    vehicleInfo.setCommodityNature(null);
    vehicleInfo.setMaximumTemperature(null);
    vehicleInfo.setMinimumTemperature(null);
    vehicleInfo.setPitstopToCwhDetailMap(new HashMap<>());
    vehicleInfo.setPrevNextHubDetail(new HashMap<>());
    vehicleInfo.setCriticalDepartureTimestamp(null);
  }

  /**
   * Carries over vehicle identity, latest GPS and sensor values, current and previous node, and
   * hub requests. Trip fields, the next and closed lists, the temperature reading and availability
   * are not copied, which is why sync rebuilds the lists.
   */
  private VehicleInfo retainFieldsFromCurrentVehicleInfo(
      VehicleInfo existingCurrentVehicleInfo, VehicleInfo newVehicleInfo) {
    if (null != existingCurrentVehicleInfo) {
      newVehicleInfo.setVehicleNumber(existingCurrentVehicleInfo.getVehicleNumber());
      newVehicleInfo.setVehicleType(existingCurrentVehicleInfo.getVehicleType());
      newVehicleInfo.setLastGpsDataReceivedTime(
          existingCurrentVehicleInfo.getLastGpsDataReceivedTime());
      newVehicleInfo.setLastKnownFuelValue(existingCurrentVehicleInfo.getLastKnownFuelValue());
      newVehicleInfo.setLastKnownLocationString(
          existingCurrentVehicleInfo.getLastKnownLocationString());
      newVehicleInfo.setLastKnownSpeed(existingCurrentVehicleInfo.getLastKnownSpeed());
      newVehicleInfo.setLastTemperatureDataReceivedTime(
          existingCurrentVehicleInfo.getLastTemperatureDataReceivedTime());
      newVehicleInfo.setLatitude(existingCurrentVehicleInfo.getLatitude());
      newVehicleInfo.setLongitude(existingCurrentVehicleInfo.getLongitude());
      newVehicleInfo.setHubToActiveVehicleRequestsMap(
          existingCurrentVehicleInfo.getHubToActiveVehicleRequestsMap());
      newVehicleInfo.setCurrentNodeType(existingCurrentVehicleInfo.getCurrentNodeType());
      newVehicleInfo.setCurrentNodeId(existingCurrentVehicleInfo.getCurrentNodeId());
      newVehicleInfo.setStoppedSince(existingCurrentVehicleInfo.getStoppedSince());
      newVehicleInfo.setPreviousNodeType(existingCurrentVehicleInfo.getPreviousNodeType());
      newVehicleInfo.setPreviousNodeId(existingCurrentVehicleInfo.getPreviousNodeId());
      newVehicleInfo.setPreviousNodeSequence(existingCurrentVehicleInfo.getPreviousNodeSequence());
    }
    return newVehicleInfo;
  }

  /**
   * Only the origin ETA and hub request map survive from the old planned entry; everything else is
   * rebuilt from master data.
   */
  private VehicleInfo retainFieldsFromPlannedVehicleInfo(
      VehicleInfo existingPlannedVehicleInfo, VehicleInfo newVehicleInfo) {
    if (null != existingPlannedVehicleInfo) {
      newVehicleInfo.setOriginWarehouseEta(existingPlannedVehicleInfo.getOriginWarehouseEta());
      newVehicleInfo.setHubToActiveVehicleRequestsMap(
          existingPlannedVehicleInfo.getHubToActiveVehicleRequestsMap());
    }
    return newVehicleInfo;
  }

  @Override
  public List<String> getVehicleInfoWithoutJourneyId() {
    List<String> vehicleNumberList = new ArrayList<>();
    List<VehicleInfo> vehicleInfoList = getAllCurrentVehicleInfos();
    vehicleInfoList.forEach(
        vehicleInfo -> {
          if (vehicleInfo.getJourneyId() == null || vehicleInfo.getJourneyType() == null) {
            vehicleNumberList.add(vehicleInfo.getVehicleNumber());
          }
        });
    return vehicleNumberList;
  }

  @Override
  public VehicleInfo getRelevantVehicleInfo(JourneyType journeyType, Long journeyId) {
    if (journeyType.equals(JourneyType.TRIP)) {
      LineHaulTrip lineHaulTrip = lineHaulTripService.getLineHaulTrip(journeyId);
      return getRelevantVehicleInfo(lineHaulTrip.getVehicleNumber(), journeyType, journeyId);
    } else if (journeyType.equals(JourneyType.NON_TRIP)) {
      NonTrip nonTrip = nonTripService.getNonTrip(journeyId);
      return getRelevantVehicleInfo(nonTrip.getVehicleNumber(), journeyType, journeyId);
    }
    return null;
  }

  @Override
  public VehicleInfo getRelevantVehicleInfo(
      String vehicleNumber, JourneyType journeyType, Long journeyId) {
    VehicleInfo currentVehicleInfo = getCurrentVehicleInfo(vehicleNumber);
    if (null != currentVehicleInfo) {
      if (null != currentVehicleInfo.getJourneyId()
          && currentVehicleInfo.getJourneyType().equals(JourneyType.TRIP)
          && currentVehicleInfo.getJourneyId().equals(journeyId)) {
        return currentVehicleInfo;
      }
      if (null != currentVehicleInfo.getNextJourney()) {
        Set<JourneyIdTypeDto> journeyIdTypeDtos = currentVehicleInfo.getNextJourney();
        for (JourneyIdTypeDto journeyIdTypeDto : journeyIdTypeDtos) {
          if (journeyIdTypeDto.getJourneyType().equals(journeyType)
              && journeyIdTypeDto.getJourneyId().equals(journeyId)) {
            return getPlannedVehicleInfo(journeyType, journeyId);
          }
        }
      }
      if (null != currentVehicleInfo.getClosedJourney()) {
        Set<JourneyIdTypeDto> journeyIdTypeDtos = currentVehicleInfo.getClosedJourney();
        for (JourneyIdTypeDto journeyIdTypeDto : journeyIdTypeDtos) {
          if (journeyIdTypeDto.getJourneyType().equals(journeyType)
              && journeyIdTypeDto.getJourneyId().equals(journeyId)) {
            return getClosedVehicleInfo(journeyType, journeyId);
          }
        }
      }
    }
    return null;
  }

  @Override
  public VehicleAvailabilityDto getVehicleAvailability(
      String vehicleNumber, Boolean excludePlannedTrips, Boolean includeMaintainanceVehicles) {
    VehicleInfo currentVehicleInfo = getCurrentVehicleInfo(vehicleNumber);
    VehicleAvailabilityDto vehicleAvailabilityDto = null;
    if (excludePlannedTrips && includeMaintainanceVehicles) {
      vehicleAvailabilityDto = currentVehicleInfo.getRunningOrPlacedAvailability();
    } else {
      vehicleAvailabilityDto = currentVehicleInfo.getFinalAvailability();
    }
    if (null == vehicleAvailabilityDto) {
      vehicleAvailabilityDto =
          vehicleContextService.getFinalAvailability(
              vehicleNumber, excludePlannedTrips, includeMaintainanceVehicles);
    }
    return vehicleAvailabilityDto;
  }

  @Override
  public List<VehicleInfo> getAllPlannedVehicleInfos() {
    // Lists planned keys through a pattern with '*' for both type and id, then fetches their
    // values.
    return vehicleInfoRedisRepository.getValues(getAllPlannedJourneyIds());
  }

  @Override
  public List<VehicleInfo> getAllClosedVehicleInfos() {
    return vehicleInfoRedisRepository.getValues(getAllClosedJourneyIds());
  }

  private Set<String> getAllPlannedJourneyIds() {
    return vehicleInfoRedisRepository.getKeys(String.format(PLANNED_KEY, "*", "*"));
  }

  private Set<String> getAllClosedJourneyIds() {
    return vehicleInfoRedisRepository.getKeys(String.format(CLOSED_KEY, "*", "*"));
  }

  private void delete(Set<String> keys) {
    vehicleInfoRedisRepository.delete(keys);
  }

  @Override
  public boolean isCurrentGpsDataConsiderable(
      VehicleInfo currentVehicleInfo, int gpsDataValidTimeInMins) {
    if (null != currentVehicleInfo
        && null != currentVehicleInfo.getLastGpsDataReceivedTime()
        && !currentVehicleInfo
            .getLastGpsDataReceivedTime()
            .isBefore(DateTime.now().minusMinutes(gpsDataValidTimeInMins))
        && null != currentVehicleInfo.getLatitude()
        && null != currentVehicleInfo.getLongitude()) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean isCurrentGpsDataConsiderableForVehicleHubIn(VehicleInfo currentVehicleInfo) {
    DateTime cutoffTime = DateTime.now().minusMinutes(15);
    if (null != currentVehicleInfo
        && null != currentVehicleInfo.getLastGpsDataReceivedTime()
        && !currentVehicleInfo.getLastGpsDataReceivedTime().isBefore(cutoffTime)
        && null != currentVehicleInfo.getLatitude()
        && null != currentVehicleInfo.getLongitude()) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public VehicleInfo updatePreviousNodeDetails(
      PrimeEventType primeEventType, VehicleNodeTracking vehicleNodeTracking) {
    VehicleInfo vehicleInfo = getCurrentVehicleInfo(vehicleNodeTracking.getVehicleNumber());
    if (shouldOverwritePreviousNode(vehicleNodeTracking, vehicleInfo)) {
      vehicleInfo.setPreviousNodeType(vehicleNodeTracking.getNodeType());
      vehicleInfo.setPreviousNodeId(vehicleNodeTracking.getNodeId());
      vehicleInfo.setPreviousNodeSequence(vehicleNodeTracking.getStopSequence());
    }
    if (primeEventType.equals(PrimeEventType.VEHICLE_EVENT_NODE_IN)) {
      vehicleInfo.setCurrentNodeType(vehicleNodeTracking.getNodeType());
      vehicleInfo.setCurrentNodeId(vehicleNodeTracking.getNodeId());
    } else if (primeEventType.equals(PrimeEventType.VEHICLE_EVENT_NODE_OUT)) {
      vehicleInfo.setCurrentNodeType(null);
      vehicleInfo.setCurrentNodeId(null);
    }
    setCurrentVehicleInfo(vehicleInfo);
    return vehicleInfo;
  }

  /**
   * Keeps the stored previous node when the new stop sequence is lower, or equal with the same
   * node; overwrites when none is stored, the sequence is higher, or equal with a different node.
   * With 3 stored: new 2 keeps, new 3 same node keeps, new 3 other node overwrites, new 4
   * overwrites.
   */
  private boolean shouldOverwritePreviousNode(
      VehicleNodeTracking vehicleNodeTracking, VehicleInfo vehicleInfo) {
    if (null != vehicleInfo.getPreviousNodeSequence()
        && vehicleNodeTracking.getStopSequence() <= vehicleInfo.getPreviousNodeSequence()
        && (!vehicleNodeTracking.getStopSequence().equals(vehicleInfo.getPreviousNodeSequence())
            || ((vehicleNodeTracking.getNodeType().equals(vehicleInfo.getPreviousNodeType()))
                && vehicleNodeTracking.getNodeId().equals(vehicleInfo.getPreviousNodeId())))) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  public void clearRedundantInfos() {
    List<VehicleInfo> currentVehicleInfos = getAllCurrentVehicleInfos();
    Set<String> plannedJourneyIdsToRemove = getAllPlannedJourneyIds();
    Set<String> closedJourneyIdsToRemove = getAllClosedJourneyIds();
    log.info(
        "[VEHICLE INFO] clearing redundant Infos out of {} planned and {} closed infos ",
        plannedJourneyIdsToRemove.size(),
        closedJourneyIdsToRemove.size());
    for (VehicleInfo info : currentVehicleInfos) {
      try {
        Set<JourneyIdTypeDto> plannedDtos = info.getNextJourney();
        if (!CollectionUtils.isEmpty(plannedDtos)) {
          plannedDtos.forEach(
              p -> {
                String plannedId =
                    String.format(PLANNED_KEY, p.getJourneyType(), p.getJourneyId());
                plannedJourneyIdsToRemove.remove(plannedId);
              });
        }
        Set<JourneyIdTypeDto> closedDtos = info.getClosedJourney();
        if (!CollectionUtils.isEmpty(closedDtos)) {
          closedDtos.forEach(
              c -> {
                String closedId = String.format(CLOSED_KEY, c.getJourneyType(), c.getJourneyId());
                closedJourneyIdsToRemove.remove(closedId);
              });
        }
      } catch (Exception e) {
        // The sweep continues after an error; references not yet removed for this vehicle stay in
        // the delete sets.
        log.info(
            "[VEHICLE INFO] error while clearing Infos vehicle number {}", info.getVehicleNumber());
        e.printStackTrace();
      }
    }
    delete(plannedJourneyIdsToRemove);
    log.info(
        "[VEHICLE INFO] cleared {} redundant planned Infos ", plannedJourneyIdsToRemove.size());
    delete(closedJourneyIdsToRemove);
    log.info("[VEHICLE INFO] cleared {} redundant closed Infos ", closedJourneyIdsToRemove.size());
  }

  @Override
  public void fixCurrentNodeOut() {
    List<VehicleInfo> vehicleInfos = getAllCurrentVehicleInfos();
    List<VehicleInfo> filteredInfos =
        vehicleInfos
            .stream()
            .filter(vi -> null != vi.getCurrentNodeId())
            .collect(Collectors.toList());
    // The maps are loaded once so the loop does not query per vehicle.
    Map<Long, Hub> hubMap = hubService.getHubMapByHubId();
    Map<Long, LatLng> cwhMap = clientWarehouseService.getAllActiveClientWarehouseIdToLatLngMap();
    Map<Long, LatLng> fuelMap = fuelPumpService.getFuelPumpIdToLatLngMap();
    for (VehicleInfo vehicleInfo : filteredInfos) {
      boolean isLocationMarkedInactive = false;
      try {
        Double latitude = null;
        Double longitude = null;
        if (isCurrentGpsDataConsiderable(vehicleInfo, 90)) {
          if (vehicleInfo.getCurrentNodeType().equals(NodeType.PITSTOP)) {
            Hub hub = hubMap.get(vehicleInfo.getCurrentNodeId());
            if (null != hub) {
              latitude = hub.getLatitude();
              longitude = hub.getLongitude();
            } else {
              isLocationMarkedInactive = true;
            }
          } else if (vehicleInfo.getCurrentNodeType().equals(NodeType.CLIENT_WAREHOUSE)) {
            LatLng cwh = cwhMap.get(vehicleInfo.getCurrentNodeId());
            if (null != cwh) {
              latitude = cwh.lat;
              longitude = cwh.lng;
            } else {
              isLocationMarkedInactive = true;
            }
          } else if (vehicleInfo.getCurrentNodeType().equals(NodeType.FUEL_PUMP)) {
            LatLng fp = fuelMap.get(vehicleInfo.getCurrentNodeId());
            if (null != fp) {
              latitude = fp.lat;
              longitude = fp.lng;
            } else {
              isLocationMarkedInactive = true;
            }
          }
          if (isLocationMarkedInactive) {
            log.info(
                "[VEHICLE INFO] location is marked inactive vehicle number {} node type {} id {}",
                vehicleInfo.getVehicleNumber(),
                vehicleInfo.getCurrentNodeType(),
                vehicleInfo.getCurrentNodeId());
          }
          Double distance =
              SphericalUtil.computeDistanceBetween(
                  vehicleInfo.getLatitude(),
                  vehicleInfo.getLongitude(),
                  latitude,
                  longitude);
          if (isLocationMarkedInactive
              || (null != distance && distance > 300.0)) {
            log.info(
                "[VEHICLE INFO] vehicle info {} has wrong status old node type {} id {} setting to null",
                vehicleInfo.getVehicleNumber(),
                vehicleInfo.getCurrentNodeType(),
                vehicleInfo.getCurrentNodeId());
            vehicleInfo.setCurrentNodeType(null);
            vehicleInfo.setCurrentNodeId(null);
            setCurrentVehicleInfo(vehicleInfo);
          }
        }
      } catch (Exception e) {
        // Logged per vehicle so one failing entry does not stop the sweep.
        log.error(
            "[VEHICLE INFO] Exception occurred in fixCurrentNodeOut vehicle number {}", vehicleInfo.getVehicleNumber());
      }
    }
  }

  @Override
  public void updateVehicleAvailability() {
    List<Vehicle> allActiveVehicles = vehicleService.getAllActiveVehicles();
    allActiveVehicles.parallelStream().forEach(vehicle -> {
      try {
        updateVehicleAvailability(vehicle.getVehicleNumber());
      } catch (Exception ex) {
        log.error("[VEHICLE AVAILABILITY SCHEDULE] Exception in vehicle availability schedule for vehicle number {}",
            vehicle.getVehicleNumber(), ex);
      }
    });
  }

  @Override
  public void updateVehicleAvailability(String vehicleNumber){
    VehicleAvailabilityDto runningOrPlacedAvailability = vehicleContextService
        .getFinalAvailability(vehicleNumber, true, true);
    VehicleAvailabilityDto finalAvailability = vehicleContextService
        .getFinalAvailability(vehicleNumber, false, false);
    VehicleInfo currentInfo = getCurrentVehicleInfo(vehicleNumber);
    currentInfo.setRunningOrPlacedAvailability(runningOrPlacedAvailability);
    currentInfo.setFinalAvailability(finalAvailability);
    setCurrentVehicleInfo(currentInfo);
  }

}
