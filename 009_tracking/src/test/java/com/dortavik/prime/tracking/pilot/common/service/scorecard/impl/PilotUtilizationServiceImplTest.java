package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.tracking.pilot.common.util.Pair;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The pilot utilization KPI of a hub: distance of the trips that ended in the window, per pilot,
 * scaled to a 30-day month. A local HTTP server answers the Elasticsearch search with the
 * aggregations of the hub's duties.
 */
public class PilotUtilizationServiceImplTest {

  private static final long DAY = 24 * 60 * 60 * 1000L;

  private HttpServer server;
  private RestHighLevelClient client;
  private final AtomicReference<String> requestPath = new AtomicReference<>();
  private final AtomicReference<String> requestBody = new AtomicReference<>();
  private volatile String aggregations;

  @Before
  public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requestPath.set(exchange.getRequestURI().getPath());
      requestBody.set(read(exchange.getRequestBody()));
      byte[] body = ("{\"took\":1,\"timed_out\":false,\"_shards\":{\"total\":1,\"successful\":1,"
          + "\"skipped\":0,\"failed\":0},\"hits\":{\"total\":4,\"max_score\":0.0,\"hits\":[]},"
          + "\"aggregations\":" + aggregations + "}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    client = new RestHighLevelClient(
        RestClient.builder(new HttpHost("127.0.0.1", server.getAddress().getPort(), "http")));
  }

  @After
  public void tearDown() throws Exception {
    client.close();
    server.stop(0);
  }

  private static String read(InputStream in) throws java.io.IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  private static String hubAggregations(double distance, long pilots) {
    return "{\"filter#Filtered\":{\"doc_count\":4,\"nested#Trips\":{\"doc_count\":9,"
        + "\"filter#TripEndTime\":{\"doc_count\":6,\"cardinality#Pilots\":{\"value\":" + pilots
        + "},\"sum#distanceCoveredInTrip\":{\"value\":" + distance + "}}}}}";
  }

  @Test
  public void distancePerPilotIsScaledToAMonth() {
    PilotUtilizationServiceImpl service = new PilotUtilizationServiceImpl();
    service.elasticsearchClient = client;

    aggregations = hubAggregations(3000.0, 2);
    Pair<Double, String> value = service.getValueForHub("BLR_HUB", 0L, 15 * DAY, null, null);
    assertEquals(3000.0, value.getKey(), 1e-9);
    assertEquals("3000 kms/pilot/month", value.getValue());
    assertEquals("/scorecard_duty/_search", requestPath.get());
    assertTrue(requestBody.get().contains("BLR_HUB"));

    aggregations = hubAggregations(0.0, 0);
    value = service.getValueForHub("BLR_HUB", 0L, 15 * DAY, null, null);
    assertEquals(0.0, value.getKey(), 1e-9);
    assertEquals("--", value.getValue());
  }
}
