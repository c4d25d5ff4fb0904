/*
 * Declares a Spring Data MongoDB repository for PilotAllocationSimulationLog documents, inheriting
 * the standard CRUD, paging and sorting methods with BigInteger ids.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mongo;

import com.dortavik.prime.tracking.pilot.common.model.mongo.PilotAllocationSimulationLog;

import java.math.BigInteger;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PilotAllocationSimulationLogRepository extends MongoRepository<PilotAllocationSimulationLog, BigInteger> {

}
