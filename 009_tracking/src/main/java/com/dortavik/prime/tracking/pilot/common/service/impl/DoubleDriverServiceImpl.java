/*
 * Decides whether a trip needs two drivers by matching its source, destinations, via nodes,
 * vehicle type and optional origin–destination pair against active DoubleDriverPair rules from the
 * repository. Two paths exist. The list-based overload filters the rules for each destination
 * prefix of a via list. getDoubleDriverPairMap builds a map keyed by concatenated source and
 * destination NodeDto strings, which the map-based overload and getDoubleDriverForKey then query.
 * In that map, a rule with a state code and a client-warehouse destination of id 0 is expanded
 * into one copy per active client warehouse of that state.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.DoubleDriverPairDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.DoubleDriverPairRepository;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.DoubleDriverService;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;
import com.dortavik.prime.tracking.pilot.common.util.ListConversionUtils;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class DoubleDriverServiceImpl implements DoubleDriverService {

  @Autowired
  private DoubleDriverPairRepository doubleDriverPairRepository;

  @Autowired
  private ClientWarehouseService clientWarehouseService;

  @Override
  public List<DoubleDriverPair> getAllPairs() {
    // Returns only active rules that do not allow a single driver; these feed
    // getDoubleDriverPairMap.
    return doubleDriverPairRepository.findBySingleDriverAllowedIsFalseAndIsActiveIsTrue();
  }

  @Override
  public boolean isDoubleDriverRequired(NodeDto sourceNodeDto, NodeDto destinationNodeDto,
      String vehicleType, List<NodeDto> viaNodes) {
    // A rule matches on exact source, destination and vehicle type, plus either no via nodes of
    // its own or at least one node shared with the given via list.
    return doubleDriverPairRepository
        .findByVehicleTypeAndSourceNodeIdAndSourceNodeTypeAndDestinationNodeIdAndDestinationNodeTypeAndIsActiveIsTrue(
            vehicleType, sourceNodeDto.getNodeId(), sourceNodeDto.getNodeType(),
            destinationNodeDto.getNodeId(), destinationNodeDto.getNodeType()).stream()
        .anyMatch(ddp ->
            CollectionUtils.isEmpty(ddp.getViaNodes()) || CommonUtils
                .intersection(viaNodes, ddp.getViaNodes()).size() > 0);
  }

  @Override
  public boolean isDoubleDriverRequired(NodeDto sourceNodeDto, String vehicleType,
      List<NodeDto> viaNodes, List<DoubleDriverPair> pairs, Pair<String, String> odPair) {
    log.info("getting double driver requirement for source {}, od {}", sourceNodeDto, odPair);
    // The result accumulates with short-circuit OR, so once a rule matches the later streams are
    // not evaluated; a via list with fewer than two entries yields false.
    boolean isDoubleDriverRequired = false;
    List<NodeDto> tempViaNodes = new ArrayList<>();
    tempViaNodes.add(sourceNodeDto);
    // Index 0 is skipped and the source is used instead. For via [A, B, C] it checks source→B with
    // via nodes {source, B}, then source→C with {source, B, C}. A rule source or destination id of
    // 0 matches any id of that node type, and the vehicle type is compared ignoring case.
    for (int i = 1; i < viaNodes.size(); i++) {
      NodeDto tempDestinationNodeDto = viaNodes.get(i);
      tempViaNodes.add(tempDestinationNodeDto);
      isDoubleDriverRequired = isDoubleDriverRequired || pairs.stream().filter(p ->
          p.getVehicleType().equalsIgnoreCase(vehicleType) && (p.getSourceNodeId().equals(0L) || p
              .getSourceNodeId().equals(sourceNodeDto.getNodeId())) && p.getSourceNodeType()
              .equals(sourceNodeDto.getNodeType()) && (p.getDestinationNodeId().equals(0L) || p
                .getDestinationNodeId().equals(tempDestinationNodeDto.getNodeId())) && p
                .getDestinationNodeType().equals(tempDestinationNodeDto.getNodeType())).
          anyMatch(ddp -> (CollectionUtils.isEmpty(ddp.getViaNodes()) || CommonUtils
              .intersection(tempViaNodes, ddp.getViaNodes()).size() > 0)
              && odPairMatch(ddp, odPair));
    }
    return isDoubleDriverRequired;
  }

  private boolean odPairMatch(DoubleDriverPair ddp, Pair<String, String> odPair) {
    // True when the caller's pair or either of its parts is null, or the rule lists no pairs.
    // Otherwise one rule pair must equal it in both key and value.
    boolean matched = odPair == null || odPair.getKey() == null || odPair.getValue() == null
        || CollectionUtils.isEmpty(ddp.getOdPairNodes()) || ddp.getOdPairNodes().stream()
        .anyMatch(ddpPair -> Objects.equals(ddpPair.getKey(), odPair.getKey()) &&
            Objects.equals(ddpPair.getValue(), odPair.getValue()));
    log.info("Matching od pair {} with driver pair {} - {}", odPair, ddp.getId(),
        ddp.getOdPairNodes());
    return matched;
  }

  @Override
  public Map<String, List<DoubleDriverPair>> getDoubleDriverPairMap() {

    List<DoubleDriverPair> doubleDriverPairs = getAllPairs();
    List<ClientWarehouse> clientWarehouseList = clientWarehouseService.getAllClientWarehousesActive();

    // Warehouses without a state code are dropped, so they are never targets of state-wide rules.
    Map<String, List<ClientWarehouse>> stateWiseCwhListMap = clientWarehouseList.stream()
        .filter(x -> x.getStateCode() != null)
        .collect(Collectors.groupingBy(x -> x.getStateCode()));

    Map<String, List<DoubleDriverPair>> doubleDriverPairMap = new HashMap<>();

    for (DoubleDriverPair dd : doubleDriverPairs) {
      // A state-wide rule expands into copies keyed by the source plus each warehouse of its
      // state, built from the warehouse id. Each copy takes a random id and cwh.getNodeId() as
      // destination id and keeps the rule's vehicle type, via nodes, origin–destination pairs and
      // state code.
      if (dd.getStateCode() != null && dd.getDestinationNodeDto()
          .equals(new NodeDto(0L, NodeType.CLIENT_WAREHOUSE))) {

        List<ClientWarehouse> cwhList = stateWiseCwhListMap
            .getOrDefault(dd.getStateCode(), new ArrayList<>());

        for (ClientWarehouse cwh : cwhList) {
          String key = dd.getSourceNodeDto().toString() + new NodeDto(cwh.getId(),
              NodeType.CLIENT_WAREHOUSE).toString();

          ListConversionUtils.addToListForKeyInMap(doubleDriverPairMap, key,
              new DoubleDriverPair(new Random().nextLong(),
                  dd.getSourceNodeId(), dd.getSourceNodeType(), cwh.getNodeId(),
                  NodeType.CLIENT_WAREHOUSE,
                  dd.getVehicleType(), dd.getViaNodes(), dd.getOdPairNodes(), dd.getStateCode(),
                  false));

        }

      } else {
        // Every other rule, including a warehouse-id-0 rule without a state code, is stored under
        // its own source-plus-destination key.
        String key = dd.getSourceNodeDto().toString() + dd.getDestinationNodeDto().toString();

        ListConversionUtils.addToListForKeyInMap(doubleDriverPairMap, key, dd);
      }

    }
    return doubleDriverPairMap;
  }

  @Override
  public Boolean isDoubleDriverRequired(Map<String, List<DoubleDriverPair>> doubleDriverPairMap,
      NodeDto sourceNode,
      NodeDto destinationNode, CustomVehicleNodeTrackingDto currDto, Map<String, Vehicle> vehicleMap,
      Map<Long, ClientWarehouse> clientWarehouseMap, String simulatorMode) {
    boolean isDoubleDriverRequired = false;

    // Drops the first ordered node, taken as the trip's source. With fewer than two ordered nodes
    // no destination is checked and the result is false.
    List<VehicleNodeTrackingDto> nonSourceNodes = new ArrayList<>();
    if (!CollectionUtils.isEmpty(currDto.getOrderedNodes())
        && currDto.getOrderedNodes().size() >= 2) {
      nonSourceNodes.addAll(currDto.getOrderedNodes());
      nonSourceNodes.remove(0);
    }
    for (VehicleNodeTrackingDto currentDestinationNode : nonSourceNodes) {
      // Rules for the exact destination are checked first; a match stops the loop.
      String generalKey = sourceNode.toString() + currentDestinationNode.getNode().toString();
      // double driver pair with specific nodes for source/destination
      if (getDoubleDriverForKey(doubleDriverPairMap, currDto, vehicleMap, generalKey,
          simulatorMode)) {
        isDoubleDriverRequired = true;
        break;
      }

      // double driver pair map for all impacted cwh destination
      String mtrfClientCode = "MTRF";
      // Only client-warehouse destinations go on to the wildcard check, and only when the
      // warehouse resolves and its client code is not MTRF.
      if (!currentDestinationNode.getNodeType().equals(NodeType.CLIENT_WAREHOUSE)) {
        continue;
      }

      ClientWarehouse cwh = null;
      // Uses the supplied map when present, otherwise fetches each warehouse from the service one
      // at a time.
      if (null == clientWarehouseMap)
        cwh = clientWarehouseService.getById(currentDestinationNode.getNodeId());
      else
        cwh = clientWarehouseMap.get(currentDestinationNode.getNodeId());
      if (cwh == null || cwh.getClientCode().equals(mtrfClientCode)) {
        continue;
      }

      // This key finds rules whose destination is client-warehouse id 0 and stayed unexpanded
      // because they had no state code.
      NodeDto allCWH = new NodeDto(0L, NodeType.CLIENT_WAREHOUSE);
      String specialKey = sourceNode.toString() + allCWH.toString();
      if (getDoubleDriverForKey(doubleDriverPairMap, currDto, vehicleMap, specialKey,
          simulatorMode)) {
        isDoubleDriverRequired = true;
        break;
      }
    }
    return isDoubleDriverRequired;
  }

  @Override
  public boolean getDoubleDriverForKey(
      Map<String, List<DoubleDriverPair>> doubleDriverPairMap,
      CustomVehicleNodeTrackingDto currDto, Map<String, Vehicle> vehicleMap, String key,
      String simulatorMode) {

    // Returns false when the key has no rules.
    if (!CollectionUtils.isEmpty(doubleDriverPairMap.get(key))) {
      List<DoubleDriverPair> pairList = doubleDriverPairMap.get(key);
      String currVehNum = null;
      String currVehType = null;

      // In HIRING mode the vehicle is not looked up and any rule that matches on via nodes counts.
      // Otherwise the tracked vehicle number is upper-cased and resolved through vehicleMap. Any
      // exception, such as a missing tracking entry, number or vehicle, falls back to TYPE_22.
      if (simulatorMode == null || !simulatorMode.equals("HIRING")) {
        try {
          currVehNum = currDto.getCurrentTrackingDto().getVehicleNumber().toUpperCase();
          currVehType = vehicleMap.get(currVehNum).getVehicleType();
        } catch (Exception e) {
          currVehType = "TYPE_22";
        }
      }
      //If double driver is required
      for (DoubleDriverPair dd : pairList) {
        List<NodeDto> viaNodes = dd.getViaNodes();
        // A rule without via nodes matches on vehicle type alone, or unconditionally in HIRING
        // mode.
        if (CollectionUtils.isEmpty(viaNodes)) {
          if (simulatorMode != null && simulatorMode.equals("HIRING")) {
            return true;
          }
          if (currVehType != null && dd.getVehicleType().equals(currVehType))
            return true;
          continue;
        }
        // Only intermediate ordered nodes are compared, excluding the first and last. Each is
        // wrapped as a NodeDto and must be equal to one of the rule's via nodes.
        for (int i = 1; i < currDto.getOrderedNodes().size() - 1; i++) {
          if (viaNodes.contains(new NodeDto(currDto.getOrderedNodes().get(i)))) {
            if (simulatorMode != null && simulatorMode.equals("HIRING")) {
              return true;
            }
            if (currVehType != null && dd.getVehicleType().equals(currVehType))
              return true;
          }
        }
      }
    }
    return false;
  }


  @Override
  public List<DoubleDriverPairDto> getDoubleDriverVehicleTypePairs(String vehicleType) {
    // Returns the active rules for one vehicle type as DTOs that carry only the node, state and
    // vehicle-type fields.
    List<DoubleDriverPair> pairs = doubleDriverPairRepository
        .findByVehicleTypeAndIsActiveIsTrue(vehicleType);
    return pairs.stream()
        .map(pair -> DoubleDriverPairDto.builder()
            .destinationNodeId(pair.getDestinationNodeId())
            .destinationNodeType(pair.getDestinationNodeType())
            .sourceNodeId(pair.getSourceNodeId())
            .sourceNodeType(pair.getSourceNodeType())
            .stateCode(pair.getStateCode())
            .vehicleType(pair.getVehicleType())
            .build())
        .collect(Collectors.toList());
  }

  @Override
  public boolean isSingleDriverAllowedOnDoubleDriverRoute(NodeDto sourceNodeDto,
      String vehicleType, List<NodeDto> viaNodes) {
    // Runs the list-based matcher against rules that allow a single driver, so true means such a
    // rule covers this route.
    List<DoubleDriverPair> pairs = getSingleDriverAllowedPairs();
    return isDoubleDriverRequired(sourceNodeDto, vehicleType, viaNodes, pairs,
        new Pair<String, String>());
  }

  private List<DoubleDriverPair> getSingleDriverAllowedPairs() {
    return doubleDriverPairRepository.findBySingleDriverAllowedIsTrueAndIsActiveIsTrue();
  }
}
