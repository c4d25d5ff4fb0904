/*
 * Spring repository that implements the chain-break reset as one MongoDB bulk update on the
 * collection mapped by ReplayLogKeyMetadata, using an injected MongoTemplate.
 */
package com.dortavik.prime.billing.dao.mongo.impl;

import com.dortavik.prime.billing.dao.mongo.ReplayLogKeyMetadataDao;
import com.dortavik.prime.billing.entity.mongo.ReplayLogKeyMetadata;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.CriteriaDefinition;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

@Repository
public class ReplayLogKeyMetadataDaoImpl implements ReplayLogKeyMetadataDao {

  @Autowired
  private MongoTemplate mongoTemplate;

  @Override
  public void resetChainBreak() {
    Query query = new Query();
    // Only documents whose skip_rest_all is currently true are matched. Documents that are already
    // false, or that lack the field, are left as they are. Zero matches is not an error, and the
    // update result is discarded.
    CriteriaDefinition cd = Criteria.where("skip_rest_all").is(true);
    query.addCriteria(cd);
    Update update = new Update();
    update.set("skip_rest_all", false);
    // updateMulti changes every matching document, not just the first.
    mongoTemplate.updateMulti(query, update, ReplayLogKeyMetadata.class);
  }
}
