/*
 * Spring Data repository for trip overrides keyed by trip id; the derived query names filter on
 * trip id and, where named, on the isActive flag being true.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.TdsTripOverride;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TdsTripOverrideRepository extends JpaRepository<TdsTripOverride, Long> {

  /**
   * Only active overrides are returned.
   */
  List<TdsTripOverride> findByTripIdInAndIsActiveIsTrue(List<Long> tripIds);

  /**
   * Returns null when no row matches and, unlike the next method, also returns inactive overrides.
   */
  TdsTripOverride findByTripId(final Long tripId);

  TdsTripOverride findByTripIdAndIsActiveIsTrue(final Long tripId);
}
