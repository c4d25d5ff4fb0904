/*
 * Declares queries for SimulatedVehicleNodeTracking rows whose ETD falls between start and end,
 * optionally for one lane, returned raw or as CustomVehicleNodeTrackingDto objects.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.SimulatedVehicleNodeTracking;

import java.util.List;

public interface SimulatedVNTService {

  List<SimulatedVehicleNodeTracking> getNodeTrackingsWhereEtdBetween(Long start, Long end, Long laneId);

  List<CustomVehicleNodeTrackingDto> getCustomVehicleNodeTrackingBetween(Long start, Long end, Long laneId);
}
