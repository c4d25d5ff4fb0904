package com.dortavik.prime.billing.app;

import static org.junit.Assert.assertTrue;

import com.dortavik.oauth2.resource.config.OAuth2ResourceConfig;
import com.dortavik.prime.billing.PrimeBillingApp;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.BeforeClass;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

import standins.billing.BillingHosts;

/**
 * Starts the hosts of BillingHosts and the billing service once for all test classes of this
 * package (stopped when the JVM ends), and calls the service as the local user of the sign-in
 * stand-in in the PRIME business.
 */
public abstract class BillingAppTestBase {

  protected static final ObjectMapper MAPPER = new ObjectMapper();
  protected static BillingHosts hosts;
  protected static ConfigurableApplicationContext context;

  @BeforeClass
  public static synchronized void startOnce() throws Exception {
    if (context != null) {
      return;
    }
    hosts = BillingHosts.start();
    context = SpringApplication.run(new Class[] {PrimeBillingApp.class, OAuth2ResourceConfig.class},
        new String[] {"--spring.profiles.active=local", "--server.port=0"});
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      context.close();
      hosts.close();
    }));
  }

  protected static String url(String path) {
    return "http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port") + path;
  }

  /** Calls the service with the local token and the PRIME business; answers the JSON body. */
  protected static JsonNode call(HttpMethod method, String path, Object body, Object... uriVariables)
      throws IOException {
    return callAs("PRIME", method, path, body, uriVariables);
  }

  /** Calls the service with the local token in the given business; answers the JSON body. */
  protected static JsonNode callAs(String business, HttpMethod method, String path, Object body,
      Object... uriVariables) throws IOException {
    HttpHeaders headers = new HttpHeaders();
    headers.set("Authorization", "Bearer " + BillingHosts.LOCAL_TOKEN);
    headers.set("Business", business);
    headers.setContentType(MediaType.APPLICATION_JSON);
    String answer = new RestTemplate().exchange(url(path), method,
        new HttpEntity<>(body == null ? null : MAPPER.writeValueAsString(body), headers), String.class,
        uriVariables).getBody();
    return answer == null ? MAPPER.getNodeFactory().nullNode() : MAPPER.readTree(answer);
  }

  /** The content of the S3 object at the AWS URL the service gave, read from the S3 stand-in. */
  protected static byte[] s3Object(String awsUrl) throws IOException {
    return new RestTemplate().getForObject(URI.create(hosts.s3.getUrl() + new URL(awsUrl).getPath()), byte[].class);
  }

  /** Marks the journey's trip BILLED and waits for the URL of its documents' zip as invoicing gets it (null if none came). */
  protected static String billAndAwaitZipUrl(long journeyId) throws Exception {
    Map<String, Object> billed = new LinkedHashMap<>();
    billed.put("tripIds", Collections.singletonList(journeyId));
    billed.put("status", "BILLED");
    assertTrue(call(HttpMethod.POST, "/invoice/status", billed).path("response").asBoolean());
    String zipUrl = null;
    for (int i = 0; i < 40 && zipUrl == null; i++) {
      Thread.sleep(500);
      zipUrl = hosts.invoice.documentUrls().get(journeyId);
    }
    return zipUrl;
  }

  /** A fresh numeric journey id. */
  protected static long newJourneyId() {
    return ThreadLocalRandom.current().nextLong(1_000_000L, 1_000_000_000_000L);
  }

  /** A trip create request on the stand-in CMS's LOCAL_ROUTE, loading at one warehouse, unloading at another. */
  protected static Map<String, Object> createRequest(long journeyId) {
    Map<String, Object> request = new LinkedHashMap<>();
    request.put("journeyId", journeyId);
    request.put("tripCode", "TRIP-" + journeyId);
    request.put("tripClientCode", "LOCAL_CLIENT");
    request.put("tripStatus", "IN_TRANSIT");
    request.put("departureTimestamp", System.currentTimeMillis() - 86_400_000L);
    request.put("vehicleNumber", "DL01AB1234");
    request.put("vehicleType", "TRUCK_19FT");
    request.put("contractRouteCode", "LOCAL_ROUTE");
    request.put("cwhCodes", Arrays.asList("CWH-DEL-1", "CWH-MUM-1"));
    request.put("loadingCwhCodes", Collections.singletonList("CWH-DEL-1"));
    request.put("unloadingCwhCodes", Collections.singletonList("CWH-MUM-1"));
    return request;
  }

  /** Creates a trip book through the manual create trigger; answers its id. */
  protected static long createTripBook(long journeyId) throws IOException {
    String answer = call(HttpMethod.POST, "/tripbooks/trigger/prime/create", createRequest(journeyId))
        .path("response").asText();
    return Long.parseLong(answer.replaceAll("TripBookId: (\\d+) .*", "$1"));
  }
}
