package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.ClientRoute;

import java.util.List;
import java.util.Map;

/**
 * Only reads ClientRoute data; no method here writes.
 */
public interface ClientRouteService {

  /**
   * Returns ClientRoute with the given id
   */
  ClientRoute getClientRoute(Long clientRouteId);

  /**
   * Returns endClientWarehouse name for the given clientRouteId
   *
   * @return endClientWarehouse
   */
  String getEndClientWarehouseName(Long clientRouteId);

  /**
   * Returns all ClientRoutes for given client id
   */
  List<ClientRoute> getByClientId(Long clientId);

  /**
   * Returns Map of clientRouteId to ClientRoute for the list of given clientRouteIds
   */
  Map<Long, ClientRoute> getClientRoutes(List<Long> clientRouteIds);
}
