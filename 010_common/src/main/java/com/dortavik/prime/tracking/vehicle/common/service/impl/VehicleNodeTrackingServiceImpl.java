/*
 * Implements the node tracking service over the MySQL repository of per-stop rows. Journey reads
 * return active rows ordered by stop sequence, and the first/last helpers and
 * getLastVisitedNodeSequence depend on that order. updateScheduledInOutAndEtaTimings builds each
 * row's scheduled times from the row before it, using haversine distance at a fixed speed plus a
 * halt per node type taken from properties. The back-fill and GPS-event methods only change the
 * rows passed in and never save them, so the caller must persist them with save afterwards.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.maps.common.model.replicagoogle.LatLng;
import com.dortavik.prime.tracking.common.dto.events.PrimeEventType;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.common.service.FuelPumpService;
import com.dortavik.prime.tracking.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.algorithm.HaversineDistance;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleInfoDTO;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.redis.VehicleInfo;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleNodeTrackingMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleInfoService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.joda.time.DateTime;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class VehicleNodeTrackingServiceImpl implements VehicleNodeTrackingService {

  /**
   * Average line-haul speed used to turn the distance between two stops into a driving time.
   */
  static final double AVERAGE_SPEED_KMPH = 40.0;

  /**
   * Default passed with the pitstop waiting-time property lookup.
   */
  static final int DEFAULT_HUB_WAITING_TIME_MINS = 30;

  /**
   * Default passed with the client warehouse waiting-time property lookup.
   */
  static final int DEFAULT_CWH_WAITING_TIME_MINS = 120;

  @Autowired private VehicleNodeTrackingMySqlRepository vehicleNodeTrackingMySqlRepository;

  @Autowired private PrimeNodeService primeNodeService;

  @Autowired private PrimePropertyService primePropertyService;

  @Autowired private FuelPumpService fuelPumpService;

  /**
   * Used only to enrich the DTO built from a tracking id.
   */
  @Autowired private VehicleInfoService vehicleInfoService;

  @Override
  public VehicleNodeTracking getVehicleNodeTracking(Long id) {
    // An unknown id gives null; a null id makes Spring Data's findById throw
    // IllegalArgumentException.
    return vehicleNodeTrackingMySqlRepository.findById(id).orElse(null);
  }

  @Override
  public List<VehicleNodeTracking> getVehicleNodeTrackings(DateTime after, NodeType nodeType,
      Long nodeId, int stopSequence, String vehicleNumber) {
    // GreaterThan makes the eta bound strict, so a row whose eta equals after is excluded.
    return vehicleNodeTrackingMySqlRepository
        .findByVehicleNumberAndNodeTypeAndNodeIdAndStopSequenceAndEtaGreaterThanAndIsActiveIsTrue(
            vehicleNumber, nodeType, nodeId, stopSequence, after);
  }

  @Override
  public List<VehicleNodeTracking> findByJourneyTypeAndJourneyId(JourneyType journeyType,
      Long journeyId) {
    // The ascending stop order here is what the first/last helpers, the backwards scan and
    // getLastVisitedNodeSequence rely on.
    return vehicleNodeTrackingMySqlRepository
        .findByJourneyTypeAndJourneyIdAndIsActiveTrueOrderByStopSequenceAsc(journeyType, journeyId);
  }

  @Override
  public List<VehicleNodeTracking> findByJourneyTypeAndJourneyIdAndNodeTypeAndIsActiveIsTrueOrderByStopSequenceAsc(
      JourneyType journeyType, Long journeyId, NodeType nodeType) {
    return vehicleNodeTrackingMySqlRepository
        .findByJourneyTypeAndJourneyIdAndNodeTypeAndIsActiveIsTrueOrderByStopSequenceAsc(
            journeyType, journeyId, nodeType);
  }

  @Override
  public VehicleNodeTracking getFirstVehicleNodeTracking(JourneyType journeyType, Long journeyId) {
    List<VehicleNodeTracking> trackings = findByJourneyTypeAndJourneyId(journeyType, journeyId);
    // A journey with no active rows yields null rather than an exception.
    return CollectionUtils.isEmpty(trackings) ? null : trackings.get(0);
  }

  @Override
  public VehicleNodeTracking getFirstPitstopOrClientWarehouseTracking(JourneyType journeyType,
      Long journeyId) {
    // Returns the first match in stop order; fuel pumps and other node types are skipped, and null
    // comes back when none qualify.
    for (VehicleNodeTracking tracking : findByJourneyTypeAndJourneyId(journeyType, journeyId)) {
      if (isPitstopOrClientWarehouse(tracking)) {
        return tracking;
      }
    }
    return null;
  }

  @Override
  public VehicleNodeTracking getLastPitstopOrClientWarehouseTracking(JourneyType journeyType,
      Long journeyId) {
    List<VehicleNodeTracking> trackings = findByJourneyTypeAndJourneyId(journeyType, journeyId);
    // Walks from the highest stop sequence down, so the last pitstop or warehouse is found even
    // when later rows are other node types.
    for (int i = trackings.size() - 1; i >= 0; i--) {
      if (isPitstopOrClientWarehouse(trackings.get(i))) {
        return trackings.get(i);
      }
    }
    return null;
  }

  private static boolean isPitstopOrClientWarehouse(VehicleNodeTracking tracking) {
    return tracking.getNodeType() == NodeType.PITSTOP
        || tracking.getNodeType() == NodeType.CLIENT_WAREHOUSE;
  }

  @Override
  public Long getResponsiblePitStopId(VehicleNodeTracking vehicleNodeTracking,
      Map<Long, Long> clientWarehouseToPitStopMap) {
    // A row with a null node type throws NullPointerException here, because switching on a null
    // enum does.
    switch (vehicleNodeTracking.getNodeType()) {
      case PITSTOP:
        return vehicleNodeTracking.getNodeId();
      case CLIENT_WAREHOUSE:
        // Null when the warehouse is not in the supplied map.
        return clientWarehouseToPitStopMap.get(vehicleNodeTracking.getNodeId());
      case FUEL_PUMP:
        // Looks up the single pump and reads its responsible pitstop; if no pump is found, the
        // result is null.
        List<FuelPump> fuelPumps =
            fuelPumpService.getAllFuelPumps(Collections.singletonList(vehicleNodeTracking.getNodeId()));
        return CollectionUtils.isEmpty(fuelPumps) ? null : fuelPumps.get(0).getResponsiblePitstopId();
      default:
        // Other node types have no responsible pitstop.
        return null;
    }
  }

  @Override
  public VehicleInfoDTO getVehicleInfoDtoFromTrackingId(Long trackingId) {
    VehicleNodeTracking tracking = getVehicleNodeTracking(trackingId);
    // An unknown tracking id gives null rather than an empty DTO.
    if (null == tracking) {
      return null;
    }
    VehicleInfo vehicleInfo = vehicleInfoService.getRelevantVehicleInfo(
        tracking.getVehicleNumber(), tracking.getJourneyType(), tracking.getJourneyId());
    VehicleInfoDTO vehicleInfoDTO = new VehicleInfoDTO();
    // Without cached info, the DTO carries only the three fields set below.
    if (null != vehicleInfo) {
      BeanUtils.copyProperties(vehicleInfo, vehicleInfoDTO);
    }
    // Set after the property copy so that the tracking row's vehicle and journey override whatever
    // the cached info held.
    vehicleInfoDTO.setVehicleNumber(tracking.getVehicleNumber());
    vehicleInfoDTO.setJourneyType(tracking.getJourneyType());
    vehicleInfoDTO.setJourneyId(tracking.getJourneyId());
    return vehicleInfoDTO;
  }

  @Override
  public VehicleNodeTracking save(VehicleNodeTracking vehicleNodeTracking) {
    return vehicleNodeTrackingMySqlRepository.save(vehicleNodeTracking);
  }

  @Override
  public List<VehicleNodeTracking> save(List<VehicleNodeTracking> vehicleNodeTrackings) {
    return vehicleNodeTrackingMySqlRepository.saveAll(vehicleNodeTrackings);
  }

  @Override
  public void updateScheduledInOutAndEtaTimings(List<VehicleNodeTracking> vehicleNodeTrackings,
      String vehicleNumber, VehicleType vehicleType, String clientCode,
      DateTime schPlacementTimestamp, DateTime schDepartureTimestamp) throws PrimeException {
    // Null or empty input is a no-op, checked before the placement check, so it does not throw.
    if (CollectionUtils.isEmpty(vehicleNodeTrackings)) {
      return;
    }
    if (null == schPlacementTimestamp) {
      throw new PrimeException("no scheduled placement time for vehicle %s", vehicleNumber);
    }
    // Carried across iterations, because each row's times are built from the previous row's
    // scheduled out and location.
    VehicleNodeTracking previous = null;
    LatLng previousLatLng = null;
    for (VehicleNodeTracking tracking : vehicleNodeTrackings) {
      // Location is fetched for every row; the first row tolerates a null location, but the second
      // row then throws because previousLatLng is null.
      LatLng latLng = primeNodeService.getNodeLatLng(tracking.getNodeId(), tracking.getNodeType());
      DateTime in;
      DateTime out;
      if (null == previous) {
        in = schPlacementTimestamp;
        // A given scheduled departure wins; otherwise the first stop's halt is added to the
        // placement time.
        out = null != schDepartureTimestamp ? schDepartureTimestamp
            : in.plusMinutes(getWaitingTimeMins(tracking.getNodeType()));
      } else {
        if (null == latLng || null == previousLatLng) {
          throw new PrimeException("no location for node %s %s", tracking.getNodeType(),
              tracking.getNodeId());
        }
        double km = HaversineDistance.distanceInKilometers(previousLatLng.lat, previousLatLng.lng,
            latLng.lat, latLng.lng);
        in = previous.getScheduledOutTimestamp().plusMinutes((int) Math.round(km / AVERAGE_SPEED_KMPH * 60));
        // Fuel pumps and other node types get a zero halt, so their out equals their in.
        out = in.plusMinutes(getWaitingTimeMins(tracking.getNodeType()));
      }
      tracking.setScheduledInTimestamp(in);
      tracking.setScheduledOutTimestamp(out);
      // Eta and etd are reset to the scheduled values, overwriting any earlier estimates on the
      // rows.
      tracking.setEta(in);
      tracking.setEtd(out);
      previous = tracking;
      previousLatLng = latLng;
    }
  }

  /**
   * Reads the halt from properties for warehouses and pitstops only.
   */
  private int getWaitingTimeMins(NodeType nodeType) {
    if (nodeType == NodeType.CLIENT_WAREHOUSE) {
      return primePropertyService.getInteger(
          PrimePropertyName.ROUTE_SEQUENCE_DEFAULT_CWH_WAITING_TIME_MINS, DEFAULT_CWH_WAITING_TIME_MINS);
    }
    if (nodeType == NodeType.PITSTOP) {
      return primePropertyService.getInteger(
          PrimePropertyName.ROUTE_SEQUENCE_DEFAULT_HUB_WAITING_TIME_MINS, DEFAULT_HUB_WAITING_TIME_MINS);
    }
    return 0;
  }

  @Override
  public void updateBackFillInOutEtaTime(List<VehicleNodeTracking> vehicleNodeTrackings,
      String vehicleNumber, DateTime placedTimestamp, int sequenceReached) {
    // Captured once so that every row in this pass is capped at the same instant.
    DateTime now = DateTime.now();
    // sequenceReached is a list index and inclusive; rows after it are untouched, a negative value
    // touches none, and the size check stops at the end of the list.
    for (int i = 0; i <= sequenceReached && i < vehicleNodeTrackings.size(); i++) {
      VehicleNodeTracking tracking = vehicleNodeTrackings.get(i);
      // Only missing actual times are filled; recorded ones are kept.
      if (null == tracking.getActualInTimestamp()) {
        // Row 0 prefers the placement time when one is given; every other row uses its eta, which
        // may be null and then leaves the field null.
        DateTime in = i == 0 && null != placedTimestamp ? placedTimestamp : tracking.getEta();
        in = null != in && in.isAfter(now) ? now : in;
        tracking.setActualInTimestamp(in);
        tracking.setEta(in);
      }
      if (null == tracking.getActualOutTimestamp()) {
        // Out is the etd when it falls after the actual in, and otherwise the actual in, so the
        // halt is never negative. Example: in 10:00 with etd 09:50 gives out 10:00; etd 10:30
        // gives 10:30 if now is later.
        DateTime out = null != tracking.getEtd() && null != tracking.getActualInTimestamp()
            && tracking.getEtd().isAfter(tracking.getActualInTimestamp()) ? tracking.getEtd()
            : tracking.getActualInTimestamp();
        // Capped at now, like the in time.
        tracking.setActualOutTimestamp(null != out && out.isAfter(now) ? now : out);
      }
    }
    log.info("[VNT] back filled in/out of vehicle {} up to sequence {}", vehicleNumber, sequenceReached);
  }

  @Override
  public void triggerVehicleGpsEvent(VehicleNodeTracking vehicleNodeTracking,
      PrimeEventType primeEventType, DateTime eventTime) {
    // The GPS time is always overwritten, but the actual time only fills a gap, so an existing
    // actual value survives; other event types change nothing.
    if (PrimeEventType.VEHICLE_EVENT_NODE_IN == primeEventType) {
      vehicleNodeTracking.setGpsInTimestamp(eventTime);
      if (null == vehicleNodeTracking.getActualInTimestamp()) {
        vehicleNodeTracking.setActualInTimestamp(eventTime);
      }
    } else if (PrimeEventType.VEHICLE_EVENT_NODE_OUT == primeEventType) {
      vehicleNodeTracking.setGpsOutTimestamp(eventTime);
      if (null == vehicleNodeTracking.getActualOutTimestamp()) {
        vehicleNodeTracking.setActualOutTimestamp(eventTime);
      }
    }
  }

  @Override
  public List<VehicleNodeTracking> getStopSequenceOrderedByJourneyTypeAndJourneyId(
      JourneyType journeyType, Long journeyId) {
    // Same query as findByJourneyTypeAndJourneyId, so both return the same ascending stop order.
    return findByJourneyTypeAndJourneyId(journeyType, journeyId);
  }

  @Override
  public VehicleNodeTracking getLastVehicleNodeTracking(JourneyType journeyType, Long journeyId) {
    // Top with descending stop sequence returns the final row, or null when the journey has no
    // active rows.
    return vehicleNodeTrackingMySqlRepository
        .findTopByJourneyTypeAndJourneyIdAndIsActiveIsTrueOrderByStopSequenceDesc(journeyType, journeyId);
  }

  @Override
  public Integer getLastVisitedNodeSequence(List<VehicleNodeTracking> vehicleNodeTrackings) {
    // Scans every row instead of stopping at the first gap, so the result is the highest index
    // with an actual in. Example: actual in set at indexes 0 and 2 but not 1 gives 2. The result
    // is a list index, not the row's stopSequence.
    Integer lastVisited = null;
    for (int i = 0; i < vehicleNodeTrackings.size(); i++) {
      if (null != vehicleNodeTrackings.get(i).getActualInTimestamp()) {
        lastVisited = i;
      }
    }
    return lastVisited;
  }

  @Override
  public List<VehicleNodeTracking> getRunningTripsNodeTrackingByNodeIdAndNodeType(Long nodeId,
      NodeType nodeType) {
    // Delegates directly to the repository, with no further filtering in this class.
    return vehicleNodeTrackingMySqlRepository.getRunningTripsNodeTrackingByNodeIdAndNodeType(nodeId, nodeType);
  }
}
