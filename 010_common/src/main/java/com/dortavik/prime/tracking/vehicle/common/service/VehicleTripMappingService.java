/*
 * Empty contract with no methods declared.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

public interface VehicleTripMappingService {
}
