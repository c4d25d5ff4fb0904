/*
 * Declares read-side queries over driving-behaviour data: a default tip for a pilot's largest
 * breach, per-behaviour metrics for one or many activity ids, behaviour DTOs for trips, and trip
 * performance. The variants with no arguments declare InvalidAccessTokenException, so callers must
 * handle that checked exception.
 */
package com.dortavik.prime.tracking.pilot.common.service.drivingBehavior;

import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.prime.tracking.pilot.common.dto.DrivingBehaviourDto;
import com.dortavik.prime.tracking.pilot.common.dto.DrivingBehaviourMetricDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.TripPerformanceDto;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;

import java.util.List;
import java.util.Map;

public interface DrivingBehaviourService {

  String getMaxBreachDefaultTip(Long pilotId);

  Map<DrivingBehavior, DrivingBehaviourMetricDto> getDrivingBehaviourEventsMetricesByPilotActivityId(
      Long pilotActivityId);

  DrivingBehaviourDto getTipOnTripEnd() throws InvalidAccessTokenException;

  Map<Long, Map<DrivingBehavior, DrivingBehaviourMetricDto>> getDrivingBehaviourEventsMetrices(
      List<Long> pilotActivityIds);

  List<DrivingBehaviourDto> getDrivingBehaviorDtos(Long pilotId, List<Long> tripIds);

  TripPerformanceDto getTripPerformance() throws InvalidAccessTokenException;

  TripPerformanceDto getTripPerformance(Long pilotId, Long tripId);
}
