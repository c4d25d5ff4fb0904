/*
 * Spring Data MongoDB repository for POD data capture templates; its one derived query returns
 * every template whose isActive is true.
 */
package com.dortavik.prime.billing.repository.mongo;

import com.dortavik.prime.billing.entity.mongo.PodDataCaptureTemplate;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface PodDataCaptureTemplateRepository extends MongoRepository<PodDataCaptureTemplate, String> {

    List<PodDataCaptureTemplate> findByIsActiveIsTrue();

}
