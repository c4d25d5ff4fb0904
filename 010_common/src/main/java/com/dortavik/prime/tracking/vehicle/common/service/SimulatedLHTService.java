/*
 * Declares lookups for SimulatedLineHaulTrip records: a batch fetch by trip ids, and the trip a
 * vehicle runs after a given journey.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.SimulatedLineHaulTrip;

import java.util.List;

public interface SimulatedLHTService {

  List<SimulatedLineHaulTrip> getSimulatedLineHaulTrips(List<Long> simulatedTripIds);

  SimulatedLineHaulTrip getNextTripForVehicle(String vehicleNumber, JourneyType journeyType, Long journeyId);
}
