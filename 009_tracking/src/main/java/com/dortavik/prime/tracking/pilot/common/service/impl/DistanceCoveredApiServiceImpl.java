/*
 * Estimates the distance between two nodes and returns it alongside the distance that
 * ChronosService reports for a vehicle over a time window. getDistanceCoveredData tries three
 * sources in order. First come stored adjacency records, choosing the one closest to the reported
 * figure. Without any, it uses the hop polyline length scaled by 1.07. If the polyline is missing
 * or not positive, it uses a Haversine straight-line distance scaled by 1.2. getDistanceMap
 * applies the same scaled Haversine estimate to many node pairs after one batched coordinate
 * lookup.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.maps.common.model.replicagoogle.LatLng;
import com.dortavik.prime.tracking.pilot.common.algorithm.HaversineDistance;
import com.dortavik.prime.tracking.pilot.common.dto.DistanceCoveredDto;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.pilot.common.dto.PrimeNodePair;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.NodeAdjacencyData;
import com.dortavik.prime.tracking.pilot.common.service.ChronosService;
import com.dortavik.prime.tracking.pilot.common.service.DistanceCoveredApiService;
import com.dortavik.prime.tracking.pilot.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.NodeAdjacencyDataService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.pilot.common.util.MathUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class DistanceCoveredApiServiceImpl implements DistanceCoveredApiService {

  /**
   * Applied to the hop polyline length after converting metres to kilometres; for example 50,000 m
   * becomes 50.0 × 1.07 = 53.5.
   */
  private static Double DISTANCE_MULTIPLIER_FACTOR = 1.07;
  /**
   * Scales the Haversine great-circle distance toward a road length; a 100 km straight line is
   * reported as 120.
   */
  private static Double DISTANCE_MULTIPLIER_FACTOR_LAT_LNG = 1.2;

  @Autowired
  private NodeAdjacencyDataService nodeAdjacencyDataService;
  @Autowired
  private HopPolylineService hopPolylineService;
  @Autowired
  private PrimeNodeService primeNodeService;
  @Autowired
  private ChronosService chronosService;

  /**
   * Collects the distance of every stored adjacency record between the two nodes, in repository
   * order; an empty list makes getDistanceCoveredData fall back to the polyline and then the
   * coordinates.
   */
  private List<Double> getDistanceFromHistory(NodeType startNodeType, Long startNodeId,
                                              NodeType endNodeType, Long endNodeId) {

    List<NodeAdjacencyData> nodeAdjacencyDataList = nodeAdjacencyDataService
        .getNodeAdjacencyData(startNodeType, startNodeId, endNodeType, endNodeId);

    List<Double> distanceInKms = new ArrayList<>();
    for (NodeAdjacencyData nodeAdjacencyData : nodeAdjacencyDataList) {

      distanceInKms.add(nodeAdjacencyData.getDistance());
    }
    return distanceInKms;
  }

  /**
   * Returns the polyline length in metres, or null when the service finds no polyline for the
   * pair.
   */
  private Long getHopPolylineDistance(NodeType startNodeType, Long startNodeId,
      NodeType endNodeType, Long endNodeId) {

    HopPolylineDto hopPolyline = hopPolylineService.getHopPolyline(startNodeType, startNodeId,
        endNodeType, endNodeId, Boolean.FALSE);

    Long distanceFromHopPolyline = null;

    if(hopPolyline!=null)
      distanceFromHopPolyline = hopPolyline.getDistanceInMeters();

    return distanceFromHopPolyline;
  }

  @Override
  public Double getDistanceFromLatLng(NodeType startNodeType, Long startNodeId,
      NodeType endNodeType, Long endNodeId) {

    LatLng startNodeLatLng = primeNodeService.getNodeLatLng(startNodeId, startNodeType);
    LatLng endNodeLatLng = primeNodeService.getNodeLatLng(endNodeId, endNodeType);

    // Both coordinates come from primeNodeService, one lookup per node, and the Haversine result
    // in kilometres is multiplied by the lat-lng factor.
    return DISTANCE_MULTIPLIER_FACTOR_LAT_LNG * HaversineDistance
        .distanceInKilometers(startNodeLatLng.lat, startNodeLatLng.lng,
            endNodeLatLng.lat, endNodeLatLng.lng);
  }

  @Override
  public Map<String, Double> getDistanceMap(List<PrimeNodePair> pairs) {

    Map<String, Double> distanceMap = new HashMap<>();

    // Flattens each pair into its two nodes and removes duplicates, so coordinates for all pairs
    // are fetched in a single getLatLngMap call.
    List<IPrimeNode> primeNodes = pairs.stream().map(p -> new ArrayList<IPrimeNode>() {
      {
        add(p.getLeft());
        add(p.getRight());
      }
    }).flatMap(Collection::stream).distinct().collect(Collectors.toList());

    Map<String, LatLng> latLngMap = primeNodeService.getLatLngMap(primeNodes);

    for (PrimeNodePair pair : pairs) {
      // A pair is left out of the result when either node has no coordinates under its node hash,
      // so callers see a missing key rather than a default; pairs with the same startEndNodeHash
      // overwrite each other.
      if (latLngMap.containsKey(pair.getLeft().getNodeHash()) && latLngMap
          .containsKey(pair.getRight().getNodeHash()))
        distanceMap.put(pair.startEndNodeHash(), DISTANCE_MULTIPLIER_FACTOR_LAT_LNG
            * HaversineDistance
            .distanceInKilometers(latLngMap.get(pair.getLeft().getNodeHash()).lat,
                latLngMap.get(pair.getLeft().getNodeHash()).lng,
                latLngMap.get(pair.getRight().getNodeHash()).lat,
                latLngMap.get(pair.getRight().getNodeHash()).lng));
    }

    return distanceMap;
  }

  @Override
  public DistanceCoveredDto getDistanceCoveredData(String sourceId,
      NodeType startNodeType, Long startNodeId,
      NodeType endNodeType, Long endNodeId, Long pilotId, DateTime startDate, DateTime endDate) {

    List<Double> distanceFromHistoryList =
        getDistanceFromHistory(startNodeType, startNodeId, endNodeType, endNodeId);
    // Stays 0.0 when sourceId, startDate or endDate is null; history matching then picks the
    // record closest to zero, which is the smallest.
    Double distanceFromAthena = 0.0;
    if(null != sourceId && null != startDate && null != endDate)
      distanceFromAthena = chronosService.getDistanceCoveredData(sourceId, pilotId, startDate, endDate);
      
    String source;
    Double nodeDistance;

    if (!CollectionUtils.isEmpty(distanceFromHistoryList)) {
      // Sorting ascending plus the strict comparison below means ties keep the smaller distance:
      // history [12, 8] with a reported 10 gives differences 2 and 2, and 8 is kept.
      distanceFromHistoryList.sort(Double::compareTo);
      source = "history";

      Double nearestDistance = Double.MAX_VALUE;
      Double distanceCovered = distanceFromAthena;

      for (Double historicalDistance : distanceFromHistoryList) {

        Double distanceDiff = Math.abs(historicalDistance - distanceFromAthena);
        if (distanceDiff < nearestDistance) {
          nearestDistance = distanceDiff;
          distanceCovered = historicalDistance;
        }

      }
      nodeDistance = distanceCovered;
    } else {
      Long distanceFromHopPolyline =
          getHopPolylineDistance(startNodeType, startNodeId, endNodeType, endNodeId);
      // A zero or negative polyline length is treated the same as a missing one and falls through
      // to the coordinate estimate.
      if (null != distanceFromHopPolyline && distanceFromHopPolyline > 0) {
        source = "polyline";
        nodeDistance = DISTANCE_MULTIPLIER_FACTOR * (distanceFromHopPolyline / 1000.0);
      } else {
        source = "lat lng";
        nodeDistance = getDistanceFromLatLng(startNodeType, startNodeId, endNodeType, endNodeId);
      }
    }

    // Both values are rounded to two decimals before logging; the DTO receives the reported
    // distance first and the estimated node distance second.
    nodeDistance = MathUtil.getTwoDecimalRoundOffValue(nodeDistance);
    distanceFromAthena = MathUtil.getTwoDecimalRoundOffValue(distanceFromAthena);

    log.info("predicted vehicle {} pilot {} source {} distance {} nodes {} {} {} {}", sourceId, pilotId, source,
        nodeDistance, startNodeType, startNodeId, endNodeType, endNodeId);
    return new DistanceCoveredDto(distanceFromAthena, nodeDistance);
  }
}
