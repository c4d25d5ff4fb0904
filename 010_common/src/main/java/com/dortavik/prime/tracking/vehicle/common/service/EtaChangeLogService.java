/*
 * Declares one operation that logs ETA changes from a list of previous node trackings.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;

import java.util.List;

public interface EtaChangeLogService {
  void logEtaChange(List<VehicleNodeTracking> previousVNTs);
}
