/*
 * Declares client warehouse lookups by id, a listing of all warehouses, and a mapping from
 * warehouse id to hub id.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;

import java.util.List;
import java.util.Map;

public interface ClientWarehouseService {

  ClientWarehouse findById(Long id);

  ClientWarehouse findByIdAndIsActiveIsTrue(Long id);

  /**
   * The implementation takes each value from the warehouse's hub id.
   */
  Map<Long, Long> clientWarehouseIdToPitstopIdMap(List<ClientWarehouse> clientWarehouseList);

  List<ClientWarehouse> getAllClientWarehouses();
}
