package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;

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
   * Active warehouses of one client, by client code.
   */
  default List<ClientWarehouse> getAllWareHouseForClient(String clientCode) {
    return getAllClientWarehousesActive().stream()
        .filter(cwh -> clientCode.equals(cwh.getClientCode()))
        .collect(Collectors.toList());
  }
}
