/*
 * Spring Data repository over hub_zone_map rows, with a lookup by hub.
 */
package com.dortavik.prime.tracking.common.repository.mysql;

import com.dortavik.prime.tracking.common.model.HubZoneMap;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HubZoneMapRepository extends JpaRepository<HubZoneMap, Long> {

  /**
   * Null on no match; more than one match throws.
   */
  HubZoneMap findByHubId(Long hubId);
}
