/*
 * Declares a Spring Data MongoDB repository giving CRUD and paging access to DummyActivity
 * documents keyed by BigInteger ids.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mongo;

import com.dortavik.prime.tracking.pilot.common.model.mongo.DummyActivity;

import java.math.BigInteger;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface DummyActivityRepository extends MongoRepository<DummyActivity, BigInteger> {

}
