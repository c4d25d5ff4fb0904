/*
 * Spring Data JPA repository for VehicleTracking rows keyed by BigInteger, with one native lookup
 * of a warehouse id.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.migration;

import com.dortavik.prime.tracking.pilot.common.model.mysql.migration.VehicleTracking;

import java.math.BigInteger;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

@Deprecated
public interface VehicleTrackingRepository extends JpaRepository<VehicleTracking, BigInteger> {

  /**
   * Links a warehouse to a vehicle planning through their shared client route, with the hub and
   * planning filters in the join condition; the method returns null when no row matches.
   */
  @Query(value = "select cwh.id from Client_Ware_House cwh inner join client_route_touch_point_detail crtpd "
      + " on cwh.id = crtpd.cwh_id inner join Vehicle_Planning vp "
      + " on crtpd.client_route_id = vp.client_route_id "
      + " and cwh.hub_id = ?1 and vp.id = ?2 ", nativeQuery = true)
  Long findClientWareHouseIdForMigration(Long hubId, BigInteger vehiclePlanningId);
}
