/*
 * Fetches a single commodity by id, returning null when none exists.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.Commodity;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.CommodityMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.service.CommodityService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommodityServiceImpl implements CommodityService {


    @Autowired
    private CommodityMySqlRepository commodityMySqlRepository;

    @Override
    public Commodity getCommodity(Long id) {
        // The Optional from findById is unwrapped to null, so callers must null-check the result.
        return commodityMySqlRepository.findById(id).orElse(null);
    }


}
