/*
 * Declares one operation that refreshes stop ETAs for running vehicle trips.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

public interface VehicleTrackingNodeEtaUpdateService {

  void updateEtaForNodes();

}
