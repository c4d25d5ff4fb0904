/*
 * Runs each import type the billing service registers with the finance import framework: it builds
 * a CSV, feeds it to ImportJobService, then checks what the rows left in the database. Every test
 * goes through importRows or runImport. runImport fetches the type's sample header over HTTP and
 * lays each row map out under that header in header order. It then sets the shared UserContext to
 * the local user in the chosen business, runs the import and clears the context in a finally
 * block. importRows also insists that the import as a whole ended COMPLETED, so row-level problems
 * show only in the log's failed-row count.
 */
package com.dortavik.prime.billing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.cms.constants.ServiceType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.enums.BusinessContext;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.imports.ImportJobService;
import com.dortavik.prime.billing.entity.mysql.BillingReadiness;
import com.dortavik.prime.billing.entity.mysql.FailedTripBook;
import com.dortavik.prime.billing.entity.mysql.Plan;
import com.dortavik.prime.billing.entity.mysql.TripBook;
import com.dortavik.prime.billing.enums.BillingReadinessStatus;
import com.dortavik.prime.billing.enums.TripBookStatus;
import com.dortavik.prime.billing.enums.TripSource;
import com.dortavik.prime.billing.repository.mysql.FailedTripBookRepository;
import com.dortavik.prime.billing.repository.mysql.PlanRepository;
import com.dortavik.prime.billing.service.BillingReadinessService;
import com.dortavik.prime.billing.service.TripBookService;
import com.dortavik.prime.billing.service.UserProfileService;
import com.dortavik.prime.billing.service.imports.ImportCsvService;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.client.RestTemplate;

import standins.billing.BillingHosts;

/**
 * The import types the service registers with the finance import framework: each file has its
 * type's sample header (the seeded template) and runs through the framework's ImportJobService as
 * the local user.
 */
public class RegisteredImportTypesTest extends BillingAppTestBase {

  /**
   * Formatted once, when the class loads, in the dd/MM/yyyy pattern the import headers name;
   * parsing it back with the same pattern gives midnight of that day.
   */
  private static final String TODAY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

  @Test
  public void billingReadinessIsSetForTheTripBook() throws Exception {
    // Two rows for one trip book: the first has a valid status and remarks, the second a status
    // the import cannot map.
    long id = createTripBook(newJourneyId());
    ImportLog log = importRows("PRIME", ImportType.FTL_BILLING_READINESS,
        row("Trip Book ID", id, "Invoicing Readiness Status", "Finance to bill", "Remarks", "POD seen"),
        row("Trip Book ID", id, "Invoicing Readiness Status", "Unknown"));
    // Exactly one row fails, and the first row's status and remarks are still stored.
    assertEquals(1, log.getFailedRows());
    BillingReadiness readiness = context.getBean(BillingReadinessService.class).get(id);
    assertEquals(BillingReadinessStatus.FINANCE_TO_BILL, readiness.getStatus());
    assertEquals("POD seen", readiness.getRemarks());
  }

  @Test
  public void dsrPlansAreSavedForTheirBusiness() throws Exception {
    // The same row runs once per business, each under its own <business>_DSR_PLAN type, and the
    // plan is looked up with that business's ServiceType.
    for (String business : Arrays.asList("PRIME", "GREEN")) {
      // A random trip count from 1 to 999,999 lets the assertion tell this run's plan apart from
      // any other active plan with the same date, pit stops and client.
      long trips = ThreadLocalRandom.current().nextLong(1, 1_000_000);
      ImportLog log = importRows(business, ImportType.valueOf(business + "_DSR_PLAN"),
          row("Date(dd/mm/yyyy)", TODAY, "Origin Pit Stop", "HUB-DEL-1", "Destination Pit Stop", "HUB-MUM-1",
              "Client Code", "LOCAL_CLIENT", "Number Of Trips", trips, "Revenue", "1250.50"));
      assertEquals(0, log.getFailedRows());
      Plan plan = context.getBean(PlanRepository.class)
          .findByDateAndServiceTypeAndOriginPitStopAndDestinationPitStopAndClientCodeAndIsActiveIsTrue(
              new SimpleDateFormat("dd/MM/yyyy").parse(TODAY), ServiceType.valueOf(business), "HUB-DEL-1",
              "HUB-MUM-1", "LOCAL_CLIENT");
      assertEquals(trips, plan.getNumberOfTrips().longValue());
      // compareTo rather than equals, because BigDecimal.equals also compares scale, so 1250.50
      // and 1250.5 would not be equal.
      assertEquals(0, new BigDecimal("1250.50").compareTo(plan.getRevenue()));
    }
  }

  /** The CMS's refusal of a client code is written against every row of the file. */
  @Test
  public void dsrPlanRowsOfAFileWithAnUnknownClientGoToTheErrorLog() throws Exception {
    // runImport rather than importRows, since this import need not end COMPLETED; both rows count
    // as failed although only the second names an unknown client.
    ImportLog log = runImport("PRIME", ImportType.PRIME_DSR_PLAN, dsrRow("LOCAL_CLIENT"), dsrRow("NO_SUCH_CLIENT"));
    assertEquals(2, log.getFailedRows());
    // The error log is read from /tmp under the name the log records, with a .csv suffix.
    String errors = new String(Files.readAllBytes(Paths.get("/tmp", log.getErrorLogFileName() + ".csv")),
        StandardCharsets.UTF_8);
    assertTrue(errors, errors.contains("unknown client codes [NO_SUCH_CLIENT]"));
  }

  @Test
  public void manualFuelSurchargeIsSetOnTheTrip() throws Exception {
    // The route's contract marks fuel surcharge as manual input, so the PRIME_MANUAL_FSC row can
    // set the amount on a trip created on this route.
    Map<String, String> contract = BillingHosts.localRouteContract();
    contract.put("FUEL_SURCHARGE_APPLICABILITY", "APPLICABLE_MANUAL_INPUT_FOR_CUSTOM_CALCULATION");
    hosts.cms.addContractRoute("MANUAL_FSC_ROUTE", "LOCAL_CLIENT", "TRUCK_19FT", "12000",
        Arrays.asList(new String[] {"DEL", "Delhi"}, new String[] {"MUM", "Mumbai"}), contract);
    long journeyId = newJourneyId();
    Map<String, Object> create = createRequest(journeyId);
    create.put("contractRouteCode", "MANUAL_FSC_ROUTE");
    call(HttpMethod.POST, "/tripbooks/trigger/prime/create", create);
    ImportLog log = importRows("PRIME", ImportType.PRIME_MANUAL_FSC,
        row("clientcode", "LOCAL_CLIENT", "tripid", journeyId, "fscamountupto2decimalplaces", "1234.56"));
    assertEquals(0, log.getFailedRows());
    TripBook tripBook = context.getBean(TripBookService.class).getTripBookEntryByJourneyId(String.valueOf(journeyId));
    // Unlike compareTo, equals here also requires the stored amount to keep the scale of 1234.56.
    assertEquals(new BigDecimal("1234.56"), tripBook.getFuelSurchargeDetail().getFuelSurcharge());
  }

  @Test
  public void marketTripIsCreatedFromItsRow() throws Exception {
    long tripId = newJourneyId();
    // 86,400,000 ms is one day, so the trip starts yesterday and ends today, both in dd/MM/yyyy.
    String yesterday = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - 86_400_000L));
    // The vehicle number ends with the trip id modulo 10,000: trip 1234567 gives DL01MK4567, while
    // trip 1200034 gives only DL01MK34.
    ImportLog log = importRows("PRIME", ImportType.MARKET_TRIP_IMPORT,
        row("tripid", tripId, "clientcode", "LOCAL_CLIENT", "tripstartdate(dd/mm/yyyy)", yesterday,
            "tripenddate(dd/mm/yyyy)", TODAY, "origincwh", "CWH-DEL-1", "destinationcwh", "CWH-MUM-1",
            "vehiclenumber", "DL01MK" + tripId % 10_000, "grnumbers", "GR-M" + tripId, "contractroutecode", "LOCAL_ROUTE",
            "originPitStop", "HUB-DEL-1", "destinationPitStop", "HUB-MUM-1"));
    assertEquals(0, log.getFailedRows());
    // The market trip is stored under the trip id with a -M suffix.
    TripBook tripBook = context.getBean(TripBookService.class).getTripBookEntryByJourneyId(tripId + "-M");
    assertEquals(TripSource.MARKET, tripBook.getTripSource());
    assertEquals("DL01MK" + tripId % 10_000, tripBook.getVehicleNumber());
    assertEquals("LOCAL_ROUTE", tripBook.getContractRouteCode());
  }

  @Test
  public void failedTripIsRebuiltOnItsRouteOrDiscarded() throws Exception {
    // One failed trip gets a real route code and the other the DISCARD code; neither row counts as
    // failed.
    FailedTripBook fixed = failedTrip(newJourneyId());
    FailedTripBook discarded = failedTrip(newJourneyId());
    ImportLog log = importRows("PRIME", ImportType.FAILED_TRIP_BOOK_FIX,
        row("journeyid", fixed.getJourneyId(), "routecode", "LOCAL_ROUTE"),
        row("journeyid", discarded.getJourneyId(), "routecode", "DISCARD"));
    assertEquals(0, log.getFailedRows());
    FailedTripBookRepository failedTrips = context.getBean(FailedTripBookRepository.class);
    // The fixed trip becomes COMPLETED and gains a trip book on LOCAL_ROUTE in INCOMPLETE status,
    // while the discarded one becomes DISCARDED and has no trip book.
    assertEquals(FailedTripBook.FailedTripBookStatus.COMPLETED,
        failedTrips.findByJourneyIdAndIsActiveIsTrue(fixed.getJourneyId()).getStatus());
    assertEquals(FailedTripBook.FailedTripBookStatus.DISCARDED,
        failedTrips.findByJourneyIdAndIsActiveIsTrue(discarded.getJourneyId()).getStatus());
    TripBook tripBook = context.getBean(TripBookService.class)
        .getTripBookEntryByJourneyId(String.valueOf(fixed.getJourneyId()));
    assertEquals("LOCAL_ROUTE", tripBook.getContractRouteCode());
    assertEquals(TripBookStatus.INCOMPLETE, tripBook.getTripBookStatus());
    assertEquals(null, context.getBean(TripBookService.class)
        .getTripBookEntryByJourneyId(String.valueOf(discarded.getJourneyId())));
  }

  /** A failed trip of LOCAL_CLIENT from Delhi to Mumbai whose route was not found. */
  private static FailedTripBook failedTrip(long journeyId) {
    // Placement is two days and departure one day before now; the saved entity is returned so the
    // import rows can name its journey id.
    FailedTripBook trip = new FailedTripBook();
    trip.setJourneyId(journeyId);
    trip.setTripCode("TRIP-" + journeyId);
    trip.setOldClientCode("LOCAL_CLIENT");
    trip.setServiceType("PRIME");
    trip.setTripType("ONE_WAY");
    trip.setFreightType("CONTRACTUAL");
    trip.setTripStatus("IN_TRANSIT");
    trip.setVehicleNumber("DL01AB1234");
    trip.setVehicleType("TRUCK_19FT");
    trip.setCityCodes("DEL,MUM");
    trip.setCwhCodes("CWH-DEL-1,CWH-MUM-1");
    trip.setPlacementTime(System.currentTimeMillis() - 2 * 86_400_000L);
    trip.setDepartureTimestamp(System.currentTimeMillis() - 86_400_000L);
    return context.getBean(FailedTripBookRepository.class).save(trip);
  }

  /**
   * Same columns as the plan test, with a fixed trip count of 3 and revenue 10; only the client
   * code varies.
   */
  private static Map<String, Object> dsrRow(String clientCode) {
    return row("Date(dd/mm/yyyy)", TODAY, "Origin Pit Stop", "HUB-DEL-1", "Destination Pit Stop", "HUB-MUM-1",
        "Client Code", clientCode, "Number Of Trips", 3, "Revenue", "10");
  }

  /**
   * Reads its arguments as column, value pairs: row("a", 1, "b", 2) gives {a=1, b=2}. An odd count
   * throws ArrayIndexOutOfBoundsException, and a non-String column throws ClassCastException.
   */
  private static Map<String, Object> row(Object... columnsAndValues) {
    Map<String, Object> row = new LinkedHashMap<>();
    for (int i = 0; i < columnsAndValues.length; i += 2) {
      row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
    }
    return row;
  }

  /**
   * Writes the rows under the type's sample header (from /tripbooks/import/{clientCode}/sample) and
   * imports the file through ImportJobService as the local user in the business; answers the log.
   */
  @SafeVarargs
  private static ImportLog importRows(String business, ImportType type, Map<String, Object>... rows)
      throws IOException {
    // The import's remarks serve as the assertion message, so a failed import shows why.
    ImportLog log = runImport(business, type, rows);
    assertEquals(log.getRemarks(), "COMPLETED", log.getStatus().name());
    return log;
  }

  /** ... as importRows, whatever the import's end. */
  @SafeVarargs
  private static ImportLog runImport(String business, ImportType type, Map<String, Object>... rows)
      throws IOException {
    // The header lookup always uses LOCAL_CLIENT and the PRIME business header; only the user
    // context set below carries the business argument.
    HttpHeaders headers = new HttpHeaders();
    headers.set("Authorization", "Bearer " + BillingHosts.LOCAL_TOKEN);
    headers.set("Business", "PRIME");
    // trim drops surrounding whitespace and newlines, so the header splits cleanly on commas and
    // the CSV gets exactly one line break after it.
    String header = new RestTemplate().exchange(url("/tripbooks/import/LOCAL_CLIENT/sample?importType=" + type),
        HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody().trim();
    StringBuilder csv = new StringBuilder(header).append('\n');
    for (Map<String, Object> row : rows) {
      // Each line follows the header's column order. A column the row lacks becomes an empty
      // field, and a key not in the header is dropped. Values are written unquoted, so they must
      // not contain commas.
      csv.append(Arrays.stream(header.split(",")).map(column -> String.valueOf(row.getOrDefault(column, "")))
          .collect(Collectors.joining(","))).append('\n');
    }
    // UserContext.current() is shared state. It is filled before the user id lookup, which runs
    // with this email and business in place, and cleared in finally so a failed import cannot
    // leave the user set for the next test.
    UserContext user = UserContext.current();
    user.setEmail(BillingHosts.LOCAL_USER);
    user.setBusinessContext(BusinessContext.valueOf(business));
    try {
      user.setUserId(context.getBean(UserProfileService.class).getCurrentUserId());
      // Runs with the template ImportCsvService holds for the type, the looked-up user id and the
      // final flag false.
      ImportLog log = context.getBean(ImportJobService.class).executeImport(
          new MockMultipartFile("file", type + ".csv", "text/csv", csv.toString().getBytes(StandardCharsets.UTF_8)),
          type, context.getBean(ImportCsvService.class).getImportTemplateByType(type), user.getUserId(), false);
      // A log that counted more or fewer rows than were written fails here, before any caller
      // reads its failed-row count.
      assertEquals(rows.length, log.getTotalRows());
      return log;
    } finally {
      UserContext.clear();
    }
  }
}
