/*
 * Runs end-to-end checks against the running billing service for trips of one client whose
 * contract route asks for custom POD and client fields and one required document. Each test
 * creates its own trip with a random journey id through the create trigger, so the tests share
 * only the client and route registered once in registerClient. JSON calls go through the base
 * class's call; byte downloads and multipart uploads use the helpers here, which send the same
 * token and PRIME business. The /unauth/ paths are called with a bare RestTemplate and no headers,
 * and errorOf turns an expected HTTP failure into its error body for assertions.
 */
package com.dortavik.prime.billing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.finance.utils.EncryptionUtils;
import com.dortavik.prime.billing.entity.mysql.CwhOperatingHours;
import com.dortavik.prime.billing.service.CwhOperatingHoursService;
import com.dortavik.prime.billing.service.TripBookService;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

import standins.billing.BillingHosts;

/**
 * On trips of FIELDS_CLIENT, whose contract route asks for a POD field "Seal Number", a
 * client field "Invoice No" and the document "Invoice Copy" (BillingHosts.fieldsRouteContract):
 * annexures and /unauth/, the POD tool's /external calls and warehouse hours, document
 * upload and static files, and zipped when the trip is billed, the POD/client field CSV import
 * with its error log.
 */
public class AnnexureExternalDocumentImportTest extends BillingAppTestBase {

  private static final String CLIENT = "FIELDS_CLIENT";

  /**
   * JUnit 4 runs the base class's startOnce before this method, so hosts is already set. Registers
   * the client, its one Delhi billing address and the route every createFieldsTrip trip uses; the
   * route's freight of 12000 is what the annexure data row shows as 12000.00.
   */
  @BeforeClass
  public static void registerClient() {
    hosts.cms.addClient(CLIENT, "Fields Client Pvt Ltd").addClientAddress(CLIENT, "DL", "BILLING", "ADDR-DL-1")
        .addContractRoute("FIELDS_ROUTE", CLIENT, "TRUCK_19FT", "12000",
            Arrays.asList(new String[] {"DEL", "Delhi"}, new String[] {"MUM", "Mumbai"}), BillingHosts.fieldsRouteContract());
  }

  @Test
  public void annexureTemplateOfTheClientFillsItsTripsRows() throws Exception {
    long journeyId = newJourneyId();
    long id = createFieldsTrip(journeyId);
    Map<String, Object> upload = new LinkedHashMap<>();
    upload.put("journeyId", journeyId);
    upload.put("grNumbers", Collections.singletonList("GR-A1"));
    upload.put("lrDates", Collections.singletonList(System.currentTimeMillis()));
    // Gives the trip the GR number GR-A1, which the LR No. column of the data row shows.
    call(HttpMethod.POST, "/tripbooks/trigger/data_upload", upload);
    // Sets Seal Number to SEAL-4 and Invoice No to INV-9 through the CSV import, the two values
    // that end the expected data row.
    importFields(CLIENT + "," + id + ",SEAL-4,INV-9\n");

    JsonNode source = call(HttpMethod.GET, "/annexures/source?clientcode=" + CLIENT, null).path("response");
    // Takes the template's columns by key from the client's source annexure, so the template holds
    // these five in this order, the order of the header row checked below.
    List<JsonNode> columns = new ArrayList<>();
    for (String key : Arrays.asList("tripCode", "freightDetail.freightCharge", "miscellaneousSection.grNumber",
        "clientCustomField.Invoice No", "clientPodField.Seal Number")) {
      columns.add(subColumn(source, key));
    }
    Map<String, Object> annexure = new LinkedHashMap<>();
    annexure.put("name", "Fields annexure");
    annexure.put("clientCode", CLIENT);
    annexure.put("serviceType", "PRIME");
    annexure.put("columns", columns);
    String code = call(HttpMethod.POST, "/annexures/clients", annexure).path("response").path("code").asText();
    // The service answers a code made of the client, the service type and a number, for example
    // FIELDS_CLIENT-PRIME-3.
    assertTrue(code, code.matches(CLIENT + "-PRIME-\\d+"));
    assertTrue(call(HttpMethod.GET, "/annexures/clients/" + CLIENT + "/lite", null).toString().contains(code));

    // Carries no Authorization or Business header, so these calls show that the /unauth/ paths
    // answer without sign-in.
    RestTemplate anonymous = new RestTemplate();
    assertEquals("Trip Code,Freight Charges,LR No.,Invoice No,Seal Number\n", MAPPER.readTree(anonymous
        .getForObject(url("/unauth/annexures/" + code + "/header-row"), String.class)).path("response").asText());
    // The trip code is TRIP- plus the journey id, as createRequest builds it, and the freight of
    // 12000 is shown with two decimals.
    assertEquals("TRIP-" + journeyId + ",12000.00,GR-A1,INV-9,SEAL-4\n", MAPPER.readTree(anonymous.getForObject(
        url("/unauth/annexures/" + code + "/trips/" + journeyId + "/data-row"), String.class)).path("response").asText());
    // the template serves only its client's trips
    long otherJourney = newJourneyId();
    // createTripBook uses createRequest's LOCAL_CLIENT, so this trip belongs to a different client
    // than the template.
    createTripBook(otherJourney);
    assertTrue(errorOf(() -> anonymous.getForObject(url("/unauth/annexures/" + code + "/trips/" + otherJourney
        + "/data-row"), String.class)).contains("does not belong to the client " + CLIENT));
  }

  @Test
  public void podToolGetsTheTripsBlocksDocumentsAndWarehouseHours() throws Exception {
    long journeyId = newJourneyId();
    createFieldsTrip(journeyId);
    // Maps each block's name to the name of its first child component, so each block is checked
    // only by its first field.
    JsonNode blocks = call(HttpMethod.GET, "/external/pod/data?journeyid=" + journeyId, null).path("response");
    Map<String, String> firstChild = new LinkedHashMap<>();
    blocks.forEach(block -> firstChild.put(block.path("name").asText(), block.path("childComponents").path(0).path("name").asText()));
    assertEquals("Seal Number", firstChild.get("CUSTOM_POD_FIELDS"));
    assertEquals("Invoice No", firstChild.get("CUSTOM_CLIENT_FIELDS"));
    assertEquals("GR_NUMBER", firstChild.get("FREIGHT_DETAILS"));
    // The POD data of a freshly created trip is expected to be editable.
    assertTrue(call(HttpMethod.GET, "/external/pod/data/editable?journeyid=" + journeyId, null).path("response").asBoolean());
    JsonNode documents = call(HttpMethod.GET, "/external/pod/document?journeyid=" + journeyId, null).path("response");
    // Only the one document the route requires is listed.
    assertEquals("[\"Invoice Copy\"]", documents.path("requiredDocumentNames").toString());
    assertTrue(documents.path("isLrRequired").asBoolean());

    // Derived from the journey id, so repeated runs write to a new warehouse code each time.
    String cwhCode = "CWH-" + journeyId;
    // The first PUT stores Monday and Tuesday from 9:00; the second upserts Tuesday from 7:00 and
    // deletes Monday, which leaves a single active entry.
    call(HttpMethod.PUT, "/external/cwh/workinghours", hours(cwhCode, Arrays.asList(day("MONDAY", 9), day("TUESDAY", 9)), null));
    call(HttpMethod.PUT, "/external/cwh/workinghours", hours(cwhCode, Collections.singletonList(day("TUESDAY", 7)),
        Collections.singletonList(day("MONDAY", 9))));
    List<CwhOperatingHours> active = context.getBean(CwhOperatingHoursService.class).getReadOnlyByCwhCode(cwhCode);
    assertEquals(1, active.size());
    assertEquals("TUESDAY", active.get(0).getDay().name());
    // Start times are milliseconds from midnight: 7 hours is 7 × 3,600,000 = 25,200,000.
    assertEquals(7 * 3_600_000L, active.get(0).getStartTime().longValue());
  }

  @Test
  public void uploadedDocumentIsStoredAndServedBack() throws Exception {
    long journeyId = newJourneyId();
    long id = createFieldsTrip(journeyId);
    byte[] content = ("invoice of " + journeyId).getBytes(StandardCharsets.UTF_8);
    // Uploads the bytes as invoice.pdf into the trip's Invoice Copy slot; the service answers true
    // on success.
    assertTrue(uploadInvoiceCopy(id, content));
    assertEquals("S: 1/2", detail(id).path("staticTripDetails").path("documentSoftCopyScore").asText());

    // The object key the test expects the upload to be stored under, built from the trip book id
    // and the uploaded file name.
    String key = "tripbook/" + id + "/invoice.pdf";
    // Both the original and the v2 static-file endpoints must return the uploaded bytes unchanged.
    assertEquals(new String(content, StandardCharsets.UTF_8),
        new String(getBytes("/staticfiles/tripbooks?bucketName=finance-local&key=" + key), StandardCharsets.UTF_8));
    assertEquals(new String(content, StandardCharsets.UTF_8),
        new String(getBytes("/staticfiles/tripbooks/v2?bucketName=finance-local&key=" + key), StandardCharsets.UTF_8));
    // only the service's own buckets are served
    assertTrue(errorOf(() -> getBytes("/staticfiles/tripbooks?bucketName=elsewhere&key=" + key))
        .contains("Invalid Request Parameters"));
  }

  @Test
  public void uploadedDocumentIsZippedWhenItsTripIsBilled() throws Exception {
    long journeyId = newJourneyId();
    long id = createFieldsTrip(journeyId);
    byte[] content = ("invoice of " + journeyId).getBytes(StandardCharsets.UTF_8);
    assertTrue(uploadInvoiceCopy(id, content));
    // Waits up to 40 polls of 500 ms, about 20 seconds, and gets null if no zip URL reached
    // invoicing in that time.
    String zipUrl = billAndAwaitZipUrl(journeyId);
    assertNotNull("no zip shared with invoicing", zipUrl);
    // s3Object keeps only the path of the AWS-style URL and reads the zip from the S3 host of
    // BillingHosts.
    try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(s3Object(zipUrl)))) {
      // Only the first entry is checked; it carries the uploaded file's name and content.
      assertEquals("invoice.pdf", entries.getNextEntry().getName());
      assertEquals(new String(content, StandardCharsets.UTF_8), new String(StreamUtils.copyToByteArray(entries),
          StandardCharsets.UTF_8));
    }
  }

  @Test
  public void fieldImportFillsTheTripsFieldsAndLogsRejectedRows() throws Exception {
    long journeyId = newJourneyId();
    long id = createFieldsTrip(journeyId);
    // The sample names each field by section prefix, pod- or client-, followed by the field name
    // from the route.
    String header = new String(getBytes("/tripbooks/import/" + CLIENT + "/sample?importType=POD_CLIENT_FIELDS"),
        StandardCharsets.UTF_8);
    assertEquals("clientcode,tripbookid,pod-Seal Number,client-Invoice No\n", header);
    // The first row is valid; the second names a trip book id that the test expects no trip to
    // have.
    JsonNode log = importFields(CLIENT + "," + id + ",SEAL-77,INV-77\n" + CLIENT + ",999999999,SEAL-0,INV-0\n");
    // The import completes even though a row is rejected; it counts 2 rows in total, 1 of them
    // failed.
    assertEquals("COMPLETED", log.path("status").asText());
    assertEquals(2, log.path("totalRows").asInt());
    assertEquals(1, log.path("failedRows").asInt());

    // This endpoint takes journey ids, not trip book ids, and answers a list whose first element
    // is this trip.
    JsonNode trip = MAPPER.readTree(new RestTemplate().postForObject(url("/unauth/tripbooks/list"),
        Collections.singletonList(journeyId), String.class)).path("response").path(0);
    assertTrue(trip.toString(), trip.path("customPodFieldDetails").toString().contains("SEAL-77"));
    assertTrue(trip.toString(), trip.path("customClientFieldDetails").toString().contains("INV-77"));
    // the import also sets the trip's billing address: the client's only address of the trip's state
    assertEquals(EncryptionUtils.hexEncode("ADDR-DL-1", "prime-billing-local-salt"),
        context.getBean(TripBookService.class).getTripBookEntryById(id).getClientAddressHash());

    // The error log is fetched by the file name the import log gives, with no sign-in headers.
    String errorLog = new RestTemplate().getForObject(url("/static/importlog/" + log.path("errorLogFileName").asText()),
        String.class);
    assertTrue(errorLog, errorLog.contains("999999999") && errorLog.contains("not found in system"));
  }

  /**
   * Works like the base class's createTripBook, but the trip is switched to this client and its
   * field route.
   */
  private static long createFieldsTrip(long journeyId) throws IOException {
    Map<String, Object> create = createRequest(journeyId);
    create.put("tripClientCode", CLIENT);
    create.put("contractRouteCode", "FIELDS_ROUTE");
    String created = call(HttpMethod.POST, "/tripbooks/trigger/prime/create", create).path("response").asText();
    // The trigger answers text that starts with "TripBookId: ", the id and a space; the regex
    // keeps the digits, so "TripBookId: 42 x" gives 42.
    return Long.parseLong(created.replaceAll("TripBookId: (\\d+) .*", "$1"));
  }

  /** Imports the rows (client, trip book id, Seal Number, Invoice No) as a POD/client field CSV; answers the import log. */
  private static JsonNode importFields(String rows) throws IOException {
    // This header must match the sample header the service hands out for the POD/client field
    // import.
    String csv = "clientcode,tripbookid,pod-Seal Number,client-Invoice No\n" + rows;
    return MAPPER.readTree(upload("/tripbooks/import/customField", "file", "fields.csv",
        csv.getBytes(StandardCharsets.UTF_8))).path("response");
  }

  /** Uploads the content as the trip book's "Invoice Copy" document, invoice.pdf; answers the service's answer. */
  private static boolean uploadInvoiceCopy(long id, byte[] content) throws IOException {
    // Stays -1 if the trip has no Invoice Copy document, and the upload is then sent with
    // documentid=-1; if several match, the last one wins.
    long documentId = -1;
    for (JsonNode document : detail(id).path("documentDetails").path("scannedDocumentDtos")) {
      if ("Invoice Copy".equals(document.path("documentName").asText())) {
        documentId = document.path("id").asLong();
      }
    }
    return MAPPER.readTree(upload("/documents/upload?tripbookid=" + id + "&documentid=" + documentId, "document",
        "invoice.pdf", content)).path("response").asBoolean();
  }

  private static JsonNode detail(long id) throws IOException {
    return call(HttpMethod.GET, "/tripbooks/" + id, null).path("response");
  }

  /** The sub-column with the key among the source annexure's sections. */
  private static JsonNode subColumn(JsonNode annexure, String key) {
    for (JsonNode section : annexure.path("columns")) {
      for (JsonNode column : section.path("subColumns")) {
        if (key.equals(column.path("key").asText())) {
          return column;
        }
      }
    }
    throw new AssertionError("no column " + key + " in " + annexure);
  }

  private static Map<String, Object> hours(String cwhCode, List<Map<String, Object>> upsert, List<Map<String, Object>> delete) {
    Map<String, Object> hours = new LinkedHashMap<>();
    hours.put("cwhCode", cwhCode);
    hours.put("operatingHoursToUpsert", upsert);
    // A null delete list becomes an empty list, so every request carries both lists.
    hours.put("operatingHoursToDelete", delete == null ? Collections.emptyList() : delete);
    return hours;
  }

  /**
   * Builds a nine-hour day in milliseconds from midnight: a start of 9 gives startTime 32,400,000
   * and endTime 64,800,000.
   */
  private static Map<String, Object> day(String day, int startHour) {
    Map<String, Object> entry = new LinkedHashMap<>();
    entry.put("day", day);
    entry.put("startTime", startHour * 3_600_000L);
    entry.put("endTime", (startHour + 9) * 3_600_000L);
    return entry;
  }

  /**
   * The same headers as callAs but with no content type, so byte downloads and multipart uploads
   * can set their own.
   */
  private static HttpHeaders signedIn() {
    HttpHeaders headers = new HttpHeaders();
    headers.set("Authorization", "Bearer " + BillingHosts.LOCAL_TOKEN);
    headers.set("Business", "PRIME");
    return headers;
  }

  private static byte[] getBytes(String path) {
    return new RestTemplate().exchange(url(path), HttpMethod.GET, new HttpEntity<>(signedIn()), byte[].class).getBody();
  }

  /** Posts one file as the multipart part of the name; answers the body. */
  private static String upload(String path, String part, String fileName, byte[] content) {
    LinkedMultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
    // The anonymous subclass gives the resource a file name; Spring's form converter writes a
    // filename into the part only when the resource has one, and without it the part is not sent
    // as a file.
    body.add(part, new ByteArrayResource(content) {
      @Override
      public String getFilename() {
        return fileName;
      }
    });
    HttpHeaders headers = signedIn();
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);
    return new RestTemplate().postForObject(url(path), new HttpEntity<>(body, headers), String.class);
  }

  /**
   * Lets errorOf take lambdas whose bodies throw checked exceptions.
   */
  private interface Call {
    Object run() throws Exception;
  }

  /** The error body of a call that must fail. */
  private static String errorOf(Call call) throws Exception {
    // Only HTTP status errors are caught and returned as their body; other exceptions propagate,
    // and a call that succeeds fails the test.
    try {
      call.run();
    } catch (HttpStatusCodeException e) {
      return e.getResponseBodyAsString();
    }
    throw new AssertionError("the call did not fail");
  }
}
