/*
 * Service contract for toll expense lookups between a source and a destination hub: active route
 * rows for a vehicle type, their route names, and a per-toll breakup for one route and vehicle.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.vehicle.common.enums.RouteType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.TollExpense;
import com.dortavik.prime.tracking.vehicle.common.pojo.TollBreakup;

import java.util.List;

public interface TollExpenseService {
  List<TollExpense> getAllRoutesForSourceHubDestinationHubAndVehicleType(String sourceHubCode,
      String destinationHubCode, VehicleType vehicleType);

  /**
   * One name per active row, so a name repeats when several rows share a route.
   */
  List<String> getAllRouteNameList(String sourceHubCode, String destinationHubCode,
      VehicleType vehicleType);
  List<TollBreakup> findTollBreakupForRouteAndVehicle(String sourceHubCode, String destinationHubCode,
      String routeName, String vehicleNumber, RouteType RETURN);
}
