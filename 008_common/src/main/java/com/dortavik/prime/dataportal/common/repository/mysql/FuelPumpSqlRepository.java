/*
 * Spring Data JPA repository for FuelPump rows, with lookups by site code split on whether the OU
 * code is set.
 */
package com.dortavik.prime.dataportal.common.repository.mysql;

import com.dortavik.prime.dataportal.common.models.FuelPump;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FuelPumpSqlRepository extends JpaRepository<FuelPump, Integer> {

  FuelPump findBySiteCodeAndOuCodeIsNull(String siteCode);

  List<FuelPump> findBySiteCodeAndOuCodeIsNotNull(String siteCode);

  List<FuelPump> findBySiteCode(String siteCode);

  /**
   * This takes a Long id, so it is a separate method from the inherited findById that takes an
   * Integer.
   */
  Optional<FuelPump> findById(Long id);
}
