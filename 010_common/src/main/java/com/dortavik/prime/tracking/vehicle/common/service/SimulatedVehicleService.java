/*
 * Declares a single lookup that lists Vehicle records.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.common.model.Vehicle;

import java.util.List;

public interface SimulatedVehicleService {

  List<Vehicle> getAllVehicles();
}
