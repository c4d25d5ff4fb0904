/*
 * Spring Data repository for client routes: a client's active routes and routes by id list.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.ClientRoute;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClientRouteRepository extends JpaRepository<ClientRoute, Long> {

  List<ClientRoute> findByClientIdAndIsActiveIsTrue(Long clientId);

  /**
   * Unlike the client lookup, this one returns inactive routes too.
   */
  List<ClientRoute> findByIdIn(List<Long> ids);
}
