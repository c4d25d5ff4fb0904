/*
 * Service contract returning a vehicle's active toll validity records between a source and a
 * destination hub.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleTollValidity;

import java.util.List;

public interface VehicleTollValidityNewService {
	List<VehicleTollValidity> getAllPaidForVehicleNumberAndSourceAndDestinationHub(String vehicleNumber, String sourceHubCode, String destinationHubCode);
}
