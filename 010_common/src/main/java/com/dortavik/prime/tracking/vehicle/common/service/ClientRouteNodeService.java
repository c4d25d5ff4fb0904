/*
 * Declares reads of a client route's nodes in sequence order, for one route or as a map with Long
 * keys built from a list of route ids. It also reads the route's client warehouses, gives a
 * Long-to-Long map per route, and saves nodes in bulk.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.ClientRouteNode;

import java.util.List;
import java.util.Map;

public interface ClientRouteNodeService {
  List<ClientRouteNode> getByClientRouteNodesOrderBySequenceAsc(Long clientRouteId);

  Map<Long, List<ClientRouteNode>> getClientRouteNodesSortedBySeq(List<Long> clientRouteIds);

  List<ClientWarehouse> findClientWarehousesByClientRouteIdOrderBySequenceAsc(Long clientRouteId);

  Map<Long, Long> getClientWareHouseToPitStopMap(Long clientRouteId);

  List<ClientRouteNode> save(List<ClientRouteNode> clientRouteNodes);
}
