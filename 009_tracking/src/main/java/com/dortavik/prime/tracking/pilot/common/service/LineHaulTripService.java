/*
 * Declares one lookup: the latest trip details for a vehicle, found by its vehicle number.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.trip.LatestTripDetailsForVehicleDto;

public interface LineHaulTripService {

  LatestTripDetailsForVehicleDto getLatestTripDetailsForVehicle(String vehicleNumber);
}
