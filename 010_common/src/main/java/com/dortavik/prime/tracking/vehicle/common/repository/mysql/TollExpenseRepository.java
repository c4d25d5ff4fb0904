package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.TollExpense;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TollExpenseRepository extends JpaRepository<TollExpense, Long> {
  /**
   * Derived query that returns only active rows. The vehicle type is matched as a string, and
   * callers pass the enum name.
   */
  List<TollExpense> findBySourceHubCodeAndDestinationHubCodeAndVehicleTypeAndIsActiveIsTrue(
      String sourceHubCode, String destinationHubCode, String vehicleType);
  /**
   * Same filter as above, narrowed to a single route name.
   */
  List<TollExpense> findBySourceHubCodeAndDestinationHubCodeAndRouteNameAndVehicleTypeAndIsActiveIsTrue(
      String sourceHubCode, String destinationHubCode, String routeName, VehicleType vehicleType);
}
