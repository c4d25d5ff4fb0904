/*
 * Spring Data MongoDB repository for replay log key metadata, looked up by its key field.
 */
package com.dortavik.prime.billing.repository.mongo;

import com.dortavik.prime.billing.entity.mongo.ReplayLogKeyMetadata;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ReplayLogKeyMetadataRepository extends MongoRepository<ReplayLogKeyMetadata, String> {

    ReplayLogKeyMetadata findByKey(String key);

}
