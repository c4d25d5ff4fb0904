/*
 * Handles vehicle events for allocation: a vehicle coming in, arriving, or entering the allocation
 * window, plus changes to a vehicle's trackings.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service;

import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleArrivingEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleInAllocationWindowEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleInEvent;

import org.joda.time.DateTime;

/**
 * The vehicle tracking service, implemented by VehicleTrackingServiceImpl.
 */
public interface VehicleTrackingService {
  void createVehicleInEvent(String vehicleNumber, Long vntId, DateTime executionTimestamp);
  void triggerTrackingChange(String vehicleNumber);
  void handleInEvent(VehicleInEvent event);
  void handleArrivalEvent(VehicleArrivingEvent event);
  void handleEvent(VehicleInAllocationWindowEvent event);
  /**
   * Receives a vehicle's cache object from before and after a change, so both states are at hand
   * to compare.
   */
  void processChange(VehicleCacheObject oldCacheObject, VehicleCacheObject newCacheObject);
}
