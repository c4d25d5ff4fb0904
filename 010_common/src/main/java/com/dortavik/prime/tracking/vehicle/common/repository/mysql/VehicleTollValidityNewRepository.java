/*
 * Spring Data JPA repository for VehicleTollValidity keyed by a Long id, with only the inherited
 * CRUD methods.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleTollValidity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VehicleTollValidityNewRepository extends JpaRepository<VehicleTollValidity, Long>  {

}
