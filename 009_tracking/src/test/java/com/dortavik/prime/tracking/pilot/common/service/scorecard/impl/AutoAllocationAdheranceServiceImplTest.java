/*
 * Runs the auto allocation adherence service against a SearchAnswerServer that serves whatever the
 * hits field holds when the search arrives. The report test sends one journey with three vnts and
 * expects a row only for the vnt whose arrival time falls between START and END. The other two
 * tests point the client at a local port where nothing listens and expect a failed search to give
 * "--" as the value.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dortavik.prime.tracking.pilot.common.dto.scorecard.AutoAllocationReport;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ReportWrapperDto;

import java.net.ServerSocket;
import java.util.List;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The auto allocation report of a hub: one row per activity of the vnts that arrived in the
 * window. A local HTTP server answers the Elasticsearch search with the journey documents.
 */
public class AutoAllocationAdheranceServiceImplTest {

  private static final long START = 1_700_000_000_000L;
  /**
   * One day after START: 24 × 60 × 60 × 1000 = 86,400,000 ms.
   */
  private static final long END = START + 24 * 60 * 60 * 1000L;

  private SearchAnswerServer search;
  /**
   * Volatile because the server reads it on its own handler thread.
   */
  private volatile String hits;

  @Before
  public void setUp() throws Exception {
    // The supplier reads hits on each request, so each test can set it after setUp.
    search = new SearchAnswerServer(() -> SearchAnswerServer.hitsResponse(hits));
  }

  @After
  public void tearDown() throws Exception {
    search.close();
  }

  private static String vnt(long vntId, Long arrivalTime, long activityId) {
    // A null arrival time leaves the field out of the document; each vnt has one activity at
    // BLR_HUB, both auto allocated and auto adhered.
    return "{\"vntId\":" + vntId + (arrivalTime == null ? "" : ",\"arrivalTime\":" + arrivalTime)
        + ",\"activityDtoList\":[{\"activityId\":" + activityId + ",\"startHubCode\":\"BLR_HUB\","
        + "\"pilotRole\":\"DRIVER\",\"isAutoAllocated\":true,\"isAutoAdhered\":true}]}";
  }

  @Test
  public void onlyVntsArrivingInTheWindowGiveRows() {
    AutoAllocationAdheranceServiceImpl service = new AutoAllocationAdheranceServiceImpl();
    // Collaborators are assigned straight to the service's fields.
    service.elasticsearchClient = search.client;
    service.utilityService = new PseScorecardUtilityServiceImpl();

    // One journey: a vnt in the window, one that arrived after it, one not arrived yet.
    hits = "[{\"_index\":\"scorecard_journey\",\"_type\":\"journey\",\"_id\":\"1\",\"_score\":1.0,"
        + "\"_source\":{\"vehicleNumber\":\"KA01AA1234\",\"vntDtoList\":["
        + vnt(11, START + 1000, 101) + "," + vnt(12, END + 1000, 102) + "," + vnt(13, null, 103)
        + "]}}]";
    // Vnt 12 arrives 1000 ms after END and vnt 13 has no arrival time, so neither gives a row.
    List<Object> report = service.getJsonDataForPseQuery(100, START, END, "BLR_HUB", 0L, null);

    assertNotNull(report);
    List<Object> rows = ((ReportWrapperDto) report.get(0)).getReportData();
    assertEquals(1, rows.size());
    assertEquals(Long.valueOf(101), ((AutoAllocationReport) rows.get(0)).getActivityId());
  }

  /** A client pointed at a local port where nothing listens. */
  private static RestHighLevelClient unreachableClient() throws Exception {
    int port;
    // Port 0 asks the OS for a free port; closing the socket right away leaves that port with no
    // listener, so connections to it are refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    return new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", port, "http")));
  }

  @Test
  public void aPseScoreThatCouldNotBeSearchedIsNotShownAsZeroPercent() throws Exception {
    AutoAllocationAdheranceServiceImpl service = new AutoAllocationAdheranceServiceImpl();
    try (RestHighLevelClient client = unreachableClient()) {
      service.elasticsearchClient = client;

      // Expects "--", not a zero percentage, when the search fails.
      assertEquals("--", service.getValueForPse(7L, START, END, "BLR_HUB", null).getValue());
    }
  }

  @Test
  public void aHubScoreThatCouldNotBeSearchedIsNotShownAsZeroPercent() throws Exception {
    AutoAllocationAdheranceServiceImpl service = new AutoAllocationAdheranceServiceImpl();
    try (RestHighLevelClient client = unreachableClient()) {
      service.elasticsearchClient = client;

      assertEquals("--", service.getValueForHub("BLR_HUB", START, END, 0L, null).getValue());
    }
  }
}
