package com.dortavik.prime.tracking.vehicle.common.repository.redis;

import com.dortavik.prime.tracking.pilot.common.repository.redis.AbstractRedisRepository;
import com.dortavik.prime.tracking.vehicle.common.model.redis.VehicleInfo;

import org.springframework.stereotype.Repository;

/**
 * The live VehicleInfo cache in Redis: current, planned and closed infos under string keys.
 */
@Repository
public class VehicleInfoRedisRepository extends AbstractRedisRepository<VehicleInfo, String> {
}
