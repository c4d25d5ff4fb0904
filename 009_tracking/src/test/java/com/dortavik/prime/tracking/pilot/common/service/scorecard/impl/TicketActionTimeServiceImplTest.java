package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import static org.junit.Assert.assertEquals;

import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.TicketActionTimeReport;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The ticket action time report of a hub: one row per PS-waiting ticket raised in the window. A
 * local HTTP server answers the Elasticsearch search with the journey documents.
 */
public class TicketActionTimeServiceImplTest {

  private static final long START = 1_700_000_000_000L;
  private static final long END = START + 24 * 60 * 60 * 1000L;

  private SearchAnswerServer search;
  private volatile String hits;

  @Before
  public void setUp() throws Exception {
    search = new SearchAnswerServer(() -> SearchAnswerServer.hitsResponse(hits));
  }

  @After
  public void tearDown() throws Exception {
    search.close();
  }

  @Test
  public void eachTicketOfAJourneyIsItsOwnRow() {
    TicketActionTimeServiceImpl service = new TicketActionTimeServiceImpl();
    service.elasticsearchClient = search.client;
    service.utilityService = new PseScorecardUtilityServiceImpl();

    // One journey with two tickets at the hub: the first acted on after 3 minutes, the second
    // not acted on yet.
    hits = "[{\"_index\":\"scorecard_journey\",\"_type\":\"journey\",\"_id\":\"1\",\"_score\":1.0,"
        + "\"_source\":{\"journeyId\":7,\"tripCode\":\"T-7\",\"vehicleNumber\":\"KA01AA1234\","
        + "\"vntDtoList\":["
        + "{\"vntId\":21,\"hubCode\":\"BLR_HUB\",\"psWaitingTicketGenerationTime\":" + (START + 1000)
        + ",\"psWaitingTicketFirstActionTime\":" + (START + 181000)
        + ",\"psWaitingTicketActionDuration\":180000,\"psWaitingReason\":\"breakbulk\"},"
        + "{\"vntId\":22,\"hubCode\":\"BLR_HUB\",\"psWaitingTicketGenerationTime\":" + (START + 5000)
        + "}]}}]";
    List<Object> report = service.getJsonDataForPseQuery(100, START, END, "BLR_HUB", 0L, null);

    List<Object> rows = ((ReportWrapperDto) report.get(0)).getReportData();
    assertEquals(2, rows.size());
    TicketActionTimeReport first = (TicketActionTimeReport) rows.get(0);
    TicketActionTimeReport second = (TicketActionTimeReport) rows.get(1);
    assertEquals(Long.valueOf(21), first.getVntId());
    assertEquals(Double.valueOf(3.0), first.getActionDuration());
    assertEquals(Long.valueOf(22), second.getVntId());
    assertEquals(null, second.getActionDuration());
    assertEquals(null, second.getReason());
  }
}
