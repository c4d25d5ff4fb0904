/*
 * Runs the vehicle tracking library end to end in a Spring context built from
 * VehicleTrackingExampleConfig and prints each step's result. main first starts local S3, ETA,
 * cashbook, pilot and planning servers and points the S3 properties at the S3 one. It then creates
 * a trip with its node tracking rows, updates their ETAs, raises a vehicle change request, closes
 * the trip with POD uploads and records its cash. Every step after createTrip works on the trip
 * that createTrip returns, and updateEta and trackCash read that trip's stored rows. The servers
 * are stopped in finally, in the reverse of their start order.
 */
package com.dortavik.prime.tracking.vehicle.example;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.events.PrimeEventType;
import com.dortavik.prime.tracking.common.model.Vehicle;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.PlannedVehicleChangeRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.PodUploadDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleRequestInputDTO;
import com.dortavik.prime.tracking.pilot.common.enums.ClientType;
import com.dortavik.prime.tracking.common.enums.vehicle.ClientDocumentType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Client;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.PodDocumentTracking;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.HubRepository;
import com.dortavik.prime.tracking.vehicle.common.dto.NodeDescriptorDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.TripCashDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.VehicleRequestDTO;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.CashTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.ClientRoute;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.ClientRouteNode;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripTrack;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodMaster;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodTracking;
import com.dortavik.prime.tracking.vehicle.common.model.redis.VehicleInfo;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientRouteNodeRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientRouteRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientWarehouseMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.LineHaulTripRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.PodMasterRepository;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.VehicleRepository;
import com.dortavik.prime.tracking.vehicle.common.service.CashTrackingService;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripTrackService;
import com.dortavik.prime.tracking.vehicle.common.service.PodDocumentTrackingService;
import com.dortavik.prime.tracking.vehicle.common.service.PodTrackingService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleInfoService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingEtaUpdateService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleNodeTrackingService;
import com.dortavik.prime.tracking.vehicle.common.service.VehicleRequestService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

import standins.billing.S3Standin;
import standins.tracking.CashbookStandin;
import standins.tracking.EtaServiceStandin;
import standins.tracking.PlanningServiceStandin;
import standins.tracking.TrackingHosts;
import standins.tracking.TrackingServicesStandin;

/**
 * A short run of the vehicle tracking library as a caller uses it: a line-haul trip over a
 * three-warehouse route with its node tracking rows and scheduled times, an ETA update through the
 * ETA service, a vehicle request with its hub escalation, the trip's closure with its POD
 * documents uploaded to S3, and the trip's cash (advance and closure) kept with the cashbook. Needs
 * MariaDB and Redis on 127.0.0.1 (settings: local/vehicle-tracking.properties); S3, the ETA service,
 * the cashbook, the pilot service and planning are stand-ins started here.
 */
public class VehicleTrackingExample {

  /**
   * Client code and id shared by the client, warehouse, route and POD master rows that seedRoute
   * writes. CLIENT_ID is an int and is cast to long wherever an entity or query takes a Long.
   */
  static final String CLIENT_CODE = "EXAMPLE";
  static final int CLIENT_ID = 9001;
  /** Pitstops: the origin's and the one the touching and destination warehouses report to. */
  static final long ORIGIN_PITSTOP = 9101L;
  /**
   * The responsible pitstop of the touching and destination warehouses, and also the hub passed to
   * createVehicleRequest in requestVehicleChange.
   */
  static final long CITY_PITSTOP = 9102L;
  /** Warehouses in route order: origin, touching, destination (lat, lng, pitstop). */
  static final long[] WAREHOUSE_IDS = {9201L, 9202L, 9203L};
  /**
   * Row i gives the place of WAREHOUSE_IDS[i]. seedRoute also gives ORIGIN_PITSTOP the place in
   * row 0 and CITY_PITSTOP the place in row 1.
   */
  static final double[][] WAREHOUSE_LAT_LNG = {{12.9716, 77.5946}, {13.0827, 80.2707},
      {13.0674, 80.2376}};
  static final long[] WAREHOUSE_PITSTOPS = {ORIGIN_PITSTOP, CITY_PITSTOP, CITY_PITSTOP};
  /** The vehicle master's type name of the example's vehicles. */
  static final String VEHICLE_TYPE = "TYPE_22";
  /** The cashbook's way between each two route warehouses and its approved expenses there. */
  static final String[] LEG_VIAS = {"NH48", "Inner Ring Road"};
  /**
   * LEG_EXPENSES[i] and LEG_VIAS[i] belong to the leg from WAREHOUSE_IDS[i] to WAREHOUSE_IDS[i +
   * 1], so each needs one entry fewer than there are warehouses. Each expense is {type, name,
   * approved amount}. The first leg's amounts add up to 310 + 265 + 300 = 875, and the second
   * leg's to 100.
   */
  static final Object[][][] LEG_EXPENSES = {
      {{"TOLL", "Attibele toll", 310.0}, {"TOLL", "Vaniyambadi toll", 265.0},
          {"OTHER_EXPENSES", "Pilot meals", 300.0}},
      {{"OTHER_EXPENSES", "City parking", 100.0}}};
  /** The cashier who gives and takes the trip's cash, and the token the cashbook calls carry. */
  static final long CASHIER = 7L;
  /**
   * Passed as the token on every cashbook call in trackCash and main.
   */
  static final String CASHBOOK_TOKEN = "Bearer vehicle-tracking-example";

  /**
   * Each step looks up library beans from this context by type, so the context must hold exactly
   * one bean of every type requested.
   */
  private final ApplicationContext context;

  public VehicleTrackingExample(ApplicationContext context) {
    this.context = context;
  }

  /**
   * The ETA service stand-in on the settings' port (apollo_etaservice.url), knowing the places of
   * the example's warehouses (registered with PUT /nodes).
   */
  static EtaServiceStandin startEtaService() throws java.io.IOException {
    // Starts on the fixed port from TrackingHosts, the port the settings' ETA service url points
    // at.
    EtaServiceStandin eta = EtaServiceStandin.start(TrackingHosts.ETA_PORT);
    List<Map<String, Object>> nodes = new ArrayList<>();
    for (int i = 0; i < WAREHOUSE_IDS.length; i++) {
      // Each place is a node map with latitude and longitude added. All three are sent in one PUT
      // before the context exists, so later ETA requests for these warehouses find their places.
      Map<String, Object> place = node(WAREHOUSE_IDS[i]);
      place.put("latitude", WAREHOUSE_LAT_LNG[i][0]);
      place.put("longitude", WAREHOUSE_LAT_LNG[i][1]);
      nodes.add(place);
    }
    new RestTemplate().put(eta.getUrl() + "/nodes", nodes);
    return eta;
  }

  /**
   * The cashbook stand-in on the settings' port (cashbook.*), knowing the ways and approved
   * expenses of the example route's legs.
   */
  static CashbookStandin startCashbook() throws java.io.IOException {
    // Started on the fixed port the cashbook settings name; each leg is then registered with its
    // own PUT to /route.
    CashbookStandin cashbook = CashbookStandin.start(TrackingHosts.CASHBOOK_PORT);
    for (int i = 0; i < LEG_VIAS.length; i++) {
      List<Map<String, Object>> expenses = new ArrayList<>();
      for (Object[] expense : LEG_EXPENSES[i]) {
        Map<String, Object> each = new LinkedHashMap<>();
        each.put("expenseType", expense[0]);
        each.put("expenseName", expense[1]);
        each.put("approvedAmount", expense[2]);
        // Only TOLL expenses are marked FastTag enabled, so on the first leg the two tolls are and
        // the pilot meals are not.
        each.put("isFastTagEnabled", "TOLL".equals(expense[0]));
        expenses.add(each);
      }
      Map<String, Object> leg = new LinkedHashMap<>();
      // A leg's source and destination are consecutive route warehouses, so the loop covers the
      // pairs (0, 1) and (1, 2).
      leg.put("source", node(WAREHOUSE_IDS[i]));
      leg.put("destination", node(WAREHOUSE_IDS[i + 1]));
      leg.put("via", LEG_VIAS[i]);
      leg.put("expenses", expenses);
      new RestTemplate().put(cashbook.getUrl() + "/route", leg);
    }
    return cashbook;
  }

  /** The pilot service stand-in (its /pilot paths) on the settings' port (pilot.internalurl). */
  static TrackingServicesStandin startPilotService() throws java.io.IOException {
    // The pilot service server also receives the documents password from TrackingHosts.
    return TrackingServicesStandin.start(TrackingHosts.SERVICES_PORT, TrackingHosts.DOCS_PASSWORD);
  }

  /** The planning service stand-in on the settings' port (planning.url). */
  static PlanningServiceStandin startPlanning() throws java.io.IOException {
    return PlanningServiceStandin.start(TrackingHosts.PLANNING_PORT);
  }

  /**
   * Node map with keys nodeType and nodeId. A LinkedHashMap keeps that key order in the JSON sent
   * to the ETA service and the cashbook.
   */
  private static Map<String, Object> node(long warehouseId) {
    Map<String, Object> node = new LinkedHashMap<>();
    node.put("nodeType", NodeType.CLIENT_WAREHOUSE.name());
    node.put("nodeId", warehouseId);
    return node;
  }

  public static void main(String[] args) throws Exception {
    // Port 0 lets the operating system pick a free port, so the S3 URL is known only after start.
    // It is written into system properties before the context is built below.
    S3Standin s3 = S3Standin.start(0);
    System.setProperty("aws.commons.s3.endpoint", s3.getUrl());
    System.setProperty("aws.s3.dortavik.pod.baseURL", s3.getUrl());
    EtaServiceStandin eta = startEtaService();
    CashbookStandin cashbook = startCashbook();
    TrackingServicesStandin pilot = startPilotService();
    PlanningServiceStandin planning = startPlanning();
    try (AnnotationConfigApplicationContext context =
        new AnnotationConfigApplicationContext(VehicleTrackingExampleConfig.class)) {
      VehicleTrackingExample example = new VehicleTrackingExample(context);
      // currentTimeMillis % 10000 is between 0 and 9999, so reruns against the same database
      // usually get a vehicle number not used before, but values can repeat.
      String vehicleNumber = "KA01EX" + (System.currentTimeMillis() % 10000);
      // Placement is two hours ago with milliseconds cleared, and departure is one hour after it.
      // For example, now at 10:30:15.500 gives placement 08:30:15 and departure 09:30:15, so both
      // origin GPS events in createTrip lie in the past.
      DateTime placement = DateTime.now().withMillisOfSecond(0).minusHours(2);

      LineHaulTrip trip = example.createTrip(vehicleNumber, placement, placement.plusHours(1));
      System.out.println("1. trip " + trip.getId() + " (" + trip.getTripCode() + ") vehicle "
          + vehicleNumber + ", node tracking rows:");
      example.trackings(trip).forEach(VehicleTrackingExample::print);

      List<VehicleNodeTracking> updated = example.updateEta(trip);
      System.out.println("2. ETAs from the ETA service after the update:");
      updated.forEach(VehicleTrackingExample::print);

      // Suggests a different vehicle for the trip, with the request made from headquarters.
      VehicleRequestDTO request = example.requestVehicleChange(trip, "KA01EX0000", true);
      // Live info is read after the request so the print shows the hub escalations the request
      // added.
      VehicleInfo info = context.getBean(VehicleInfoService.class).getCurrentVehicleInfo(vehicleNumber);
      System.out.println("3. vehicle request " + request.getVehicleRequestId() + " "
          + request.getVehicleRequestType() + " " + request.getVehicleRequestStatus()
          + ": previous vehicle " + request.getPreviousVehicleNumber() + ", suggested "
          + request.getSuggestedVehicleNumber() + "; escalations by hub "
          + info.getHubToActiveVehicleRequestsMap());

      PodTracking pod = example.closeTripAndUploadPods(trip);
      System.out.println("4. POD tracking " + pod.getId() + " " + pod.getStatus() + ", documents:");
      for (PodDocumentTracking doc : context.getBean(PodDocumentTrackingService.class)
          .getPodDocumentTrackings(pod.getId())) {
        System.out.println("   " + doc.getClientWarehouseType() + " warehouse "
            + doc.getClientWarehouseId() + " " + doc.getPodDocumentType() + " "
            + doc.getDocumentStatus() + " " + doc.getDocumentURL());
      }

      // A single pilot id taken from the clock, so each run uses an id that differs from earlier
      // runs.
      List<Long> pilots = Collections.singletonList(System.currentTimeMillis());
      // The pilots get 1000.0 and spend 940.0, so trackCash records 1000 - 940 = 60.0 as collected
      // back.
      Long closureId = example.trackCash(trip, pilots, 1000.0, 940.0);
      CashTrackingService cash = context.getBean(CashTrackingService.class);
      // Both lookups use the closure id that trackCash returns, not the advance id; the advance id
      // is read from the tracking row.
      CashTracking tracking = cash.findCashTrackngByTripCloureId(closureId);
      TripCashDTO breakup = cash.getTxnBreakUpByTripClosureId(closureId, CASHBOOK_TOKEN);
      // The cash tracking row holds the via saved with the advance, and the breakup holds the
      // amounts recorded at closure.
      System.out.println("5. cash tracking " + tracking.getId() + " " + tracking.getCashTrackingStatus()
          + " of pilots " + pilots + " via " + tracking.getVia() + ": advance txn "
          + tracking.getTripAdvanceId() + " gave " + breakup.getTotalAmountGiven() + " (approved "
          + breakup.getTotalApprovedAmount() + "), closure txn " + closureId + " spent "
          + breakup.getTotalExpenseAmount() + ", collected " + breakup.getTotalCollectedAmount()
          + "; expenses:");
      breakup.getTripExpenseList().forEach(e -> System.out.println("   " + e.getExpenseType() + " "
          + e.getExpenseName() + " " + e.getApprovedAmount()));
    } finally {
      // Stopped last to first in start order; S3, started first, is stopped last.
      planning.stop();
      pilot.stop();
      cashbook.stop();
      eta.stop();
      s3.stop();
    }
  }

  /**
   * Prints one node tracking row; timestamps not set yet print as null.
   */
  private static void print(VehicleNodeTracking vnt) {
    System.out.println("   stop " + vnt.getStopSequence() + " " + vnt.getNodeType() + " "
        + vnt.getNodeId() + ": scheduled in " + vnt.getScheduledInTimestamp() + " out "
        + vnt.getScheduledOutTimestamp() + ", eta " + vnt.getEta() + ", actual in "
        + vnt.getActualInTimestamp() + " out " + vnt.getActualOutTimestamp());
  }

  /**
   * The caller's master data in the database: the hubs, the client, its warehouses and POD
   * masters (written once, kept across runs), and a route over the warehouses.
   */
  public ClientRoute seedRoute() {
    // The ids are fixed, so each run saves over the same two hub rows. A hub's place is taken from
    // WAREHOUSE_LAT_LNG by the index chosen below.
    for (long hubId : new long[] {ORIGIN_PITSTOP, CITY_PITSTOP}) {
      Hub hub = new Hub();
      hub.setId(hubId);
      hub.setCode("PIT" + hubId);
      hub.setIsActive(true);
      hub.setHubAvailable(true);
      // ORIGIN_PITSTOP takes row 0, the origin's place, and any other hub takes row 1, the
      // touching warehouse's place.
      int i = hubId == ORIGIN_PITSTOP ? 0 : 1;
      hub.setLatitude(WAREHOUSE_LAT_LNG[i][0]);
      hub.setLongitude(WAREHOUSE_LAT_LNG[i][1]);
      context.getBean(HubRepository.class).save(hub);
    }
    Client client = new Client();
    client.setId(CLIENT_ID);
    client.setCode(CLIENT_CODE);
    client.setClientName("Example Foods");
    client.setIsActive(true);
    // The client row also has a fixed id, so reruns save over it instead of adding clients.
    context.getBean(ClientMySqlRepository.class).save(client);
    List<ClientWarehouse> warehouses = new ArrayList<>();
    for (int i = 0; i < WAREHOUSE_IDS.length; i++) {
      ClientWarehouse cwh = new ClientWarehouse();
      cwh.setId(WAREHOUSE_IDS[i]);
      // Warehouse codes run EXAMPLE-W1 to EXAMPLE-W3 in route order.
      cwh.setCode(CLIENT_CODE + "-W" + (i + 1));
      cwh.setClientCode(CLIENT_CODE);
      cwh.setClientId(CLIENT_ID);
      cwh.setLatitude(WAREHOUSE_LAT_LNG[i][0]);
      cwh.setLongitude(WAREHOUSE_LAT_LNG[i][1]);
      // Links each warehouse to its responsible pitstop from WAREHOUSE_PITSTOPS.
      cwh.setHubId(WAREHOUSE_PITSTOPS[i]);
      cwh.setIsActive(true);
      warehouses.add(cwh);
    }
    context.getBean(ClientWarehouseMySqlRepository.class).saveAll(warehouses);
    PodMasterRepository podMasters = context.getBean(PodMasterRepository.class);
    // POD masters are written only when the client has no active TRIP masters yet, so reruns add
    // no duplicates. The three masters ask for an LR at the origin and a POD at the touching and
    // destination warehouses.
    if (podMasters.findByJourneyTypeAndClientIdAndIsActiveIsTrue(JourneyType.TRIP, (long) CLIENT_ID)
        .isEmpty()) {
      podMasters.save(PodMaster.builder().clientId((long) CLIENT_ID).journeyType(JourneyType.TRIP)
          .clientWarehouseType(ClientWarehouseType.ORIGIN).clientDocumentType(ClientDocumentType.LR)
          .build());
      podMasters.save(PodMaster.builder().clientId((long) CLIENT_ID).journeyType(JourneyType.TRIP)
          .clientWarehouseType(ClientWarehouseType.TOUCHING)
          .clientDocumentType(ClientDocumentType.POD).build());
      podMasters.save(PodMaster.builder().clientId((long) CLIENT_ID).journeyType(JourneyType.TRIP)
          .clientWarehouseType(ClientWarehouseType.DESTINATION)
          .clientDocumentType(ClientDocumentType.POD).build());
    }
    // The route has no id set, so each call saves a new route. The saved copy is kept because its
    // generated id is needed for the route nodes.
    ClientRoute route = new ClientRoute();
    route.setClientId((long) CLIENT_ID);
    route.setClientCode(CLIENT_CODE);
    route.setClientRouteName("Bengaluru - Chennai");
    route.setStartClientWarehouseId(WAREHOUSE_IDS[0]);
    route.setEndClientWarehouseId(WAREHOUSE_IDS[WAREHOUSE_IDS.length - 1]);
    route = context.getBean(ClientRouteRepository.class).save(route);
    List<ClientRouteNode> nodes = new ArrayList<>();
    for (int i = 0; i < WAREHOUSE_IDS.length; i++) {
      ClientRouteNode node = new ClientRouteNode();
      node.setClientRouteId(route.getId());
      node.setClientWarehouseId(WAREHOUSE_IDS[i]);
      // Route node sequences start at 1, while createTrip numbers the trip's stops from 0.
      node.setSequence(i + 1);
      node.setIsActive(true);
      nodes.add(node);
    }
    context.getBean(ClientRouteNodeRepository.class).saveAll(nodes);
    return route;
  }

  /**
   * A line-haul trip of a vehicle of the vehicle master, placed at the origin and departed,
   * with its track and one node tracking row per route warehouse (stop 0 first), scheduled times
   * from the distances, and the origin's GPS in/out.
   */
  public LineHaulTrip createTrip(String vehicleNumber, DateTime placement, DateTime departure)
      throws PrimeException {
    // Every call seeds and uses a new route, so each trip gets its own route id.
    ClientRoute route = seedRoute();
    // The vehicle master row must exist before the cash step, which looks the vehicle up by
    // number.
    context.getBean(VehicleRepository.class).save(Vehicle.builder().vehicleNumber(vehicleNumber)
        .vehicleType(VEHICLE_TYPE).isActive(true).build());
    LineHaulTrip trip = new LineHaulTrip();
    // The trip code is built from the new route id, for example LHT-42 for route 42.
    trip.setTripCode("LHT-" + route.getId());
    trip.setClientCode(CLIENT_CODE);
    trip.setClientRouteId(route.getId());
    trip.setVehicleNumber(vehicleNumber);
    trip.setVehicleType(VEHICLE_TYPE);
    trip.setPlacementTimestamp(placement);
    trip.setPlacedTimestamp(placement);
    trip.setDepartureTimestamp(departure);
    // The saved trip is kept because its generated id names the track and the node tracking rows
    // below.
    trip = context.getBean(LineHaulTripRepository.class).save(trip);
    LineHaulTripTrack track = new LineHaulTripTrack();
    // The track row takes the trip's id as its own.
    track.setId(trip.getId());
    context.getBean(LineHaulTripTrackService.class).save(track);

    VehicleNodeTrackingService vnts = context.getBean(VehicleNodeTrackingService.class);
    List<VehicleNodeTracking> trackings = new ArrayList<>();
    // One row per route warehouse, with stopSequence and globalStopSequence both set to the index:
    // 0, 1 and 2.
    for (int i = 0; i < WAREHOUSE_IDS.length; i++) {
      trackings.add(VehicleNodeTracking.builder().journeyType(JourneyType.TRIP)
          .journeyId(trip.getId()).vehicleNumber(vehicleNumber).nodeType(NodeType.CLIENT_WAREHOUSE)
          .nodeId(WAREHOUSE_IDS[i]).stopSequence(i).globalStopSequence(i).build());
    }
    // Scheduled in/out times and ETAs are filled in from the placement and departure times before
    // the rows are saved.
    vnts.updateScheduledInOutAndEtaTimings(trackings, vehicleNumber, null, CLIENT_CODE, placement,
        departure);
    // Only the origin row gets GPS events: in at placement and out at departure.
    vnts.triggerVehicleGpsEvent(trackings.get(0), PrimeEventType.VEHICLE_EVENT_NODE_IN, placement);
    vnts.triggerVehicleGpsEvent(trackings.get(0), PrimeEventType.VEHICLE_EVENT_NODE_OUT, departure);
    // The rows are saved only after their times and events are set, so everything is stored in one
    // save.
    vnts.save(trackings);
    return trip;
  }

  public List<VehicleNodeTracking> trackings(LineHaulTrip trip) {
    return context.getBean(VehicleNodeTrackingService.class)
        .findByJourneyTypeAndJourneyId(JourneyType.TRIP, trip.getId());
  }

  /**
   * The ETA update of the placed and running trips through the ETA service, with the
   * vehicle's live info in Redis naming its client and type; gives the trip's rows afterwards.
   */
  public List<VehicleNodeTracking> updateEta(LineHaulTrip trip) {
    // Reads the stored live info and sets only client, journey type and journey id, so its other
    // fields keep their values when it is written back.
    VehicleInfoService infos = context.getBean(VehicleInfoService.class);
    VehicleInfo info = infos.getCurrentVehicleInfo(trip.getVehicleNumber());
    info.setClientCode(trip.getClientCode());
    info.setJourneyType(JourneyType.TRIP);
    info.setJourneyId(trip.getId());
    infos.setCurrentVehicleInfo(info);
    // Takes no arguments; this trip is reached only through what the live info set above now says.
    context.getBean(VehicleNodeTrackingEtaUpdateService.class).updateEtaForNodes();
    return trackings(trip);
  }

  /**
   * A placement revision request (vehicle change) on the trip, with the vehicle's live
   * info in Redis showing the trip as current and the origin's pitstop responsible.
   */
  public VehicleRequestDTO requestVehicleChange(LineHaulTrip trip, String suggestedVehicle,
      boolean fromHeadquarters) {
    // Starts from a new VehicleInfo with only these four fields set, unlike updateEta, which edits
    // the stored one.
    VehicleInfo info = new VehicleInfo();
    info.setVehicleNumber(trip.getVehicleNumber());
    info.setJourneyType(JourneyType.TRIP);
    info.setJourneyId(trip.getId());
    info.setOriginCwhResponsiblePitstopId(ORIGIN_PITSTOP);
    context.getBean(VehicleInfoService.class).setCurrentVehicleInfo(info);

    PlannedVehicleChangeRequestDTO change = new PlannedVehicleChangeRequestDTO();
    // The change request both marks a vehicle change as needed and names the vehicle suggested in
    // its place.
    change.setIsVehicleChangeRequired(true);
    change.setSuggestedVehicleNumber(suggestedVehicle);
    change.setReason("breakdown");
    VehicleRequestInputDTO input = new VehicleRequestInputDTO();
    input.setVehicleNumber(trip.getVehicleNumber());
    input.setVehicleRequestType(VehicleRequestType.PLACEMENT_REVISION_REQUEST);
    input.setJourneyType(JourneyType.TRIP);
    input.setJourneyId(trip.getId());
    input.setCreatedById(7L);
    input.setRemarks("vehicle broke down before loading");
    input.setChangeRequestDTO(change);
    // The request is made at CITY_PITSTOP, while the live info names ORIGIN_PITSTOP as responsible
    // for the origin warehouse.
    return context.getBean(VehicleRequestService.class)
        .createVehicleRequest(input, CITY_PITSTOP, fromHeadquarters);
  }

  /**
   * The trip arrives and closes; the POD documents its client's masters call for are
   * created and each is uploaded (to S3) as the scanned copy.
   */
  public PodTracking closeTripAndUploadPods(LineHaulTrip trip) {
    // Arrival and closure share one timestamp.
    DateTime now = DateTime.now();
    trip.setArrivalTimestamp(now);
    trip.setClosedTimestamp(now);
    // The saved trip is passed on, so closure handling sees the arrival and closed times.
    trip = context.getBean(LineHaulTripRepository.class).save(trip);
    PodTrackingService pods = context.getBean(PodTrackingService.class);
    PodTracking pod = pods.triggerOnTripClosure(trip);
    // Walks the documents the closure created from the client's POD masters.
    for (PodDocumentTracking doc : context.getBean(PodDocumentTrackingService.class)
        .getPodDocumentTrackings(pod.getId())) {
      // The scan's text names the document type and warehouse, for example "scan of POD at
      // warehouse 9202".
      byte[] scan = ("scan of " + doc.getPodDocumentType() + " at warehouse "
          + doc.getClientWarehouseId()).getBytes(StandardCharsets.UTF_8);
      // Each upload returns an updated PodTracking. Only its id is reused, and that id stays the
      // same across the loop.
      pod = pods.uploadPod(new PodUploadDto(pod.getId(), doc.getId(),
          new BytesFile(doc.getPodDocumentType() + "-" + doc.getId() + ".txt", "text/plain", scan)));
    }
    // Read again after all uploads, so the result shows the state they left.
    return pods.getPodTracking(pod.getId());
  }

  /**
   * The trip's cash with the cashbook: the ways of its first leg, the expense breakup of
   * its legs, the advance given to the pilots at the origin warehouse and its closure at the
   * destination with what they spent (the rest handed back) and the receipts given, if any;
   * gives the closure's cashbook id.
   */
  public Long trackCash(LineHaulTrip trip, List<Long> pilotIds, double given, double spent,
      MultipartFile... receipts) {
    CashTrackingService cash = context.getBean(CashTrackingService.class);
    // The first row is used as the origin and the last as the destination, which relies on the
    // rows coming back in stop order.
    List<VehicleNodeTracking> rows = trackings(trip);
    List<NodeDescriptorDTO> nodes = rows.stream().map(row -> NodeDescriptorDTO.builder()
        .nodeType(row.getNodeType()).nodeId(row.getNodeId()).journeyId(trip.getId())
        .isNextTrip(false).build()).collect(Collectors.toList());
    // Takes the cashbook's first via between the first two nodes, so this needs at least two rows
    // and at least one via.
    String via = cash.getAllViaPointsBetweenNodes(nodes.get(0), nodes.get(1), CASHBOOK_TOKEN,
        CLIENT_CODE, ClientType.DRY.name()).get(0);
    TripCashDTO tripCash = cash.fetchTripExpenseForSourceAndDestinationAndViaAndVehicleNumber(nodes,
        via, trip.getVehicleNumber(), CASHBOOK_TOKEN, CLIENT_CODE, ClientType.DRY.name());
    // The chosen via is keyed by the origin row's node hash.
    tripCash.setVia(Collections.singletonMap(rows.get(0).getNodeHash(), via));
    tripCash.setTotalAmountGiven(given);
    // The vehicle found here is the pilot-model Vehicle, written with its full name because the
    // imported Vehicle is the tracking.common model saved in createTrip.
    com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle vehicle =
        context.getBean(VehicleService.class).findByVehicleNumberAndIsActiveIsTrue(trip.getVehicleNumber());
    VehicleNodeTracking origin = rows.get(0);
    VehicleNodeTracking destination = rows.get(rows.size() - 1);
    // The section is the node hashes of all rows joined with commas in row order; advance and
    // closure both get the same string.
    String section = rows.stream().map(VehicleNodeTracking::getNodeHash).collect(Collectors.joining(","));
    // The advance is recorded against the origin row's id.
    cash.saveTripAdvance(origin.getId(), origin, destination, vehicle, pilotIds, tripCash, CASHIER,
        CASHBOOK_TOKEN, section);
    // Collected is what was given minus what was spent, for example 1000.0 - 940.0 = 60.0.
    tripCash.setTotalExpenseAmount(spent);
    tripCash.setTotalCollectedAmount(given - spent);
    // The closure is recorded against the destination row's id. With no receipts, null is passed
    // instead of an empty list.
    return cash.saveTripClosure(destination.getId(), origin, destination, vehicle, pilotIds,
        tripCash, CASHIER, CASHBOOK_TOKEN, section, receipts.length == 0 ? null : Arrays.asList(receipts));
  }
}
