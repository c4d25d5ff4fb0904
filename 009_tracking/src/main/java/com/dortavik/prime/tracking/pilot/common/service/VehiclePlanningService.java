package com.dortavik.prime.tracking.pilot.common.service;

/**
 * The vehicle planning service, implemented by VehiclePlanningServiceImpl.
 */
public interface VehiclePlanningService {
  void updateLineHaulTripStatus(Long lhtId, String tripStatus);
}
