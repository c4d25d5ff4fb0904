package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.TdsTripOverride;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TdsTripOverrideRepository extends JpaRepository<TdsTripOverride, Long> {

  /**
   * The argument is matched against trip ids despite its name; only active overrides are returned.
   */
  List<TdsTripOverride> findByTripIdInAndIsActiveIsTrue(List<Long> trackingIds);

  TdsTripOverride findByTripId(final Long tripId);

  /**
   * Returns null when the trip has no active override.
   */
  TdsTripOverride findByTripIdAndIsActiveIsTrue(final Long tripId);
}
