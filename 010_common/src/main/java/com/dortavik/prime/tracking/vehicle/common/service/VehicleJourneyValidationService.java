/*
 * Service contract that takes a request DTO and returns the resulting VehicleJourneyValidation
 * entity.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.vehicle.common.dto.VehicleJourneyValidationRequestDTO;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleJourneyValidation;

public interface VehicleJourneyValidationService {

  VehicleJourneyValidation addVehicleJourneyValidation(VehicleJourneyValidationRequestDTO vehicleJourneyValidationRequestDTO);
}
