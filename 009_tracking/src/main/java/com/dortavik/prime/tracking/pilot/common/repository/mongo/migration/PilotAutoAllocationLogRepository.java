/*
 * Spring Data supplies CRUD access to MongoDB for pilot auto-allocation log documents, keyed by
 * BigInteger ids, with no custom queries.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mongo.migration;

import com.dortavik.prime.tracking.pilot.common.model.mongo.PilotAutoAllocationLog;

import java.math.BigInteger;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PilotAutoAllocationLogRepository
    extends MongoRepository<PilotAutoAllocationLog, BigInteger> {
}
