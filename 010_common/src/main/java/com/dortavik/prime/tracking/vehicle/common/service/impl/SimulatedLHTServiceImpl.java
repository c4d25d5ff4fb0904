/*
 * Implements the SimulatedLHTService lookups on top of SimulatedLineHaulTripRepository. Batch
 * fetches return only active trips. The next-trip lookup takes the current trip's placement
 * timestamp in milliseconds and uses it as the reference point for finding the vehicle's following
 * trip.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.SimulatedLineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.SimulatedLineHaulTripRepository;
import com.dortavik.prime.tracking.vehicle.common.service.SimulatedLHTService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SimulatedLHTServiceImpl implements SimulatedLHTService {

  @Autowired
  SimulatedLineHaulTripRepository simulatedLineHaulTripRepository;

  @Override
  public List<SimulatedLineHaulTrip> getSimulatedLineHaulTrips(List<Long> simulatedTripIds) {
    List<SimulatedLineHaulTrip> simulatedLineHaulTrips = new ArrayList<>();
    // A null or empty id list returns a new empty mutable list without querying the repository.
    if(CollectionUtils.isEmpty(simulatedTripIds)){
      return simulatedLineHaulTrips;
    }
    return simulatedLineHaulTripRepository.findByIdInAndIsActiveIsTrue(simulatedTripIds);
  }

  @Override
  public SimulatedLineHaulTrip getNextTripForVehicle(String vehicleNumber, JourneyType journeyType,
      Long journeyId) {
    // The current trip is loaded by journeyId alone. Its placement time, converted to epoch
    // milliseconds, is passed with the vehicle number to getNextTrip, which picks the following
    // trip.
    SimulatedLineHaulTrip currentTrip = simulatedLineHaulTripRepository.findById(journeyId).orElse(null);
    SimulatedLineHaulTrip nextTrip = simulatedLineHaulTripRepository.getNextTrip(vehicleNumber,
        currentTrip.getPlacementTimestamp().getMillis());
    return nextTrip;
  }

}
