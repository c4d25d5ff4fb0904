/*
 * Looks up routes by id through the repository and caches the results in primeCache, keyed by the
 * method name and the route id.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Route;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.RouteRepository;
import com.dortavik.prime.tracking.pilot.common.service.RouteService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class RouteServiceImpl implements RouteService {

  @Autowired
  RouteRepository routeRepository;

  /**
   * Spring evaluates #result against the value inside the Optional, so an empty lookup is not
   * cached and is retried on the next call.
   */
  @Override
  @Cacheable(value = "primeCache", key = "{#root.methodName, #routeId}", unless = "#result == null")
  public Optional<Route> getRouteById(final Long routeId) {
    return routeRepository.findById(routeId);
  }
}
