/*
 * Spring Data JPA repository for sectional cpt rows. It looks them up by vnt id or line-haul trip
 * id, with or without an isActive filter.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.SectionalCpt;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SectionalCptRepository extends JpaRepository<SectionalCpt, Long> {
  /**
   * Ignores isActive, unlike the finders that take a flag.
   */
  List<SectionalCpt> findByVntIdIn(Collection<Long> vntIds);

  List<SectionalCpt> findByLineHaulTripId(Long lineHaulTripId);

  List<SectionalCpt> findByLineHaulTripIdAndIsActive(Long lineHaulTripId, Boolean isActive);

  /**
   * Returns null when nothing matches. Spring Data throws if more than one row matches.
   */
  SectionalCpt findByVntIdAndIsActive(Long vntId, Boolean isActive);

}
