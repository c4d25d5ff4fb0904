/*
 * Reads line-haul trips from MySQL by lifecycle stage, classifies them into a status, finds their
 * first and last nodes, and pushes updates to the planning service. A trip's stage is inferred
 * from which of its nullable timestamps are set (planned, placed, departure, arrival, closed), and
 * almost every query also requires the active flag. Most reads go through repository methods whose
 * names encode those timestamp conditions. The broader lookups reuse narrower ones: the
 * running-or-placed lookups call the running-trip query first and only then look for placed trips.
 * Node resolution falls back from node tracking to the client route to the route's hubs.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.BasicNodeDTO;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.common.service.RouteNodeService;
import com.dortavik.prime.tracking.pilot.common.util.ListConversionUtils;
import com.dortavik.prime.tracking.vehicle.common.dto.PlacementAssuranceDto;
import com.dortavik.prime.tracking.vehicle.common.dto.VehicleTripDetailDto;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.ClientRoute;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripVehiclePlanningRelation;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.LineHaulTripRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.custom.LineHaulTripCustomMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.service.ClientRouteService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripVehiclePlanningRelationService;
import com.dortavik.prime.tracking.vehicle.common.service.NonTripService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingService;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class LineHaulTripServiceImpl implements LineHaulTripService {

  private static final Logger log = LoggerFactory.getLogger(LineHaulTripServiceImpl.class);

  @Autowired private LineHaulTripRepository lineHaulTripRepository;

  @Autowired private LineHaulTripCustomMySqlRepository lineHaulTripCustomMySqlRepository;

  @Autowired private ClientRouteService clientRouteService;

  @Autowired private VehicleNodeTrackingService vehicleNodeTrackingService;

  @Autowired private RouteNodeService routeNodeService;

  @Autowired NonTripService nonTripService;

  @Autowired
  LineHaulTripVehiclePlanningRelationService relationService;

  /**
   * Base address of the planning service; deltaUpdateLineHaulTrip appends "linehaultrips/" plus
   * the id with no separator, so the value must end in "/" or the last path segment and
   * "linehaultrips" run together.
   */
  @Value("${planning.url}")
  private String planningUrl;

  /**
   * Planned across all vehicles means the planned timestamp is set while placed, departure and
   * closed are still empty; the arrival timestamp is not checked here.
   */
  @Override
  public List<LineHaulTrip> getCurrentPlannedLineHaulTrips() {
    return lineHaulTripRepository
        .findByPlannedTimestampIsNotNullAndPlacedTimestampIsNullAndDepartureTimestampIsNullAndClosedTimestampIsNullAndIsActiveIsTrue();
  }

  @Override
  public List<LineHaulTrip> getCurrentPlannedLineHaulTrips(String vehicleNumber) {
    return lineHaulTripRepository
        .findByVehicleNumberAndPlannedTimestampIsNotNullAndPlacedTimestampIsNullAndDepartureTimestampIsNullAndClosedTimestampIsNullAndIsActiveIsTrue(
            vehicleNumber);
  }

  /**
   * Placed means a placed timestamp and a vehicle number are both present and the trip has neither
   * departed nor closed.
   */
  @Override
  public List<LineHaulTrip> getCurrentPlacedLineHaulTrips() {
    return lineHaulTripRepository
        .findByPlacedTimestampIsNotNullAndVehicleNumberIsNotNullAndDepartureTimestampIsNullAndClosedTimestampIsNullAndIsActiveIsTrue();
  }

  /**
   * Filters on the arrival timestamp lying in the range; the closed timestamp itself is not
   * consulted.
   */
  @Override
  public List<LineHaulTrip> getClosedLineHaulTrips(DateTime startTimestamp, DateTime endTimestamp) {
    return lineHaulTripRepository.findByArrivalTimestampBetweenAndIsActiveIsTrue(startTimestamp, endTimestamp);
  }

  /**
   * Running means departed but not yet arrived, newest departure first.
   */
  @Override
  public List<LineHaulTrip> getRunningLineHaulTrips() {
    return lineHaulTripRepository
        .findByDepartureTimestampIsNotNullAndArrivalTimestampIsNullAndIsActiveIsTrueOrderByDepartureTimestampDesc();
  }

  /**
   * Covers both placed and running trips: placed with a vehicle and not yet arrived, whether or
   * not it has departed.
   */
  @Override
  public List<LineHaulTrip> getCurrentPlacedOrRunningTrips() {
    return lineHaulTripRepository
        .findByPlacedTimestampIsNotNullAndVehicleNumberIsNotNullAndArrivalTimestampIsNullAndIsActiveIsTrue();
  }

  @Override
  public LineHaulTrip getLastClosedTrip(String vehicleNumber) {
    return lineHaulTripRepository
        .findTopByVehicleNumberAndIsActiveIsTrueAndClosedTimestampIsNotNullOrderByClosedTimestampDesc(vehicleNumber);
  }

  /**
   * Looks the trip up by id alone, so inactive trips are returned too; a missing id yields null.
   */
  @Override
  public LineHaulTrip getLineHaulTrip(Long tripId) {
    return lineHaulTripRepository.findById(tripId).orElse(null);
  }

  @Override
  public LineHaulTrip getActiveLineHaulTrip(Long tripId) {
    return lineHaulTripRepository.findByIdAndIsActiveIsTrue(tripId);
  }

  @Override
  public List<LineHaulTrip> getActiveLineHaulTrips(List<Long> lineHaulTripIds) {
    // A null or empty id list returns null rather than an empty list, so callers must check for
    // null.
    if (CollectionUtils.isEmpty(lineHaulTripIds)) {
      return null;
    }
    return lineHaulTripRepository.findByIdInAndIsActiveIsTrue(lineHaulTripIds);
  }

  @Override
  public Map<Long, LineHaulTrip> getLineHaulTripsMap(List<VehicleNodeTracking> vehicleNodeTrackingList) {
    // Null or empty input skips the database and returns a new empty map.
    if (vehicleNodeTrackingList != null && !vehicleNodeTrackingList.isEmpty()) {
      // Only trackings whose journey type is TRIP contribute ids; trackings of other journey types
      // are ignored.
      List<Long> tripLhTripIdList = vehicleNodeTrackingList.stream()
          .filter(x -> JourneyType.TRIP == x.getJourneyType())
          .map(x -> x.getJourneyId())
          .collect(Collectors.toList());
      List<LineHaulTrip> lineHaulTrips = lineHaulTripRepository.findAllById(tripLhTripIdList);
      log.info("{} trips found", lineHaulTrips.size());
      // Keys the map by the trip id as a long so callers can look up each tracking's journey id
      // directly; ids with no stored trip are simply absent.
      Map<Long, LineHaulTrip> tripsMap = lineHaulTrips.stream()
          .collect(Collectors.toMap(x -> x.getId().longValue(), x -> x));
      return tripsMap;
    }
    return new HashMap<>();
  }

  @Override
  public VehicleTripDetailDto getLineHaulTripDetail(Long id) {
    VehicleTripDetailDto detail = lineHaulTripCustomMySqlRepository.getLineHaulTrip(id);
    // The trip's vehicle planning, which the detail query does not select, from its relation row.
    Long vehiclePlanningId = relationService.getVehiclePlanningIdFromLineHaulTripId(id);
    // The DTO holds the id as a BigInteger, so the Long is converted; a trip without a relation
    // row keeps a null planning id.
    detail.setVehiclePlanningId(null == vehiclePlanningId ? null : BigInteger.valueOf(vehiclePlanningId));
    return detail;
  }

  @Override
  public LineHaulTrip getLatestTripForVehicle(String vehicleNumber) {
    // Orders by the placement timestamp, not the placed timestamp, so the result can be a trip in
    // any stage, including planned or closed ones.
    return lineHaulTripRepository.findTopByVehicleNumberAndIsActiveIsTrueOrderByPlacementTimestampDesc(vehicleNumber);
  }

  @Override
  public LineHaulTrip getNextTrip(LineHaulTrip lineHaulTrip) {
    // Returns the earliest trip for the same vehicle whose placement timestamp is strictly later;
    // for trips placed at 10:00, 12:00 and 14:00, passing the 10:00 trip yields the 12:00 one, and
    // a trip with an equal timestamp is skipped.
    return lineHaulTripRepository
        .findTopByVehicleNumberAndPlacementTimestampGreaterThanAndIsActiveIsTrueOrderByPlacementTimestampAsc(
            lineHaulTrip.getVehicleNumber(), lineHaulTrip.getPlacementTimestamp());
  }

  @Override
  public LineHaulTrip getLatestTripForVehicleExcludingPlannedTrips(String vehicleNumber) {
    return lineHaulTripRepository.findLatestTripForVehicleExcludingPlannedTrips(vehicleNumber);
  }

  @Override
  public LineHaulTrip getRunningTripForVehicle(String vehicleNumber) {
    List<LineHaulTrip> runningTrip = lineHaulTripRepository
        .findByVehicleNumberAndIsActiveIsTrueAndDepartureTimestampIsNotNullAndArrivalTimestampIsNull(vehicleNumber);
    LineHaulTrip lineHaulTrip = null;
    // If more than one trip matches, the first row returned is used; the query imposes no
    // ordering.
    if (!CollectionUtils.isEmpty(runningTrip)) {
      lineHaulTrip = runningTrip.get(0);
    }
    return lineHaulTrip;
  }

  @Override
  public Map<String, LineHaulTrip> getLatestTripForVehicles(List<Vehicle> vehicles) {
    Map<String, LineHaulTrip> latestTripForVehicles = new HashMap<>();
    // Issues one query per vehicle; vehicles with no active trip are left out of the map.
    for (Vehicle vehicle : vehicles) {
      LineHaulTrip latestLineHaulTrip = getLatestTripForVehicle(vehicle.getVehicleNumber());
      if (null != latestLineHaulTrip) {
        latestTripForVehicles.put(vehicle.getVehicleNumber(), latestLineHaulTrip);
      }
    }
    return latestTripForVehicles;
  }

  @Override
  public LineHaulTrip getPlacedOrRunningLineHaulTripForTimestamp(String vehicleNumber, DateTime timestamp) {
    LineHaulTrip latestLineHaulTrip = getLatestRunningOrPlacedTrip(vehicleNumber);
    // The trip is returned only when the given timestamp is strictly after its placed timestamp;
    // an earlier or equal timestamp gives null.
    if (null != latestLineHaulTrip && timestamp.isAfter(latestLineHaulTrip.getPlacedTimestamp())) {
      return latestLineHaulTrip;
    }
    return null;
  }

  @Override
  public LineHaulTrip getLatestRunningOrPlacedOrPlannedTrip(String vehicleNumber) {
    // Tries three lookups in order: the running trip, then the most recently placed trip that has
    // not departed, then the latest trip by placement timestamp. The last lookup has no stage
    // filter, so it may also return a closed trip.
    LineHaulTrip latestVehicleTrip = getRunningTripForVehicle(vehicleNumber);
    if (latestVehicleTrip == null) {
      latestVehicleTrip = lineHaulTripRepository
          .findTopByVehicleNumberAndIsActiveIsTrueAndPlacedTimestampIsNotNullAndDepartureTimestampIsNullOrderByPlacedTimestampDesc(
              vehicleNumber);
    }

    if (latestVehicleTrip == null) {
      latestVehicleTrip = lineHaulTripRepository.findTopByVehicleNumberAndIsActiveIsTrueOrderByPlacementTimestampDesc(
          vehicleNumber);
    }
    return latestVehicleTrip;
  }

  @Override
  public List<LineHaulTrip> getAllPlannedTrip(String vehicleNumber) {
    // Unlike getCurrentPlannedLineHaulTrips, this does not require a planned timestamp but does
    // require an empty arrival timestamp, and it sorts by placement time ascending.
    return lineHaulTripRepository
        .findAllByVehicleNumberAndPlacedTimestampIsNullAndDepartureTimestampIsNullAndArrivalTimestampIsNullAndClosedTimestampIsNullAndIsActiveIsTrueOrderByPlacementTimestampAsc(
            vehicleNumber);
  }

  @Override
  public LineHaulTrip getLatestRunningOrPlacedTrip(String vehicleNumber) {
    // Same first two tiers as getLatestRunningOrPlacedOrPlannedTrip, without the final fallback,
    // so a vehicle whose trips are only planned or closed gets null.
    LineHaulTrip latestVehicleTrip = getRunningTripForVehicle(vehicleNumber);
    if (latestVehicleTrip == null) {

      latestVehicleTrip = lineHaulTripRepository
          .findTopByVehicleNumberAndIsActiveIsTrueAndPlacedTimestampIsNotNullAndDepartureTimestampIsNullOrderByPlacedTimestampDesc(
              vehicleNumber);
    }
    return latestVehicleTrip;
  }

  @Override
  public List<LineHaulTrip> getAllActivePlannedOrPlacedOrRunningTrip(String vehicleNumber) {
    // Any active trip not yet closed, regardless of whether it is planned, placed or running.
    return lineHaulTripRepository.findAllByVehicleNumberAndIsActiveIsTrueAndClosedTimestampIsNull(vehicleNumber);
  }

  @Override
  public List<LineHaulTrip> getLastClosedLinehaulTrips(String vehicleNumber, int numberOfClosedTrips) {
    return lineHaulTripRepository.getLastClosedTrips(vehicleNumber, numberOfClosedTrips);
  }

  @Override
  public List<LineHaulTrip> getLastFewLinehaulTrips(String vehicleNumber, int numberOfClosedTrips) {
    return lineHaulTripRepository.getLastFewTrips(vehicleNumber, numberOfClosedTrips);
  }

  @Override
  public List<LineHaulTrip> getClosedTripUpdatedAfter(DateTime dateTime) {
    return lineHaulTripRepository.findByLastUpdatedTimestampGreaterThanAndClosedTimestampIsNotNullAndIsActiveIsTrue(dateTime);
  }

  @Override
  public List<Long> removeClosedTripIds(List<Long> tripIds) {
    // The repository returns BigInteger ids, which are converted to Long; ids of closed, inactive
    // or unknown trips are dropped, so [1, 2, 3] with trip 2 closed yields [1, 3].
    return ListConversionUtils.convertBigIntegerToLong(lineHaulTripRepository.findIdByIdInAndIsActiveTrueAndClosedTimestampIsNull(tripIds));
  }

  @Override
  public boolean isRunning(LineHaulTrip lineHaulTrip) {
    // Running here means departed and not closed; an arrived but unclosed trip still counts as
    // running, unlike getRunningLineHaulTrips, which also requires an empty arrival.
    if (null != lineHaulTrip
        && null != lineHaulTrip.getDepartureTimestamp()
        && null == lineHaulTrip.getClosedTimestamp()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isPlanned(LineHaulTrip lineHaulTrip) {
    // Requires a planned timestamp, so a trip with none of planned, placed, departure or closed
    // set is not planned.
    if (null != lineHaulTrip
        && null != lineHaulTrip.getPlannedTimestamp()
        && null == lineHaulTrip.getPlacedTimestamp()
        && null == lineHaulTrip.getDepartureTimestamp()
        && null == lineHaulTrip.getClosedTimestamp()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isPlaced(LineHaulTrip lineHaulTrip) {
    if (null != lineHaulTrip
        && null != lineHaulTrip.getPlacedTimestamp()
        && null == lineHaulTrip.getDepartureTimestamp()
        && null == lineHaulTrip.getClosedTimestamp()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isClosed(LineHaulTrip lineHaulTrip) {
    if (null != lineHaulTrip
        && null != lineHaulTrip.getClosedTimestamp()) {
      return true;
    }
    return false;
  }

  @Override
  public TripStatus getTripStatus(LineHaulTrip lineHaulTrip) {
    // Each predicate excludes the later stages, so a trip matches at most one of them; null is
    // returned for a null trip or one with no stage timestamps set.
    if (isClosed(lineHaulTrip)) {
      return TripStatus.CLOSED;
    }
    if (isRunning(lineHaulTrip)) {
      return TripStatus.RUNNING;
    }
    if (isPlaced(lineHaulTrip)) {
      return TripStatus.PLACED;
    }
    if (isPlanned(lineHaulTrip)) {
      return TripStatus.PLANNED;
    }
    return null;
  }

  @Override
  public List<LineHaulTrip> getTripsAfterUpdated(DateTime lastUpdateTimestamp) {
    return lineHaulTripRepository.findByLastUpdatedTimestampGreaterThan(lastUpdateTimestamp);
  }

  @Override
  public BasicNodeDTO getFirstPitstopOrClientWarehouseNodeDto(LineHaulTrip lht) {
    VehicleNodeTracking tracking = null;
    BasicNodeDTO basicNodeDTO = new BasicNodeDTO();
    // A trip without an id skips the tracking lookup and goes straight to the fallbacks.
    if (null != lht.getId()) {
      tracking = vehicleNodeTrackingService.getFirstPitstopOrClientWarehouseTracking(JourneyType.TRIP, lht.getId());
    }
    // Resolution order is tracking, then client route start warehouse, then the route's first hub
    // as a PITSTOP; for example, with no tracking and a client route, the node becomes that
    // route's start client warehouse.
    if (null != tracking) {
      basicNodeDTO.setNodeType(tracking.getNodeType());
      basicNodeDTO.setNodeId(tracking.getNodeId());
    } else {
      log.info("[LINE HAUL TRIP] vehicle node tracking does not exists for journey type TRIP id {}", lht.getId());
      if (null != lht.getClientRouteId()) {
        ClientRoute clientRoute = clientRouteService.getClientRoute(lht.getClientRouteId());
        basicNodeDTO.setNodeType(NodeType.CLIENT_WAREHOUSE);
        basicNodeDTO.setNodeId(clientRoute.getStartClientWarehouseId());
      } else {
        log.info("[LINE HAUL TRIP] client route does not exists for journey type TRIP id {}", lht.getId());
        Hub lastHub = routeNodeService.getFirstHub(lht.getActualRouteId());
        if (null != lastHub) {
          basicNodeDTO.setNodeType(NodeType.PITSTOP);
          basicNodeDTO.setNodeId(lastHub.getId());
        } else {
          // When nothing resolves, the DTO is still returned with its node type and id unset, so
          // callers must handle empty values.
          log.info("[LINE HAUL TRIP] client route and route doesn't exists, cant do anything journey id {}", lht.getId());
        }
      }
    }
    return basicNodeDTO;
  }

  @Override
  public BasicNodeDTO getLastPitstopOrClientWarehouseNodeDto(LineHaulTrip lht) {
    VehicleNodeTracking tracking = null;
    BasicNodeDTO basicNodeDTO = new BasicNodeDTO();
    if (null != lht.getId()) {
      tracking = vehicleNodeTrackingService.getLastPitstopOrClientWarehouseTracking(JourneyType.TRIP, lht.getId());
    }
    if (null != tracking) {
      basicNodeDTO.setNodeType(tracking.getNodeType());
      basicNodeDTO.setNodeId(tracking.getNodeId());
    } else {
      log.info("[LINE HAUL TRIP] vehicle node tracking does not exists for journey type TRIP id {}", lht.getId());
      if (null != lht.getClientRouteId()) {
        ClientRoute clientRoute = clientRouteService.getClientRoute(lht.getClientRouteId());
        basicNodeDTO.setNodeType(NodeType.CLIENT_WAREHOUSE);
        basicNodeDTO.setNodeId(clientRoute.getEndClientWarehouseId());
      } else {
        log.info("[LINE HAUL TRIP] client route does not exists for journey type TRIP id {}", lht.getId());
        Hub lastHub = routeNodeService.getLastHub(lht.getActualRouteId());
        if (null != lastHub) {
          basicNodeDTO.setNodeType(NodeType.PITSTOP);
          basicNodeDTO.setNodeId(lastHub.getId());
        } else {
          log.info("[LINE HAUL TRIP] client route and route doesn't exists, cant do anything journey id {}", lht.getId());
        }
      }
    }
    return basicNodeDTO;
  }

  @Override
  public List<LineHaulTrip> getPlannedPlacedRunningTripForRouteId(Long routeId) {
    // Active trips on the route that are not closed, covering the planned, placed and running
    // stages.
    return lineHaulTripRepository.findByActualRouteIdAndIsActiveIsTrueAndClosedTimestampIsNull(routeId);
  }

  @Override
  public List<LineHaulTrip> getAllPlannedAndPlacedLineHaulTripsForHub(Hub hub) {
    return lineHaulTripRepository.findPlacedAndPlannedLineHaulTripsForHub(hub.getId());
  }

  @Override
  public void deltaUpdateLineHaulTrip(LineHaulTrip lineHaulTrip) {
    try {
      log.info("[VEHICLE TRACKING ENGINE] updateLineHaulTrip api call");
      // The whole entity is posted as the request body, and the response body is discarded.
      String planningURL = planningUrl + "linehaultrips/" + lineHaulTrip.getId();
      log.info("[VEHICLE TRACKING ENGINE] url is  " + planningURL);
      log.info("[VEHICLE TRACKING ENGINE] linehaultrip to be updated : " + lineHaulTrip.toString());
      // A new RestTemplate is built for each call, with default settings.
      RestTemplate restTemplate = new RestTemplate();
      restTemplate.postForObject(planningURL, lineHaulTrip, Void.class);
    } catch (Exception e) {
      log.error("Exception while posting data to planning server journey id {}", lineHaulTrip.getId(), e);
      // Failures are logged and rethrown wrapped with the trip id, so callers see that the
      // planning service did not get the update.
      throw new IllegalStateException("Could not post line haul trip " + lineHaulTrip.getId() + " to planning server", e);
    }
  }

  @Override
  public List<PlacementAssuranceDto> getPlacementAssuranceDtoList() {
    return lineHaulTripCustomMySqlRepository.getPlacementAssuranceDtoList();
  }

  @Override
  public Map<Long, String> getOldTripCode(List<LineHaulTrip> lhts) {
    List<LineHaulTripVehiclePlanningRelation> byLineHaulTripIdList = relationService
        .findByLineHaulTripIdList(lhts.stream().map(x -> x.getId()).collect(Collectors.toList()));
    Map<Long, String> retMap = new HashMap<>();
    // Pairs each relation row with its trip by a nested scan, which costs relations times trips
    // comparisons.
    for (LineHaulTripVehiclePlanningRelation rel : byLineHaulTripIdList) {
      for (LineHaulTrip lht : lhts) {
        if (lht.getId().equals(rel.getLineHaulTripId())) {
          // Keeps the trip code up to and including its last "|" and appends the vehicle planning
          // id, so "A|B|55" with planning id 90 becomes "A|B|90"; a code with no "|" gives
          // lastIndexOf -1, an empty prefix, and just "90".
          String tripCode = lht.getTripCode().substring(0, lht.getTripCode().lastIndexOf("|") + 1);
          tripCode = tripCode.concat(String.valueOf(rel.getVehiclePlanningId()));
          retMap.put(lht.getId(), tripCode);
          break;
        }
      }
    }
    return retMap;
  }
}
