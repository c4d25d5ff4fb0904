/*
 * Records and reads back the reasons why vehicle node trackings were not auto-allocated to a
 * pilot. Reads take the newest log row per tracking id from the repository, and ids with no row
 * are reported as not yet attempted. Writes come in three forms. Some methods save one entry at
 * once. Some collect the first reason per tracking id in a caller-owned map, which is left for
 * saveLogs to persist. updateLogs recomputes a reason for every active cached tracking of a
 * vehicle, using the vehicle pool cache and pilot–trip relations, and stores only the reasons that
 * changed.
 */
package com.dortavik.prime.tracking.pilot.common.service.autoAllocation.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UnallocatedTrackingLogDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.PilotActivityDto;
import com.dortavik.prime.tracking.pilot.common.enums.AllocationMissedReasons;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripRelation;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.UnallocatedTrackingsLog;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.UnallocatedTrackingsLogRepo;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripRelationService;
import com.dortavik.prime.tracking.pilot.common.service.autoAllocation.UnallocatedTrackingLogService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.ExtendedTrackingDtoV2;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehiclePoolCacheService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class UnallocatedTrackingLogServiceImpl implements UnallocatedTrackingLogService {

  @Autowired
  private UnallocatedTrackingsLogRepo unallocatedTrackingsLogRepo;

  @Autowired
  private VehiclePoolCacheService vehiclePoolCacheService;

  @Autowired
  private PilotTripRelationService pilotTripRelationService;

  /**
   * @param vehicleNodeTrackingIdList : list of vehicle node tracking ids
   * @return latest unallocated log entry per vehicle node tracking id
   */
  @Override
  public List<UnallocatedTrackingsLog> findLatestEntryForTrackingIdIn(
      List<Long> vehicleNodeTrackingIdList) {
    // An empty or null list short-circuits to an empty mutable list without querying the
    // repository.
    if (CollectionUtils.isEmpty(vehicleNodeTrackingIdList)) {
      return new ArrayList<>();
    }
    return unallocatedTrackingsLogRepo
        .findLatestEntryGroupByVehicleNodeTrackingIdIn(vehicleNodeTrackingIdList);
  }

  @Override
  public List<UnallocatedTrackingLogDto> getMissedReasonsForTrackingIds(
      List<Long> vehicleNodeTrackingIdList) {
    // Holds at most one row per tracking id: the newest one, as returned by the repository's
    // grouped query.
    List<UnallocatedTrackingsLog> unallocatedTrackingsLogs =
        this.findLatestEntryForTrackingIdIn(vehicleNodeTrackingIdList);

    //creating map to avoid nested loops for the below code
    Map<Long, UnallocatedTrackingsLog> vntToLogMap = unallocatedTrackingsLogs.stream().collect(
        Collectors.toMap(UnallocatedTrackingsLog::getVehicleNodeTrackingId, x -> x, (u1, u2) -> u1));

    // Gets one DTO per requested id, in the order given. Duplicate ids in the input yield
    // duplicate DTOs.
    List<UnallocatedTrackingLogDto> unallocatedTrackingLogDtoList = new ArrayList<>();

    vehicleNodeTrackingIdList.forEach(x -> {

      UnallocatedTrackingsLog unallocatedTrackingsLog = vntToLogMap.get(x);

      if (unallocatedTrackingsLog != null) {
        unallocatedTrackingLogDtoList.add(
            new UnallocatedTrackingLogDto(x, unallocatedTrackingsLog.getReason().name(),
                unallocatedTrackingsLog.getCreatedTimestamp()));
      } else {
        // A tracking with no log row is reported as NOT_YET_ATTEMPTED, stamped with the current
        // time rather than a stored timestamp.
        unallocatedTrackingLogDtoList
            .add(new UnallocatedTrackingLogDto(x, AllocationMissedReasons.NOT_YET_ATTEMPTED.name(),
                DateTime.now()));
      }
    });

    return unallocatedTrackingLogDtoList;
  }

  @Override
  public UnallocatedTrackingsLog logUnallocatedTrackingEntry(PilotActivityDto pilotActivityDto,
      AllocationMissedReasons missReason) {

    // Without any activity plan there is no tracking id to log against, so nothing is saved and
    // null is returned.
    if (CollectionUtils.isEmpty(pilotActivityDto.getPilotActivityPlanList())) {
      return null;
    }

    // Only the first plan's tracking id is logged, even when the activity holds several plans.
    Long vntId = pilotActivityDto.getPilotActivityPlanList().get(0).getVehicleNodeTrackingId();
    String vehicleNumber = pilotActivityDto.getVehicleNumber();
    DateTime eta = pilotActivityDto.getExpectedStartTime();

    UnallocatedTrackingsLog unallocatedTrackingsLog = new UnallocatedTrackingsLog(vntId,
        vehicleNumber, eta, missReason);

    // The creator is the associated user and the last updater is the pilot.
    unallocatedTrackingsLog.setCreatedBy(pilotActivityDto.getAssociatedUserId());
    unallocatedTrackingsLog.setLastUpdatedBy(pilotActivityDto.getPilotId());

    return unallocatedTrackingsLogRepo.save(unallocatedTrackingsLog);
  }

  @Override
  public void logUnallocatedTracking(
      Map<Long, UnallocatedTrackingsLog> trackingIdUnallocatedTrackingMap,
      CustomVehicleNodeTrackingDto customVehicleNodeTrackingDto, AllocationMissedReasons reason) {
    VehicleNodeTrackingDto currentTracking =
        customVehicleNodeTrackingDto.getCurrentTrackingDto();
    // Delegates to the overload that takes the current tracking, so both overloads share the same
    // first-reason-wins rule.
    logUnallocatedTracking(trackingIdUnallocatedTrackingMap, reason, currentTracking);
  }

  @Override
  public void logUnallocatedTracking(
      Map<Long, UnallocatedTrackingsLog> trackingIdUnallocatedTrackingMap,
      AllocationMissedReasons reason, VehicleNodeTrackingDto currentTracking) {
    UnallocatedTrackingsLog unallocatedTrackingsLog =
        trackingIdUnallocatedTrackingMap.get(currentTracking.getId());

    // An existing map entry is left untouched, so the first reason recorded for a tracking wins.
    // Nothing is written to the database here.
    if (unallocatedTrackingsLog == null) {
      unallocatedTrackingsLog = new UnallocatedTrackingsLog(currentTracking, reason);
      trackingIdUnallocatedTrackingMap.put(currentTracking.getId(), unallocatedTrackingsLog);
    }
  }

  @Override
  public void logUnallocatedTracking(
      Map<Long, UnallocatedTrackingsLog> trackingIdUnallocatedTrackingMap,
      AllocationMissedReasons reason, PilotManagementTripDto pilotManagementTripDto) {

    UnallocatedTrackingsLog unallocatedTrackingsLog =
        trackingIdUnallocatedTrackingMap.get(pilotManagementTripDto.getVehicleNodeTrackingId());

    // Same first-reason-wins rule as the tracking overload, keyed by the trip's vehicle node
    // tracking id.
    if (unallocatedTrackingsLog == null) {
      unallocatedTrackingsLog = new UnallocatedTrackingsLog(pilotManagementTripDto, reason);
      trackingIdUnallocatedTrackingMap
          .put(pilotManagementTripDto.getVehicleNodeTrackingId(), unallocatedTrackingsLog);
    }

  }

  @Override
  public void saveLogs(List<UnallocatedTrackingsLog> unallocatedTrackingsLogList) {
    unallocatedTrackingsLogRepo.saveAll(unallocatedTrackingsLogList);
  }

  @Override
  public void logUnallocatedTracking(
      @NonNull String vehicleNumber,
      @NonNull Long vntId,
      DateTime etd,
      @NonNull AllocationMissedReasons missedReason) {

    // A missing ETD is filled from the vehicle pool cache when both the vehicle and this tracking
    // are cached. Otherwise it stays null and is stored that way.
    if (etd == null) {
      VehicleCacheObject cacheObject = vehiclePoolCacheService.getCachedObject(vehicleNumber);
      if (cacheObject != null) {
        ExtendedTrackingDtoV2 trackingDto = cacheObject.getTrackingDto(vntId);
        if (trackingDto != null) {
          etd = trackingDto.getEtd();
        }
      }
    }

    UnallocatedTrackingsLog latestLog =
        unallocatedTrackingsLogRepo.findTopByVehicleNodeTrackingIdOrderByIdDesc(vntId);

    // Only the newest row for the tracking is reused. A changed reason overwrites that row's
    // reason and ETA in place, while the same reason leaves it as it is. The row is saved in every
    // case.
    if (latestLog == null) {
      latestLog =
          UnallocatedTrackingsLog.builder().vehicleNodeTrackingId(vntId).vehicleNumber(vehicleNumber)
              .etaAtAction(etd).reason(missedReason).build();
    } else if (!missedReason.equals(latestLog.getReason())){
      latestLog.setEtaAtAction(etd);
      latestLog.setReason(missedReason);
    }

    unallocatedTrackingsLogRepo.save(latestLog);
  }

  @Override
  public void updateLogs(String vehicleNumber) {

    // Any prior entries for this vehicle are not removed: all reasons are recomputed from the
    // cached tracking list and compared with the newest stored log per tracking.
    VehicleCacheObject vehicleCacheObject =
        vehiclePoolCacheService.get(vehicleNumber, true);

    List<Long> vntIds =
        vehicleCacheObject.getOrderedTrackingsV2().stream().map(TrackingDto::getId).collect(Collectors.toList());

    Map<Long, UnallocatedTrackingsLog> trackingLogMap =
        unallocatedTrackingsLogRepo.findLatestEntryGroupByVehicleNodeTrackingIdIn(vntIds).stream()
            .collect(
                Collectors.toMap(UnallocatedTrackingsLog::getVehicleNodeTrackingId, Function.identity(),
                    (t1, t2) -> t1));

    List<UnallocatedTrackingsLog> updatedLogs = new LinkedList<>();

    // Trackings whose local sequence is below this value are skipped. For example, with a start
    // sequence of 3, trackings 1 and 2 get no reason.
    Integer allocationStartSequence = vehicleCacheObject.getAllocationStartSequence();

    for (ExtendedTrackingDtoV2 trackingDto : vehicleCacheObject.getOrderedTrackingsV2()) {

      //if tracking is less than active tracking, we should ignore this tracking.
      if (trackingDto.getLocalSequence() < allocationStartSequence) {
        continue;
      }

      // The following tracking is needed by the warehouse rule and as the log target when the trip
      // has not left the warehouse.
      ExtendedTrackingDtoV2 nextTrackingDto = vehiclePoolCacheService
          .getNextTrackingDto(null, vehicleCacheObject.getOrderedTrackingsV2(), trackingDto,
              false);

      AllocationMissedReasons reason;

      // Rules are checked in order and the first match wins. An MTRF client code beats every other
      // rule.
      if ("MTRF".equalsIgnoreCase(trackingDto.getClientCode())) {
        reason = AllocationMissedReasons.MTRF_VEHICLE;
      } else if (trackingDto.getNodeDto().getNodeType().equals(NodeType.CLIENT_WAREHOUSE)
          && trackingDto.getStopSequence() == 0 &&
          trackingDto.getJourneyType().equals(JourneyType.TRIP) &&
          nextTrackingDto.getNodeDto().getNodeType().equals(NodeType.PITSTOP) &&
          null == trackingDto.getActualOutTimestamp() &&
          allocationStartSequence <= nextTrackingDto.getLocalSequence()
      ) {
        //trip has not yet left the client warehouse towards the next pitstop
        reason = AllocationMissedReasons.TRIP_NOT_STARTED_FROM_CWH;
      } else if (trackingDto.getEtd().isAfter(DateTime.now()
          .plus(AllocationEnums.ALLOCATION_PRIORITY_WINDOW.longValue()))) {
        // An ETD later than now plus the priority window counts as not yet attempted. With a
        // window of W ms and an ETD 2W away, this branch applies.
        reason = AllocationMissedReasons.NOT_YET_ATTEMPTED;
      } else {
        // Looks for a pilot–trip relation executed after ETD minus the window. If none exists,
        // allocation has not been tried. A recommended relation means a pilot is on the way;
        // otherwise no suitable pilot was found.
        PilotTripRelation relation =
            pilotTripRelationService.findTopByVntIdAndExecutionTimestampAfter(trackingDto.getId(),
                trackingDto.getEtd()
                    .minus(AllocationEnums.ALLOCATION_PRIORITY_WINDOW.longValue()));
        if (null == relation) {
          reason = AllocationMissedReasons.NOT_YET_ATTEMPTED;
        } else {
          reason = relation.getRecommended() ? AllocationMissedReasons.PILOT_ARRIVING :
              AllocationMissedReasons.SUITABLE_PILOT_UNAVAILABLE;
        }
      }
      // A row is written only when the tracking has no stored log or its newest reason differs.
      // Unchanged reasons add no rows.
      if (!trackingLogMap.containsKey(trackingDto.getId()) ||
          !trackingLogMap.get(trackingDto.getId()).getReason().equals(reason)
          ) {
        // A fresh entry is built instead of editing the stored one. For the warehouse case it is
        // filed under the next tracking's id, and the hub check uses that same id.
        UnallocatedTrackingsLog log =
            UnallocatedTrackingsLog.builder().vehicleNodeTrackingId(
                AllocationMissedReasons.TRIP_NOT_STARTED_FROM_CWH.equals(reason) ?
                    nextTrackingDto.getId() :
                    trackingDto.getId()
            )
                .vehicleNumber(vehicleNumber).etaAtAction(trackingDto.getEtd()).reason(reason)
                .build();
        // Keep logs only for trackings whose node is one of the V2 hubs.
        if (((List<?>) AllocationEnums.HUBS_FOR_V2.value()).contains(vehicleCacheObject.getTrackingDto(log.getVehicleNodeTrackingId()).getNodeDto())) {
          updatedLogs.add(log);
        }
      }
    }

    // All changed entries are written in one batch after the loop, so a failure partway through
    // the loop saves none of them.
    unallocatedTrackingsLogRepo.saveAll(updatedLogs);
  }

}
