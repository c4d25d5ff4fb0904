package com.dortavik.prime.tracking.vehicle.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.tracking.common.enums.vehicle.ClientDocumentType;
import com.dortavik.prime.tracking.pilot.common.algorithm.HaversineDistance;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.DocumentStatus;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestStatus;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.PodDocumentTracking;
import com.dortavik.prime.tracking.vehicle.common.dto.TripCashDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.VehicleRequestDTO;
import com.dortavik.prime.tracking.vehicle.common.enums.cash.CashTrackingStatus;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.CashTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodTracking;
import com.dortavik.prime.tracking.vehicle.common.pojo.TripExpense;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.LineHaulTripRepository;
import com.dortavik.prime.tracking.vehicle.common.service.CashTrackingService;
import com.dortavik.prime.tracking.vehicle.common.service.PodDocumentTrackingService;
import com.dortavik.prime.tracking.vehicle.common.service.PodTrackingService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleInfoService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.StreamUtils;

import standins.billing.S3Standin;
import standins.tracking.CashbookStandin;
import standins.tracking.EtaServiceStandin;

/**
 * The example's jobs (one test each), then the rules they rest on. Needs MariaDB and Redis on
 * 127.0.0.1, and the ETA service and cashbook stand-ins' ports (8213, 8225) free.
 */
public class VehicleTrackingExampleTest {

  /**
   * Appended to every vehicle number, so trips made in the same millisecond of one run still get
   * different vehicles.
   */
  private static final AtomicInteger VEHICLES = new AtomicInteger();
  private static S3Standin s3;
  private static EtaServiceStandin eta;
  private static CashbookStandin cashbook;
  private static AnnotationConfigApplicationContext context;
  private static VehicleTrackingExample example;
  private final List<LineHaulTrip> running = new ArrayList<>();
  /**
   * Milliseconds are zeroed because the tests compare stored timestamps with this value by equals.
   */
  private final DateTime placement = DateTime.now().withMillisOfSecond(0).minusHours(3);
  /**
   * Ninety minutes after placement; the first test expects it as the origin row's actual out time.
   */
  private final DateTime departure = placement.plusMinutes(90);

  @BeforeClass
  public static void start() throws Exception {
    s3 = S3Standin.start(0);
    System.setProperty("aws.commons.s3.endpoint", s3.getUrl());
    System.setProperty("aws.s3.dortavik.pod.baseURL", s3.getUrl());
    eta = VehicleTrackingExample.startEtaService();
    cashbook = VehicleTrackingExample.startCashbook();
    context = new AnnotationConfigApplicationContext(VehicleTrackingExampleConfig.class);
    example = new VehicleTrackingExample(context);
  }

  @AfterClass
  public static void stop() {
    context.close();
    cashbook.stop();
    eta.stop();
    s3.stop();
  }

  /** Trips a test left running are closed, so later ETA runs do not pick them up. */
  @After
  public void closeRunningTrips() {
    // Saves arrival and closed times of now on each trip a test left in running.
    for (LineHaulTrip trip : running) {
      trip.setArrivalTimestamp(DateTime.now());
      trip.setClosedTimestamp(DateTime.now());
      context.getBean(LineHaulTripRepository.class).save(trip);
    }
  }

  private LineHaulTrip runningTrip() throws Exception {
    // The vehicle number is "TS", then the last five digits of the clock, then the counter; at
    // millis ending 12345 with counter 1 it is "TS123451".
    String vehicle = "TS" + (System.currentTimeMillis() % 100000) + VEHICLES.incrementAndGet();
    LineHaulTrip trip = example.createTrip(vehicle, placement, departure);
    running.add(trip);
    return trip;
  }

  /**
   * Converts the haversine distance between two route warehouses into minutes at 40 km/h, rounded;
   * 30 km gives 45 minutes.
   */
  private static int drivingMinutes(int from, int to) {
    double[][] at = VehicleTrackingExample.WAREHOUSE_LAT_LNG;
    double km = HaversineDistance.distanceInKilometers(at[from][0], at[from][1], at[to][0], at[to][1]);
    return (int) Math.round(km / 40.0 * 60);
  }

  @Test
  public void createTripWritesOneRowPerRouteWarehouseWithScheduledTimes() throws Exception {
    List<VehicleNodeTracking> rows = example.trackings(runningTrip());

    // One row per route warehouse, in route order.
    assertEquals(3, rows.size());
    assertEquals(Long.valueOf(VehicleTrackingExample.WAREHOUSE_IDS[1]), rows.get(1).getNodeId());
    assertEquals(placement, rows.get(0).getScheduledInTimestamp());
    assertEquals(departure, rows.get(0).getActualOutTimestamp());
    // With departure at placement+90 and a 45-minute first leg, the touching warehouse is due at
    // placement+135, leaves 120 minutes later at placement+255, and the last warehouse is due that
    // much plus the second leg.
    DateTime touchingIn = departure.plusMinutes(drivingMinutes(0, 1));
    assertEquals(touchingIn, rows.get(1).getScheduledInTimestamp());
    assertEquals(touchingIn.plusMinutes(120), rows.get(1).getScheduledOutTimestamp());
    assertEquals(touchingIn.plusMinutes(120 + drivingMinutes(1, 2)),
        rows.get(2).getScheduledInTimestamp());
  }

  /** The ETA service stand-in's seed: speeds by vehicle type, road factor, waits by node kind. */
  private static JsonNode etaServiceSeed() throws Exception {
    // The stream comes from the test classpath; try-with-resources closes it after parsing.
    try (InputStream in = VehicleTrackingExampleTest.class
        .getResourceAsStream("/standins/tracking/eta-service.json")) {
      return new ObjectMapper().readTree(in);
    }
  }

  /** How long the ETA service takes the example's vehicle from one route warehouse to another. */
  private static long etaServiceDriveMillis(JsonNode seed, int from, int to) {
    double[][] at = VehicleTrackingExample.WAREHOUSE_LAT_LNG;
    // Straight-line kilometres are stretched by the seed's roadFactor before the speed is applied.
    double km = HaversineDistance.distanceInKilometers(at[from][0], at[from][1], at[to][0], at[to][1])
        * seed.get("roadFactor").asDouble();
    JsonNode speeds = seed.get("speedKmph");
    // path yields a missing node rather than null for an unlisted vehicle type, so asDouble falls
    // back to the seed's default speed.
    double kmph = speeds.path(VehicleTrackingExample.VEHICLE_TYPE)
        .asDouble(speeds.get("default").asDouble());
    // Hours turned into milliseconds: 50 km at 50 km/h gives 3,600,000.
    return Math.round(km / kmph * 3_600_000);
  }

  @Test
  public void etaUpdateSavesTheEtaServicesTimesOfTheNodesAhead() throws Exception {
    LineHaulTrip trip = runningTrip();
    JsonNode seed = etaServiceSeed();

    List<VehicleNodeTracking> rows = example.updateEta(trip);

    // The origin's ETA is expected to be the placement time, not the departure.
    assertEquals(placement, rows.get(0).getEta());
    DateTime touchingIn = departure.plus(etaServiceDriveMillis(seed, 0, 1));
    assertEquals(touchingIn, rows.get(1).getEta());
    // The ETD at the touching warehouse is its ETA plus the seed's wait for TOUCHING nodes.
    assertEquals(touchingIn.plusMinutes(seed.get("waitMinutes").get("TOUCHING").asInt()),
        rows.get(1).getEtd());
    // The last node's ETA is chained from the touching node's ETD, not from the schedule.
    assertEquals(rows.get(1).getEtd().plus(etaServiceDriveMillis(seed, 1, 2)), rows.get(2).getEta());
  }

  @Test
  public void vehicleRequestIsCreatedAndEscalatedToTheOriginPitstop() throws Exception {
    LineHaulTrip trip = runningTrip();

    // The flag is true here and false in the test that expects escalation to the city pitstop, so
    // it selects which hub gets the request.
    VehicleRequestDTO request = example.requestVehicleChange(trip, "KA01EX0001", true);

    assertEquals(VehicleRequestStatus.CREATED, request.getVehicleRequestStatus());
    assertEquals(trip.getVehicleNumber(), request.getPreviousVehicleNumber());
    assertEquals("KA01EX0001", request.getSuggestedVehicleNumber());
    // The vehicle's Redis info must map only the origin pitstop to a single placement revision
    // request.
    assertEquals(Collections.singletonMap(VehicleTrackingExample.ORIGIN_PITSTOP,
        Collections.singletonList(VehicleRequestType.PLACEMENT_REVISION_REQUEST)),
        context.getBean(VehicleInfoService.class).getCurrentVehicleInfo(trip.getVehicleNumber())
            .getHubToActiveVehicleRequestsMap());
  }

  @Test
  public void closedTripGetsItsPodDocumentsUploaded() throws Exception {
    LineHaulTrip trip = runningTrip();
    // closeTripAndUploadPods closes this trip, so it is dropped from running before the @After
    // step would close it again.
    running.clear();

    PodTracking pod = example.closeTripAndUploadPods(trip);

    assertEquals(DocumentStatus.SUBMITTED, pod.getStatus());
    List<PodDocumentTracking> docs =
        context.getBean(PodDocumentTrackingService.class).getPodDocumentTrackings(pod.getId());
    assertEquals(3, docs.size());
    // Documents come back in warehouse order: index i has the i-th ClientWarehouseType, the i-th
    // warehouse id, an LR at the origin and a POD elsewhere.
    for (int i = 0; i < 3; i++) {
      PodDocumentTracking doc = docs.get(i);
      assertEquals(ClientWarehouseType.values()[i], doc.getClientWarehouseType());
      assertEquals(Long.valueOf(VehicleTrackingExample.WAREHOUSE_IDS[i]), doc.getClientWarehouseId());
      assertEquals(i == 0 ? ClientDocumentType.LR : ClientDocumentType.POD, doc.getPodDocumentType());
      assertEquals(DocumentStatus.SUBMITTED, doc.getDocumentStatus());
      assertEquals(s3.getUrl() + "/pod-documents/" + pod.getId() + "/" + doc.getId() + "/"
          + doc.getPodDocumentType() + "-" + doc.getId() + ".txt", doc.getDocumentURL());
      try (InputStream in = new URL(doc.getDocumentURL()).openStream()) {
        assertEquals("scan of " + doc.getPodDocumentType() + " at warehouse "
            + doc.getClientWarehouseId(), StreamUtils.copyToString(in, StandardCharsets.UTF_8));
      }
    }
  }

  @Test
  public void tripCashIsAdvancedAndClosedWithTheCashbook() throws Exception {
    LineHaulTrip trip = runningTrip();
    // nanoTime as the pilot id keeps this pilot's open cash trackings apart from those of earlier
    // runs.
    List<Long> pilots = Collections.singletonList(System.nanoTime());

    // An advance of 1000 and a reported expense of 940.
    Long closureId = example.trackCash(trip, pilots, 1000.0, 940.0);

    CashTrackingService cash = context.getBean(CashTrackingService.class);
    CashTracking tracking = cash.findCashTrackngByTripCloureId(closureId);
    List<VehicleNodeTracking> rows = example.trackings(trip);
    assertEquals(CashTrackingStatus.CLOSED, tracking.getCashTrackingStatus());
    // The source and destination node trackings are the first and last of the trip's three rows.
    assertEquals(rows.get(0).getId(), tracking.getSourceVehicleNodeTrackingId());
    assertEquals(rows.get(2).getId(), tracking.getDestinationVehicleNodeTrackingId());
    assertEquals(Double.valueOf(940), tracking.getTotalExpenseAmount());
    // After closure the pilot has no open cash tracking left.
    assertTrue(cash.getOpenCashTrackingMapForPilotIds(pilots).isEmpty());
    // the approved expenses of the two legs registered with the cashbook: 310 + 265 + 300 + 100
    TripCashDTO advance = cash.getTxnBreakUp(tracking.getTripAdvanceId(), tracking.getId(),
        VehicleTrackingExample.CASHBOOK_TOKEN);
    assertEquals(Double.valueOf(1000), advance.getTotalAmountGiven());
    // The approved total, 975, is read from the cashbook and differs from the 940 the closure
    // reported.
    assertEquals(Double.valueOf(975), advance.getTotalApprovedAmount());
    assertEquals(Arrays.asList("Attibele toll", "Vaniyambadi toll", "Pilot meals", "City parking"),
        advance.getTripExpenseList().stream().map(TripExpense::getExpenseName)
            .collect(Collectors.toList()));
    TripCashDTO closure = cash.getTxnBreakUpByTripClosureId(closureId,
        VehicleTrackingExample.CASHBOOK_TOKEN);
    assertEquals(Double.valueOf(975), closure.getTotalApprovedAmount());
    // 60 equals 1000 given minus 940 spent, not 1000 minus the 975 approved.
    assertEquals(Double.valueOf(60), closure.getTotalCollectedAmount());
    // The via map is keyed by the origin row's node hash.
    assertEquals(Collections.singletonMap(rows.get(0).getNodeHash(), "NH48"), closure.getVia());
  }

  @Test
  public void tripClosureUploadsItsReceiptsToTheCashbook() throws Exception {
    byte[] receipt = "toll receipt NH48 Attibele 310".getBytes(StandardCharsets.UTF_8);
    Long closureId = example.trackCash(runningTrip(), Collections.singletonList(System.nanoTime()),
        1000.0, 940.0, new BytesFile("toll-receipt.txt", "text/plain", receipt));

    JsonNode closure = new ObjectMapper()
        .readTree(new URL(cashbook.getUrl() + "/transaction/details/" + closureId));
    // Only a lower bound is checked: the cashbook must report more uploaded bytes than the bare
    // receipt holds.
    assertTrue(closure.path("uploadedBytes").asLong() > receipt.length);
  }

  @Test
  public void requestOutsideHeadquartersEscalatesToTheGivenHub() throws Exception {
    LineHaulTrip trip = runningTrip();

    example.requestVehicleChange(trip, "KA01EX0002", false);

    // With the flag false, only the city pitstop holds the vehicle's active requests.
    assertEquals(Collections.singleton(VehicleTrackingExample.CITY_PITSTOP),
        context.getBean(VehicleInfoService.class).getCurrentVehicleInfo(trip.getVehicleNumber())
            .getHubToActiveVehicleRequestsMap().keySet());
  }

  @Test
  public void etaUpdateLeavesClosedTripsAlone() throws Exception {
    LineHaulTrip trip = runningTrip();
    // Calls the @After method directly to close the trip before the ETA run, then clears running
    // so it is not closed twice.
    closeRunningTrips();
    running.clear();

    List<VehicleNodeTracking> rows = example.updateEta(trip);

    // The touching warehouse's ETA is expected to stay at its scheduled in time.
    assertEquals(rows.get(1).getScheduledInTimestamp(), rows.get(1).getEta());
  }

  @Test
  public void closingATripAgainAddsNoPodDocuments() throws Exception {
    LineHaulTrip trip = runningTrip();
    running.clear();
    PodTracking pod = example.closeTripAndUploadPods(trip);

    // Triggers the closure path a second time on the same trip.
    PodTracking again = context.getBean(PodTrackingService.class).triggerOnTripClosure(trip);

    // The same POD tracking is returned and it still holds three documents.
    assertEquals(pod.getId(), again.getId());
    assertEquals(3, context.getBean(PodDocumentTrackingService.class)
        .getPodDocumentTrackings(pod.getId()).size());
  }
}
