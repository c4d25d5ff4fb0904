/*
 * Checks the hub pilot utilization value against a SearchAnswerServer that returns fixed
 * aggregations. It also checks that the search goes to the scorecard_duty index with the hub code
 * in its body. Worked numbers: 3000 km over 2 pilots in a 15-day window is 1500 per pilot, which
 * scaled by 30/15 gives 3000 km/pilot/month.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.tracking.pilot.common.util.Pair;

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

  private SearchAnswerServer search;
  /**
   * Volatile because the server's handler thread reads it.
   */
  private volatile String aggregations;

  @Before
  public void setUp() throws Exception {
    search = new SearchAnswerServer(() -> "{\"took\":1,\"timed_out\":false,\"_shards\":{\"total\":1,"
        + "\"successful\":1,\"skipped\":0,\"failed\":0},\"hits\":{\"total\":4,\"max_score\":0.0,"
        + "\"hits\":[]},\"aggregations\":" + aggregations + "}");
  }

  @After
  public void tearDown() throws Exception {
    search.close();
  }

  /**
   * Typed keys of the form type#name, nested as filter, then nested trips, then the trip end time
   * filter, which holds the pilot cardinality and the distance sum.
   */
  private static String hubAggregations(double distance, long pilots) {
    return "{\"filter#Filtered\":{\"doc_count\":4,\"nested#Trips\":{\"doc_count\":9,"
        + "\"filter#TripEndTime\":{\"doc_count\":6,\"cardinality#Pilots\":{\"value\":" + pilots
        + "},\"sum#distanceCoveredInTrip\":{\"value\":" + distance + "}}}}}";
  }

  @Test
  public void distancePerPilotIsScaledToAMonth() {
    PilotUtilizationServiceImpl service = new PilotUtilizationServiceImpl();
    service.elasticsearchClient = search.client;

    aggregations = hubAggregations(3000.0, 2);
    Pair<Double, String> value = service.getValueForHub("BLR_HUB", 0L, 15 * DAY, null, null);
    assertEquals(3000.0, value.getKey(), 1e-9);
    assertEquals("3000 kms/pilot/month", value.getValue());
    assertEquals("/scorecard_duty/_search", search.lastPath);
    assertTrue(search.lastBody.contains("BLR_HUB"));

    // Zero pilots give a value of 0.0 and "--" instead of a per-pilot figure.
    aggregations = hubAggregations(0.0, 0);
    value = service.getValueForHub("BLR_HUB", 0L, 15 * DAY, null, null);
    assertEquals(0.0, value.getKey(), 1e-9);
    assertEquals("--", value.getValue());
  }
}
