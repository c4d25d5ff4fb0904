/*
 * Implements the vehicle lookups on top of the repository, caching single-vehicle lookups in the
 * primeCache cache. Only the single lookup is cached; the list and map methods query the
 * repository on every call. evictCache removes a cached entry when given the same key parts the
 * lookup used.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.common.model.Vehicle;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleRepository;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class VehicleServiceImpl implements VehicleService {

  @Autowired
  VehicleRepository vehicleRepository;

  @Autowired
  CacheManager cacheManager;

  @Override
  public List<String> getAllVehicles() {
    List<String> vehicleNumbers = new ArrayList<>();
    List<Vehicle> vehicleList = vehicleRepository.findByIsActiveIsTrue();
    vehicleList.forEach(i -> vehicleNumbers.add(i.getVehicleNumber()));
    return vehicleNumbers;
  }

  /**
   * The key is a SpEL inline list such as ["findByVehicleNumberAndIsActiveIsTrue", "KA01"], so
   * repeat calls with the same number skip the repository.
   */
  @Override
  @Cacheable(value = "primeCache", key = "{#root.methodName, #vehicleNumber}")
  public Vehicle findByVehicleNumberAndIsActiveIsTrue(final String vehicleNumber) {
    return vehicleRepository.findByVehicleNumberAndIsActiveIsTrue(vehicleNumber);
  }

  @Override
  public Map<String, Vehicle> getVehicleNumberToVehicleMap() {
    List<Vehicle> vehicleList = vehicleRepository.findByIsActiveIsTrue();
    Map<String, Vehicle> vehicleNumberToVehicleMap = new HashMap<>();
    // Keyed by vehicle number; if two active rows share a number, the later one in the list
    // overwrites the earlier.
    vehicleList.forEach(vehicle -> vehicleNumberToVehicleMap.put(vehicle.getVehicleNumber(), vehicle));
    return vehicleNumberToVehicleMap;
  }

  @Override
  public void evictCache(String... keysArgs) {
    // Cache keys are lists of the key parts, as built by the @Cacheable key expressions
    List<Object> objectList = new ArrayList<>();
    for (String keyArg : keysArgs) {
      objectList.add(keyArg);
    }

    // For example, evictCache("findByVehicleNumberAndIsActiveIsTrue", "KA01") builds a list equal
    // to the lookup key above, which removes that entry.
    Cache primeCache = cacheManager.getCache("primeCache");
    primeCache.evict(objectList);
  }
}
