/*
 * Builds a templated GET url and passes start, end, runId, simulationType and laneId to the rest
 * client in the order their placeholders appear. A null body or any exception becomes an empty
 * list, so callers cannot tell a failed call from a run without trackings.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.impl;

import com.dortavik.prime.tracking.common.service.SimulatedVNTService;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.simulation.SimulationType;
import com.dortavik.prime.tracking.pilot.common.restclient.IPrimeRestClient;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;

/**
 * Simulated trackings are kept by the vehicle service (vehicle.internalurl); this asks it for
 * those of one run in an etd window. A failed call gives no trackings.
 */
@Slf4j
@Service
public class SimulatedVNTServiceImpl implements SimulatedVNTService {

  @Value("${vehicle.internalurl}")
  private String vehicleInternalUrl;

  @Autowired private IPrimeRestClient primeRestClient;

  @Override
  public List<CustomVehicleNodeTrackingDto> getCustomVehicleNodeTrackingBetween(Long start,
      Long end, Long laneId, String runId, SimulationType simulationType) {
    // The laneId placeholder is added only when a lane is given; it comes last in the url, so its
    // value can be passed last either way.
    String url = vehicleInternalUrl + "/internal/simulated-trackings?start={start}&end={end}"
        + "&runId={runId}&simulationType={simulationType}"
        + (null != laneId ? "&laneId={laneId}" : "");
    try {
      List<CustomVehicleNodeTrackingDto> trackings = primeRestClient.get(url, null,
          new ParameterizedTypeReference<List<CustomVehicleNodeTrackingDto>>() {}, false, false,
          start, end, runId, simulationType, laneId);
      // Callers receive an empty list instead of null.
      return null != trackings ? trackings : new ArrayList<>();
    } catch (Exception e) {
      log.error("Failed to fetch simulated trackings of run {}", runId, e);
      return new ArrayList<>();
    }
  }
}
