/*
 * Serves client warehouse lookups by delegating to the injected MySQL repository, and builds the
 * id-to-hub map in memory from a list the caller supplies, with no database call.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientWarehouseMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.service.ClientWarehouseService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClientWarehouseServiceImpl implements ClientWarehouseService {

  private static final Logger log = LoggerFactory.getLogger(ClientWarehouseServiceImpl.class);

  @Autowired ClientWarehouseMySqlRepository clientWarehouseMySqlRepository;

  @Override
  public ClientWarehouse findById(Long id) {
    // Unwraps the repository's Optional, so an unknown id yields null rather than an exception,
    // and callers must null-check.
    return clientWarehouseMySqlRepository.findById(id).orElse(null);
  }

  @Override
  public ClientWarehouse findByIdAndIsActiveIsTrue(Long id) {
    return clientWarehouseMySqlRepository.findByIdAndIsActiveIsTrue(id);
  }

  @Override
  public Map<Long, Long> clientWarehouseIdToPitstopIdMap(List<ClientWarehouse> clientWarehouseList) {
    Map<Long, Long> clientWarehouseIdToPitstopIdMap = new HashMap<>();
    // An empty list gives an empty map, and a null list throws NullPointerException here.
    for (ClientWarehouse clientWarehouse : clientWarehouseList) {
      // A repeated id keeps the last hub, so ids 3 and 3 with hubs 10 and 12 leave {3=12}, and a
      // null hub id is stored as a null value.
      clientWarehouseIdToPitstopIdMap.put(clientWarehouse.getId(), clientWarehouse.getHubId());
    }
    return clientWarehouseIdToPitstopIdMap;
  }

  @Override
  public List<ClientWarehouse> getAllClientWarehouses() {
    return clientWarehouseMySqlRepository.findAll();
  }

}
