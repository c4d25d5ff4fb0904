/*
 * Matches line-haul vehicles against their planned node sequences and turns that progress into
 * ETAs, placement times and availability times. Batch entry points load trips, their
 * VehicleNodeTracking rows and the vehicle's cached VehicleInfo. They then do one of two things:
 * advance the vehicle's section by matching its GPS fix to stored hop polylines, or build an
 * EtaRequestDto and send it to the ETA API. That request starts from a "last node" with its times
 * and lists the remaining nodes as waypoints. ETA responses are maps keyed per node pair, plus a
 * "VEHICLE_NEXT_AVAILABLE" entry whose ETA becomes a trip track's estimated closure. The two
 * availability batches fill a ConcurrentHashMap during parallel work, then reload the stored
 * tracks, merge the computed timestamps into them and save everything together at the end.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.google.maps.model.EncodedPolyline;
import com.google.maps.model.LatLng;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.eta.ApolloNodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.eta.NewEtaDTO;
import com.dortavik.prime.tracking.common.dto.events.PrimeEventType;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.BasicNodeDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.EtaRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.PlacementAndAvailabilityTimeDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleAvailabilityDto;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.HopPolyline;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.EtaApiService;
import com.dortavik.prime.tracking.vehicle.common.service.HopPolylineService;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.common.service.RouteNodeService;
import com.dortavik.prime.tracking.common.service.VehicleService;
import com.dortavik.prime.tracking.common.util.Constants;
import com.dortavik.prime.tracking.common.util.SphericalUtil;
import com.dortavik.prime.tracking.vehicle.common.enums.EtaType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripTrack;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.redis.VehicleInfo;
import com.dortavik.prime.tracking.vehicle.common.service.EtaChangeLogService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripTrackService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleContextService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleInfoService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingService;
import com.dortavik.prime.tracking.vehicle.common.util.CommonUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class VehicleContextServiceImpl implements VehicleContextService {

  private static final Logger log = LoggerFactory.getLogger(VehicleContextServiceImpl.class);
  @Autowired
  private VehicleNodeTrackingService vehicleNodeTrackingService;
  @Autowired
  private VehicleInfoService vehicleInfoService;
  @Autowired
  private PrimeNodeService primeNodeService;
  @Autowired
  private LineHaulTripService lineHaulTripService;
  @Autowired
  private HopPolylineService hopPolylineService;
  @Autowired
  private LineHaulTripTrackService lineHaulTripTrackService;
  @Autowired
  private EtaApiService etaApiService;
  @Autowired
  private HubService hubService;
  @Autowired
  private VehicleService vehicleService;
  @Autowired
  private DynamicRouteServiceImpl_v2 dynamicRouteService;
  @Autowired
  private ClientWarehouseService clientWarehouseService;
  @Autowired
  private RouteNodeService routeNodeService;
  @Autowired
  private EtaChangeLogService etaChangeLogService;
  @Autowired
  private DynamicRouteServiceImpl_v2 dynamicRouteServiceImpl_v2;
  /**
   * URL template that getPilotAvailabilityForFutureTrip fills via String.format with a hub id and
   * an epoch-millisecond timestamp, in that order.
   */
  @Value("${pilot.availability.url}")
  private String pilotAvailabilityUrl;

  /**
   * Returns the index of the node the vehicle last passed. It finds the hop whose decoded polyline
   * passes nearest to the current GPS fix, considering only hops closer than the closeness
   * threshold. It returns null when GPS data, the tracking list or a close-enough hop is missing.
   * lastVisitedNodeSequence is used directly as a list index, so it must be non-null and within
   * the list's range.
   */
  @Override
  public Integer getVehicleReachedIndexFromPolyline(List<VehicleNodeTracking> vehicleNodeTrackingList,
                                                    Integer lastVisitedNodeSequence,
                                                    VehicleInfo vehicleInfo) {

    if (null == vehicleInfo || null == vehicleInfo.getLastGpsDataReceivedTime()
            || null == vehicleInfo.getLatitude() || null == vehicleInfo.getLongitude()
            || null == vehicleNodeTrackingList || vehicleNodeTrackingList.isEmpty()) {
      return null;
    }

    // The reference time is the last visited node's actual departure, or its arrival if it has not
    // departed. A fix older than that time cannot show progress beyond that node.
    VehicleNodeTracking lastTracking = vehicleNodeTrackingList.get(lastVisitedNodeSequence);
    DateTime latestTrackingTime = null != lastTracking.getActualOutTimestamp()
            ? lastTracking.getActualOutTimestamp() : lastTracking.getActualInTimestamp();
    // if latest received timestamp is older than last visited node timestamp, don't even bother to run distance based logic.
    if (null != latestTrackingTime
            && vehicleInfo.getLastGpsDataReceivedTime().isBefore(latestTrackingTime)) {
      return null;
    }

    LatLng vehicleLocation = new LatLng(vehicleInfo.getLatitude(), vehicleInfo.getLongitude());

    // Keyed by the "to" index i of each hop (i-1 → i), with the smallest distance in metres from
    // any polyline vertex to the vehicle. Index 0 never appears because it has no incoming hop.
    Map<Integer, Double> toIndexDistanceMap = new HashMap<>();
    VehicleNodeTracking prevVehicleNodeTracking = null;
    for (int i = 0; i < vehicleNodeTrackingList.size(); i++) {
      VehicleNodeTracking vehicleNodeTracking = vehicleNodeTrackingList.get(i);
      if (null == prevVehicleNodeTracking) {
        prevVehicleNodeTracking = vehicleNodeTracking;
      } else {
        // A hop with no stored polyline yields an empty list, so its minimum stays
        // Double.MAX_VALUE and the threshold filter below drops it.
        List<LatLng> routePoints = getPolyline(prevVehicleNodeTracking, vehicleNodeTracking);
        Double minDistance = Double.MAX_VALUE;
        for (LatLng routePoint : routePoints) {
          // Distance is measured only to the decoded vertices, not to the segments between them,
          // so sparse polylines give larger distances.
          Double tempDistance = SphericalUtil.computeDistanceBetween(routePoint, vehicleLocation);
          minDistance = tempDistance < minDistance ? tempDistance : minDistance;
        }
        toIndexDistanceMap.put(i, minDistance);
        prevVehicleNodeTracking = vehicleNodeTracking;
      }
    }
    // Pick the key (index) with minimum distance
    Optional<Map.Entry<Integer, Double>> optional = toIndexDistanceMap.entrySet()
            .stream()
            .filter(e-> -1 == e.getValue().compareTo(Constants.ROUTE_CLOSENESS_THRESHOLD_IN_METERS))
            .min((e1, e2) -> e1.getValue().compareTo(e2.getValue()));

    if (optional.isPresent()) {
      // to index - 1 = from index (the node from where vehicle started)
      return optional.get().getKey() - 1;
    }
    return null;
  }

  /**
   * Looks up the stored polyline for the exact ordered pair (start node type/id, end node type/id)
   * and decodes it from the Google encoded-polyline format into vertices. It returns an empty list
   * when no row exists, so callers can iterate without a null check.
   */
  @Override
  public List<LatLng> getPolyline(VehicleNodeTracking prevVehicleNodeTracking,
                                  VehicleNodeTracking currentVehicleNodeTracking) {
    HopPolyline hopPolyline = hopPolylineService.getByStartNodeAndEndNode(prevVehicleNodeTracking.getNodeType(),
            prevVehicleNodeTracking.getNodeId(), currentVehicleNodeTracking.getNodeType(),
            currentVehicleNodeTracking.getNodeId(), true);
    if (hopPolyline != null) {
      EncodedPolyline encodedPolyline = new EncodedPolyline(hopPolyline.getPolyline());
      return encodedPolyline.decodePath();
    }
    return Collections.emptyList();
  }

  /**
   * Backfills the first node's in/out events from the trip's placed and departure timestamps. Each
   * event is fired only when that actual timestamp is still missing, so recorded actuals are never
   * overwritten. The first node is then saved and the vehicle's cached info is re-synced.
   */
  private void syncFirstNodeFromLineHaulTrip(LineHaulTrip lineHaulTrip,
      VehicleNodeTracking firstTracking) {

    if (null != lineHaulTrip.getPlacedTimestamp() && null == firstTracking.getActualInTimestamp()) {
      vehicleNodeTrackingService.triggerVehicleGpsEvent(
          firstTracking, PrimeEventType.VEHICLE_EVENT_NODE_IN,
          lineHaulTrip.getPlacedTimestamp());
    }
    if (null != lineHaulTrip.getDepartureTimestamp()
        && null == firstTracking.getActualOutTimestamp()) {
      vehicleNodeTrackingService.triggerVehicleGpsEvent(
          firstTracking, PrimeEventType.VEHICLE_EVENT_NODE_OUT,
          lineHaulTrip.getDepartureTimestamp());
    }
    //Only first node will be saved
    vehicleNodeTrackingService.save(firstTracking);
    vehicleInfoService.sync(lineHaulTrip.getVehicleNumber());
  }

  /**
   * For every placed or running trip, the method either seeds the first node from the trip's own
   * timestamps or tries to advance the vehicle's section from its GPS fix. The try/catch sits
   * inside the loop, so one failing trip does not stop the others.
   */
  @Override
  public void updateVehicleSection() {
    List<LineHaulTrip> lineHaulTrips = lineHaulTripService.getCurrentPlacedOrRunningTrips();
    for (LineHaulTrip lineHaulTrip : lineHaulTrips) {
      try {
        List<VehicleNodeTracking> vehicleNodeTrackingList =
            vehicleNodeTrackingService.findByJourneyTypeAndJourneyId(
                JourneyType.TRIP, lineHaulTrip.getId());
        if (!vehicleNodeTrackingList.isEmpty()) {
          // The vehicle number is read from the last tracking row, and that vehicle's cached
          // VehicleInfo drives the GPS comparison.
          VehicleInfo vehicleInfo = vehicleInfoService
              .getCurrentVehicleInfo(vehicleNodeTrackingList.get(
                  vehicleNodeTrackingList.size() - 1).getVehicleNumber());
          Integer lastVisitedNodeSequence = vehicleNodeTrackingService
              .getLastVisitedNodeSequence(vehicleNodeTrackingList);
          // When no node is recorded as visited yet but the trip is placed, only the first node is
          // synced in this run. Polyline matching waits until a later run, once a visit exists.
          if (null == lastVisitedNodeSequence && null != lineHaulTrip.getPlacedTimestamp()) {
            syncFirstNodeFromLineHaulTrip(lineHaulTrip, vehicleNodeTrackingList.get(0));
          } else if (shouldUpdateVehicleSection(vehicleNodeTrackingList, vehicleInfo)) {
            Integer sequenceReached = getVehicleReachedIndexFromPolyline(vehicleNodeTrackingList,
                lastVisitedNodeSequence, vehicleInfo);
            // The section only moves forward. Example: last visited 2 and polyline match 4 means
            // the previous node becomes index 4 in VehicleInfo and in/out/ETA times are backfilled
            // up to 4. A match of 1 or 2 changes nothing.
            if (null != sequenceReached && null != lastVisitedNodeSequence
                && sequenceReached > lastVisitedNodeSequence) {
              vehicleInfo.setPreviousNodeId(vehicleNodeTrackingList.get(sequenceReached).getNodeId());
              vehicleInfo.setPreviousNodeType(
                  vehicleNodeTrackingList.get(sequenceReached).getNodeType());
              vehicleInfo.setPreviousNodeSequence(sequenceReached);
              vehicleInfoService.setCurrentVehicleInfo(vehicleInfo);

              // Backfill mutates rows in the list, so the whole list is saved afterwards.
              vehicleNodeTrackingService.updateBackFillInOutEtaTime(vehicleNodeTrackingList,
                  lineHaulTrip.getVehicleNumber(), lineHaulTrip.getPlacedTimestamp(),
                  sequenceReached);
              vehicleNodeTrackingService.save(vehicleNodeTrackingList);
              log.info(
                  "[VEHICLE CONTEXT] vehicle number {} journey id {} old sequence {} new sequence {}",
                  vehicleInfo.getVehicleNumber(), vehicleInfo.getJourneyId(), lastVisitedNodeSequence,
                  sequenceReached);
            }
          }
        }
      } catch (Exception ex) {
        log.error("update vehicle location error");
        ex.printStackTrace();
      }
    }
  }

  /**
   * Returns true only when the vehicle has a position and is not within
   * VEHICLE_SECTION_UPDATE_THRESHOLD metres of any node on the trip. Near a node, polyline
   * matching is skipped for this run. Nodes whose coordinates cannot be resolved are ignored in
   * the distance check.
   */
  private Boolean shouldUpdateVehicleSection(List<VehicleNodeTracking> vehicleNodeTrackingList,
      VehicleInfo vehicleInfo) {
    if (null != vehicleInfo.getLatitude() && null != vehicleInfo.getLongitude()) {
      LatLng currentLocation = new LatLng(vehicleInfo.getLatitude(), vehicleInfo.getLongitude());
      for (VehicleNodeTracking vehicleNodeTracking : vehicleNodeTrackingList) {
        LatLng nodeLatLng = PrimeNodeService.toGoogleLatLng(primeNodeService.getNodeLatLng(
            vehicleNodeTracking.getNodeId(), vehicleNodeTracking.getNodeType()));

        if (null != nodeLatLng && SphericalUtil.computeDistanceBetween(nodeLatLng,
            currentLocation) < Constants.VEHICLE_SECTION_UPDATE_THRESHOLD) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Builds the ETA request from lastVisitedNodeSequence onward. The node at that index becomes
   * lastNode, carrying its actual in/out times. Every later node becomes a waypoint. The index
   * must be zero or more, since it is used with get(i). If it is at or past the list size,
   * lastNode stays an empty DTO and the reference time stays now.
   */
  private EtaRequestDto getEtaRequestDto(List<VehicleNodeTracking> vehicleNodeTrackings,
                                         int lastVisitedNodeSequence) {
    VehicleNodeTracking prevVehicleNodeTracking = null;
    DateTime lastNodeArrivalTime = null;
    DateTime lastNodeDepartureTime = null;
    List<ApolloNodeDto> wayPointsNodeIdTypeList = new LinkedList<>();
    DateTime lastNodeReferenceTime= DateTime.now();
    ApolloNodeDto lastApolloNodeDto = new ApolloNodeDto();
    DateTime breakBulkTimestamp =null;
    for (int i = lastVisitedNodeSequence; i < vehicleNodeTrackings.size(); i++) {

      VehicleNodeTracking currentVehicleNodeTracking = vehicleNodeTrackings.get(i);
      if (null == prevVehicleNodeTracking) {
        prevVehicleNodeTracking = currentVehicleNodeTracking;
        lastNodeArrivalTime = currentVehicleNodeTracking.getActualInTimestamp();
        lastNodeDepartureTime = currentVehicleNodeTracking.getActualOutTimestamp();
        lastApolloNodeDto.setNodeType(currentVehicleNodeTracking.getNodeType());
        lastApolloNodeDto.setNodeId(currentVehicleNodeTracking.getNodeId());
        lastApolloNodeDto.setManualDepartureTime(currentVehicleNodeTracking.getManualExpectedDeparture());
        getUpdatedWithCwhType(i, vehicleNodeTrackings.size(),lastApolloNodeDto);
        // The reference time prefers actual departure, then actual arrival, and falls back to now
        // further below when both are null.
        lastNodeReferenceTime= null==currentVehicleNodeTracking.getActualOutTimestamp()? currentVehicleNodeTracking.getActualInTimestamp() : currentVehicleNodeTracking.getActualOutTimestamp();
        // The last node is flagged as break-bulk only while the vehicle is still there, meaning it
        // has no actual out but has a break-bulk timestamp.
        if(null== currentVehicleNodeTracking.getActualOutTimestamp() && null!=currentVehicleNodeTracking.getBreakBulkTimestamp()) {
          lastApolloNodeDto.setIsBreakBulk(Boolean.TRUE);
          breakBulkTimestamp= currentVehicleNodeTracking.getBreakBulkTimestamp();
        }
        getUpdatedWithLoadingTime(currentVehicleNodeTracking.getJourneyId(),lastApolloNodeDto);
        if (null == lastNodeReferenceTime) {
          lastNodeReferenceTime = DateTime.now();
        }
      } else {
        ApolloNodeDto apolloNodeDto = ApolloNodeDto.builder()
            .nodeType(currentVehicleNodeTracking.getNodeType())
            .nodeId(currentVehicleNodeTracking.getNodeId())
            .manualDepartureTime(currentVehicleNodeTracking.getManualExpectedDeparture())
            .build();

        // Only the first break-bulk node from lastNode onward is flagged. Once breakBulkTimestamp
        // is set, whether by lastNode or an earlier waypoint, later break-bulk nodes are not
        // flagged.
        if(null!=currentVehicleNodeTracking.getBreakBulkTimestamp() && null==breakBulkTimestamp) {
          apolloNodeDto.setIsBreakBulk(Boolean.TRUE);
          breakBulkTimestamp= currentVehicleNodeTracking.getBreakBulkTimestamp();
        }
        // The final waypoint takes the break-bulk timestamp as its reach time. Example: nodes 3..6
        // with node 4 break-bulk at time T flags node 4, and node 6 gets nodeReachTime T.
        if(i== vehicleNodeTrackings.size()-1 && null!=breakBulkTimestamp)
        {
          apolloNodeDto.setNodeReachTime(breakBulkTimestamp);
        }
        getUpdatedWithCwhType(i,vehicleNodeTrackings.size(),apolloNodeDto);
        getUpdatedWithLoadingTime(currentVehicleNodeTracking.getJourneyId(),apolloNodeDto);
        wayPointsNodeIdTypeList.add(apolloNodeDto);
      }
    }

    EtaRequestDto etaRequestDto = EtaRequestDto.builder()
        .lastNode(lastApolloNodeDto)
        .lastNodeDepartureTimestamp(lastNodeDepartureTime)
        .lastNodeArrivalTimestamp(lastNodeArrivalTime)
        .lastNodeReferenceTimestamp(lastNodeReferenceTime)
        .wayPointsNodeIdTypeList(wayPointsNodeIdTypeList)
        .build();
    return etaRequestDto;
  }


  /**
   * Only client-warehouse nodes are classified. Index 0 is ORIGIN, the last index of the full
   * tracking list is DESTINATION, and anything else is TOUCHING. The index is the position in the
   * full list, not in the waypoint sublist. Example: 5 nodes, index 4 → DESTINATION. A one-node
   * list gives ORIGIN because the zero check runs first. The DTO is mutated in place, and callers
   * ignore the return value.
   */
  private ApolloNodeDto getUpdatedWithCwhType(int stopSequence,int totalSize, ApolloNodeDto apolloNodeDto) {

    if(null!=apolloNodeDto.getNodeType() && apolloNodeDto.getNodeType().equals(NodeType.CLIENT_WAREHOUSE)){
      if(stopSequence==0)
      {
        apolloNodeDto.setWarehouseType(ClientWarehouseType.ORIGIN);
      }
      else if(stopSequence==totalSize-1)
      {
        apolloNodeDto.setWarehouseType(ClientWarehouseType.DESTINATION);
      }
      else
      {
        apolloNodeDto.setWarehouseType(ClientWarehouseType.TOUCHING);
      }
    }
    return apolloNodeDto;
  }


  /**
   * Replaces the manual departure time of an ORIGIN client warehouse with the estimated loading
   * timestamp from the trip's track. journeyId is used as the line-haul trip id. It must run after
   * getUpdatedWithCwhType, because it reads the warehouse type set there. When no track exists,
   * the existing manual departure stays.
   */
  private ApolloNodeDto getUpdatedWithLoadingTime(Long journeyId, ApolloNodeDto apolloNodeDto) {

    if(null!=journeyId && null!=apolloNodeDto.getNodeType() && apolloNodeDto.getNodeType().equals(NodeType.CLIENT_WAREHOUSE) && ClientWarehouseType.ORIGIN.equals(apolloNodeDto.getWarehouseType())){
     LineHaulTripTrack lineHaulTripTrack= lineHaulTripTrackService.findLineHaulTripTrackingByLineHaulTripId(journeyId);
     if (null != lineHaulTripTrack) {
       apolloNodeDto.setManualDepartureTime(lineHaulTripTrack.getEstimatedLoadingTimestamp());
     }
    }

    return apolloNodeDto;
  }

  /**
   * Returns list of nodes after the lastVisitedNodeSequence
   */
  @Override
  public List<ApolloNodeDto> getWayPoints(List<VehicleNodeTracking> vehicleNodeTrackings,
                                          int lastVisitedNodeSequence) {
    List<ApolloNodeDto> wayPointsNodeIdTypeList = new LinkedList<>();
    // Starting one past lastVisitedNodeSequence means -1 returns every node and 0 skips the first.
    // Callers use both forms.
    for (int i = lastVisitedNodeSequence + 1; i < vehicleNodeTrackings.size(); i++) {
      VehicleNodeTracking currentVehicleNodeTracking = vehicleNodeTrackings.get(i);
      ApolloNodeDto apolloNodeDto= ApolloNodeDto.builder()
          .nodeType(currentVehicleNodeTracking.getNodeType())
          .nodeId(currentVehicleNodeTracking.getNodeId())
          .manualDepartureTime(currentVehicleNodeTracking.getManualExpectedDeparture())
          .build();
         getUpdatedWithCwhType(i,vehicleNodeTrackings.size(),apolloNodeDto);
         getUpdatedWithLoadingTime(currentVehicleNodeTracking.getJourneyId(),apolloNodeDto);
         wayPointsNodeIdTypeList.add(apolloNodeDto);
    }
    return wayPointsNodeIdTypeList;
  }

  /**
   * A vehicle with stoppedSince set is taken to still be at its last fix, so the location
   * timestamp becomes now instead of the older fix time.
   */
  private DateTime getLatestGpsTimestamp(VehicleInfo vehicleInfo) {
    DateTime lastLocationTimestamp = vehicleInfo.getLastGpsDataReceivedTime();
    if (null != vehicleInfo.getStoppedSince()) {
      lastLocationTimestamp = DateTime.now();
    }
    return lastLocationTimestamp;
  }

  @Override
  public Map<String, NewEtaDTO> getEtaMap(List<VehicleNodeTracking> vehicleNodeTrackingList, EtaType etaType,
                                          Integer lastVisitedNodeSequence, VehicleInfo vehicleInfo) {
    // etaType is only checked for null here; its value does not change the request.
    if (null != vehicleNodeTrackingList && null != etaType && !vehicleNodeTrackingList.isEmpty()) {
      // Without a client code, no ETA call is made and an empty map is returned.
      if(null==vehicleInfo || null==vehicleInfo.getClientCode()) {
        return Collections.emptyMap();
      }
      EtaRequestDto etaRequestDto = getEtaRequestDto(vehicleNodeTrackingList, lastVisitedNodeSequence);
      Double latitude = null;
      Double longitude = null;
      DateTime lastLocationTimestamp = null;

      if (null != vehicleInfo && null != vehicleInfo.getLastGpsDataReceivedTime()) {

        // Position is sent only when the GPS fix is newer than the last node's departure, or its
        // arrival if it has not departed. Example: departed at 10:00 with a fix at 10:05 sends
        // latitude/longitude. A fix at 09:55 leaves all three null, so the ETA starts from node
        // times.
        DateTime latestTimestamp = null != etaRequestDto.getLastNodeDepartureTimestamp() ? etaRequestDto.getLastNodeDepartureTimestamp() : etaRequestDto
            .getLastNodeArrivalTimestamp();


        if (null == latestTimestamp
            || latestTimestamp.isBefore(vehicleInfo.getLastGpsDataReceivedTime())) {
          latitude = vehicleInfo.getLatitude();
          longitude = vehicleInfo.getLongitude();
          lastLocationTimestamp = getLatestGpsTimestamp(vehicleInfo);
        }

      }

      Map<String, NewEtaDTO> etaMap = etaApiService.getNewEtaResponse(vehicleInfo.getVehicleNumber(),
          vehicleInfo.getVehicleType(), vehicleInfo.getClientCode(), latitude, longitude, lastLocationTimestamp,
          etaRequestDto);

      return etaMap;
    }
    return Collections.emptyMap();
  }

  /**
   * Returns the current sequence from where the eta calculations should start
   * return -1 if first node is not yet visited else returns sequence of last
   * visited node
   */
  @Override
  public int getLastVisitedNodeSequenceWithContext(
      List<VehicleNodeTracking> vehicleNodeTrackingList, VehicleInfo vehicleInfo) {

    Integer lastVisitedNodeSequence = vehicleNodeTrackingService
        .getLastVisitedNodeSequence(vehicleNodeTrackingList);
    if (null == lastVisitedNodeSequence) {
      lastVisitedNodeSequence = -1;
    }

    int vehicleReachedTillIndexFromPolyLine = -1;
    if (null != vehicleInfo && null != vehicleInfo.getPreviousNodeId()
        && null != vehicleInfo.getPreviousNodeType()) {
      for (int i = 0; i < vehicleNodeTrackingList.size(); i++) {
        // Both node id and node type must match, and the first matching index is taken.
        if (vehicleNodeTrackingList.get(i).getNodeId().equals(vehicleInfo.getPreviousNodeId())
            && vehicleNodeTrackingList.get(i).getNodeType()
            .equals(vehicleInfo.getPreviousNodeType())) {
          vehicleReachedTillIndexFromPolyLine = i;
          break;
        }
      }
    } else {
      vehicleReachedTillIndexFromPolyLine = lastVisitedNodeSequence;
    }

    if (vehicleReachedTillIndexFromPolyLine < lastVisitedNodeSequence) {
      vehicleReachedTillIndexFromPolyLine = lastVisitedNodeSequence;
    }
    return vehicleReachedTillIndexFromPolyLine;
  }

  /**
   * A hub found within range makes the vehicle available at that hub as a PITSTOP. Otherwise only
   * its raw coordinates are recorded and the node fields stay unset.
   */
  private void setNearestNodeFromLocation(VehicleAvailabilityDto vehicleAvailabilityDto,
      VehicleInfo vehicleInfo, Double range) {
    Hub nearestHub = hubService
        .getNearestHubWithinRange(vehicleInfo.getLatitude(), vehicleInfo.getLongitude(), range);
    if (null != nearestHub) {
      vehicleAvailabilityDto.setAvailableNodeType(NodeType.PITSTOP);
      vehicleAvailabilityDto.setAvailableNodeId(nearestHub.getId());
    } else {
      vehicleAvailabilityDto.setLatitude(vehicleInfo.getLatitude());
      vehicleAvailabilityDto.setLongitude(vehicleInfo.getLongitude());
    }
  }

  /**
   * Builds availability from the vehicle's latest trip, or from its GPS when it has no trip. Both
   * Boolean flags are unboxed, so passing null for either throws NullPointerException. The
   * maintenance check runs only when maintenance vehicles are excluded.
   */
  @Override
  public VehicleAvailabilityDto getFinalAvailability(String vehicleNumber, Boolean excludePlannedTrips, Boolean includeMaintainanceVehicles) {
    VehicleAvailabilityDto availabilityDto = new VehicleAvailabilityDto();
    availabilityDto.setVehicleNumber(vehicleNumber);
    Boolean isVehicleBlockedForMaintainance = Boolean.FALSE;
    Double range = Double.MAX_VALUE;
    if(!includeMaintainanceVehicles) {
      isVehicleBlockedForMaintainance = vehicleService.isVehicleBlockedForMaintainance(vehicleNumber);
    }
    LineHaulTrip lht;
    if (excludePlannedTrips) {
      // Excluding planned trips also narrows the hub search range to 20000.0. Otherwise range
      // stays Double.MAX_VALUE, so any nearest hub qualifies.
      range = 20000.0;
      lht = lineHaulTripService.getLatestTripForVehicleExcludingPlannedTrips(vehicleNumber);
    } else {
      lht = lineHaulTripService.getLatestTripForVehicle(vehicleNumber);
    }

    if (null != lht) {
      LineHaulTripTrack track = lineHaulTripTrackService
          .findLineHaulTripTrackingByLineHaulTripId(lht.getId());
      VehicleNodeTracking lastVehicleNodeTracking = vehicleNodeTrackingService
          .getLastVehicleNodeTracking(JourneyType.TRIP, lht.getId());
      // When the trip has no tracking rows yet, they are generated from its route and saved, so
      // the last node can still be read.
      if (null == lastVehicleNodeTracking) {
        List<VehicleNodeTracking> vehicleNodeTrackings = dynamicRouteServiceImpl_v2
            .getVehicleNodeTrackingsV2(lht);
        vehicleNodeTrackings = vehicleNodeTrackingService.save(vehicleNodeTrackings);
        lastVehicleNodeTracking = vehicleNodeTrackings.get(vehicleNodeTrackings.size() - 1);
      }
      availabilityDto.setAvailableNodeType(lastVehicleNodeTracking.getNodeType());
      availabilityDto.setAvailableNodeId(lastVehicleNodeTracking.getNodeId());
      availabilityDto.setNodeReachTime(lastVehicleNodeTracking.getEta());
      availabilityDto.setClientCode(lht.getClientCode());
      // A closed trip normally makes the vehicle available at its last node at closure time. A GPS
      // fix after closure that lies more than the allowed buffer from that node instead moves
      // availability to the current location at the fix time. A node with no coordinates gives
      // distance 0, so closure time is kept.
      if (null != lht.getClosedTimestamp()) {
        VehicleInfo currentVehicleInfo = vehicleInfoService.getCurrentVehicleInfo(vehicleNumber);
        if (null != currentVehicleInfo.getLastGpsDataReceivedTime() && null != currentVehicleInfo
            .getLatitude()
            && lht.getClosedTimestamp().isBefore(currentVehicleInfo.getLastGpsDataReceivedTime())) {

          LatLng nodeLatLng = PrimeNodeService.toGoogleLatLng(primeNodeService.getNodeLatLng(
              lastVehicleNodeTracking.getNodeId(), lastVehicleNodeTracking.getNodeType()));

          double distance = null == nodeLatLng ? 0 : SphericalUtil.computeDistanceBetween(nodeLatLng, new LatLng(
              currentVehicleInfo.getLatitude(), currentVehicleInfo.getLongitude()));
          if (distance
              > Constants.MAXIMUM_DISTANCE_MOVED_IN_METRES_AFTER_VEHICLE_CLOSED_BUFFER) {
            log.info(
                "[VEHICLE CONTEXT] vehicle number {} moved away from its last closed position",
                vehicleNumber);
            setNearestNodeFromLocation(availabilityDto, currentVehicleInfo, range);
            availabilityDto.setAvailableTime(currentVehicleInfo.getLastGpsDataReceivedTime());
          } else {
            availabilityDto.setAvailableTime(lht.getClosedTimestamp());
          }
        } else {
          availabilityDto.setAvailableTime(lht.getClosedTimestamp());
        }
      } else if (null != track) {
        availabilityDto.setAvailableTime(track.getEstimatedClosureTimestampNew());
      }
    } else {
      log.info("[VEHICLE CONTEXT] any journey is not there for vehicle number {}", vehicleNumber);
      VehicleInfo currentVehicleInfo = vehicleInfoService.getCurrentVehicleInfo(vehicleNumber);
      if (null != currentVehicleInfo.getLatitude()) {
        log.info("[VEHICLE CONTEXT] GPS is working for vehicle number {}", vehicleNumber);
        setNearestNodeFromLocation(availabilityDto, currentVehicleInfo, range);
      } else {
        log.info("[VEHICLE CONTEXT] GPS is not working for vehicle number {}", vehicleNumber);
        availabilityDto.setAvailableNodeType(NodeType.PITSTOP);
        availabilityDto.setAvailableNodeId(213L);
      }
      availabilityDto.setAvailableTime(
          DateTime.now().withDayOfYear(1).withTimeAtStartOfDay()
              .withZoneRetainFields(DateTimeZone.forOffsetHoursMinutes(5, 30)));
    }
    // A maintenance block clears the available time in every branch above, while keeping the node
    // information.
    if (null != isVehicleBlockedForMaintainance && isVehicleBlockedForMaintainance) {
      log.info("[VEHICLE CONTEXT] vehicle number {} is blocked for maintainance ", vehicleNumber);
      availabilityDto.setAvailableTime(null);
    }
    return availabilityDto;

  }


  @Override
  public void updateFinalAvailabilityTimeForPlacedAndRunningTrips() {
    // Computes fresh closure times for all placed or running trips and saves them as one batch.
    // The lookup by trip id relies on a track's id equalling its trip's id, as the tracks built in
    // updateFinalAvailabilityForPlacedAndRunningTrip do.
    List<LineHaulTrip> lineHaulTrips = lineHaulTripService.getCurrentPlacedOrRunningTrips();
    List<Long> idList = lineHaulTrips.stream().map(lht -> lht.getId()).collect(Collectors.toList());
    List<LineHaulTripTrack> lineHaulTripTracks = lineHaulTripTrackService.findLineHaulTripTrackingByLineHaulTripIdIn(idList);
    Map<Long, LineHaulTripTrack> idToTripTrackMap = lineHaulTripTracks.stream().collect(Collectors.toMap(lht -> lht.getId(), Function.identity()));
    Map<Long, LineHaulTripTrack> idToTripTrackObjMap = new ConcurrentHashMap<>();
    // Trips are processed in parallel, so results go into a ConcurrentHashMap. Null results, from
    // a missing time or a caught failure, are left out of the batch.
    lineHaulTrips.parallelStream().forEach(lht -> {
          LineHaulTripTrack lineHaulTripTrack = idToTripTrackMap.get(lht.getId());
          lineHaulTripTrack = updateFinalAvailabilityForPlacedAndRunningTrip(lht, lineHaulTripTrack);
          if(lineHaulTripTrack!=null) idToTripTrackObjMap.put(lineHaulTripTrack.getId(), lineHaulTripTrack);
        });

    // Stored tracks are reloaded right before saving, and only the two computed timestamps are
    // copied onto them, so the other stored fields keep their latest values. Tracks not stored yet
    // are appended by addUnstoredTripTracks.
    List<Long> tripTrackIds = idToTripTrackObjMap.values().stream().map(lhtt -> lhtt.getId()).collect(Collectors.toList());
    List<LineHaulTripTrack> latestTripTracks = lineHaulTripTrackService.findLineHaulTripTrackingByLineHaulTripIdIn(tripTrackIds);
    latestTripTracks.parallelStream().forEach(latest -> {
      latest.setEstimatedPlacedTimestamp(idToTripTrackObjMap.get(latest.getId()).getEstimatedPlacedTimestamp());
      latest.setEstimatedClosureTimestampNew(idToTripTrackObjMap.get(latest.getId()).getEstimatedClosureTimestampNew());
    });

    lineHaulTripTrackService.save(addUnstoredTripTracks(latestTripTracks, idToTripTrackObjMap));
  }

  /**
   * Returns the trip's track with placed and closure times filled in, without saving it. A missing
   * track is replaced by a new one carrying the trip's id. It returns null when no time can be set
   * or when any exception is caught.
   */
  @Override
  public LineHaulTripTrack updateFinalAvailabilityForPlacedAndRunningTrip(LineHaulTrip lht,
                                                                          LineHaulTripTrack lineHaulTripTrack) {

    try {
      if (lineHaulTripTrack == null) {
        lineHaulTripTrack = new LineHaulTripTrack();
        lineHaulTripTrack.setId(lht.getId());
      }
      List<VehicleNodeTracking> vehicleNodeTrackings =
          vehicleNodeTrackingService.findByJourneyTypeAndJourneyId(JourneyType.TRIP, lht.getId());

      DateTime finalAvailabilityTime = getFinalAvailabilityTimeFromEta(vehicleNodeTrackings);
      // Fallback: if the ETA time is missing or past and the stored closure is also missing or
      // past, availability becomes now plus 10 minutes. If the stored closure is still in the
      // future, the computed value is left as is: a null ETA returns null here, and a past ETA is
      // still written below.
      if (null == finalAvailabilityTime || finalAvailabilityTime.isBefore(DateTime.now())) {
        DateTime currentClosureTime = lineHaulTripTrack.getEstimatedClosureTimestampNew();
        if (null == currentClosureTime || currentClosureTime.isBefore(DateTime.now())) {
          finalAvailabilityTime = DateTime.now().plusMinutes(10);
        }
      }

      if(null == finalAvailabilityTime) {
        return null;
      }

      lineHaulTripTrack.setEstimatedPlacedTimestamp(lht.getPlacedTimestamp());
      lineHaulTripTrack.setEstimatedClosureTimestampNew(finalAvailabilityTime);
      return lineHaulTripTrack;
    } catch (Exception e) {
      log.error(
          "[VEHICLE CONTEXT] Exception while updating availability time for placed or running trip journeyId {}",
          lht.getId(), e);
      return null;
    }

  }

  @Override
  public void updatePlacementAndFinalAvailabilityTimeForPlannedTrips() {

    // Each vehicle's planned trips are chained in placement order, with each trip starting where
    // the previous one ends. The first link is the vehicle's running or placed trip, or else its
    // last closed trip. Vehicles are processed in parallel, each in its own try/catch. Trips of
    // one vehicle run sequentially because of the chaining.
    List<LineHaulTrip> lineHaulTrips = lineHaulTripService.getCurrentPlannedLineHaulTrips();
    Map<String, List<LineHaulTrip>> vehicleNoToPlannedTripsMap = lineHaulTrips.stream()
        .collect(Collectors.groupingBy(LineHaulTrip::getVehicleNumber));
    Map<Long, LineHaulTripTrack> idToTripTrackObjMap = new ConcurrentHashMap<>();
    vehicleNoToPlannedTripsMap.keySet().parallelStream().forEach(vehicleNo -> {
      try {
          LineHaulTrip latestRunningOrPlacedTrip = lineHaulTripService
              .getLatestRunningOrPlacedTrip(vehicleNo);
          List<LineHaulTrip> plannedTrips = vehicleNoToPlannedTripsMap.get(vehicleNo);
          // The grouped list is sorted in place by planned placement, ascending, so prevTrip
          // always refers to the trip scheduled just before.
          plannedTrips.sort((t1, t2) -> t1.getPlacementTimestamp().
              compareTo(t2.getPlacementTimestamp()));
          LineHaulTrip prevTrip = null;
          DateTime lastLocationTimestamp = null;
          Double lastLatitude = null;
          Double lastLongitude = null;
          ApolloNodeDto lastApolloNodeDto = null;
          VehicleInfo currentVehicleInfo = vehicleInfoService.getCurrentVehicleInfo(vehicleNo);
          if (null != latestRunningOrPlacedTrip) {
            prevTrip = latestRunningOrPlacedTrip;
          } else {
            prevTrip = lineHaulTripService.getLastClosedTrip(vehicleNo);
          }

          for (LineHaulTrip plannedTrip : plannedTrips) {
            List<VehicleNodeTracking> vehicleNodeTrackings =
                vehicleNodeTrackingService.findByJourneyTypeAndJourneyId(JourneyType.TRIP,
                    plannedTrip.getId());
            Integer lastVisitedNodeSequence = vehicleNodeTrackingService
                .getLastVisitedNodeSequence(vehicleNodeTrackings);

            boolean willReachBeforePlacementTime = false;
            Map<String, NewEtaDTO> etaMap;
            // When a node of this planned trip is already visited, the normal visit-based ETA is
            // used.
            if (null != lastVisitedNodeSequence) {
              etaMap = getEtaMap(vehicleNodeTrackings, EtaType.NEW_ETA, lastVisitedNodeSequence,
                  currentVehicleInfo);
            } else {
              // Current GPS is the starting point when a fix exists and either there is no
              // previous trip, or the previous trip is closed and the fix came after its closure.
              if (null != currentVehicleInfo
                  && null != currentVehicleInfo.getLastGpsDataReceivedTime()
                  && (null == prevTrip || (null != prevTrip && lineHaulTripService.isClosed(prevTrip))
                  && currentVehicleInfo.getLastGpsDataReceivedTime()
                  .isAfter(prevTrip.getClosedTimestamp()))) {

                lastLatitude = currentVehicleInfo.getLatitude();
                lastLongitude = currentVehicleInfo.getLongitude();
                lastLocationTimestamp = getLatestGpsTimestamp(currentVehicleInfo);
              } else {
                if(null ==prevTrip) {
                  log.info(
                      "[VEHICLE CONTEXT] this is first trip for this vehicle, not updating LHTT  vehicle number {}",
                      vehicleNo);
                  continue;
                }
                BasicNodeDTO basicNodeDTO = lineHaulTripService
                    .getLastPitstopOrClientWarehouseNodeDto(prevTrip);
                LineHaulTripTrack lineHaulTripTrack = lineHaulTripTrackService
                    .findLineHaulTripTrackingByLineHaulTripId(prevTrip.getId());
                // The helper saves a seeded track when none exists, but its local assignment does
                // not reach this variable, so the track is fetched again below.
                createLineHaulTripTrackIfNotExists(lineHaulTripTrack, prevTrip);
                if (null == lineHaulTripTrack) {
                  lineHaulTripTrack = lineHaulTripTrackService
                      .findLineHaulTripTrackingByLineHaulTripId(prevTrip.getId());
                }

                lastApolloNodeDto = new ApolloNodeDto();
                lastApolloNodeDto.setNodeType(basicNodeDTO.getNodeType());
                lastApolloNodeDto.setNodeId(basicNodeDTO.getNodeId());
                lastApolloNodeDto.setWarehouseType(ClientWarehouseType.DESTINATION);
                lastLocationTimestamp = lineHaulTripTrack.getEstimatedClosureTimestampNew();
              }

              // -1 makes every node of the planned trip a waypoint.
              lastVisitedNodeSequence = -1;
              List<ApolloNodeDto> wayPoints = getWayPoints(vehicleNodeTrackings,
                  lastVisitedNodeSequence);
              // No arrival timestamp is set. Departure and reference both use
              // lastLocationTimestamp, which is null when GPS is the start and no location
              // timestamp was derived.
              EtaRequestDto etaRequestDto =
                  EtaRequestDto.builder().wayPointsNodeIdTypeList(wayPoints)
                      .lastNodeDepartureTimestamp(lastLocationTimestamp)
                      .lastNode(lastApolloNodeDto)
                      .lastNodeReferenceTimestamp(lastLocationTimestamp)
                      .build();
              etaMap = etaApiService
                  .getNewEtaResponse(vehicleNo, plannedTrip.getVehicleType(),
                      plannedTrip.getClientCode(), lastLatitude, lastLongitude,
                      lastLocationTimestamp, etaRequestDto);

              // ETA map keys name the node and the node after it ("NODETYPE,nodeId,NEXTTYPE,
              // nextId"). The first node's ETA is the estimated placement.
              if (vehicleNodeTrackings.isEmpty()) {
                prevTrip = plannedTrip;
                continue;
              }
              VehicleNodeTracking currentVehicleNode = vehicleNodeTrackings.get(0);
              String key = CommonUtils.getEtaResponseKey(vehicleNodeTrackings, 0);
              if (null != etaMap.get(key) && null != etaMap.get(key).getNodeEta()) {
                DateTime placementTime = etaMap.get(key).getNodeEta();
                // Arriving before the planned placement means the vehicle waits. The request is
                // repeated with the first node as ORIGIN, departure/arrival/location times
                // cleared, the placement timestamp set and the first waypoint removed. Example:
                // ETA 08:00 against placement 09:00 re-plans from the origin at 09:00 and marks
                // the trip as waiting.
                if (placementTime.isBefore(plannedTrip.getPlacementTimestamp())) {
                  lastApolloNodeDto = new ApolloNodeDto();
                  lastApolloNodeDto.setNodeType(currentVehicleNode.getNodeType());
                  lastApolloNodeDto.setNodeId(currentVehicleNode.getNodeId());
                  lastApolloNodeDto.setWarehouseType(ClientWarehouseType.ORIGIN);
                  getUpdatedWithLoadingTime(currentVehicleNode.getJourneyId(),lastApolloNodeDto);
                  wayPoints.remove(0);
                  lastLocationTimestamp = null;
                  etaRequestDto.setLastNodeDepartureTimestamp(null);
                  etaRequestDto.setLastNodeArrivalTimestamp(null);
                  etaRequestDto.setPlacementTimestamp(plannedTrip.getPlacementTimestamp());
                  etaRequestDto.setLastNode(lastApolloNodeDto);
                  etaRequestDto.setWayPointsNodeIdTypeList(wayPoints);
                  willReachBeforePlacementTime = Boolean.TRUE;
                  etaMap = etaApiService.getNewEtaResponse(vehicleNo, plannedTrip.getVehicleType(),
                      plannedTrip.getClientCode(), lastLatitude, lastLongitude,
                      lastLocationTimestamp, etaRequestDto);
                }
              }
            }

            // With no ETA data or no nodes, nothing is persisted for this trip, but the chain
            // still advances to it.
            if (null == etaMap || etaMap.size() == 0 || vehicleNodeTrackings.size() == 0) {
              prevTrip = plannedTrip;
              continue;
            }

            LineHaulTripTrack plannedTripTrack =
                lineHaulTripTrackService.findLineHaulTripTrackingByLineHaulTripId(plannedTrip.getId());

            // Null or -1 means nothing is visited yet, so ETAs are copied from the first node.
            if (null == lastVisitedNodeSequence || -1 == lastVisitedNodeSequence) {
              lastVisitedNodeSequence = 0;
            }

            for (int i = lastVisitedNodeSequence; i < vehicleNodeTrackings.size(); i++) {
              VehicleNodeTracking currentVehicleNode = vehicleNodeTrackings.get(i);
              String key = CommonUtils.getEtaResponseKey(vehicleNodeTrackings, i);
              // A vehicle that waits is placed exactly at the planned placement time.
              if (willReachBeforePlacementTime && i == 0) {
                if(plannedTripTrack == null) {
                  plannedTripTrack = new LineHaulTripTrack();
                  plannedTripTrack.setId(plannedTrip.getId());
                }
                plannedTripTrack.setEstimatedPlacedTimestamp(plannedTrip.getPlacementTimestamp());
              }
              if (null != etaMap.get(key)) {
                if (null != etaMap.get(key).getNodeEta()) {
                  // A first-node ETA later than the planned placement becomes the estimated
                  // placement, marking a late placement. An earlier or equal ETA leaves it unset
                  // unless the waiting branch above set it.
                  if (i == 0) {
                    DateTime placementTime = etaMap.get(key).getNodeEta();
                    if (placementTime.isAfter(plannedTrip.getPlacementTimestamp())) {
                      if(plannedTripTrack == null) {
                        plannedTripTrack = new LineHaulTripTrack();
                        plannedTripTrack.setId(plannedTrip.getId());
                      }
                      plannedTripTrack.setEstimatedPlacedTimestamp(placementTime);
                    }
                  }
                  // Rows whose key is absent from the response keep their previous ETA and ETD.
                  currentVehicleNode.setEta(etaMap.get(key).getNodeEta());
                }
                if (null != etaMap.get(key).getNodeEtd()) {
                  currentVehicleNode.setEtd(etaMap.get(key).getNodeEtd());
                }
              }


            }
            DateTime availabilityTime = null;
            // The response entry under "VEHICLE_NEXT_AVAILABLE" carries the time the vehicle is
            // free after this trip, which becomes the track's estimated closure.
            if (null != etaMap.get("VEHICLE_NEXT_AVAILABLE")) {
              availabilityTime = etaMap.get("VEHICLE_NEXT_AVAILABLE").getNodeEta();
            }
            if (null != availabilityTime) {
              if(plannedTripTrack == null) {
                plannedTripTrack = new LineHaulTripTrack();
                plannedTripTrack.setId(plannedTrip.getId());
              }
              plannedTripTrack.setEstimatedClosureTimestampNew(availabilityTime);
            }

            // Only tracks that received a timestamp join the batch. Tracking rows are saved and
            // their ETA changes logged per trip right away, while tracks wait for the batch save
            // after all vehicles.
            if (null != plannedTripTrack) {
              idToTripTrackObjMap.put(plannedTripTrack.getId(), plannedTripTrack);
            }
            vehicleNodeTrackingService.save(vehicleNodeTrackings);
            etaChangeLogService.logEtaChange(vehicleNodeTrackings);
            prevTrip = plannedTrip;
          }
      } catch (Exception e) {
        log.error(
            "[VEHICLE CONTEXT] Exception while updating availability time for planned trip vehicle number {}",
            vehicleNo, e);
      }
    });

    // Same reload-and-merge step as the placed/running batch: stored copies get the two computed
    // timestamps, and new tracks are appended unchanged.
    List<Long> tripTrackIds = idToTripTrackObjMap.values().stream().map(lhtt -> lhtt.getId()).collect(Collectors.toList());
    List<LineHaulTripTrack> latestTripTracks = lineHaulTripTrackService.findLineHaulTripTrackingByLineHaulTripIdIn(tripTrackIds);
    latestTripTracks.parallelStream().forEach(latest -> {
      latest.setEstimatedPlacedTimestamp(idToTripTrackObjMap.get(latest.getId()).getEstimatedPlacedTimestamp());
      latest.setEstimatedClosureTimestampNew(idToTripTrackObjMap.get(latest.getId()).getEstimatedClosureTimestampNew());
    });

    lineHaulTripTrackService.save(addUnstoredTripTracks(latestTripTracks, idToTripTrackObjMap));
  }

  /**
   * Saves a new track seeded from the trip's placed and closed timestamps when none exists. The
   * new object is assigned only to the parameter, so the caller must re-fetch it.
   */
  private void createLineHaulTripTrackIfNotExists(LineHaulTripTrack lineHaulTripTrack, LineHaulTrip lineHaulTrip) {
      if(null == lineHaulTripTrack) {
        lineHaulTripTrack = new LineHaulTripTrack();
        lineHaulTripTrack.setId(lineHaulTrip.getId());
        lineHaulTripTrack.setEstimatedPlacedTimestamp(lineHaulTrip.getPlacedTimestamp());
        lineHaulTripTrack.setEstimatedClosureTimestampNew(lineHaulTrip.getClosedTimestamp());
        lineHaulTripTrackService.save(lineHaulTripTrack);
      }
  }

  /**
   * Returns the reloaded tracks plus the tracks built in this run that are not stored yet.
   */
  private List<LineHaulTripTrack> addUnstoredTripTracks(List<LineHaulTripTrack> latestTripTracks,
      Map<Long, LineHaulTripTrack> idToTripTrackObjMap) {
    // Ids of tracks found in storage. Any map entry whose id is not among them is new and is added
    // to the save list as built.
    List<Long> storedIds = latestTripTracks.stream().map(lhtt -> lhtt.getId())
        .collect(Collectors.toList());
    List<LineHaulTripTrack> tripTracks = new LinkedList<>(latestTripTracks);
    idToTripTrackObjMap.values().stream().filter(lhtt -> !storedIds.contains(lhtt.getId()))
        .forEach(tripTracks::add);
    return tripTracks;
  }

  /**
   * Returns when the vehicle becomes free after the trip, or null for an empty list or a missing
   * "VEHICLE_NEXT_AVAILABLE" entry. Example: 5 nodes with index 4 visited and an actual arrival
   * asks the ETA API to add destination waiting time to that arrival. Any earlier position
   * requests a full ETA from the visited node.
   */
  @Override
  public DateTime getFinalAvailabilityTimeFromEta(List<VehicleNodeTracking> vehicleNodeTrackings) {
    if (CollectionUtils.isEmpty(vehicleNodeTrackings)) {
      return null;
    }
    VehicleInfo vehicleInfo = vehicleInfoService
        .getCurrentVehicleInfo(vehicleNodeTrackings.get(vehicleNodeTrackings.size() - 1).getVehicleNumber());
    // -1 (no node visited yet) starts the ETA from the first node.
    int lastVisitedNodeSequence = Math.max(0, getLastVisitedNodeSequenceWithContext(vehicleNodeTrackings,
        vehicleInfo));
    Double longitude = null;
    Double latitude = null;
    DateTime lastReceivedGpsTimestamp = null;
    VehicleNodeTracking lastTracking = vehicleNodeTrackings.get(lastVisitedNodeSequence);
    if (lastVisitedNodeSequence == vehicleNodeTrackings.size() - 1 && null != lastTracking
        .getActualInTimestamp()) {
      DateTime finalAvailTime = etaApiService.getWaitingTimeAdded(lastTracking.getVehicleNumber(),
          lastTracking.getNodeType(), lastTracking.getNodeId(), ClientWarehouseType.DESTINATION,
          lastTracking.getActualInTimestamp());
      return null != finalAvailTime ? finalAvailTime : null;
    }
    DateTime finalEta = null;
    Map<String, NewEtaDTO> etaMap =
        getEtaMap(vehicleNodeTrackings, EtaType.NEW_ETA, lastVisitedNodeSequence, vehicleInfo);
    if (null != etaMap.get("VEHICLE_NEXT_AVAILABLE")) {
      finalEta = etaMap.get("VEHICLE_NEXT_AVAILABLE").getNodeEta();
    }
    return finalEta;
  }

  @Override
  public PlacementAndAvailabilityTimeDto getPlacementAndAvailabilityFromEta(String vehicleNumber,
      VehicleType vehicleType, String clientCode, Long routeId, Long clientRouteId) {
    try {
      // Uses the vehicle's cached final availability (node and time) as the departure point for a
      // hypothetical trip on the given route.
      VehicleInfo currentVehicleInfo = vehicleInfoService.getCurrentVehicleInfo(vehicleNumber);
      VehicleAvailabilityDto vehicleAvailDto = currentVehicleInfo.getFinalAvailability();
      // The unsaved trip carries only route ids, so tracking rows can be generated for the route
      // without a real journey.
      LineHaulTrip virtualLht = new LineHaulTrip();
      virtualLht.setClientRouteId(clientRouteId);
      virtualLht.setActualRouteId(routeId);
      List<VehicleNodeTracking> vehicleNodeTrackings = dynamicRouteService
          .getVehicleNodeTrackingsV2(virtualLht);
      // -1 makes every route node a waypoint. No GPS position is sent, so the ETA starts purely
      // from the availability node and time.
      List<ApolloNodeDto> wayPoints = getWayPoints(vehicleNodeTrackings, -1);
      EtaRequestDto etaRequestDto = EtaRequestDto.builder().wayPointsNodeIdTypeList(wayPoints)
          .lastNodeDepartureTimestamp(vehicleAvailDto.getAvailableTime())
          .lastNode(ApolloNodeDto.builder()
              .nodeType(vehicleAvailDto.getAvailableNodeType())
              .nodeId(vehicleAvailDto.getAvailableNodeId()).build())
          .lastNodeReferenceTimestamp(vehicleAvailDto.getAvailableTime())
          .build();
      return etaApiService
          .getPlacementAndAvailabilityTime(vehicleNumber, vehicleType, clientCode, null, null, null,
              etaRequestDto);
    } catch (Exception e) {
      // Any exception, including a missing cached availability, yields an empty DTO instead of
      // propagating.
      log.info("[VEHICLE CONTEXT] error while getting placement and availability dto, vehicle number {} ", vehicleNumber);
      e.printStackTrace();
    }
    return new PlacementAndAvailabilityTimeDto();
  }

  @Override
  public DateTime getAvailabilityTimeFromEta(VehicleType vehicleType, String clientCode,
      Long routeId, Long clientRouteId, DateTime placementTime) {
    try {
      LineHaulTrip virtualLht = new LineHaulTrip();
      virtualLht.setClientRouteId(clientRouteId);
      virtualLht.setActualRouteId(routeId);
      List<VehicleNodeTracking> vehicleNodeTrackings = dynamicRouteService
          .getVehicleNodeTrackingsV2(virtualLht);
      // The route's first pitstop or client warehouse becomes the ORIGIN start, arriving at
      // placementTime.
      BasicNodeDTO basicNodeDTO = lineHaulTripService
          .getFirstPitstopOrClientWarehouseNodeDto(virtualLht);

      // 0 skips the first tracking node, because the start node already stands in for it.
      List<ApolloNodeDto> wayPoints = getWayPoints(vehicleNodeTrackings, 0);

      EtaRequestDto etaRequestDto = EtaRequestDto.builder().wayPointsNodeIdTypeList(wayPoints)
          .lastNodeArrivalTimestamp(placementTime)
          .lastNode(ApolloNodeDto.builder()
              .nodeType(basicNodeDTO.getNodeType())
              .nodeId(basicNodeDTO.getNodeId())
              .warehouseType(ClientWarehouseType.ORIGIN)
              .build())
          .lastNodeReferenceTimestamp(placementTime)
          .build();
      // No vehicle number or position is sent, so the estimate depends only on vehicle type,
      // client, route and placement time. Null comes back on failure or when the availability key
      // is missing.
      Map<String, NewEtaDTO> etaMap = etaApiService.getNewEtaResponse(null,
          vehicleType, clientCode, null, null, null, etaRequestDto);
      DateTime finalEta = null;
      if (null != etaMap.get("VEHICLE_NEXT_AVAILABLE")) {
        finalEta = etaMap.get("VEHICLE_NEXT_AVAILABLE").getNodeEta();
      }
      return finalEta;
    } catch (Exception e) {
      log.info("[VEHICLE CONTEXT] error while getting availability time for future trip");
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public Boolean getPilotAvailabilityForFutureTrip(String vehicleNumber, Long cwhId, Long routeId,
      DateTime placementTimestamp) {
    try {
      // A latest trip that is running, or not yet closed, answers TRUE without the remote check.
      // Only a closed latest trip leads to querying pilot availability.
      LineHaulTrip lineHaulTrip = lineHaulTripService.getLatestTripForVehicle(vehicleNumber);
      if (lineHaulTripService.isRunning(lineHaulTrip)) {
        return Boolean.TRUE;
      }
      if (!lineHaulTripService.isClosed(lineHaulTrip)) {
        return Boolean.TRUE;
      }
      ClientWarehouse warehouse = clientWarehouseService
          .getById(cwhId);
      // The hub is the warehouse's own hub when set, otherwise the first hub on the route.
      Long hubId;
      if (null != warehouse.getHubId()) {
        hubId = warehouse.getHubId();
      } else {
        Hub firstHub = routeNodeService.getFirstHub(routeId);
        hubId = firstHub.getId();
      }
      // Pilot availability is checked two hours before placement. Example: placement 10:00 queries
      // 08:00, sent as epoch milliseconds.
      DateTime pilotAvailTime = placementTimestamp.minusHours(2);
      String replaceUrl = String.format(pilotAvailabilityUrl, hubId, pilotAvailTime.getMillis());
      RestTemplate restTemplate = new RestTemplate();
      Boolean isPilotAvail = restTemplate.getForObject(replaceUrl.toString(), Boolean.class);
      // A null response or any exception falls through to FALSE.
      if (null != isPilotAvail) {
        return isPilotAvail;
      }
    } catch (Exception e) {
      log.info(
          "[VEHICLE CONTEXT] error while getting pilot availability vehicle number {} cwh id {} route id {}", vehicleNumber, cwhId, routeId);
      e.printStackTrace();
    }
    return Boolean.FALSE;
  }

  @Override
  public DateTime getManuallyEnteredUnloadTime(String vehicleNumber, Long cwhId) {
    // Matches the vehicle's active planned, placed or running trips against running trips'
    // tracking rows at this client warehouse.
    List<LineHaulTrip> allTrips = lineHaulTripService
        .getAllActivePlannedOrPlacedOrRunningTrip(vehicleNumber);
    List<VehicleNodeTracking> arrivingTripsAtNode = vehicleNodeTrackingService
        .getRunningTripsNodeTrackingByNodeIdAndNodeType(cwhId,
            NodeType.CLIENT_WAREHOUSE);
    if (null != allTrips && allTrips.size() != 0 && null != arrivingTripsAtNode
        && arrivingTripsAtNode.size() != 0) {
      Map<Long, LineHaulTrip> tripIdToTripMap = allTrips.stream()
          .collect(Collectors.toMap(LineHaulTrip::getId, Function.identity()));

      // Rows at stop sequence 0 are dropped, so a trip that starts at this warehouse does not
      // count as arriving there. The unload timestamp of the first remaining match is returned;
      // null when nothing matches or either list is empty.
      List<LineHaulTrip> currentTrips = arrivingTripsAtNode.stream().filter(a ->
          null != tripIdToTripMap.get(a.getJourneyId()) && a.getStopSequence() != 0)
          .map(a -> tripIdToTripMap.get(a.getJourneyId())).collect(Collectors.toList());
      if (currentTrips.size() >= 1) {
        return currentTrips.get(0)
            .getUnloadedTimestamp();
      }
      return null;
    }
    return null;
  }
}
