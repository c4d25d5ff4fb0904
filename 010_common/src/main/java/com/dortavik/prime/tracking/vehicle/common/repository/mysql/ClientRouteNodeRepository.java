/*
 * Spring Data repository for client route nodes. It returns the active nodes of one route in
 * sequence, the active nodes of several routes, and, through a JPQL join on clientWarehouseId, the
 * client warehouses those nodes point at, also in sequence.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.ClientRouteNode;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ClientRouteNodeRepository extends JpaRepository<ClientRouteNode, Long> {

  /**
   * Sequence ascending, inactive nodes skipped; an unknown route gives an empty list.
   */
  List<ClientRouteNode> findByClientRouteIdAndIsActiveTrueOrderBySequence(Long clientRouteId);

  /**
   * No ordering is requested, so nodes of different routes come back interleaved in whatever order
   * the database returns.
   */
  List<ClientRouteNode> findByClientRouteIdInAndIsActiveIsTrue(List<Long> clientRouteIds);

  /**
   * The warehouses of the route's nodes, in node sequence.
   */
  @Query("select cw from ClientRouteNode crn, ClientWarehouse cw where cw.id = crn.clientWarehouseId"
      + " and crn.clientRouteId = :clientRouteId and crn.isActive = true order by crn.sequence asc")
  List<ClientWarehouse> findByClientRouteIdOrderBySequenceAsc(@Param("clientRouteId") Long clientRouteId);
}
