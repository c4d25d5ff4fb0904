/*
 * Declares a single lookup returning a Commodity for a Long id.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.Commodity;

public interface CommodityService {

  Commodity getCommodity(Long originCommodityId);
}
