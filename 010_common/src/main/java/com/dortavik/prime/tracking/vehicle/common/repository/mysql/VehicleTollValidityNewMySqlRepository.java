package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleTollValidity;

import java.math.BigInteger;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VehicleTollValidityNewMySqlRepository
						extends JpaRepository<VehicleTollValidity, BigInteger> {
	/**
	 * Derived query for the validity records of one vehicle between two hubs with the given active
	 * flag (1: active). This repository uses a BigInteger id.
	 */
	List<VehicleTollValidity> findAllByVehicleNumberAndSourceHubCodeAndDestinationHubCodeAndIsActive(
			String vehicleNumber, String sourceHubCode, String destinationHubCode, int isActive);
}
