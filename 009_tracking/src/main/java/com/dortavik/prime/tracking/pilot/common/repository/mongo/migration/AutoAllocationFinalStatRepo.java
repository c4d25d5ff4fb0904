/*
 * Spring Data supplies CRUD access to MongoDB for auto-allocation final statistics documents,
 * keyed by BigInteger ids.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mongo.migration;

import com.dortavik.prime.tracking.pilot.common.model.mongo.AutoAllocationFinalStatistics;

import java.math.BigInteger;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface AutoAllocationFinalStatRepo
    extends MongoRepository<AutoAllocationFinalStatistics,BigInteger> {}
