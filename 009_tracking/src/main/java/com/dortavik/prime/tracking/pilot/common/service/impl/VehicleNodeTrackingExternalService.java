/*
 * Defines how callers fetch vehicle node tracking records for one request, grouped under Long keys
 * into lists.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.dto.VehicleTrackingRequestDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleNodeTracking;

import java.util.List;
import java.util.Map;

public interface VehicleNodeTrackingExternalService {

   Map<Long, List<VehicleNodeTracking>> getVehicleNodeList(VehicleTrackingRequestDTO vehicleTrackingRequestDTO);

}
