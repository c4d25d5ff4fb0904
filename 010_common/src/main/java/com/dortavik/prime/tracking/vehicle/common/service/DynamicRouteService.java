/*
 * Declares route building over vehicle node trackings: producing trackings for a linehaul trip,
 * inserting fuel nodes into a tracking list from VehicleFillingSop records, and a String-list
 * result for one tracking id.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleFillingSop;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;

import java.util.List;

public interface DynamicRouteService {
  List<String> testDynamicRoute(Long vehicleNodeTrackingId);

  List<VehicleNodeTracking> getVehicleNodeTrackingsV2(LineHaulTrip lineHaulTrip);

  List<VehicleNodeTracking> insertFuelNodes(
      List<VehicleNodeTracking> vehicleNodeTrackings, List<VehicleFillingSop> fillingSops);
}
