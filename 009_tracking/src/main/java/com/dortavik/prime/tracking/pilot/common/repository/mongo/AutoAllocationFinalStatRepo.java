/*
 * Spring Data MongoDB repository giving standard CRUD and paging for AutoAllocationFinalStatistics
 * documents keyed by BigInteger ids.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mongo;

import com.dortavik.prime.tracking.pilot.common.model.mongo.AutoAllocationFinalStatistics;

import java.math.BigInteger;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface AutoAllocationFinalStatRepo extends
    MongoRepository<AutoAllocationFinalStatistics, BigInteger> {

}
