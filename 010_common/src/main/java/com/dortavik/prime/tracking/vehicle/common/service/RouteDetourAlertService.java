/*
 * Declares saving route detour alerts, singly or in bulk, and fetching them for a list of journey
 * ids.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.RouteDetourAlert;

import java.util.List;

public interface RouteDetourAlertService {

  RouteDetourAlert save(RouteDetourAlert routeDetourAlert);

  List<RouteDetourAlert> save(List<RouteDetourAlert> routeDetourAlerts);

  List<RouteDetourAlert> getByJourneyIds(List<Long> value);
}
