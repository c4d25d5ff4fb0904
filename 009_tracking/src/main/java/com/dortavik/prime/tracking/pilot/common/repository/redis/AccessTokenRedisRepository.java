/*
 * Redis repository storing serialized User values under String keys, adding no methods.
 */
package com.dortavik.prime.tracking.pilot.common.repository.redis;

import com.dortavik.prime.tracking.common.model.User;

import org.springframework.stereotype.Repository;

@Repository
public class AccessTokenRedisRepository extends AbstractRedisRepository<User, String> {

}
