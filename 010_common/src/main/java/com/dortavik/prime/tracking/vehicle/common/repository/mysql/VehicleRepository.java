/*
 * Spring Data JPA repository for Vehicle entities with String ids, adding queries restricted to
 * active vehicles.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.common.model.Vehicle;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface VehicleRepository extends JpaRepository<Vehicle, String>,
    JpaSpecificationExecutor<Vehicle> {
  List<Vehicle> findByIsActiveIsTrue();

  /**
   * Returns null when nothing matches; several active matches make Spring Data throw.
   */
  Vehicle findByVehicleNumberAndIsActiveIsTrue(String vehicleNumber);
}
