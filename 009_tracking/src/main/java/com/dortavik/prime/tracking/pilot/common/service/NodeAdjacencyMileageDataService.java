/*
 * Declares mileage figures for a route between two typed nodes, keyed also by vehicle type and
 * commodity nature.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;

public interface NodeAdjacencyMileageDataService {

  /**
   * Uses the same keys as getMileageValue plus a mileage figure to be rated.
   */
  Double getMileageRating(String vehicleType, CommodityNature commodityNature, NodeType sourceType,
      Long sourceId, NodeType destinationType, Long destinationId, Double mileage);

  Double getMileageValue(String vehicleType, CommodityNature commodityNature, NodeType sourceType,
      Long sourceId, NodeType destinationType, Long destinationId);
}
