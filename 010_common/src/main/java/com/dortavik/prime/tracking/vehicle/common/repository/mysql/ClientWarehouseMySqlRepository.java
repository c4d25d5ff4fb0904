package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import org.springframework.data.repository.query.Param;
import org.springframework.data.jpa.repository.Query;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Named apart from the pilot tracking core's repository of the same name, so both can be scanned.
 */
@Repository("vehicleClientWarehouseMySqlRepository")
public interface ClientWarehouseMySqlRepository extends JpaRepository<ClientWarehouse, Long> {

  /**
   * Returns null when no row has this id or it is inactive.
   */
  ClientWarehouse findByIdAndIsActiveIsTrue(Long id);

  /**
   * Name of the end warehouse of the client route.
   */
  @Query(value = "select cwh.name from client_route cr join Client_Ware_House cwh on cwh.id = cr.end_point_id"
      + " where cr.id = :clientRouteId", nativeQuery = true)
  String getTripDestination(@Param("clientRouteId") Long clientRouteId);
}
