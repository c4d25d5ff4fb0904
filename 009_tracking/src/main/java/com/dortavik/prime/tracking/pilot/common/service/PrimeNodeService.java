/*
 * Extends the common node service with lookups over nodes identified by an id and a NodeType:
 * coordinates, display strings, addresses, hashes, the node object itself and the nearest hub.
 * Batch forms take maps or lists of id and type pairs and return maps keyed by String.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.maps.common.model.replicagoogle.LatLng;
import com.dortavik.prime.tracking.pilot.common.dto.PrimeNodeDto;
import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Workshop;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public interface PrimeNodeService extends com.dortavik.prime.tracking.common.service.PrimeNodeService {

  LatLng getNodeLatLng(Long nodeId, NodeType nodeType);

  Map<String, Map<String, Object>> getNodeLatLngList(Map<NodeType, List<Long>> nodeIds);

  String getDisplayStringFromTypeAndId(NodeType nodeType, Long id);

  String getDisplayAddressFromTypeAndId(NodeType nodeType, Long id);

  IPrimeNode getNode(NodeType nodeType, Long id);

  /**
   * Each pair puts the id first and the type second, the reverse of the argument order used by
   * getDisplayStringFromTypeAndId.
   */
  Map<String, String> getDisplayStringMapFromTypeAndId(List<Pair<Long, NodeType>> idTypePairList);

  /**
   * Resolves a display string from preloaded maps of hubs, client warehouses, fuel pumps and
   * workshops, so a caller can fetch each kind once and reuse the maps across many ids.
   */
  String getDisplayStringFromMaps(Long id, NodeType nodeType, Map<Long, Hub> hubs,
      Map<Long, ClientWarehouse> clientWarehouses, Map<Long, FuelPump> fuelPumps,
      Map<Long, Workshop> workshops
  );

  String getNodeHash(NodeType nodeType, Long id);

  Hub getNearestHub(IPrimeNode node);

  Map<String, LatLng> getLatLngMap(List<IPrimeNode> nodes);

  Map<String, LatLng> getVehicleLatLngMap(List<PrimeNodeDto> primeNodeDtos);
}
