/*
 * Recomputes ETA and ETD for the node trackings of every placed or running line-haul trip.
 * updateEtaForNodes walks trips that have a vehicle number, and updateEtaForTrip loads each trip's
 * trackings. updateEtaForTrackings reads the vehicle's current info and asks the context service
 * which node index the vehicle has reached. It then gets an ETA map for the trip and writes it
 * into the trackings through updateAllEta, then saves and logs the change. A failure on one trip
 * is caught per trip, so the others still run.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.dto.eta.NewEtaDTO;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.enums.EtaType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.redis.VehicleInfo;
import com.dortavik.prime.tracking.vehicle.common.service.EtaChangeLogService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleContextService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleInfoService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingEtaUpdateService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingService;
import com.dortavik.prime.tracking.vehicle.common.util.CommonUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;

@Service
public class VehicleNodeTrackingEtaUpdateServiceImpl implements VehicleNodeTrackingEtaUpdateService {

  private static final Logger log =
      LoggerFactory.getLogger(VehicleNodeTrackingEtaUpdateServiceImpl.class);
  @Autowired private LineHaulTripService lineHaulTripService;

  @Autowired private VehicleNodeTrackingService vehicleNodeTrackingService;

  @Autowired private VehicleInfoService vehicleInfoService;

  @Autowired private EtaChangeLogService etaChangeLogService;

  @Autowired private VehicleContextService vehicleContextService;

  @Override
  public void updateEtaForNodes() {
    try {
      List<LineHaulTrip> lineHaulTrips = lineHaulTripService.getCurrentPlacedOrRunningTrips();

      // The total is logged in whole seconds by integer division; e.g. 2,500 ms logs as 2.
      final StopWatch stopWatch = new StopWatch();

      stopWatch.start();

      lineHaulTrips.forEach(
          lineHaulTrip -> {
            if (null != lineHaulTrip.getVehicleNumber()) {
              updateEtaForTrip(lineHaulTrip, JourneyType.TRIP);
            }
          });

      stopWatch.stop();
      log.info(
          "[ETA UPDATER] trips {} total time {} seconds",
          lineHaulTrips.size(),
          stopWatch.getTotalTimeMillis() / 1000);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void updateEtaForTrip(LineHaulTrip lineHaulTrip, JourneyType journeyType) {
    // This per-trip catch keeps one failing trip from stopping the rest of the loop.
    try {
      List<VehicleNodeTracking> vehicleNodeTrackingList =
          vehicleNodeTrackingService.findByJourneyTypeAndJourneyId(
              journeyType, lineHaulTrip.getId());

      if (!CollectionUtils.isEmpty(vehicleNodeTrackingList)) {
        log.info(
            "[ETA UPDATER] updating eta for TRIP id {} vehicle {} ",
            lineHaulTrip.getId(),
            lineHaulTrip.getVehicleNumber());
        updateEtaForTrackings(vehicleNodeTrackingList);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      log.warn("[ETA UPDATER] not able to update eta for {} ", lineHaulTrip.getId());
    }
  }

  private void updateEtaForTrackings(List<VehicleNodeTracking> vehicleNodeTrackingList) {
    // Uses the first tracking's vehicle number; the list is non-empty because the caller checks it
    // before calling.
    VehicleInfo vehicleInfo =
        vehicleInfoService.getCurrentVehicleInfo(vehicleNodeTrackingList.get(0).getVehicleNumber());

    if (null == vehicleInfo) {
      log.info(
          "[VEHICLE TRACKING ENGINE] Did not find vehicle info returning vehicle number {}",
          vehicleNodeTrackingList.get(0).getVehicleNumber());
      return;
    }

    int vehicleReachedTillIndexFromPolyLine =
        vehicleContextService.getLastVisitedNodeSequenceWithContext(
            vehicleNodeTrackingList, vehicleInfo);

    // With 4 trackings, an index of 3 means the last node is reached. Nothing is then recomputed,
    // saved or logged.
    if (vehicleReachedTillIndexFromPolyLine == vehicleNodeTrackingList.size() - 1) return;

    Map<String, NewEtaDTO> etaMap =
        vehicleContextService.getEtaMap(
            vehicleNodeTrackingList,
            EtaType.NEW_ETA,
            vehicleReachedTillIndexFromPolyLine,
            vehicleInfo);

    updateAllEta(etaMap, vehicleNodeTrackingList, vehicleReachedTillIndexFromPolyLine);

    // Saves the whole list even when updateAllEta returned early and changed nothing.
    vehicleNodeTrackingService.save(vehicleNodeTrackingList);

    etaChangeLogService.logEtaChange(vehicleNodeTrackingList);
  }

  /**
   * Only trackings from lastVisitedNodeSequence onward are touched, the reached node included.
   * E.g. index 2 of 5 updates positions 2, 3 and 4.
   */
  private void updateAllEta(
      Map<String, NewEtaDTO> etaMap,
      List<VehicleNodeTracking> vehicleNodeTrackingList,
      Integer lastVisitedNodeSequence) {
    // A null or empty map leaves every tracking as it was, though the caller still saves and logs.
    if (null == etaMap || etaMap.size() == 0 || null == vehicleNodeTrackingList.get(0)) {
      log.info(
          "[VEHICLE TRACKING ENGINE] could not get data for vehicle number {} journey id {}",
          vehicleNodeTrackingList.get(0).getVehicleNumber(),
          vehicleNodeTrackingList.get(0).getJourneyId());
      return;
    }
    for (int i = 0; i < vehicleNodeTrackingList.size(); i++) {
      VehicleNodeTracking currentVehicleNodeTracking = vehicleNodeTrackingList.get(i);

      if (i >= lastVisitedNodeSequence) {
        // The node and the node after it, e.g. "PITSTOP,42,CLIENT_WAREHOUSE,7" ("PITSTOP,42,,0"
        // for the last); this has to match the keys in the map from getEtaMap.
        String key = CommonUtils.getEtaResponseKey(vehicleNodeTrackingList, i);

        // Eta and etd are each replaced only when present in the entry, so a missing value keeps
        // the previous one.
        if (null != etaMap.get(key)) {
          if (null != etaMap.get(key).getNodeEta()) {
            currentVehicleNodeTracking.setEta(etaMap.get(key).getNodeEta());
          }
          if (null != etaMap.get(key).getNodeEtd()) {
            currentVehicleNodeTracking.setEtd(etaMap.get(key).getNodeEtd());
          }
        }
      }
    }
  }
}
