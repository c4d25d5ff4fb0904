package com.dortavik.prime.billing.repository.mongo;

import com.dortavik.prime.billing.entity.mongo.ReplayContainerLog;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Offers only the inherited CRUD operations.
 */
public interface ReplayContainerLogRepository extends MongoRepository<ReplayContainerLog, String> {

}
