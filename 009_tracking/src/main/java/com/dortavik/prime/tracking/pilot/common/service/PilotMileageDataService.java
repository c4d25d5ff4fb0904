/*
 * Updates and reads pilot mileage records, with an average mileage lookup narrowed by vehicle
 * type, commodity nature, and the start and end nodes.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotMileageData;

/**
 * The pilot mileage data service, implemented by PilotMileageDataServiceImpl.
 */
public interface PilotMileageDataService {
  /**
   * Void overload without a vehicle type; the other overload returns a PilotMileageData.
   */
  void updatePilotMileageData(Long pilotId);
  PilotMileageData updatePilotMileageData(Long pilotId, String vehicleType);
  Double getPilotAvgMileage(Long pilotId, String vehicleType, CommodityNature commodityNature, NodeType startNodeType, Long startNodeId, NodeType endNodeType, Long endNodeId);
}
