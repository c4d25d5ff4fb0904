package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.TollExpense;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TollExpenseRepository extends JpaRepository<TollExpense, Long> {
  /**
   * Derived query for the rows with the given active flag (1: active). The vehicle type is
   * matched as the enum, as the entity maps it.
   */
  List<TollExpense> findBySourceHubCodeAndDestinationHubCodeAndVehicleTypeAndIsActive(
      String sourceHubCode, String destinationHubCode, VehicleType vehicleType, int isActive);
  /**
   * Same filter as above, narrowed to a single route name.
   */
  List<TollExpense> findBySourceHubCodeAndDestinationHubCodeAndRouteNameAndVehicleTypeAndIsActive(
      String sourceHubCode, String destinationHubCode, String routeName, VehicleType vehicleType,
      int isActive);
}
