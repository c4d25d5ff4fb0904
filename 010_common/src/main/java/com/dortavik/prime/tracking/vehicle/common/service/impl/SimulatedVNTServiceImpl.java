/*
 * Builds a CustomVehicleNodeTrackingDto for each simulated node tracking whose ETD falls in a time
 * window. Each result holds that stop, the stop just before it, and the ordered stops from it up
 * to the next pitstop. getCustomVehicleNodeTrackingBetween drives the flow: it loads the
 * trackings, converts them to DTOs, and copies lane ids from their trips. It then fills each DTO's
 * max sequence and groups every tracking of the involved journeys under a journeyId-journeyType
 * key. Finally it calls getPreviousAndNextPitstopOrCWHTrackingDto once per DTO, which follows the
 * vehicle's later trips through SimulatedLHTService when the current journey has no pitstop ahead.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.converter.LineHaulDtoConverter;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.SimulatedLineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.SimulatedVehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.SimulatedVehicleNodeTrackingMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.service.SimulatedLHTService;
import com.dortavik.prime.tracking.vehicle.common.service.SimulatedVNTService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class SimulatedVNTServiceImpl implements SimulatedVNTService {

  @Autowired
  SimulatedVehicleNodeTrackingMySqlRepository simulatedVehicleNodeTrackingMySqlRepository;
  @Autowired
  SimulatedLHTService simulatedLHTService;

  @Override
  public List<SimulatedVehicleNodeTracking> getNodeTrackingsWhereEtdBetween(Long start, Long end,
      Long laneId) {
    // A null laneId widens the query to every lane; otherwise results are limited to that lane.
    if (laneId == null) {
      return simulatedVehicleNodeTrackingMySqlRepository.findByEtdIn(start, end);
    }
    return simulatedVehicleNodeTrackingMySqlRepository.findByEtdInAndLaneId(start, end, laneId);
  }

  @Override
  public List<CustomVehicleNodeTrackingDto> getCustomVehicleNodeTrackingBetween(Long start, Long end,
      Long laneId) {
    List<VehicleNodeTrackingDto> currentTrackingDtos = new ArrayList<>();
    List<CustomVehicleNodeTrackingDto> customVehicleNodeTrackingDtos = new ArrayList<>();
    List<SimulatedVehicleNodeTracking> simulatedVehicleNodeTrackings = getNodeTrackingsWhereEtdBetween(
        start, end, laneId);
    log.info("Total vnt :{}",simulatedVehicleNodeTrackings.size());
    // An empty window returns a fresh empty list before any trip or tracking queries run.
    if (CollectionUtils.isEmpty(simulatedVehicleNodeTrackings)) {

      return new ArrayList<>();
    }
    currentTrackingDtos = LineHaulDtoConverter.convertToVehicleNodeTrackingDto(simulatedVehicleNodeTrackings);
    // Journey ids may repeat when several trackings share a trip; all of them go into one batch
    // fetch of trips.
    List<Long> simulatedTripIds = currentTrackingDtos.stream().map(x -> x.getJourneyId())
        .collect(Collectors.toList());

    List<SimulatedLineHaulTrip> simulatedLineHaulTrips = simulatedLHTService
        .getSimulatedLineHaulTrips(simulatedTripIds);

    // Collectors.toMap throws IllegalStateException on a duplicate key, so this needs each trip id
    // at most once in the result. Only active trips come back, so DTOs whose trip is absent keep
    // whatever laneId they already had.
    Map<Long, SimulatedLineHaulTrip> tripMap = simulatedLineHaulTrips.stream()
        .collect(Collectors.toMap(x -> x.getId(), x -> x));
    for (VehicleNodeTrackingDto dto : currentTrackingDtos) {
      SimulatedLineHaulTrip trip = tripMap.get(dto.getJourneyId());
      if (trip != null) {
        dto.setLaneId(trip.getLaneId());
      }
    }

    // Sets maxSequence on each DTO and returns the same list instance, so the emptiness check
    // below sees the list that was passed in.
    currentTrackingDtos = populateMaxSequenceForAllTrackings(currentTrackingDtos);
    if (CollectionUtils.isEmpty(currentTrackingDtos)) {
      return new ArrayList<>();
    }
    // Keys are journeyId + "-" + journeyType; journey 42, for example, gives "42-" followed by the
    // journey type's string form. The per-DTO lookup below must build the identical string.
    Map<String, List<SimulatedVehicleNodeTracking>> trackingMap = getAllTrackings(currentTrackingDtos);

    // Each DTO yields exactly one result, added in the same order as currentTrackingDtos.
    currentTrackingDtos.forEach(vehicleNodeTrackingDto -> customVehicleNodeTrackingDtos.add(
        getPreviousAndNextPitstopOrCWHTrackingDto(vehicleNodeTrackingDto,
            trackingMap.get(vehicleNodeTrackingDto.getJourneyId()+"-"+vehicleNodeTrackingDto.getJourneyType()))));

    return customVehicleNodeTrackingDtos;
  }

  /**
   * Returns currentDto together with the tracking just before it in its journey, the ordered run
   * starting at it, and the last node of that run as next; previous stays null when nothing
   * precedes the current stop.
   */
  public CustomVehicleNodeTrackingDto getPreviousAndNextPitstopOrCWHTrackingDto(
      VehicleNodeTrackingDto currentDto,
      List<SimulatedVehicleNodeTracking> simulatedVnts) {
    CustomVehicleNodeTrackingDto retDto = new CustomVehicleNodeTrackingDto();
    retDto.setCurrentTrackingDto(currentDto);
    // Sorting in place uses SimulatedVehicleNodeTracking's natural ordering and reorders the
    // caller's list, which is the list held in trackingMap.
    Collections.sort(simulatedVnts);
    List<VehicleNodeTracking> allVnts = simulatedVnts.stream().map(
        simulatedVehicleNodeTracking -> new VehicleNodeTracking(simulatedVehicleNodeTracking))
        .collect(Collectors.toList());

    // The walk keeps overwriting prevNode until the current id appears, then appends nodes up to
    // and including the first later PITSTOP. Example: stops A, B (current), C, D (pitstop), E give
    // prevNode A and orderedNodes B, C, D.
    boolean currentFound = false;
    VehicleNodeTracking prevNode = null;
    for (VehicleNodeTracking vnt : allVnts) {
      if (vnt.getId().equals(currentDto.getId())) {
        currentFound = true;
      }
      if (currentFound) {
        retDto.getOrderedNodes().add(LineHaulDtoConverter.convertToVehicleNodeTrackingDto(vnt));
      } else {
        prevNode = vnt;
      }
      if (currentFound && !vnt.getId().equals(currentDto.getId()) && vnt
          .getNodeType() == NodeType.PITSTOP) {
        break;
      }
    }
    // A run of one node means the current stop is the last one collected, so next stays unset.
    if (retDto.getOrderedNodes().size() > 1) {
      retDto.setNextTrackingDto(retDto.getOrderedNodes().get(retDto.getOrderedNodes().size() - 1));
    }
    if (prevNode != null) {
      retDto.setPreviousTrackingDto(LineHaulDtoConverter.convertToVehicleNodeTrackingDto(prevNode));
    }
    // No pitstop ahead within the current trip: follow the vehicle's next trips until one is found
    if (retDto.getNextTrackingDto() == null || !retDto.getNextTrackingDto().getNodeType()
        .equals(NodeType.PITSTOP)) {

      boolean pitstopFound = false;
      // tmpCurrDto advances to the last stop of each fetched journey so the next
      // getNextTripForVehicle call starts from there. tmpOrderedList copies the current run, so
      // retDto keeps its own list unless a pitstop is found.
      VehicleNodeTrackingDto tmpCurrDto = currentDto;
      SimulatedLineHaulTrip previousTrip = null;
      List<VehicleNodeTrackingDto> tmpOrderedList = new ArrayList<>();
      tmpOrderedList.addAll(retDto.getOrderedNodes());
      while (!pitstopFound) {
        SimulatedLineHaulTrip nextTripForVehicle = simulatedLHTService
            .getNextTripForVehicle(tmpCurrDto.getVehicleNumber(),
                tmpCurrDto.getJourneyType(), tmpCurrDto.getJourneyId());
        // The loop also ends when the same trip comes back twice, as happens when a journey has no
        // active trackings and tmpCurrDto therefore does not advance.
        if(nextTripForVehicle == null || nextTripForVehicle.equals(previousTrip)) {
          break;
        }
        JourneyType nextJourneyType = nextTripForVehicle.getJourneyType();
        Long nextJourneyId = nextTripForVehicle.getId();
        // The next journey's stops arrive ordered by stop sequence; each is appended up to and
        // including the first PITSTOP.
        List<SimulatedVehicleNodeTracking> x = simulatedVehicleNodeTrackingMySqlRepository
            .findByJourneyTypeAndJourneyIdAndIsActiveTrueOrderByStopSequenceAsc(nextJourneyType,
                nextJourneyId);
        List<VehicleNodeTracking> nextJourneyVnts = x.stream().map(
            simulatedVehicleNodeTracking -> new VehicleNodeTracking(simulatedVehicleNodeTracking))
            .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(nextJourneyVnts)) {
          for (VehicleNodeTracking vnt : nextJourneyVnts) {
            tmpOrderedList.add(LineHaulDtoConverter.convertToVehicleNodeTrackingDto(vnt));
            if (vnt.getNodeType().equals(NodeType.PITSTOP)) {
              pitstopFound = true;
              break;
            }
          }
          // tmpCurrDto moves to the journey's final stop even after a pitstop is found; the while
          // condition still ends the loop.
          tmpCurrDto = LineHaulDtoConverter.convertToVehicleNodeTrackingDto(
              nextJourneyVnts.get(nextJourneyVnts.size() - 1));
        }

        previousTrip = nextTripForVehicle;
      }
      // Without a pitstop the extra nodes are dropped, and retDto keeps only the run and next from
      // the current journey.
      if (pitstopFound) {
        retDto.setOrderedNodes(tmpOrderedList);
        // With a pitstop found, next becomes that pitstop, the last element appended, whenever the
        // combined list holds more than one node.
        if (retDto.getOrderedNodes().size() > 1) {
          retDto.setNextTrackingDto(
              retDto.getOrderedNodes().get(retDto.getOrderedNodes().size() - 1));
          return retDto;
        }
      }
      return retDto;

    }
    return retDto;

  }

  /**
   * Fetches the last active tracking for every journey key in one query and writes its
   * stopSequence into each matching DTO's maxSequence. DTOs without a match are left unchanged,
   * and the same list is mutated and returned.
   */
  public List<VehicleNodeTrackingDto> populateMaxSequenceForAllTrackings(
      List<VehicleNodeTrackingDto> currentTrackingDtos) {
    List<String> allTrips = new ArrayList<>();
    for (VehicleNodeTrackingDto vnt : currentTrackingDtos) {
      allTrips.add(vnt.getJourneyId() + "-" + vnt.getJourneyType());
    }

    List<SimulatedVehicleNodeTracking> lastTrackings = simulatedVehicleNodeTrackingMySqlRepository
        .findLastTrackingsByJourneyTypeAndJourneyIdAndIsActive(allTrips);
    // Collectors.toMap throws if two returned trackings share a key, so the query must yield at
    // most one per journey.
    Map<String, SimulatedVehicleNodeTracking> lastTrackingMap = lastTrackings.stream().collect(
        Collectors
            .toMap(x -> x.getJourneyId() + "-" + x.getJourneyType(), x -> x));
    for (VehicleNodeTrackingDto dto : currentTrackingDtos) {
      SimulatedVehicleNodeTracking lastTracking = lastTrackingMap
          .get(dto.getJourneyId() + "-" + dto.getJourneyType());
      if(null==lastTracking){
        continue;
      }
      dto.setMaxSequence(lastTracking.getStopSequence());
    }

    return currentTrackingDtos;
  }

  /**
   * Groups every active tracking of the given journeys under the same journeyId-journeyType key
   * format. Journeys with no trackings get no entry, so lookups for them return null.
   */
  public Map<String, List<SimulatedVehicleNodeTracking>> getAllTrackings(
      List<VehicleNodeTrackingDto> currentDtos) {
    List<String> allTrips = new ArrayList<>();
    for (VehicleNodeTrackingDto vnt : currentDtos) {
      allTrips.add(vnt.getJourneyId() + "-" + vnt.getJourneyType());
    }
    List<SimulatedVehicleNodeTracking> allTrackings = simulatedVehicleNodeTrackingMySqlRepository
        .findAllTrackingsByJourneyTypeAndJourneyIdAndIsActive(allTrips);
    Map<String, List<SimulatedVehicleNodeTracking>> trackingMap = new HashMap<>();
    for (SimulatedVehicleNodeTracking x : allTrackings) {
      if (!trackingMap.containsKey(x.getJourneyId() + "-" + x.getJourneyType())) {
        trackingMap.put(x.getJourneyId() + "-" + x.getJourneyType(), new ArrayList<>());
      }
      trackingMap.get(x.getJourneyId() + "-" + x.getJourneyType()).add(x);
    }
    return trackingMap;
  }

}
