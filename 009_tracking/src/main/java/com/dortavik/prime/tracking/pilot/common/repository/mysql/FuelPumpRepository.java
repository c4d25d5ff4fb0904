/*
 * Spring Data repository for FuelPump with Long ids, offering only the inherited JpaRepository
 * operations.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.FuelPump;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FuelPumpRepository extends JpaRepository<FuelPump, Long> {

}
