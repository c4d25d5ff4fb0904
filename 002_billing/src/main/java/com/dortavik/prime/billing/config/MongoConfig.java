/*
 * Builds the Mongo connection and template used by the Mongo repositories in the billing and
 * finance packages, choosing between two client setups by the replica-set flag. With the flag on,
 * a connection string naming the replica set, hosts and database is used. With it off, a single
 * host and port is used, with a credential checked against the configured database. Both beans are
 * marked primary, so they win over any other candidate of the same type.
 */
package com.dortavik.prime.billing.config;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.config.EnableMongoAuditing;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;
import org.springframework.data.mongodb.core.convert.MappingMongoConverter;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

@Configuration
@EnableMongoAuditing
@ComponentScan("com.dortavik.prime.billing.repository.mongo")
@EnableMongoRepositories(basePackages = {MongoConfig.BASE_PACKAGE, "com.dortavik.finance.repository.mongo"})
public class MongoConfig {

  public static final String BASE_PACKAGE = "com.dortavik.prime.billing.repository.mongo";
  public static final String BASE_COMPONENT_PACKAGE
      = "com.dortavik.prime.billing.repository.mongo";

  @Value("${mongo.hostname}")
  private String mongoHostname;

  @Value("${mongo.port}")
  private Integer mongoPort;

  @Value("${mongo.db}")
  private String mongoDb;

  @Value("${mongo.username}")
  private String mongoUsername;

  @Value("${mongo.password}")
  private String mongoPassword;

  @Value("${mongo.maxpoolsize}")
  private Integer mongoMaxPoolSize;

  @Value("${mongo.isreplicasetenabled}")
  private Boolean mongoReplicaSetEnabled;

  // Assembled from placeholders at injection, and the database in its path is the one the
  // replica-set factory uses.
  @Value("mongodb://${mongo.username}:${mongo.password}@${mongo.hosts}/${mongo.db}?replicaSet=${mongo.replicaset}")
  private String mongoURL;

  @Bean
  @Primary
  MongoDbFactory mongoDbFactory() throws Exception {
    if (mongoReplicaSetEnabled) {

      // The pool size reaches the client through the options builder passed together with the
      // connection string.
      return new SimpleMongoDbFactory(
          new MongoClientURI(
              mongoURL,
              MongoClientOptions.builder()
                  .connectionsPerHost(mongoMaxPoolSize)
          )
      );
    }
    // The credential's source is the configured database, so the user must be defined in that
    // database.
    MongoCredential credential = MongoCredential
        .createCredential(mongoUsername, mongoDb, mongoPassword.toCharArray());
    MongoClientOptions options = MongoClientOptions.builder().connectionsPerHost(mongoMaxPoolSize)
        .build();
    // The database name is given separately here, since there is no connection-string path to
    // carry it.
    return new SimpleMongoDbFactory(
        new MongoClient(new ServerAddress(mongoHostname, mongoPort),
            Collections.singletonList(credential), options), mongoDb);
  }

  @Bean
  @Primary
  MongoTemplate mongoTemplate(MappingMongoConverter mappingMongoConverter) throws Exception {

    // In a @Configuration class the mongoDbFactory() call is intercepted and returns the singleton
    // bean, not a second client. The context's converter carries the mapping context that auditing
    // (@CreatedDate) reads, so the entities the repositories register are known there.
    return new MongoTemplate(mongoDbFactory(), mappingMongoConverter);

  }
}
