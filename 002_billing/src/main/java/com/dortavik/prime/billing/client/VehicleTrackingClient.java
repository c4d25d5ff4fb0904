/*
 * Feign client that fetches every hub location from the vehicle tracking service at
 * vehicle.tracking.feign.url, with AuthorizationFeignClientConfig applied to its requests.
 */
package com.dortavik.prime.billing.client;

import com.dortavik.distributed.config.AuthorizationFeignClientConfig;
import com.dortavik.finance.dto.PrimeLocationResponseDTO;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Component
@FeignClient(
    name = "vehicle-tracking",
    url = "${vehicle.tracking.feign.url}",
    configuration = AuthorizationFeignClientConfig.class)
public interface VehicleTrackingClient {

  /**
   * Returns a bare list rather than a Response wrapper, so callers receive no status envelope to
   * check.
   */
  @RequestMapping(value = "master/location/hub/all", method = RequestMethod.GET)
  List<PrimeLocationResponseDTO> getLocations();
}
