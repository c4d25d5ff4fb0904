/*
 * Turns a journey validation request DTO into an entity through its constructor, saves it and
 * returns the stored result.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.vehicle.common.dto.VehicleJourneyValidationRequestDTO;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleJourneyValidation;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleJourneyValidationMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleJourneyValidationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VehicleJourneyValidationServiceImpl implements VehicleJourneyValidationService {

  @Autowired VehicleJourneyValidationMySqlRepository vehicleJourneyValidationMySqlRepository;

  @Override
  public VehicleJourneyValidation addVehicleJourneyValidation(
      VehicleJourneyValidationRequestDTO vehicleJourneyValidationRequestDTO) {

    VehicleJourneyValidation vehicleJourneyValidation =
        new VehicleJourneyValidation(vehicleJourneyValidationRequestDTO);

    // The caller gets the object returned by save, not the one built above, so values set while
    // saving are included.
    vehicleJourneyValidation = vehicleJourneyValidationMySqlRepository.save(vehicleJourneyValidation);

    return vehicleJourneyValidation;
  }
}
