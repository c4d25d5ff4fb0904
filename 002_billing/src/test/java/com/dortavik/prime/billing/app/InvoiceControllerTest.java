/*
 * Runs two end-to-end invoicing checks against the running service. The first creates a trip with
 * an arrival time, marks it UNBILLED through /invoice/status, and finds its book both in the
 * filtered unbilled listing and through a lookup by journey id. The second puts a POD scan on the
 * S3 host, attaches it to the trip through the document trigger, and marks the trip BILLED. It
 * then waits for the zip URL to reach invoicing, checks that /invoice/document answers the same
 * URL, and opens the zip.
 */
package com.dortavik.prime.billing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

/**
 * Invoicing marks a closed trip's book unbilled, it then shows among the unbilled trips;
 * marked billed, its documents are zipped to S3 and the zip shared with invoicing.
 */
public class InvoiceControllerTest extends BillingAppTestBase {

  @Test
  public void unbilledTripsAfterAStatusUpdate() throws Exception {
    long journeyId = newJourneyId();
    Map<String, Object> closedTrip = createRequest(journeyId);
    // An arrival an hour ago, after the departure one day ago set by createRequest.
    closedTrip.put("arrivalTimestamp", System.currentTimeMillis() - 3_600_000L);
    String created = call(HttpMethod.POST, "/tripbooks/trigger/prime/create", closedTrip).path("response").asText();
    long id = Long.parseLong(created.replaceAll("TripBookId: (\\d+) .*", "$1"));
    Map<String, Object> update = new LinkedHashMap<>();
    update.put("tripIds", Collections.singletonList(journeyId));
    update.put("status", "UNBILLED");
    assertTrue(call(HttpMethod.POST, "/invoice/status", update).path("response").asBoolean());
    long now = System.currentTimeMillis();
    // The window runs from seven days ago to now on the TRIP_START basis, so it covers the
    // departure one day ago.
    JsonNode page = call(HttpMethod.GET, "/invoice?clientcodes=LOCAL_CLIENT&tripbookids=" + id + "&fromdate="
        + (now - 7 * 86_400_000L) + "&todate=" + now + "&daterangebasis=TRIP_START", null);
    assertEquals(id, page.path("response").path(0).path("tripBookId").asLong());
    // This lookup takes journey ids in the body and answers the matching trip books.
    JsonNode byIds = call(HttpMethod.POST, "/invoice", Collections.singletonList(journeyId)).path("response");
    assertEquals(id, byIds.path(0).path("tripBookId").asLong());
  }

  @Test
  public void billedTripsDocumentsAreZippedToS3AndSharedWithInvoicing() throws Exception {
    long journeyId = newJourneyId();
    createTripBook(journeyId);
    String key = "docs/" + journeyId + "/pod.jpg";
    // Stores the scan on the S3 host before the document trigger refers to it, so the zip has
    // content to read.
    new RestTemplate().put(hosts.s3.getUrl() + "/prime-billing-local/" + key, "pod scan of " + journeyId);
    Map<String, Object> document = new LinkedHashMap<>();
    document.put("journeyId", String.valueOf(journeyId));
    document.put("documentId", 9002);
    document.put("documentName", "POD");
    // The service gets an AWS-style URL; the bucket and key in its path match what was stored just
    // above.
    document.put("documentUrl", "https://s3.amazonaws.com/prime-billing-local/" + key);
    document.put("hasBeenApproved", true);
    document.put("approvedTimestamp", System.currentTimeMillis());
    call(HttpMethod.POST, "/tripbooks/trigger/document", document);
    String zipUrl = billAndAwaitZipUrl(journeyId);
    // The zip URL invoicing received must equal the one /invoice/document reports for the journey.
    assertEquals(zipUrl, call(HttpMethod.POST, "/invoice/document", Collections.singletonList(journeyId))
        .path("response").path(0).path("documentUrl").asText());
    byte[] zip = s3Object(zipUrl);
    try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
      assertEquals("pod.jpg", entries.getNextEntry().getName());
    }
  }
}
