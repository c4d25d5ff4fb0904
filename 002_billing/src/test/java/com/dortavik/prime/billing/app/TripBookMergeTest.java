/*
 * Sets up a round-trip route pair on the CMS host, creates one trip book on each leg through the
 * create trigger, and exercises the merge recommendation, merge and unmerge endpoints.
 * registerRoute must run before createOn so the create can resolve the route. The forward route
 * names the back route as its returnCode, and the tests expect that link to pair the two trip
 * books. The second test also runs the summary report and reads its CSV through
 * TripBookReportTest's job helpers.
 */
package com.dortavik.prime.billing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.finance.entity.mongo.ExportJob;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

import standins.billing.BillingHosts;

/**
 * Merge recommendations, merge and unmerge of a forward and a return trip book; an unmerged
 * pair is recommended again and reported apart.
 */
public class TripBookMergeTest extends BillingAppTestBase {

  /**
   * Builds a ROUND_TRIP route with two cities, in from-to order, and posts it to the CMS host.
   * Passing null for returnCode leaves the back leg pointing nowhere, so only the forward route
   * links to the back one.
   */
  private static void registerRoute(String code, String returnCode, String from, String fromName, String to,
      String toName) {
    Map<String, Object> route = new LinkedHashMap<>();
    route.put("code", code);
    route.put("clientCode", "LOCAL_CLIENT");
    route.put("vehicleType", "TRUCK_19FT");
    route.put("freightCharges", "15000");
    route.put("tripType", "ROUND_TRIP");
    route.put("returnCode", returnCode);
    route.put("cities", Arrays.asList(city(from, fromName), city(to, toName)));
    route.put("attributes", BillingHosts.localRouteContract());
    new RestTemplate().postForObject(hosts.cms.getUrl() + "/master/primecontractroutes", route, String.class);
  }

  private static Map<String, String> city(String code, String name) {
    Map<String, String> city = new LinkedHashMap<>();
    city.put("code", code);
    city.put("name", name);
    return city;
  }

  /**
   * Uses a fresh journey id when the caller has no need to know it.
   */
  private static long createOn(String routeCode) throws Exception {
    return createOn(routeCode, newJourneyId());
  }

  private static long createOn(String routeCode, long journeyId) throws Exception {
    Map<String, Object> request = createRequest(journeyId);
    request.put("contractRouteCode", routeCode);
    String answer = call(HttpMethod.POST, "/tripbooks/trigger/prime/create", request).path("response").asText();
    // Parses answers of the form "TripBookId: 42 ..." into 42. Any other shape is left unchanged
    // and parseLong throws.
    return Long.parseLong(answer.replaceAll("TripBookId: (\\d+) .*", "$1"));
  }

  @Test
  public void recommendsMergesAndUnmergesAForwardAndReturnPair() throws Exception {
    registerRoute("RT-DEL-BLR", "RT-BLR-DEL", "DEL", "Delhi", "BLR", "Bengaluru");
    registerRoute("RT-BLR-DEL", null, "BLR", "Bengaluru", "DEL", "Delhi");
    long forward = createOn("RT-DEL-BLR");
    long back = createOn("RT-BLR-DEL");
    // path(0) takes the first recommended pair; the two assertions require forward as first and
    // back as second.
    JsonNode pair = call(HttpMethod.GET, "/tripbooks/mergerecommendations?tripBookIds=" + forward + "," + back, null)
        .path("response").path("tripBookMergeRecommendedPair").path(0);
    assertEquals(forward, pair.path("first").asLong());
    assertEquals(back, pair.path("second").asLong());
    // The recommendation node is posted back unchanged, so merge accepts the same first/second
    // shape the recommendation returns.
    assertTrue(call(HttpMethod.POST, "/tripbooks/merge", Collections.singletonList(pair)).path("response").asBoolean());
    // Once merged, the pair drops out of the recommendations, so the list is empty.
    assertEquals(0, call(HttpMethod.GET, "/tripbooks/mergerecommendations?tripBookIds=" + forward + "," + back, null)
        .path("response").path("tripBookMergeRecommendedPair").size());
    // Unmerging is requested by the forward id alone, and that is enough for the same pair to
    // merge again.
    assertTrue(call(HttpMethod.POST, "/tripbooks/unmerge", Collections.singletonList(forward)).path("response").asBoolean());
    // unmerged, the pair can be merged again
    assertTrue(call(HttpMethod.POST, "/tripbooks/merge", Collections.singletonList(pair)).path("response").asBoolean());
  }

  @Test
  public void anUnmergedPairIsRecommendedAgainAndReportedApart() throws Exception {
    registerRoute("RT-DEL-BLR", "RT-BLR-DEL", "DEL", "Delhi", "BLR", "Bengaluru");
    registerRoute("RT-BLR-DEL", null, "BLR", "Bengaluru", "DEL", "Delhi");
    long forwardJourney = newJourneyId();
    long forward = createOn("RT-DEL-BLR", forwardJourney);
    long back = createOn("RT-BLR-DEL");
    // Built by hand with the same first and second fields a recommendation carries.
    Map<String, Long> pair = new LinkedHashMap<>();
    pair.put("first", forward);
    pair.put("second", back);
    assertTrue(call(HttpMethod.POST, "/tripbooks/merge", Collections.singletonList(pair)).path("response").asBoolean());
    // This time the pair is unmerged through the back trip book's id.
    assertTrue(call(HttpMethod.POST, "/tripbooks/unmerge", Collections.singletonList(back)).path("response").asBoolean());

    JsonNode recommended = call(HttpMethod.GET, "/tripbooks/mergerecommendations?tripBookIds=" + forward + "," + back, null)
        .path("response").path("tripBookMergeRecommendedPair");
    assertEquals(1, recommended.size());
    assertEquals(forward, recommended.path(0).path("first").asLong());
    assertEquals(back, recommended.path(0).path("second").asLong());
    // the lite report of the forward trip book holds it alone
    Set<String> known = TripBookReportTest.knownJobs();
    long now = System.currentTimeMillis();
    // The window reaches 7 × 86,400,000 = 604,800,000 ms, one week, before now.
    call(HttpMethod.GET, "/tripbooks/download/summary?clientcodes=LOCAL_CLIENT&tripbookids=" + forward + "&fromdate="
        + (now - 7 * 86_400_000L) + "&todate=" + now + "&daterangebasis=TRIP_START", null);
    ExportJob job = TripBookReportTest.awaitNewJob(known);
    String[] lines = new String(s3Object(job.getFileUrl()), StandardCharsets.UTF_8).trim().split("\n");
    // A header plus one data row: the unmerged back trip book does not appear in the forward one's
    // report.
    assertEquals(String.join("\n", lines), 2, lines.length);
    // The row starts with the trip book id and then the journey id.
    assertTrue(lines[1], lines[1].startsWith(forward + "," + forwardJourney + ","));
  }
}
