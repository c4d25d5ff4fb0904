package com.dortavik.prime.tracking.vehicle.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.common.model.PrimeNode;
import com.dortavik.prime.tracking.common.model.ResponsibleHub;
import com.dortavik.prime.tracking.common.model.Vehicle;
import com.dortavik.prime.tracking.common.repository.mysql.ResponsibleHubRepository;
import com.dortavik.prime.tracking.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.common.service.ResponsibleHubService;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.CustomVehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleAvailabilityDto;
import com.dortavik.prime.tracking.pilot.common.enums.ClientType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.HubRepository;
import com.dortavik.prime.tracking.vehicle.common.dto.PlacementAssuranceDto;
import com.dortavik.prime.tracking.vehicle.common.enums.ExpenseType;
import com.dortavik.prime.tracking.vehicle.common.enums.RouteType;
import com.dortavik.prime.tracking.vehicle.common.enums.TollValidityTargetType;
import com.dortavik.prime.tracking.vehicle.common.enums.TollValidityType;
import com.dortavik.prime.tracking.vehicle.common.model.NonTrip;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.ClientRoute;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.HopPolyline;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.SimulatedLineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.SimulatedVehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.TollExpense;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleTollValidity;
import com.dortavik.prime.tracking.vehicle.common.model.redis.VehicleInfo;
import com.dortavik.prime.tracking.vehicle.common.pojo.TollBreakup;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientWarehouseMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.HopPolylineRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.LineHaulTripRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.SimulatedLineHaulTripRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.SimulatedVehicleNodeTrackingMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.TollExpenseRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleTollValidityNewMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.service.ClientService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;
import com.dortavik.prime.tracking.vehicle.common.service.MasterDataSyncService;
import com.dortavik.prime.tracking.vehicle.common.service.NonTripService;
import com.dortavik.prime.tracking.vehicle.common.service.SimulatedLHTService;
import com.dortavik.prime.tracking.vehicle.common.service.SimulatedVNTService;
import com.dortavik.prime.tracking.vehicle.common.service.TollExpenseService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleContextService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleInfoService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleService;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.maps.model.EncodedPolyline;
import com.google.maps.model.LatLng;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.mongodb.core.geo.GeoJsonPoint;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.RestTemplate;

import standins.billing.S3Standin;
import standins.tracking.EtaServiceStandin;
import standins.tracking.PlanningServiceStandin;
import standins.tracking.TrackingServicesStandin;

/**
 * The library's other job areas (one test each), called as the example sets the library up, on
 * rows of the test's own (unique vehicle numbers, hub codes and ids). Needs MariaDB and Redis on
 * 127.0.0.1, and the ports of the ETA service, pilot service and planning stand-ins (8213, 8201,
 * 8212) free.
 */
public class VehicleTrackingJobsTest {

  private static S3Standin s3;
  private static EtaServiceStandin eta;
  private static TrackingServicesStandin pilot;
  private static PlanningServiceStandin planning;
  private static AnnotationConfigApplicationContext context;
  private static VehicleTrackingExample example;
  private static JdbcTemplate jdbc;
  /**
   * JUnit makes a new instance per test, so each test gets its own value for ids, codes, lanes and
   * hub numbers.
   */
  private final long unique = System.currentTimeMillis();
  /**
   * "JT" plus the last eight digits of the clock.
   */
  private final String vehicle = "JT" + unique % 100000000;
  /**
   * Zeroed milliseconds let stored timestamps be compared by equals.
   */
  private final DateTime placement = DateTime.now().withMillisOfSecond(0).minusHours(3);

  @BeforeClass
  public static void start() throws Exception {
    s3 = S3Standin.start(0);
    System.setProperty("aws.commons.s3.endpoint", s3.getUrl());
    System.setProperty("aws.s3.dortavik.pod.baseURL", s3.getUrl());
    eta = VehicleTrackingExample.startEtaService();
    pilot = VehicleTrackingExample.startPilotService();
    planning = VehicleTrackingExample.startPlanning();
    context = new AnnotationConfigApplicationContext(VehicleTrackingExampleConfig.class);
    example = new VehicleTrackingExample(context);
    // Used for inserts, updates and reads that go straight to tables rather than through a
    // repository.
    jdbc = new JdbcTemplate(context.getBean(DataSource.class));
  }

  @AfterClass
  public static void stop() {
    // Stops in the reverse order of start, the context first.
    context.close();
    planning.stop();
    pilot.stop();
    eta.stop();
    s3.stop();
  }

  /** A trip of the example's route, closed again once the test has read what it needs. */
  private LineHaulTrip closed(LineHaulTrip trip) {
    // Sets arrival and closed times to now, saves the trip and returns the saved entity.
    trip.setArrivalTimestamp(DateTime.now());
    trip.setClosedTimestamp(DateTime.now());
    return context.getBean(LineHaulTripRepository.class).save(trip);
  }

  /** A dry run of a reefer of the vehicle master from the example route's origin to its destination. */
  private NonTrip dryRun() throws Exception {
    // Seeds the route first so that both warehouse lookups find rows; Optional.get throws
    // otherwise. The dry run goes from warehouse 0 straight to warehouse 2.
    example.seedRoute();
    context.getBean(VehicleRepository.class).save(Vehicle.builder().vehicleNumber(vehicle)
        .vehicleType("TYPE_32_REEFER").isActive(true).build());
    ClientWarehouseMySqlRepository warehouses = context.getBean(ClientWarehouseMySqlRepository.class);
    LinehaulTripDto dryRun = context.getBean(NonTripService.class).createDirectDryRun(vehicle,
        placement, warehouses.findById(VehicleTrackingExample.WAREHOUSE_IDS[0]).get(),
        warehouses.findById(VehicleTrackingExample.WAREHOUSE_IDS[2]).get(), VehicleDutyType.DRYRUN);
    return context.getBean(NonTripService.class).getNonTrip(dryRun.getId());
  }

  @Test
  public void dryRunOfAMasterVehicleGetsItsTypeAndOneTrackingRowPerNode() throws Exception {
    NonTrip nonTrip = dryRun();

    // The master's type string comes back as the enum value.
    assertEquals(VehicleType.TYPE_32_REEFER, nonTrip.getVehicleType());
    List<VehicleNodeTracking> rows = context.getBean(VehicleNodeTrackingService.class)
        .findByJourneyTypeAndJourneyId(JourneyType.NON_TRIP, nonTrip.getId());
    // Only origin and destination get rows; the route's middle warehouse is not part of a direct
    // dry run.
    assertEquals(Arrays.asList(VehicleTrackingExample.WAREHOUSE_IDS[0], VehicleTrackingExample.WAREHOUSE_IDS[2]),
        rows.stream().map(VehicleNodeTracking::getNodeId).collect(Collectors.toList()));
    assertEquals(placement, rows.get(0).getScheduledInTimestamp());
  }

  @Test
  public void newDryRunHasNotArrivedYet() throws Exception {
    example.seedRoute();
    context.getBean(VehicleRepository.class).save(Vehicle.builder().vehicleNumber(vehicle)
        .vehicleType("TYPE_32_REEFER").isActive(true).build());
    ClientWarehouseMySqlRepository warehouses = context.getBean(ClientWarehouseMySqlRepository.class);

    LinehaulTripDto dryRun = context.getBean(NonTripService.class).createDirectDryRun(vehicle,
        placement, warehouses.findById(VehicleTrackingExample.WAREHOUSE_IDS[0]).get(),
        warehouses.findById(VehicleTrackingExample.WAREHOUSE_IDS[2]).get(), VehicleDutyType.DRYRUN);

    // A freshly created dry run carries no arrival time.
    assertNull(dryRun.getArrivalTimestamp());
  }

  @Test
  public void deletingANonTripPushesItsDeleteEventToThePilotService() throws Exception {
    NonTrip nonTrip = dryRun();

    assertTrue(context.getBean(NonTripService.class).deleteNonTrip(nonTrip));

    JsonNode deleted = null;
    for (int wait = 0; wait < 100 && deleted == null; wait++) {
      Thread.sleep(100);
      deleted = pilot.getVehicleEvents(vehicle).stream()
          .filter(event -> "TRIP_EVENT_TRIP_DELETE".equals(event.path("eventType").asText()))
          .findFirst().orElse(null);
    }
    assertEquals(nonTrip.getId().longValue(), deleted.path("oldTrip").path("id").asLong());
  }

  @Test
  public void pilotAvailabilityIsThatOfTheWarehousesHubTwoHoursBeforePlacement() throws Exception {
    // Gives the vehicle a closed trip on the example route before availability is asked for a
    // later placement.
    closed(example.createTrip(vehicle, placement, placement.plusHours(1)));
    DateTime nextPlacement = placement.plusHours(12);
    Map<String, Object> shift = new HashMap<>();
    // The pilot's shift runs from three hours before the next placement up to it, which covers the
    // two hours before placement that the test name refers to.
    shift.put("availableFrom", nextPlacement.minusHours(3).getMillis());
    shift.put("availableTill", nextPlacement.getMillis());
    // The pilot id is unique mod 1,000,000, registered under the origin pitstop.
    new RestTemplate().put(pilot.getUrl() + "/pilot/internal/availability/"
        + VehicleTrackingExample.ORIGIN_PITSTOP + "/pilots/" + unique % 1000000, shift);
    VehicleContextService vehicles = context.getBean(VehicleContextService.class);

    // Availability holds at warehouse 0 and not at warehouse 2, so the warehouse decides which
    // hub's pilots are counted.
    assertTrue(vehicles.getPilotAvailabilityForFutureTrip(vehicle,
        VehicleTrackingExample.WAREHOUSE_IDS[0], null, nextPlacement));
    assertFalse(vehicles.getPilotAvailabilityForFutureTrip(vehicle,
        VehicleTrackingExample.WAREHOUSE_IDS[2], null, nextPlacement));
  }

  @Test
  public void tripDeltaIsReadBackFromThePlanningService() throws Exception {
    LineHaulTrip trip = closed(example.createTrip(vehicle, placement, placement.plusHours(1)));

    context.getBean(LineHaulTripService.class).deltaUpdateLineHaulTrip(trip);

    Map<?, ?> held = new RestTemplate().getForObject(planning.getUrl() + "/linehaultrips/" + trip.getId(), Map.class);
    assertEquals(vehicle, held.get("vehicleNumber"));
    // The closed time is compared as epoch milliseconds.
    assertEquals(trip.getClosedTimestamp().getMillis(), ((Number) held.get("closedTimestamp")).longValue());
  }

  @Test
  public void vehicleMasterGivesActiveVehiclesOnly() {
    VehicleRepository master = context.getBean(VehicleRepository.class);
    // One active and one inactive vehicle of the same type; only the active one may come back from
    // either lookup.
    master.save(Vehicle.builder().vehicleNumber(vehicle).vehicleType("TYPE_24").isActive(true).build());
    master.save(Vehicle.builder().vehicleNumber(vehicle + "X").vehicleType("TYPE_24")
        .isActive(false).build());
    VehicleService vehicles = context.getBean(VehicleService.class);

    assertEquals("TYPE_24", vehicles.findByVehicleNumberAndIsActiveIsTrue(vehicle).getVehicleType());
    assertNull(vehicles.findByVehicleNumberAndIsActiveIsTrue(vehicle + "X"));
    assertTrue(vehicles.getAllVehicles().contains(vehicle));
    assertTrue(!vehicles.getAllVehicles().contains(vehicle + "X"));
  }

  @Test
  public void tollBreakupMarksTollsPaidWhileTheVehiclesValidityRuns() {
    // Unique source and destination codes keep these tolls apart from other runs' rows.
    String from = "S" + unique;
    String to = "D" + unique;
    context.getBean(VehicleRepository.class).save(Vehicle.builder().vehicleNumber(vehicle)
        .vehicleType("TYPE_22").isActive(true).build());
    TollExpenseRepository tolls = context.getBean(TollExpenseRepository.class);
    // A per-trip plaza toll of 450 with an unknown target, and a month-end Tamil Nadu state entry
    // toll of 3000, on the same route and highway.
    TollExpense plaza = tolls.save(new TollExpense(ExpenseType.H2H_NORMAL_TOLL,
        TollValidityType.PER_TRIP, RouteType.ONE_WAY_TRIP, VehicleType.TYPE_22, null, from, to,
        TollValidityTargetType.UNKNOWN, null, "NH48", null, 450, new java.util.Date(), 1, null));
    TollExpense entry = tolls.save(new TollExpense(ExpenseType.H2H_STATE_ENTRY,
        TollValidityType.MONTH_END, RouteType.ONE_WAY_TRIP, VehicleType.TYPE_22, null, from, to,
        TollValidityTargetType.STATE, "TN", "NH48", null, 3000, new java.util.Date(), 1, null));
    // Only the state entry has a validity, and it runs until tomorrow. So the entry is expected to
    // be paid and the plaza unpaid, with the plaza listed first.
    context.getBean(VehicleTollValidityNewMySqlRepository.class).save(new VehicleTollValidity(
        vehicle, from, to, ExpenseType.H2H_STATE_ENTRY, DateTime.now().plusDays(1).toDate(),
        TollValidityTargetType.STATE, "TN"));

    List<TollBreakup> breakup = context.getBean(TollExpenseService.class)
        .findTollBreakupForRouteAndVehicle(from, to, "NH48", vehicle, RouteType.ONE_WAY_TRIP);

    assertEquals(2, breakup.size());
    assertEquals(plaza.getId(), breakup.get(0).getTollExpenseId());
    assertTrue(!breakup.get(0).isPaid());
    assertEquals(entry.getId(), breakup.get(1).getTollExpenseId());
    assertTrue(breakup.get(1).isPaid());
  }

  @Test
  public void routeNamesOfATollAreThoseOfTheVehicleType() {
    String from = "RS" + unique;
    String to = "RD" + unique;
    TollExpenseRepository tolls = context.getBean(TollExpenseRepository.class);
    // Two tolls on one route for different vehicle types; only the TYPE_32 toll's highway name may
    // be listed.
    tolls.save(new TollExpense(ExpenseType.H2H_NORMAL_TOLL, TollValidityType.PER_TRIP,
        RouteType.ONE_WAY_TRIP, VehicleType.TYPE_32, null, from, to, TollValidityTargetType.UNKNOWN,
        null, "NH44", null, 700, new java.util.Date(), 1, null));
    tolls.save(new TollExpense(ExpenseType.H2H_NORMAL_TOLL, TollValidityType.PER_TRIP,
        RouteType.ONE_WAY_TRIP, VehicleType.TYPE_22, null, from, to, TollValidityTargetType.UNKNOWN,
        null, "NH48", null, 450, new java.util.Date(), 1, null));

    assertEquals(Collections.singletonList("NH44"), context.getBean(TollExpenseService.class)
        .getAllRouteNameList(from, to, VehicleType.TYPE_32));
  }

  /**
   * Builds a DRY client of category MARKET with the given id, code and active flag.
   */
  private static Client client(int id, String code, boolean active) {
    Client client = new Client();
    client.setId(id);
    client.setCode(code);
    client.setClientName("Market " + code);
    client.setClientType(ClientType.DRY);
    client.setCategory("MARKET");
    client.setIsActive(active);
    return client;
  }

  @Test
  public void marketClientCodesAreThoseOfTheActiveMarketClients() {
    ClientMySqlRepository clients = context.getBean(ClientMySqlRepository.class);
    // The modulus keeps the id within int range; the inactive client uses the next id.
    int id = (int) (unique % 1000000000L);
    clients.save(client(id, "MKT" + unique, true));
    clients.save(client(id + 1, "MKX" + unique, false));

    List<String> codes = context.getBean(ClientService.class).getMarketClientCodes();

    assertTrue(codes.contains("MKT" + unique));
    assertTrue(!codes.contains("MKX" + unique));
  }

  @Test
  public void trackingsBetweenTwoNodesRunFromTheLeavingNodeToTheNextPitstop() {
    // Lane and trip code come from unique, so the lane filter below sees only this test's rows.
    SimulatedLineHaulTrip trip = new SimulatedLineHaulTrip();
    trip.setTripCode("SIMC-" + unique);
    trip.setLaneId(unique);
    trip.setVehicleNumber(vehicle);
    trip.setPlacementTimestamp(placement);
    trip = context.getBean(SimulatedLineHaulTripRepository.class).save(trip);
    SimulatedVehicleNodeTrackingMySqlRepository vnts =
        context.getBean(SimulatedVehicleNodeTrackingMySqlRepository.class);
    // The warehouse is left at stop 0 one hour after placement; the pitstop, stop 1, is reached
    // five hours after and left six hours after.
    SimulatedVehicleNodeTracking warehouse = vnts.save(SimulatedVehicleNodeTracking.builder()
        .journeyType(JourneyType.TRIP).journeyId(trip.getId()).vehicleNumber(vehicle)
        .nodeType(NodeType.CLIENT_WAREHOUSE).nodeId(VehicleTrackingExample.WAREHOUSE_IDS[0])
        .stopSequence(0).eta(placement).etd(placement.plusHours(1)).build());
    SimulatedVehicleNodeTracking pitstop = vnts.save(SimulatedVehicleNodeTracking.builder()
        .journeyType(JourneyType.TRIP).journeyId(trip.getId()).vehicleNumber(vehicle)
        .nodeType(NodeType.PITSTOP).nodeId(VehicleTrackingExample.CITY_PITSTOP).stopSequence(1)
        .eta(placement.plusHours(5)).etd(placement.plusHours(6)).build());
    // The rows are copied by select * into the slots tables, which is where the queries are
    // expected to find them; this relies on both tables having the same columns.
    jdbc.update("insert into simulated_line_haul_trip_slots_original select * from "
        + "simulated_line_haul_trip where id = ?", trip.getId());
    jdbc.update("insert into simulated_vehicle_node_tracking_slots_run select * from "
        + "simulated_vehicle_node_tracking where id in (?, ?)", warehouse.getId(), pitstop.getId());

    // The window is placement to placement+2h on this lane. The warehouse's ETD falls inside it
    // and the pitstop's does not, so one entry is expected, paired with the pitstop as its next
    // node.
    List<CustomVehicleNodeTrackingDto> between = context.getBean(SimulatedVNTService.class)
        .getCustomVehicleNodeTrackingBetween(placement.getMillis(),
            placement.plusHours(2).getMillis(), unique);

    assertEquals(1, between.size());
    assertEquals(warehouse.getId(), between.get(0).getCurrentTrackingDto().getId());
    assertEquals(pitstop.getId(), between.get(0).getNextTrackingDto().getId());
    assertEquals(2, between.get(0).getOrderedNodes().size());
  }

  @Test
  public void warehouseSyncSavesPrimeNodesWithTheirCoordinates() {
    // The warehouses must exist before the sync reads them.
    example.seedRoute();

    context.getBean(MasterDataSyncService.class).syncClientWarehouseMasterDataToPrimeNode();

    // The map is keyed by node type and id joined by a colon.
    PrimeNode origin = context.getBean(PrimeNodeService.class)
        .getAllNodeIdTypeToPrimeNodeMap(NodeType.CLIENT_WAREHOUSE)
        .get("CLIENT_WAREHOUSE:" + VehicleTrackingExample.WAREHOUSE_IDS[0]);
    double[] latLng = VehicleTrackingExample.WAREHOUSE_LAT_LNG[0];
    // The point's x is longitude and y latitude, while WAREHOUSE_LAT_LNG holds latitude first.
    assertEquals(latLng[1], origin.getCoordinate().getX(), 0);
    assertEquals(latLng[0], origin.getCoordinate().getY(), 0);
    // as MySQL's spatial functions read the column
    assertEquals(Arrays.asList(latLng[1], latLng[0]), jdbc.queryForObject(
        "select st_x(coordinate), st_y(coordinate) from prime_node where id = ?",
        (row, i) -> Arrays.asList(row.getDouble(1), row.getDouble(2)), origin.getId()));
  }

  @Test
  public void pitstopSyncGivesPrimeNodesThePitstopsAddress() {
    Hub hub = new Hub();
    // Id and code come from unique, so each run syncs a hub of its own.
    hub.setId(9300000L + unique % 100000);
    hub.setCode("PIT" + unique);
    hub.setIsActive(true);
    hub.setHubAvailable(true);
    hub.setLatitude(VehicleTrackingExample.WAREHOUSE_LAT_LNG[0][0]);
    hub.setLongitude(VehicleTrackingExample.WAREHOUSE_LAT_LNG[0][1]);
    hub.setAddress("Hosur Road, Bengaluru");
    hub.setHelpLineNumber("1800-200-300");
    context.getBean(HubRepository.class).save(hub);

    context.getBean(MasterDataSyncService.class).syncPitstopMasterDataToPrimeNode();

    assertEquals("Hosur Road, Bengaluru", context.getBean(PrimeNodeService.class)
        .getAllNodeIdTypeToPrimeNodeMap(NodeType.PITSTOP).get("PITSTOP:" + hub.getId()).getAddress());
  }

  @Test
  public void vehicleWithoutATripIsAvailableAtTheNearestPitstop() {
    example.seedRoute();
    context.getBean(VehicleRepository.class).save(Vehicle.builder().vehicleNumber(vehicle)
        .vehicleType(VehicleTrackingExample.VEHICLE_TYPE).isActive(true).build());
    VehicleInfoService infos = context.getBean(VehicleInfoService.class);
    // The vehicle has no trip; its Redis position is set to the origin warehouse's coordinates.
    VehicleInfo info = infos.getCurrentVehicleInfo(vehicle);
    info.setLatitude(VehicleTrackingExample.WAREHOUSE_LAT_LNG[0][0]);
    info.setLongitude(VehicleTrackingExample.WAREHOUSE_LAT_LNG[0][1]);
    infos.setCurrentVehicleInfo(info);

    // Availability must resolve to the origin pitstop as a PITSTOP node.
    VehicleAvailabilityDto availability = infos.getVehicleAvailability(vehicle, true, true);

    assertEquals(NodeType.PITSTOP, availability.getAvailableNodeType());
    assertEquals(Long.valueOf(VehicleTrackingExample.ORIGIN_PITSTOP), availability.getAvailableNodeId());
  }

  @Test
  public void simulationQueriesReadTheSlotRun() {
    SimulatedLineHaulTripRepository trips = context.getBean(SimulatedLineHaulTripRepository.class);
    // Three trips on one lane, placed 0, 1 and 2 hours after placement.
    long lane = unique;
    SimulatedLineHaulTrip[] saved = new SimulatedLineHaulTrip[3];
    for (int i = 0; i < 3; i++) {
      SimulatedLineHaulTrip trip = new SimulatedLineHaulTrip();
      trip.setTripCode("SIM-" + unique + "-" + i);
      trip.setLaneId(lane);
      trip.setVehicleNumber(vehicle);
      trip.setPlacementTimestamp(placement.plusHours(i));
      saved[i] = trips.save(trip);
    }
    // The only tracking belongs to the middle trip and leaves its warehouse two hours after
    // placement.
    SimulatedVehicleNodeTracking stop = context.getBean(SimulatedVehicleNodeTrackingMySqlRepository.class)
        .save(SimulatedVehicleNodeTracking.builder().journeyType(JourneyType.TRIP)
            .journeyId(saved[1].getId()).vehicleNumber(vehicle).nodeType(NodeType.CLIENT_WAREHOUSE)
            .nodeId(VehicleTrackingExample.WAREHOUSE_IDS[0]).stopSequence(0)
            .etd(placement.plusHours(2)).build());
    // Only trips 1 and 2 are copied into the slots table, so the next trip after trip 0 can be
    // found only there.
    jdbc.update("insert into simulated_line_haul_trip_slots_original select * from "
        + "simulated_line_haul_trip where id in (?, ?)", saved[1].getId(), saved[2].getId());
    jdbc.update("insert into simulated_vehicle_node_tracking_slots_run select * from "
        + "simulated_vehicle_node_tracking where id = ?", stop.getId());

    SimulatedLineHaulTrip next = context.getBean(SimulatedLHTService.class)
        .getNextTripForVehicle(vehicle, JourneyType.TRIP, saved[0].getId());
    // The ETD window of one to three hours after placement includes the stop's ETD.
    List<SimulatedVehicleNodeTracking> leaving = context.getBean(SimulatedVNTService.class)
        .getNodeTrackingsWhereEtdBetween(placement.plusHours(1).getMillis(),
            placement.plusHours(3).getMillis(), lane);

    assertEquals(saved[1].getId(), next.getId());
    assertEquals(Collections.singletonList(stop.getId()),
        leaving.stream().map(SimulatedVehicleNodeTracking::getId).collect(Collectors.toList()));
  }

  @Test
  public void placementAssuranceListsTheTripWithItsRouteAndResponsibleHub() throws Exception {
    long routeId = jdbcInsertRoute("Route " + unique);
    // Adds an active responsible-hub row for the origin pitstop, pointing at itself, only when
    // none exists, so reruns do not add duplicates.
    if (context.getBean(ResponsibleHubService.class)
        .findByHubIdAndIsActive(VehicleTrackingExample.ORIGIN_PITSTOP, true).isEmpty()) {
      context.getBean(ResponsibleHubRepository.class).save(ResponsibleHub.builder()
          .hubId(VehicleTrackingExample.ORIGIN_PITSTOP)
          .responsibleHubId(VehicleTrackingExample.ORIGIN_PITSTOP).isActive(true).build());
    }
    LineHaulTrip created = example.createTrip(vehicle, placement, placement.plusHours(1));
    // The route id is set before closed saves the trip, so the saved row carries it.
    created.setActualRouteId(routeId);
    LineHaulTrip trip = closed(created);

    PlacementAssuranceDto listed = context.getBean(LineHaulTripService.class)
        .getPlacementAssuranceDtoList().stream()
        .filter(dto -> BigInteger.valueOf(trip.getId()).equals(dto.getJourneyId())).findFirst().get();

    assertEquals(trip.getTripCode(), listed.getTripCode());
    assertEquals("Route " + unique, listed.getRouteName());
    // The expected hub code is "PIT" followed by the origin pitstop id.
    assertEquals("PIT" + VehicleTrackingExample.ORIGIN_PITSTOP, listed.getHubCode());
    assertEquals(vehicle, listed.getCurrentVehicleNumber());
    // The placement time is listed as epoch milliseconds in a BigInteger.
    assertEquals(BigInteger.valueOf(placement.getMillis()), listed.getFinalPlacementTimestamp());
  }

  private long jdbcInsertRoute(String name) {
    // Inserts an active route by name and returns the key the database generated for it.
    org.springframework.jdbc.support.GeneratedKeyHolder key =
        new org.springframework.jdbc.support.GeneratedKeyHolder();
    jdbc.update(connection -> {
      java.sql.PreparedStatement insert = connection.prepareStatement(
          "insert into Route (route_name, is_active) values (?, 1)",
          java.sql.Statement.RETURN_GENERATED_KEYS);
      insert.setString(1, name);
      return insert;
    }, key);
    return key.getKey().longValue();
  }

  @Test
  public void syncGivesTheRunningTripsWarehousePitstops() throws Exception {
    LineHaulTrip trip = example.createTrip(vehicle, placement, placement.plusHours(1));
    // The vehicle as the trip-detail query reads it (with its type), the trip's planning and place.
    jdbc.update("insert into vehicle (vehicle_number, vehicle_type, is_active) values (?, ?, 1)",
        vehicle, VehicleTrackingExample.VEHICLE_TYPE);
    jdbc.update("insert into line_haul_trip_vehicle_planning_relation (id, line_haul_trip_id, vehicle_planning_id)"
        + " values (?, ?, ?)", unique, trip.getId(), unique % 1000000);
    // GeoJsonPoint takes longitude first, then latitude.
    trip.setPlacementLocation(new GeoJsonPoint(77.1, 28.6));
    trip = context.getBean(LineHaulTripRepository.class).save(trip);

    // Sync runs while the trip is still open; closed is called only afterwards.
    VehicleInfo info = context.getBean(VehicleInfoService.class).sync(vehicle);
    closed(trip);

    assertEquals(vehicle, info.getVehicleNumber());
    assertEquals(Long.valueOf(unique % 1000000), info.getVehiclePlanningId());
    assertEquals(String.valueOf(unique % 1000000), info.getTripCode());
    assertEquals(Long.valueOf(VehicleTrackingExample.ORIGIN_PITSTOP), info.getOriginCwhResponsiblePitstopId());
    assertEquals(Long.valueOf(VehicleTrackingExample.CITY_PITSTOP), info.getDestinationCwhResponsiblePitstopId());
    // Two route warehouses are expected under the city pitstop.
    assertEquals(2, info.getPitstopToCwhDetailMap().get(VehicleTrackingExample.CITY_PITSTOP).size());
  }

  @Test
  public void sectionUpdateGivesTheNodeLeftItsOutTimeAndNoTimeAfterTheRun() throws Exception {
    LineHaulTrip trip = example.createTrip(vehicle, placement, placement.plusHours(1));
    double[][] w = VehicleTrackingExample.WAREHOUSE_LAT_LNG;
    // The second hop's polyline passes through this midpoint of warehouses 1 and 2, where the
    // vehicle is then placed.
    LatLng halfway = new LatLng((w[1][0] + w[2][0]) / 2, (w[1][1] + w[2][1]) / 2);
    List<List<LatLng>> paths = Arrays.asList(Arrays.asList(new LatLng(w[0][0], w[0][1]),
        new LatLng(w[1][0], w[1][1])), Arrays.asList(new LatLng(w[1][0], w[1][1]), halfway,
        new LatLng(w[2][0], w[2][1])));
    HopPolylineRepository hops = context.getBean(HopPolylineRepository.class);
    for (int i = 0; i < paths.size(); i++) {
      long from = VehicleTrackingExample.WAREHOUSE_IDS[i];
      long to = VehicleTrackingExample.WAREHOUSE_IDS[i + 1];
      // Reuses a stored hop for the warehouse pair when one exists, since the lookup gives null
      // otherwise, so reruns overwrite the polyline rather than add hops.
      HopPolyline hop = hops.findByStartNodeTypeAndStartNodeIdAndEndNodeTypeAndEndNodeId(
          NodeType.CLIENT_WAREHOUSE, from, NodeType.CLIENT_WAREHOUSE, to);
      if (null == hop) {
        hop = new HopPolyline();
        hop.setStartNode(NodeType.CLIENT_WAREHOUSE, from);
        hop.setEndNode(NodeType.CLIENT_WAREHOUSE, to);
      }
      hop.setPolyline(new EncodedPolyline(paths.get(i)).getEncodedPath());
      hops.save(hop);
    }
    VehicleInfoService infos = context.getBean(VehicleInfoService.class);
    VehicleInfo info = infos.getCurrentVehicleInfo(vehicle);
    info.setLatitude(halfway.lat);
    info.setLongitude(halfway.lng);
    // A current GPS time goes with the halfway position, so the section update sees a fresh fix on
    // the second hop.
    info.setLastGpsDataReceivedTime(DateTime.now());
    infos.setCurrentVehicleInfo(info);

    context.getBean(VehicleContextService.class).updateVehicleSection();
    // Taken after the update, so any time the update wrote cannot be later than this.
    DateTime ran = DateTime.now();
    // Row 1 is warehouse 1, the node the vehicle has left.
    VehicleNodeTracking left = example.trackings(closed(trip)).get(1);

    // Previous node sequence 1 places the vehicle after warehouse 1.
    assertEquals(Integer.valueOf(1), infos.getCurrentVehicleInfo(vehicle).getPreviousNodeSequence());
    assertFalse(left.getActualInTimestamp().isAfter(ran));
    assertNotNull(left.getActualOutTimestamp());
    assertFalse(left.getActualOutTimestamp().isAfter(ran));
  }

  @Test
  public void manualUnloadTimeIsNotTakenFromANonTripTrackingThatSharesTheTripsId() throws Exception {
    LineHaulTrip trip = example.createTrip(vehicle, placement, placement.plusHours(1));
    // The trip gets a manual unload time two hours after placement.
    trip.setUnloadedTimestamp(placement.plusHours(2));
    trip = context.getBean(LineHaulTripRepository.class).save(trip);
    // A non-trip whose id happens to equal the trip's, with a tracking row at the trip's origin.
    VehicleNodeTracking nonTrip = context.getBean(VehicleNodeTrackingService.class).save(
        Collections.singletonList(VehicleNodeTracking.builder().journeyType(JourneyType.NON_TRIP)
            .journeyId(trip.getId()).vehicleNumber(vehicle).nodeType(NodeType.CLIENT_WAREHOUSE)
            .nodeId(VehicleTrackingExample.WAREHOUSE_IDS[0]).stopSequence(1).build())).get(0);

    DateTime unloaded = context.getBean(VehicleContextService.class)
        .getManuallyEnteredUnloadTime(vehicle, VehicleTrackingExample.WAREHOUSE_IDS[0]);
    // The trip is closed and the extra row deleted before the assertion, so a failure leaves
    // neither behind.
    closed(trip);
    jdbc.update("delete from vehicle_node_tracking where id = ?", nonTrip.getId());

    // No unload time may come from the non-trip row.
    assertNull(unloaded);
  }

  @Test
  public void finalAvailabilitySavesTheTrackingsOfATripFromTheActiveNodesOfItsRoute() {
    ClientRoute route = example.seedRoute();
    // Deactivates the route's touch point at warehouse 1, so only warehouses 0 and 2 stay active.
    jdbc.update("update client_route_touch_point_detail set is_active = 0 where client_route_id = ?"
        + " and cwh_id = ?", route.getId(), VehicleTrackingExample.WAREHOUSE_IDS[1]);
    // The actual route id below is unique, and this entry gives that route the origin and city
    // pitstops.
    context.getBean(CallerServices.MasterData.class).routeHubIds.put(unique,
        Arrays.asList(VehicleTrackingExample.ORIGIN_PITSTOP, VehicleTrackingExample.CITY_PITSTOP));
    LineHaulTrip trip = new LineHaulTrip();
    trip.setTripCode("LHT-" + route.getId());
    trip.setClientCode(VehicleTrackingExample.CLIENT_CODE);
    trip.setClientRouteId(route.getId());
    trip.setActualRouteId(unique);
    trip.setVehicleNumber(vehicle);
    trip.setVehicleType(VehicleTrackingExample.VEHICLE_TYPE);
    trip.setPlacementTimestamp(placement);
    trip = context.getBean(LineHaulTripRepository.class).save(trip);

    // Final availability is expected to write the trip's node trackings; only warehouse rows are
    // compared, and they must skip the deactivated warehouse.
    context.getBean(VehicleContextService.class).getFinalAvailability(vehicle, false, true);

    assertEquals(Arrays.asList(VehicleTrackingExample.WAREHOUSE_IDS[0], VehicleTrackingExample.WAREHOUSE_IDS[2]),
        example.trackings(closed(trip)).stream()
            .filter(row -> row.getNodeType() == NodeType.CLIENT_WAREHOUSE)
            .map(VehicleNodeTracking::getNodeId).collect(Collectors.toList()));
  }
}
