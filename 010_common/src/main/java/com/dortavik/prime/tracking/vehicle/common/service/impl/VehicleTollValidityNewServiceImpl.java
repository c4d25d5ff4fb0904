/*
 * Returns a vehicle's toll validity records between two hubs by passing the arguments straight to
 * the MySQL repository's derived query, with active flag 1.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleTollValidity;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleTollValidityNewMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleTollValidityNewService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VehicleTollValidityNewServiceImpl implements VehicleTollValidityNewService {
	
	@Autowired
	VehicleTollValidityNewMySqlRepository vehicleTollValidityNewMySqlRepository;
	
	@Override
	public List<VehicleTollValidity> getAllPaidForVehicleNumberAndSourceAndDestinationHub(String vehicleNumber,String sourceHubCode, String destinationHubCode){
		return vehicleTollValidityNewMySqlRepository.findAllByVehicleNumberAndSourceHubCodeAndDestinationHubCodeAndIsActive(vehicleNumber,sourceHubCode,destinationHubCode,1);
	}

}
