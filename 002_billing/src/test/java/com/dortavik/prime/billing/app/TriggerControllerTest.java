/*
 * Drives the manual trigger endpoints other than create against trip books made by createTripBook.
 * Results are read back either through TripBookService via byJourney or through GET
 * /tripbooks/{id}. The tests cover trip update and delete, a route code change, starting the
 * replay container, and data upload of GR numbers and warehouse detention. They also cover POD
 * documents and a contract update that also refreshes the journey in vehicle tracking.
 */
package com.dortavik.prime.billing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.service.TripBookService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

import standins.billing.BillingHosts;

/** The manual triggers besides create (which every other test uses). */
public class TriggerControllerTest extends BillingAppTestBase {

  /**
   * Looks the trip book up by journey id as a string; the delete test expects null once it is
   * gone.
   */
  private static TripBook byJourney(long journeyId) {
    return context.getBean(TripBookService.class).getTripBookEntryByJourneyId(String.valueOf(journeyId));
  }

  @Test
  public void tripUpdateClosesTheTrip() throws Exception {
    long journeyId = newJourneyId();
    createTripBook(journeyId);
    // Closed one minute ago, so the arrival check compares a fixed millisecond value rather than
    // the current time.
    long closed = System.currentTimeMillis() - 60_000L;
    Map<String, Object> update = new LinkedHashMap<>();
    update.put("journeyId", journeyId);
    update.put("tripStatus", "CLOSED");
    update.put("tripCloseTimestamp", closed);
    call(HttpMethod.POST, "/tripbooks/trigger/prime/trip", update);
    TripBook tripBook = byJourney(journeyId);
    assertEquals("CLOSED", tripBook.getTripStatus());
    // The close timestamp becomes the trip book's arrival timestamp, to the millisecond.
    assertEquals(closed, tripBook.getArrivalTimestamp().getMillis());
  }

  @Test
  public void tripDeleteRemovesTheTripBook() throws Exception {
    long journeyId = newJourneyId();
    createTripBook(journeyId);
    call(HttpMethod.POST, "/tripbooks/trigger/prime/delete?journeyId=" + journeyId, null);
    assertNull(byJourney(journeyId));
  }

  @Test
  public void routeCodeUpdateTakesTheNewRoute() throws Exception {
    // A second route for the same client and vehicle, from Delhi to Bengaluru, which the check
    // below expects to read as 'Delhi-Bengaluru'.
    hosts.cms.addContractRoute("LOCAL_ROUTE_BLR", "LOCAL_CLIENT", "TRUCK_19FT", "18000",
        Arrays.asList(new String[] {"DEL", "Delhi"}, new String[] {"BLR", "Bengaluru"}),
        BillingHosts.localRouteContract());
    long journeyId = newJourneyId();
    long id = createTripBook(journeyId);
    // This trigger addresses the trip book by its id, not its journey id.
    call(HttpMethod.PUT, "/tripbooks/trigger/cms/contract_route_code_update?id=" + id + "&code=LOCAL_ROUTE_BLR", null);
    assertEquals("Delhi-Bengaluru", byJourney(journeyId).getContractRoute());
  }

  @Test
  public void replayContainerStarts() throws Exception {
    // There is no assertion beyond the call returning.
    call(HttpMethod.POST, "/tripbooks/trigger/start-replay-container", null);
  }

  @Test
  public void dataUploadFillsGrNumber() throws Exception {
    long journeyId = newJourneyId();
    long id = createTripBook(journeyId);
    Map<String, Object> upload = new LinkedHashMap<>();
    upload.put("journeyId", journeyId);
    upload.put("grNumbers", Arrays.asList("GR-DU-1"));
    call(HttpMethod.POST, "/tripbooks/trigger/data_upload", upload);
    // Checked by searching the whole detail JSON text for the GR number.
    assertTrue(call(HttpMethod.GET, "/tripbooks/" + id, null).toString().contains("GR-DU-1"));
  }

  @Test
  public void dataUploadAddsTheDetentionOfAWarehouseNewToTheTripBook() throws Exception {
    long journeyId = newJourneyId();
    long id = createTripBook(journeyId);
    // Checked in two hours ago (7,200,000 ms) and out one hour later (3,600,000 ms), at a
    // warehouse the trip book did not have.
    long checkIn = System.currentTimeMillis() - 7_200_000L;
    Map<String, Object> cwh = new LinkedHashMap<>();
    cwh.put("cwhCode", "CWH-PNQ-1");
    cwh.put("cwhType", "UNLOADING");
    cwh.put("checkInTime", checkIn);
    cwh.put("checkOutTime", checkIn + 3_600_000L);
    cwh.put("cwhOperatingHours", Collections.emptyList());
    Map<String, Object> upload = new LinkedHashMap<>();
    upload.put("journeyId", journeyId);
    upload.put("podCwhDetailsDtos", Collections.singletonList(cwh));
    call(HttpMethod.POST, "/tripbooks/trigger/data_upload", upload);
    JsonNode detail = call(HttpMethod.GET, "/tripbooks/" + id, null).path("response");
    JsonNode detention = null;
    // findParents gathers every object in the response that holds a podCheckInTimestamp field. The
    // last one with the PNQ code is kept, and it must exist with a non-null check-in.
    for (JsonNode each : detail.findParents("podCheckInTimestamp")) {
      if ("CWH-PNQ-1".equals(each.path("cwhCode").asText())) {
        detention = each;
      }
    }
    assertTrue(detail.toString(), detention != null && !detention.path("podCheckInTimestamp").isNull());
  }

  @Test
  public void documentTriggerStoresThePod() throws Exception {
    long journeyId = newJourneyId();
    long id = createTripBook(journeyId);
    Map<String, Object> document = new LinkedHashMap<>();
    document.put("journeyId", String.valueOf(journeyId));
    document.put("documentId", 9001);
    document.put("documentName", "POD");
    // The URL needs only a journey-specific file name, which the detail response must then
    // contain.
    document.put("documentUrl", "http://127.0.0.1:9444/prime-billing-local/pod-" + journeyId + ".jpg");
    document.put("hasBeenApproved", true);
    document.put("approvedTimestamp", System.currentTimeMillis());
    call(HttpMethod.POST, "/tripbooks/trigger/document", document);
    assertTrue(call(HttpMethod.GET, "/tripbooks/" + id, null).toString().contains("pod-" + journeyId + ".jpg"));
  }

  @Test
  public void contractUpdateTakesTheContractsNewFields() throws Exception {
    // The contract code is built from a number from newJourneyId, so the update below names only
    // this test's contract.
    String contractCode = "CON-UPD-" + newJourneyId();
    Map<String, Object> route = new LinkedHashMap<>();
    route.put("code", "ROUTE-" + contractCode);
    route.put("contractCode", contractCode);
    route.put("clientCode", "LOCAL_CLIENT");
    route.put("vehicleType", "TRUCK_19FT");
    route.put("freightCharges", "12000");
    route.put("cities", Arrays.asList(city("DEL", "Delhi"), city("MUM", "Mumbai")));
    route.put("attributes", BillingHosts.localRouteContract());
    // The route is posted straight to the CMS host's master endpoint with its own contract code,
    // which the update below names.
    new RestTemplate().postForObject(hosts.cms.getUrl() + "/master/primecontractroutes", route, String.class);
    long journeyId = newJourneyId();
    Map<String, Object> create = createRequest(journeyId);
    create.put("contractRouteCode", "ROUTE-" + contractCode);
    String created = call(HttpMethod.POST, "/tripbooks/trigger/prime/create", create).path("response").asText();
    long id = Long.parseLong(created.replaceAll("TripBookId: (\\d+) .*", "$1"));
    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("contractCode", contractCode);
    payload.put("documentsRequired", Arrays.asList("Invoice Copy"));
    // The JSON payload is passed as the value for the {payload} placeholder in the URL.
    call(HttpMethod.PUT, "/tripbooks/trigger/cms/contract_update?payload={payload}", null,
        MAPPER.writeValueAsString(payload));
    String detail = call(HttpMethod.GET, "/tripbooks/" + id, null).toString();
    assertTrue(detail, detail.contains("Invoice Copy"));
    // The contract update also queues the trip's journey for a vehicle tracking refresh.
    assertTrue(hosts.vehicleTracking.journeysToRefresh().contains(String.valueOf(journeyId)));
  }

  /**
   * A city as the code and name pair the CMS route payload carries.
   */
  private static Map<String, String> city(String code, String name) {
    Map<String, String> city = new LinkedHashMap<>();
    city.put("code", code);
    city.put("name", name);
    return city;
  }
}
