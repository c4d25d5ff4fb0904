/*
 * Records and reports why a vehicle's node trackings were not allocated a pilot, storing each
 * reason as a log row keyed by vehicle node tracking id. Readers fetch the latest row per id and
 * fall back to NOT_YET_ATTEMPTED for ids with no row. logUnallocatedTracking writes one reason for
 * one tracking and reuses that tracking's latest row. updateLogs recomputes reasons for all of a
 * vehicle's trackings from the vehicle pool cache, pilot trip relations and the allocation window,
 * and appends new rows only where the reason changed. The cache service is injected lazily.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UnallocatedTrackingLogDto;
import com.dortavik.prime.tracking.pilot.common.enums.AllocationMissedReasons;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripRelation;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.UnallocatedTrackingsLog;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.UnallocatedTrackingsLogRepo;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripRelationService;
import com.dortavik.prime.tracking.pilot.common.service.UnallocatedTrackingLogService;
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
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class UnallocatedTrackingLogServiceImpl implements UnallocatedTrackingLogService {

  @Autowired private UnallocatedTrackingsLogRepo unallocatedTrackingsLogRepo;

  @Autowired @Lazy private VehiclePoolCacheService vehiclePoolCacheService;

  @Autowired private PilotTripRelationService pilotTripRelationService;

  @Override
  public List<UnallocatedTrackingsLog> findLatestEntryForTrackingIdIn(
      List<Long> vehicleNodeTrackingIdList) {
    // Null or empty input returns a fresh empty list without querying.
    if (CollectionUtils.isEmpty(vehicleNodeTrackingIdList)) {
      return new ArrayList<>();
    }

    return unallocatedTrackingsLogRepo.findLatestEntryGroupByVehicleNodeTrackingIdIn(
        vehicleNodeTrackingIdList);
  }

  @Override
  public List<UnallocatedTrackingLogDto> getMissedReasonsForTrackingIds(
      List<Long> vehicleNodeTrackingIdList) {
    List<UnallocatedTrackingsLog> unallocatedTrackingsLogs =
        findLatestEntryForTrackingIdIn(vehicleNodeTrackingIdList);
    // If the repository returns more than one row for an id, the first wins instead of toMap
    // throwing on the duplicate key.
    Map<Long, UnallocatedTrackingsLog> vntToLogMap =
        unallocatedTrackingsLogs
            .stream()
            .collect(
                Collectors.toMap(
                    UnallocatedTrackingsLog::getVehicleNodeTrackingId, x -> x, (u1, u2) -> u1));

    List<UnallocatedTrackingLogDto> unallocatedTrackingLogDtoList = new ArrayList<>();
    // Produces one DTO per requested id, in request order and including repeated ids. Ids with no
    // stored log report NOT_YET_ATTEMPTED, stamped with the current time rather than a stored
    // timestamp.
    vehicleNodeTrackingIdList
        .stream()
        .forEach(
            x -> {
              UnallocatedTrackingsLog unallocatedTrackingsLog = vntToLogMap.get(x);
              if (unallocatedTrackingsLog != null) {
                unallocatedTrackingLogDtoList.add(
                    new UnallocatedTrackingLogDto(
                        x,
                        unallocatedTrackingsLog.getReason().name(),
                        unallocatedTrackingsLog.getCreatedTimestamp()));
              } else {
                unallocatedTrackingLogDtoList.add(
                    new UnallocatedTrackingLogDto(
                        x, AllocationMissedReasons.NOT_YET_ATTEMPTED.name(), DateTime.now()));
              }
            });

    return unallocatedTrackingLogDtoList;
  }

  @Override
  public void logUnallocatedTracking(
      @NonNull String vehicleNumber,
      @NonNull Long vntId,
      DateTime etd,
      @NonNull AllocationMissedReasons missedReason) {

    // A missing etd is filled from the cached tracking for this vehicle and id. If either is not
    // cached, etd stays null and is stored that way.
    if (etd == null) {
      VehicleCacheObject cacheObject =
          vehiclePoolCacheService.getCachedObject(vehicleNumber);
      if (cacheObject != null) {
        ExtendedTrackingDtoV2 trackingDto = cacheObject.getTrackingDto(vntId);
        if (trackingDto != null) {
          etd = trackingDto.getEtd();
        }
      }
    }

    // Reuses the newest row for the id. With no row a new one is built; with a different reason
    // its etd and reason are overwritten; with the same reason it is saved unchanged. This method
    // therefore keeps one row per id, while updateLogs appends rows.
    UnallocatedTrackingsLog latestLog =
        unallocatedTrackingsLogRepo.findTopByVehicleNodeTrackingIdOrderByIdDesc(vntId);
    if (latestLog == null) {
      latestLog =
          UnallocatedTrackingsLog.builder()
              .vehicleNodeTrackingId(vntId)
              .vehicleNumber(vehicleNumber)
              .etaAtAction(etd)
              .reason(missedReason)
              .build();
    } else if (!missedReason.equals(latestLog.getReason())) {
      latestLog.setEtaAtAction(etd);
      latestLog.setReason(missedReason);
    }
    unallocatedTrackingsLogRepo.save(latestLog);
  }

  @Override
  public void updateLogs(String vehicleNumber) {
    // No cached vehicle means there is nothing to update.
    VehicleCacheObject vehicleCacheObject = vehiclePoolCacheService.get(vehicleNumber, true);
    if (vehicleCacheObject == null) return;

    List<Long> vntIds =
        vehicleCacheObject
            .getOrderedTrackingsV2()
            .stream()
            .map(TrackingDto::getId)
            .collect(Collectors.toList());

    // Latest stored log per tracking id, read once before the loop, serves as the baseline for the
    // unchanged-reason skip below.
    Map<Long, UnallocatedTrackingsLog> trackingLogMap =
        unallocatedTrackingsLogRepo
            .findLatestEntryGroupByVehicleNodeTrackingIdIn(vntIds)
            .stream()
            .collect(
                Collectors.toMap(
                    UnallocatedTrackingsLog::getVehicleNodeTrackingId,
                    Function.identity(),
                    (t1, t2) -> t1));

    List<UnallocatedTrackingsLog> updatedLogs = new LinkedList<>();

    Integer allocationStartSequence = vehicleCacheObject.getAllocationStartSequence();
    for (ExtendedTrackingDtoV2 trackingDto : vehicleCacheObject.getOrderedTrackingsV2()) {

      // Trackings before the allocation start are skipped: with a start sequence of 3, trackings
      // at local sequences 1 and 2 get no log.
      if (trackingDto.getLocalSequence() < allocationStartSequence) continue;

      ExtendedTrackingDtoV2 nextTrackingDto =
          vehiclePoolCacheService.getNextTrackingDto(
              null, vehicleCacheObject.getOrderedTrackingsV2(), trackingDto, false);

      // compute missed-reason
      AllocationMissedReasons reason;

      // Reasons are tried in priority order: an MTRF client code first, then a trip not yet
      // started from a client warehouse, then timing against the allocation window and pilot trip
      // relations.
      if ("MTRF".equalsIgnoreCase(trackingDto.getClientCode())) {
        reason = AllocationMissedReasons.MTRF_VEHICLE;
      } else if (trackingDto.getNodeDto().getNodeType().equals(NodeType.CLIENT_WAREHOUSE)
          && trackingDto.getStopSequence() == 0
          && trackingDto.getJourneyType().equals(JourneyType.TRIP)
          && nextTrackingDto.getNodeDto().getNodeType().equals(NodeType.PITSTOP)
          && null == trackingDto.getActualOutTimestamp()
          && allocationStartSequence <= nextTrackingDto.getLocalSequence()) {
        // Applies to the first stop (stop sequence 0) of a TRIP journey at a client warehouse that
        // has no actual out time yet, whose next node is a pitstop at or after the allocation
        // start sequence.
        reason = AllocationMissedReasons.TRIP_NOT_STARTED_FROM_CWH;
      } else {
        // DateTime.plus(long) adds milliseconds, so the window value is read as a millisecond
        // count. With a one-hour window at 08:00, an etd of 10:00 is after 09:00 and gives
        // NOT_YET_ATTEMPTED without a relation lookup.
        if (trackingDto
            .getEtd()
            .isAfter(
                DateTime.now().plus(AllocationEnums.ALLOCATION_PRIORITY_WINDOW.longValue()))) {
          reason = AllocationMissedReasons.NOT_YET_ATTEMPTED;
        } else {
          // Looks for a relation for this tracking executed after etd minus the window; with a
          // one-hour window and etd 10:00, only relations after 09:00 count.
          PilotTripRelation relation =
              pilotTripRelationService.findTopByVntIdAndExecutionTimestampAfter(
                  trackingDto.getId(),
                  trackingDto
                      .getEtd()
                      .minus(AllocationEnums.ALLOCATION_PRIORITY_WINDOW.longValue()));
          if (null == relation) {
            reason = AllocationMissedReasons.NOT_YET_ATTEMPTED;
          } else {
            reason =
                relation.getRecommended()
                    ? AllocationMissedReasons.PILOT_ARRIVING
                    : AllocationMissedReasons.SUITABLE_PILOT_UNAVAILABLE;
          }
        }
      }
      // Skips when the latest stored reason is unchanged, so repeated runs do not append duplicate
      // rows. The check uses the same tracking id that the log below is keyed to.
      Long logVntId =
          AllocationMissedReasons.TRIP_NOT_STARTED_FROM_CWH.equals(reason)
              ? nextTrackingDto.getId()
              : trackingDto.getId();
      if (trackingLogMap.containsKey(logVntId)
          && trackingLogMap.get(logVntId).getReason().equals(reason)) continue;

      // A new row is built each time rather than updating the stored one, so history accumulates.
      // The etd recorded is the current tracking's, even when the row is keyed to the next
      // tracking.
      UnallocatedTrackingsLog log =
          UnallocatedTrackingsLog.builder()
              .vehicleNodeTrackingId(
                  AllocationMissedReasons.TRIP_NOT_STARTED_FROM_CWH.equals(reason)
                      ? nextTrackingDto.getId()
                      : trackingDto.getId())
              .vehicleNumber(vehicleNumber)
              .etaAtAction(trackingDto.getEtd())
              .reason(reason)
              .build();
      // Only logs whose keyed tracking sits at a node in the HUBS_FOR_V2 list are kept for saving;
      // the rest are computed and dropped.
      if (((List<?>) AllocationEnums.HUBS_FOR_V2.value())
          .contains(vehicleCacheObject.getTrackingDto(log.getVehicleNodeTrackingId()).getNodeDto())) {
        updatedLogs.add(log);
      }
    }

    // Kept rows are saved in one batch at the end; an empty list writes nothing.
    unallocatedTrackingsLogRepo.saveAll(updatedLogs);
  }
}
