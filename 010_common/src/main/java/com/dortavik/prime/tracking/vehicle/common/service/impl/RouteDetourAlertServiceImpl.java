/*
 * Stores route detour alerts and reads the active ones for a set of journeys, passing each call
 * straight to the repository.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.RouteDetourAlert;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.RouteDetourAlertRepository;
import com.dortavik.prime.tracking.vehicle.common.service.RouteDetourAlertService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RouteDetourAlertServiceImpl implements RouteDetourAlertService {

  @Autowired private RouteDetourAlertRepository routeDetourAlertRepository;

  @Override
  public RouteDetourAlert save(RouteDetourAlert routeDetourAlert) {
    return routeDetourAlertRepository.save(routeDetourAlert);
  }

  @Override
  public List<RouteDetourAlert> save(List<RouteDetourAlert> routeDetourAlerts) {
    return routeDetourAlertRepository.saveAll(routeDetourAlerts);
  }

  @Override
  public List<RouteDetourAlert> getByJourneyIds(List<Long> journeyIds) {
    // Only rows flagged active are returned, and journeys with no alerts add nothing to the list.
    return routeDetourAlertRepository.findByJourneyIdInAndIsActiveIsTrue(journeyIds);
  }
}
