/*
 * Spring Data JPA repository for VehicleJourneyValidation rows, adding nothing beyond the
 * inherited CRUD methods.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.VehicleJourneyValidation;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VehicleJourneyValidationMySqlRepository
    extends JpaRepository<VehicleJourneyValidation, Long> {
}
