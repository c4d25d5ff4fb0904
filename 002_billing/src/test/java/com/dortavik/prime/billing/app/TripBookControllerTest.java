/*
 * Exercises TripBookController over HTTP on trip books made by createTripBook. The tests cover
 * search and summary, user edits and their audit trail, exclusion and its undo, unexcluding a
 * billed trip, and search across two clients. filters builds the shared query string that narrows
 * each search to the local client, the given ids and the last seven days by trip start.
 */
package com.dortavik.prime.billing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.HttpClientErrorException;

import standins.billing.BillingHosts;

/** TripBookController on trip books made by the create trigger. */
public class TripBookControllerTest extends BillingAppTestBase {

  /**
   * 7 * 86,400,000 ms is seven days; id 42 gives
   * clientcodes=LOCAL_CLIENT&tripbookids=42&fromdate=<now minus seven
   * days>&todate=<now>&daterangebasis=TRIP_START.
   */
  private static String filters(long id) {
    long now = System.currentTimeMillis();
    return "clientcodes=LOCAL_CLIENT&tripbookids=" + id + "&fromdate=" + (now - 7 * 86_400_000L)
        + "&todate=" + now + "&daterangebasis=TRIP_START";
  }

  @Test
  public void searchAndSummaryFindTheTripBook() throws Exception {
    long id = createTripBook(newJourneyId());
    JsonNode page = call(HttpMethod.GET, "/tripbooks?" + filters(id), null);
    assertEquals(id, page.path("response").path(0).path("id").asLong());
    JsonNode summary = call(HttpMethod.GET, "/tripbooks/summary?" + filters(id), null).path("response");
    assertEquals(1, summary.path("INCOMPLETE").path("count").asInt());
  }

  @Test
  public void userEditsAreStoredAndAudited() throws Exception {
    long id = createTripBook(newJourneyId());
    Map<String, Object> edit = new LinkedHashMap<>();
    edit.put("grNumber", Collections.singletonList("GR-77"));
    // Empty charge lists go along with the GR number.
    edit.put("incidentalCharges", Collections.emptyList());
    edit.put("otherCharges", Collections.emptyList());
    assertTrue(call(HttpMethod.PUT, "/tripbooks/" + id + "/user_input", edit).path("response").asBoolean());
    JsonNode detail = call(HttpMethod.GET, "/tripbooks/" + id, null).path("response");
    assertTrue(detail.toString().contains("GR-77"));
    JsonNode trail = null;
    // The audit log is polled up to 20 times at 500 ms, about ten seconds, until it reports any
    // element; if it is still empty, the check below fails with its JSON as the message.
    for (int i = 0; i < 20 && (trail == null || trail.path("totalElements").asInt() == 0); i++) {
      Thread.sleep(500);
      trail = call(HttpMethod.GET, "/tripbooks/" + id + "/auditlogs?page=0", null).path("response");
    }
    assertTrue(trail.toString(), trail.toString().contains("GR-77"));
  }

  @Test
  public void excludeAndUnexclude() throws Exception {
    long id = createTripBook(newJourneyId());
    Map<String, Object> exclude = new LinkedHashMap<>();
    // Both directions use the one /tripbooks/exclude endpoint; the key, excludedIds or
    // unexcludedIds, decides which.
    exclude.put("excludedIds", Collections.singletonList(id));
    assertTrue(call(HttpMethod.POST, "/tripbooks/exclude", exclude).path("response").asBoolean());
    assertEquals("EXCLUDED", call(HttpMethod.GET, "/tripbooks/" + id, null).path("response")
        .path("staticTripDetails").path("tripBookStatus").asText());
    Map<String, Object> unexclude = new LinkedHashMap<>();
    unexclude.put("unexcludedIds", Collections.singletonList(id));
    assertTrue(call(HttpMethod.POST, "/tripbooks/exclude", unexclude).path("response").asBoolean());
    // Unexcluding must leave some status other than EXCLUDED; which one is not fixed here.
    assertTrue(!"EXCLUDED".equals(call(HttpMethod.GET, "/tripbooks/" + id, null).path("response")
        .path("staticTripDetails").path("tripBookStatus").asText()));
  }

  @Test
  public void unexcludeLeavesABilledTripBookBilled() throws Exception {
    long journeyId = newJourneyId();
    long id = createTripBook(journeyId);
    Map<String, Object> billed = new LinkedHashMap<>();
    billed.put("tripIds", Collections.singletonList(journeyId));
    billed.put("status", "BILLED");
    // Marks the trip billed through the invoice status endpoint, which takes journey ids rather
    // than trip book ids.
    assertTrue(call(HttpMethod.POST, "/invoice/status", billed).path("response").asBoolean());
    Map<String, Object> unexclude = new LinkedHashMap<>();
    unexclude.put("unexcludedIds", Collections.singletonList(id));
    // The unexclude may be accepted or refused; a refusal must be a 400, and either way the status
    // below must still read BILLED.
    try {
      call(HttpMethod.POST, "/tripbooks/exclude", unexclude);
    } catch (HttpClientErrorException refused) {
      assertEquals(400, refused.getRawStatusCode());
    }
    assertEquals("BILLED", call(HttpMethod.GET, "/tripbooks/" + id, null).path("response")
        .path("staticTripDetails").path("tripBookStatus").asText());
  }

  @Test
  public void searchByTwoClientCodesFindsTheTripBooksOfBoth() throws Exception {
    // addClient returns the CMS host, so the second client's route chains onto it.
    hosts.cms.addClient("OTHER_CLIENT", "Other Client Pvt Ltd").addContractRoute("OTHER_ROUTE", "OTHER_CLIENT", "TRUCK_19FT",
        "12000", Arrays.asList(new String[] {"DEL", "Delhi"}, new String[] {"MUM", "Mumbai"}), BillingHosts.localRouteContract());
    long id = createTripBook(newJourneyId());
    Map<String, Object> create = createRequest(newJourneyId());
    create.put("tripClientCode", "OTHER_CLIENT");
    create.put("contractRouteCode", "OTHER_ROUTE");
    long otherId = Long.parseLong(call(HttpMethod.POST, "/tripbooks/trigger/prime/create", create).path("response")
        .asText().replaceAll("TripBookId: (\\d+) .*", "$1"));
    // Rewrites the single-client filter into two client codes and two ids; both trip books must
    // appear on the page.
    JsonNode page = call(HttpMethod.GET, "/tripbooks?" + filters(id).replace("LOCAL_CLIENT&tripbookids=" + id,
        "LOCAL_CLIENT,OTHER_CLIENT&tripbookids=" + id + "," + otherId), null);
    assertEquals(page.toString(), 2, page.path("response").size());
  }
}
