/*
 * Spring Data queries that load VehiclePlanning rows, each filtered by the isActive value the
 * caller passes.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehiclePlanning;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VehiclePlanningRepository extends JpaRepository<VehiclePlanning, Long> {

  /**
   * Between includes both ends, and clientCodes becomes an IN list; all five conditions are joined
   * with AND.
   */
  List<VehiclePlanning> findByUpdatedTimeBetweenAndStatusAndClientCodeInAndIsActive(
      Date updatedTimeStart, Date updatedTimeEnd, String status, List<String> clientCodes,
      int isActive);

  List<VehiclePlanning> findByIdInAndIsActive(List<Long> ids, int isActive);

  VehiclePlanning findByIdAndIsActive(Long id, int isActive);

}
