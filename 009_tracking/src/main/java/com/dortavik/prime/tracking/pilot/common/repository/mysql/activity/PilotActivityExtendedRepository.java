/*
 * Spring Data JPA repository for PilotActivityExtended rows with Long ids, read by pilot activity
 * id or by pilot and vehicle type.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.activity;

import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityExtended;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface PilotActivityExtendedRepository
    extends JpaRepository<PilotActivityExtended, Long> {

  /**
   * Derived single-result lookup: gives null when no active row matches and fails when several do.
   */
  PilotActivityExtended findByPilotActivityIdAndIsActiveTrue(Long pilotActivityId);

  /**
   * Returns up to ten active rows that have both actual mileage and actual distance set, newest
   * last_updated_timestamp first; the query computes no average itself.
   */
  @Query(value = "select pae.* from pilot_activity_extended pae"
      + " where pae.pilot_id = ?1 and pae.vehicle_type = ?2"
      + " and pae.actual_mileage is not null"
      + " and pae.actual_distance is not null"
      + " and pae.is_active = 1"
      + " order by pae.last_updated_timestamp"
      + " desc limit 10", nativeQuery = true)
  List<PilotActivityExtended> getAverageMileageByPilotIdAndVehicleType(Long pilotId,
      String vehicleType);

  List<PilotActivityExtended> findByPilotActivityIdInAndIsActiveTrue(List<Long> pilotActivityIds);
}
