/*
 * Implements SimulatedVehicleService by delegating to VehicleRepository, with no filtering or
 * transformation beyond the repository query.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.common.model.Vehicle;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleRepository;
import com.dortavik.prime.tracking.vehicle.common.service.SimulatedVehicleService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SimulatedVehicleServiceImpl implements SimulatedVehicleService {

  @Autowired
  VehicleRepository vehicleRepository;

  @Override
  public List<Vehicle> getAllVehicles() {
    // Only vehicles flagged active are returned, even though the method is named getAllVehicles.
    return vehicleRepository.findByIsActiveIsTrue();
  }
}
