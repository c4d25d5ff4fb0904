package com.dortavik.prime.dataportal.common;

import com.dortavik.prime.dataportal.common.repository.mysql.ClientMySqlRepository;
import com.dortavik.prime.dataportal.common.repository.mysql.FuelPumpSqlRepository;
import com.dortavik.prime.dataportal.common.repository.mysql.UserRepository;
import com.dortavik.prime.dataportal.example.DataPortalExample;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

import standins.sns.SnsStandIn;

/**
 * The library set up as the example sets it up, on the database dataportal_test and an SNS
 * stand-in of its own; every test starts with empty tables and no recorded message.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration(classes = DataPortalExample.class, initializers = DataPortalTestBase.Init.class)
public abstract class DataPortalTestBase {

  static final String TOPIC = "arn:aws:sns:ap-southeast-1:000000000000:node-update-events";
  static final SnsStandIn SNS;

  static {
    // This defaults the profile to local unless one is already given. It runs when the class is
    // initialized, before the runner builds the context, and Init reads the same property to
    // choose its properties file.
    System.setProperty("spring.profiles.active", System.getProperty("spring.profiles.active", "local"));
    try {
      SNS = SnsStandIn.start(0);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static class Init implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    @Override
    public void initialize(ConfigurableApplicationContext context) {
      try {
        // addFirst gives this source the highest precedence. The query options after the database
        // name ask the MySQL driver to create the database if it is missing and to connect without
        // SSL.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
            Collections.singletonMap("mysql.db", "dataportal_test?createDatabaseIfNotExist=true&useSSL=false")));
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("sns",
            Collections.singletonMap("aws.sns.endpoint", SNS.getEndpoint())));
        // addLast gives the profile's file the lowest precedence, so the two overrides above win
        // over it.
        context.getEnvironment().getPropertySources().addLast(new ResourcePropertySource(
            "classpath:" + System.getProperty("spring.profiles.active") + "/dataportal.properties"));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  @Autowired
  protected FuelPumpSqlRepository fuelPumpSqlRepository;
  @Autowired
  protected ClientMySqlRepository clientMySqlRepository;
  @Autowired
  protected UserRepository userRepository;

  private final ObjectMapper mapper = new ObjectMapper();

  @Before
  public void cleanSlate() {
    // deleteAllInBatch issues one bulk delete per table without loading any entities.
    fuelPumpSqlRepository.deleteAllInBatch();
    clientMySqlRepository.deleteAllInBatch();
    userRepository.deleteAllInBatch();
    SNS.clear();
  }

  @After
  public void signOut() {
    SecurityContextHolder.clearContext();
  }

  /** The envelopes the stand-in recorded, as JSON trees. */
  protected List<JsonNode> publishedEnvelopes() {
    List<JsonNode> out = new ArrayList<>();
    for (SnsStandIn.Published p : SNS.getPublished()) {
      try {
        out.add(mapper.readTree(p.getMessage()));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return out;
  }

  /** The fuel pump events inside the recorded envelopes. */
  protected List<JsonNode> publishedEvents() {
    List<JsonNode> out = new ArrayList<>();
    for (JsonNode envelope : publishedEnvelopes()) {
      try {
        // Each envelope's "message" field is itself a JSON string, so it is parsed a second time
        // to reach the fuel pump event.
        out.add(mapper.readTree(envelope.get("message").asText()));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return out;
  }
}
