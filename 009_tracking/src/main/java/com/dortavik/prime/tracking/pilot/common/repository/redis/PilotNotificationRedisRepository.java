/*
 * Redis repository storing Long values under String keys, adding no methods.
 */
package com.dortavik.prime.tracking.pilot.common.repository.redis;

import org.springframework.stereotype.Repository;

@Repository
public class PilotNotificationRedisRepository extends AbstractRedisRepository<Long, String> {
    
}
