package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;

import java.util.List;

/**
 * The pitstops of a route, in route order.
 */
public interface RouteNodeService {

  List<Hub> findByRouteIdOrderBySequenceAsc(Long routeId);

  Hub getFirstHub(Long routeId);

  Hub getLastHub(Long routeId);
}
