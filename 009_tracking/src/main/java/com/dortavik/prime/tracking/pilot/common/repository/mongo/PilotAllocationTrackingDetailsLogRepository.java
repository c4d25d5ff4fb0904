/*
 * Declares a Spring Data MongoDB repository for PilotAllocationTrackingDetailsLog documents with
 * BigInteger ids; Spring Data generates its implementation at runtime.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mongo;

import com.dortavik.prime.tracking.pilot.common.model.mongo.PilotAllocationTrackingDetailsLog;

import java.math.BigInteger;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PilotAllocationTrackingDetailsLogRepository extends MongoRepository<PilotAllocationTrackingDetailsLog, BigInteger> {

}
