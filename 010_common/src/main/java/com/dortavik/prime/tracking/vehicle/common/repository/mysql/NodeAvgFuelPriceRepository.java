/*
 * Spring Data derives the queries for active price rows from these method names.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.NodeAvgFuelPrice;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NodeAvgFuelPriceRepository extends JpaRepository<NodeAvgFuelPrice, Long> {
  /**
   * Loads the active rows for one vehicle type across several nodes in a single IN query.
   */
  List<NodeAvgFuelPrice> findByVehicleTypeAndNodeIdInAndIsActiveIsTrue(String vehicleType, List<Long> nodeIds);

  /**
   * Returns null when no active row matches, and throws if more than one does.
   */
  NodeAvgFuelPrice findByVehicleTypeAndNodeIdAndIsActiveIsTrue(String vehicleType, Long nodeId);
}
