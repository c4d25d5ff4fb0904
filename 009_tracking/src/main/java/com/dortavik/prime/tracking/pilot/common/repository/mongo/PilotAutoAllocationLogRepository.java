/*
 * Spring Data Mongo repository that stores PilotAutoAllocationLog documents keyed by BigInteger
 * and offers only the inherited CRUD and paging methods.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mongo;

import com.dortavik.prime.tracking.pilot.common.model.mongo.PilotAutoAllocationLog;

import java.math.BigInteger;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PilotAutoAllocationLogRepository
    extends MongoRepository<PilotAutoAllocationLog, BigInteger> {
}
