/*
 * Builds the MongoDB connection factory and template from mongo.* properties, which resolve
 * through the imported property-source configuration. The mongo.replica.enable switch makes
 * mongoDbFactory take one of two connection paths. mongoTemplate wraps whichever factory results
 * and sends reads to secondaries where it can.
 */
package com.dortavik.prime.tracking.pilot.common.config;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;

@Configuration
@Import(PropertySourceConfig.class)
public class MongoConfig {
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

  @Value("mongodb://${mongo.username}:${mongo.password}@${mongo.hosts}/${mongo.db}?replicaSet=${mongo" +
      ".replicaset}")
  private String mongoURL;

  @Value("${mongo.replica.enable}")
  private Boolean isReplicaEnabled;

  @Autowired
  private Environment environment;

  @Bean
  public MongoDbFactory mongoDbFactory() throws Exception {
    // Replica path: hosts, credentials, database and replica set all come from the URI, and the
    // options builder carries only the pool size. mongo.hostname and mongo.port are read only on
    // the other path.
    if (isReplicaEnabled) {
      return new SimpleMongoDbFactory(new MongoClientURI(mongoURL, MongoClientOptions.builder()
          .connectionsPerHost(mongoMaxPoolSize)));
    }
    // Single-server path: the credential authenticates against mongo.db, which is also the
    // database the factory works in.
    MongoCredential credential = MongoCredential.createCredential(mongoUsername, mongoDb, mongoPassword.toCharArray());
    MongoClientOptions options = MongoClientOptions.builder().connectionsPerHost(mongoMaxPoolSize).build();
    return new SimpleMongoDbFactory(new MongoClient(new ServerAddress(mongoHostname, mongoPort),
        Collections.singletonList(credential), options),
        mongoDb);

  }

  @Bean
  public MongoTemplate mongoTemplate() throws Exception {
    // The class is a @Configuration, so calling mongoDbFactory() here returns the container's
    // singleton instead of opening a second client.
    MongoTemplate mongoTemplate = new MongoTemplate(mongoDbFactory());
    // secondaryPreferred sends reads to a secondary when one is reachable and to the primary
    // otherwise, so reads may lag behind recent writes.
    mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
    return mongoTemplate;
  }

}
