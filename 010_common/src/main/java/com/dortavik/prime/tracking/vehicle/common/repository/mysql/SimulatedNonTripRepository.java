/*
 * Spring Data JPA repository for simulated non-trip rows. They are read per simulation run and
 * simulation type.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.simulation.SimulationType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.SimulatedNonTrip;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SimulatedNonTripRepository extends JpaRepository<SimulatedNonTrip, Long> {

  /**
   * Both the run id and the simulation type must match.
   */
  List<SimulatedNonTrip> findByRunIdAndSimulationType(
      Long runId, SimulationType simulationType);

}
