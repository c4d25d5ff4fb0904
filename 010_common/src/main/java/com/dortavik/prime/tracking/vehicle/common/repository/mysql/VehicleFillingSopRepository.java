/*
 * Spring Data repository for VehicleFillingSop rows, giving CRUD by id and two query methods that
 * Spring derives from the method names.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleFillingSop;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface VehicleFillingSopRepository extends CrudRepository<VehicleFillingSop, Long> {
  /**
   * All three arguments are matched by equality and results come back in no guaranteed order; a
   * null argument makes Spring Data match IS NULL instead.
   */
  List<VehicleFillingSop> findByVehicleTypeAndRouteIdAndIsActive(VehicleType vehicleType,
      Long routeId, Boolean isActive);

  List<VehicleFillingSop> findByIsActive(Boolean isActive);
}
