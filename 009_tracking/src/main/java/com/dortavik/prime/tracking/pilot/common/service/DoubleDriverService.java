/*
 * Declares checks on whether a route needs two drivers, built on DoubleDriverPair records.
 * getDoubleDriverPairMap returns pair lists keyed by String, and that map is a parameter of the
 * map-taking isDoubleDriverRequired and of getDoubleDriverForKey, so a caller can load the pairs
 * once and pass them to many calls. Routes arrive as NodeDto sources, destinations and node lists,
 * with vehicle types or models given as strings.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.DoubleDriverPairDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DoubleDriverPair;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.List;
import java.util.Map;

public interface DoubleDriverService {

  List<DoubleDriverPair> getAllPairs();

  /**
   * Takes both endpoints and the intermediate nodes; the next overload takes one station, a role
   * string, pre-loaded pairs and a Pair of vehicle-type strings.
   */
  boolean isDoubleDriverRequired(NodeDto source, NodeDto destination, String vehicleType, List<NodeDto> intermediateNodes);

  /**
   * This Pair is the package's own util Pair, not the commons-lang3 Pair used in DutyService.
   */
  boolean isDoubleDriverRequired(NodeDto doubleDriverStation, String sourceSpocRole,
      List<NodeDto> nodes, List<DoubleDriverPair> pairs, Pair<String, String> vehicleTypes);

  Map<String, List<DoubleDriverPair>> getDoubleDriverPairMap();

  /**
   * Returns a boxed Boolean, unlike the other isDoubleDriverRequired overloads, so the type allows
   * null and callers should check before unboxing.
   */
  Boolean isDoubleDriverRequired(Map<String, List<DoubleDriverPair>> doubleDriverPairsMap, NodeDto source,
      NodeDto destination, CustomVehicleNodeTrackingDto tracking, Map<String, Vehicle> numberToVehicleMapping,
      Map<Long, ClientWarehouse> cwhIdMap, String vehicleType);

  boolean getDoubleDriverForKey(Map<String, List<DoubleDriverPair>> doubleDriverPairsMap,
      CustomVehicleNodeTrackingDto tracking, Map<String, Vehicle> numberToVehicleMapping, String key, String vehicleModel);

  List<DoubleDriverPairDto> getDoubleDriverVehicleTypePairs(String vehicleModel);

  //how is this different from isDoubleDriverRequired
  boolean isSingleDriverAllowedOnDoubleDriverRoute(
      NodeDto startStation, String vehicleModel, List<NodeDto> route);
}
