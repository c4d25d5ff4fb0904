package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.google.maps.model.LatLng;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The ClientWarehouseService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService
 * extends it, so the one implementation serves both.
 */
public interface ClientWarehouseService {
  ClientWarehouse getById(Long id);
  Map<Long, ClientWarehouse> getCwhMapByIds(List<Long> cwhIds);
  List<ClientWarehouse> getAllClientWarehouses();
  List<ClientWarehouse> getAllClientWarehousesActive();
  Map<Long, ClientWarehouse> getAllClientWarehouseMap();

  /**
   * Warehouse id to the id of its pitstop (hub), in the order given.
   */
  default Map<Long, Long> clientWarehouseIdToPitstopIdMap(List<ClientWarehouse> clientWarehouses) {
    Map<Long, Long> retMap = new java.util.LinkedHashMap<>();
    clientWarehouses.forEach(cwh -> retMap.put(cwh.getId(), cwh.getHubId()));
    return retMap;
  }

  /**
   * Active warehouse id to its coordinates; warehouses without coordinates are left out.
   */
  default Map<Long, LatLng> getAllActiveClientWarehouseIdToLatLngMap() {
    Map<Long, LatLng> retMap = new java.util.HashMap<>();
    for (ClientWarehouse cwh : getAllClientWarehousesActive()) {
      if (null != cwh.getLatitude() && null != cwh.getLongitude()) {
        retMap.put(cwh.getId(), new LatLng(cwh.getLatitude(), cwh.getLongitude()));
      }
    }
    return retMap;
  }

  /**
   * Active warehouses of one client, by client code.
   */
  default List<ClientWarehouse> getAllWareHouseForClient(String clientCode) {
    return getAllClientWarehousesActive().stream()
        .filter(cwh -> clientCode.equals(cwh.getClientCode()))
        .collect(Collectors.toList());
  }
}
