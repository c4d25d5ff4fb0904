/*
 * Spring Data MongoDB repository for source annexure templates with only the inherited CRUD
 * methods.
 */
package com.dortavik.prime.billing.repository.mongo;

import com.dortavik.prime.billing.entity.mongo.SourceAnnexureTemplate;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface SourceAnnexureRepository extends MongoRepository<SourceAnnexureTemplate, String> {

}
