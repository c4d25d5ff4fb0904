/*
 * Spring Data JPA repository for region polygons. It returns active polygons, optionally filtered
 * by id and by whether no-entry is enabled.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.RegionPolygon;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RegionPolygonRepository extends JpaRepository<RegionPolygon, Long> {

  List<RegionPolygon> findByIsActiveIsTrueAndNoEntryEnabledIsTrue();
  
  List<RegionPolygon> findByIsActiveIsTrue();

  /**
   * This finder and the next split the given ids by the no-entry flag. An id that is inactive
   * shows up in neither result.
   */
  List<RegionPolygon> findByIdInAndIsActiveIsTrueAndNoEntryEnabledIsTrue(List<Long> nodeIds);

  List<RegionPolygon> findByIdInAndIsActiveIsTrueAndNoEntryEnabledIsFalse(List<Long> nodeIds);
}
