/*
 * Redis repository storing String values under String keys, adding no methods.
 */
package com.dortavik.prime.tracking.pilot.common.repository.redis;

import org.springframework.stereotype.Repository;

@Repository
public class InternalAccessTokenRedisRepository extends AbstractRedisRepository<String, String> {

}
