/*
 * Registers the vehicle-trip mapping service as a Spring bean holding an injected repository; the
 * class defines no methods.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleTripMappingMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleTripMappingService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VehicleTripMappingServiceImpl implements VehicleTripMappingService {

  @Autowired VehicleTripMappingMySqlRepository vehicleTripMappingMySqlRepository;
}
