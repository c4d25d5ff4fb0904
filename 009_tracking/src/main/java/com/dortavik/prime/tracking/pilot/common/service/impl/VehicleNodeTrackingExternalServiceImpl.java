/*
 * Fetches vehicle node tracking records from the vehicle service by POSTing the request DTO to its
 * get-all endpoint through a constructor-injected PrimeRestClient. The reply is decoded as a map
 * from Long to lists of VehicleNodeTracking, and the base URL comes from vehicle.internalurl. Any
 * exception or null reply yields an empty map, so callers never receive null.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.dto.VehicleTrackingRequestDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleNodeTracking;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Slf4j
@Service
public class VehicleNodeTrackingExternalServiceImpl implements VehicleNodeTrackingExternalService {

  private final PrimeRestClient primeRestClient;

  @Value("${vehicle.internalurl}")
  public String VEHICLE_BASE_URL;

  @ConstructorProperties("primeRestClient")
  @Autowired
  public VehicleNodeTrackingExternalServiceImpl(final PrimeRestClient primeRestClient) {
    this.primeRestClient = primeRestClient;
  }

  @Override
  public Map<Long, List<VehicleNodeTracking>> getVehicleNodeList(VehicleTrackingRequestDTO vehicleTrackingRequestDTO) {
    try {
      log.info("vehicleTrackingRequestDto {}", vehicleTrackingRequestDTO);
      String url = VEHICLE_BASE_URL + "internal/vehicle-node-tracking/get-all";
      // The anonymous subclass preserves the nested generic type so the client can decode the map
      // of lists.
      ParameterizedTypeReference<Map<Long, List<VehicleNodeTracking>>> typeReference =
          new ParameterizedTypeReference<Map<Long, List<VehicleNodeTracking>>>() {
          };
      Map<Long, List<VehicleNodeTracking>> responseEntity = primeRestClient.post(url, null, vehicleTrackingRequestDTO,
          typeReference, false, true);
      log.info("Vehicle node tracking list response is {}", responseEntity);
      // StringUtils.isEmpty on an Object is true only for null or an empty string, so here it acts
      // as a null check. An empty map from the service passes and is returned as is.
      if (!StringUtils.isEmpty(responseEntity)) {
        return responseEntity;
      } else {
        return Collections.emptyMap();
      }
    } catch (Exception e) {
      log.error("error while getting Vehicle node tracking list", e);
    }
    // This is reached only after an exception. Collections.emptyMap is immutable, so callers must
    // not add to the result.
    return Collections.emptyMap();
  }
}
