/*
 * Declares fetching a vehicle's mileage by vehicle number for the window between trip start and
 * trip end.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.VehicleMileageDto;

import org.joda.time.DateTime;

public interface SourceMileageApiService {

	VehicleMileageDto getSourceVehicleMileage(String vehicleNumber, DateTime tripStartTime, DateTime tripEndTime);
}
