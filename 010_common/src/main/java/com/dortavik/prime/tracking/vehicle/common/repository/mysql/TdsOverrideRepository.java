/*
 * Spring Data JPA repository for overrides keyed by tracking id, deriving queries from method
 * names.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.TdsOverride;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TdsOverrideRepository extends JpaRepository<TdsOverride, Long> {
  /**
   * Batch lookup for many ids; only rows whose isActive is true are returned.
   */
  List<TdsOverride> findByVehicleNodeTrackingIdInAndIsActiveIsTrue(List<Long> vehicleNodeTrackingIds);
  /**
   * Single lookup; gives null when no active row matches the id.
   */
  TdsOverride findByVehicleNodeTrackingIdAndIsActiveIsTrue(Long vehicleNodeTrackingId);
}
