/*
 * Declares a single no-argument job that refreshes trips' next node.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

public interface TripNextNodeService {

  void updateTripNextNode();
}
