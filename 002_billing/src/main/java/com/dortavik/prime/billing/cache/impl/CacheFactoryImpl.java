/*
 * Keeps vehicle-type lookups in two cluster-wide Hazelcast maps, one from name to code and one
 * from code to name. They are filled from the meta store when the bean is constructed and again on
 * refreshCache. Prime locations are held per instance instead: they are fetched from vehicle
 * tracking on the first getPrimeLocationMap call and dropped by refreshCache, so the next call
 * reloads them. The vehicle-type getters return the live Hazelcast maps, so they see whatever any
 * cluster member last wrote.
 */
package com.dortavik.prime.billing.cache.impl;

import com.hazelcast.core.HazelcastInstance;
import com.dortavik.finance.dto.PrimeLocationResponseDTO;
import com.dortavik.finance.response.Response;
import com.dortavik.meta.dtos.VehicleTypeDTO;
import com.dortavik.prime.billing.cache.ICacheFactory;
import com.dortavik.prime.billing.client.MetaStoreClient;
import com.dortavik.prime.billing.client.VehicleTrackingClient;
import com.dortavik.prime.billing.config.HazelcastConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CacheFactoryImpl implements ICacheFactory {

  private static final Logger log = LoggerFactory.getLogger(CacheFactoryImpl.class);

  @Autowired
  private HazelcastInstance hazelcastInstance;

  @Autowired
  private MetaStoreClient metaStoreClient;

  @Autowired
  private VehicleTrackingClient vehicleTrackingClient;

  /**
   * Loaded from vehicle tracking on first use; refreshCache drops it.
   */
  private volatile Map<String, PrimeLocationResponseDTO> primeLocationMap;

  /**
   * Runs once after injection, and a failing meta-store call here fails bean creation. When the
   * response or its list is null, both maps keep their current entries.
   */
  @PostConstruct
  public void init() {
    log.info("Populating VehicleType Maps...");
    Map<String, String> vehicleTypesNamesMap =
        hazelcastInstance.getMap(HazelcastConfig.VEHICLETYPE_NAME_MAP);
    Map<String, String> vehicleTypeCodesMap =
        hazelcastInstance.getMap(HazelcastConfig.VEHICLETYPE_CODE_MAP);
    Response<List<VehicleTypeDTO>> vehicleResponse = metaStoreClient.get();
    if (vehicleResponse!= null && vehicleResponse.getResponse() != null) {
      List<VehicleTypeDTO> vehicleTypeDTOs = vehicleResponse.getResponse();
      // Reloads when the entries differ from the fetched list; entries for dropped types are
      // removed before the fetched ones are written.
      Map<String, String> names = buildVehicleTypesNamesMap(vehicleTypeDTOs);
      if (!names.equals(vehicleTypesNamesMap)) {
        // Stale keys are collected into a list first so the removals do not run while the key set
        // is being streamed. Example: cached {A=1, B=2} and fetched {A=1, C=3} remove B, then
        // write A and C.
        vehicleTypesNamesMap.keySet().stream().filter(key -> !names.containsKey(key))
            .collect(Collectors.toList()).forEach(vehicleTypesNamesMap::remove);
        vehicleTypesNamesMap.putAll(names);
      }
      Map<String, String> codes = buildVehicleTypesCodesMap(vehicleTypeDTOs);
      // Same reconcile as above, for the code-to-name map.
      if (!codes.equals(vehicleTypeCodesMap)) {
        vehicleTypeCodesMap.keySet().stream().filter(key -> !codes.containsKey(key))
            .collect(Collectors.toList()).forEach(vehicleTypeCodesMap::remove);
        vehicleTypeCodesMap.putAll(codes);
      }
    }
    log.info("Populated Cache Factory");
  }

  @Override
  public void refreshCache() {
    // Cleared before init, so the next getPrimeLocationMap call fetches the locations again even
    // if init throws.
    primeLocationMap = null;
    init();
  }

  private Map<String, String> buildVehicleTypesNamesMap(List<VehicleTypeDTO> vehicleTypeDTOList) {
    // Collectors.toMap throws IllegalStateException when two fetched types share a name, which
    // aborts init before either map is touched.
    return vehicleTypeDTOList.stream().collect(Collectors.toMap(VehicleTypeDTO::getName,
        VehicleTypeDTO::getCode));
  }

  private Map<String, String> buildVehicleTypesCodesMap(List<VehicleTypeDTO> vehicleTypeDTOList) {
    // Two types with the same code make toMap throw here, after the names map may already have
    // been written.
    return vehicleTypeDTOList.stream().collect(Collectors.toMap(VehicleTypeDTO::getCode,
        VehicleTypeDTO::getName));
  }

  @Override
  public Map<String, String> getVehicleTypesNamesMap() {
    return hazelcastInstance.getMap(HazelcastConfig.VEHICLETYPE_NAME_MAP);
  }

  @Override
  public Map<String, String> getVehicleTypesCodesMap() {
    return hazelcastInstance.getMap(HazelcastConfig.VEHICLETYPE_CODE_MAP);

  }

  @Override
  public Map<String, PrimeLocationResponseDTO> getPrimeLocationMap() {
    // Read once into a local so the null check and the return see the same reference. Two threads
    // arriving together may both fetch, and the last assignment wins.
    Map<String, PrimeLocationResponseDTO> locations = primeLocationMap;
    if (locations == null) {
      List<PrimeLocationResponseDTO> locationList = vehicleTrackingClient.getLocations();
      // A later entry with the same code replaces an earlier one.
      locations = locationList == null ? Collections.emptyMap() : Collections.unmodifiableMap(
          locationList.stream().collect(Collectors.toMap(PrimeLocationResponseDTO::getCode,
              Function.identity(), (first, second) -> second)));
      // A null answer caches the empty map as well, so vehicle tracking is not asked again until
      // refreshCache.
      primeLocationMap = locations;
    }
    return locations;
  }
}
