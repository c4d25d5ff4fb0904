/*
 * Builds trips as routes of trackings posted for a vehicle, calls the trip, fuel, e-way bill,
 * notification and wait-estimate services, and checks their answers or the rows they write. The
 * tracking, warehouse and tripBetweenWarehouses helpers shape the routes. warehouse writes both
 * the database row and the vehicle service record, with its coordinator contact, that the trip
 * screens read. Ids are small offsets from BASE, with each test taking its own offsets, so rows of
 * different tests in one run do not meet. pilot is also used by PilotAppScreensLocalTest.
 */
package com.dortavik.prime.tracking.pilot.common.app;

import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.activity;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.duty;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.hub;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.plan;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.route;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.PilotAppEwayBillResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.FuelDataToVehicleDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.FuellingInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.PilotTripInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelNodeTrackingRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelNodeTrackingResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelRecommendationSource;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelTrackingRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelTrackingResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.LineHaulHoldEvent;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.TripTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.whatsapp.CurrentTripTrackingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.enums.EWayBillGeneratedTicketType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.NodeWaitTimeEstimateService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.WhatsAppService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppEWayBillService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppFuellingService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppGeneralService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppLocationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppPodService;
import com.dortavik.prime.tracking.pilot.common.service.events.EventProcessingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.web.context.request.RequestContextHolder;
import standins.tracking.TrackingHosts;

/**
 * The pilot app's trip screens on the context AppConfig builds, each on rows and vehicle service
 * records of its own: trip info at a warehouse, the wait estimate, the warehouse coordinator and the
 * trip status (WhatsApp, chatbot), the line-haul hold event, e-way bill tickets, fuelling and the
 * e-way bill scan.
 */
public class PilotAppTripFuelLocalTest extends LocalContextBase {

  /**
   * The clock in milliseconds, reduced to nine digits and multiplied by 1000: 1234567890123 ms
   * gives 567890123000, which leaves offsets below 1000 for ids; a run one second later starts
   * 1,000,000 higher.
   */
  private static final long BASE = System.currentTimeMillis() % 1_000_000_000L * 1000;
  private static final long HOUR = 3_600_000L;

  /** A tracking left an hour after its eta, reached and left at in and out (null: not yet), named by its node. */
  private static Map<String, Object> tracking(long id, String journeyType, long journeyId, String nodeType,
      long nodeId, int stop, long eta, Long in, Long out) {
    Map<String, Object> tracking = VehicleEtaGpsHostsLocalTest.tracking(id, journeyId, journeyType, nodeType, nodeId,
        stop, eta, eta + HOUR);
    tracking.put("actualInTimestamp", in);
    tracking.put("actualOutTimestamp", out);
    // The display name is the node type, a space and the node id, so the pitstop hub + 100 shows
    // as "PITSTOP <id>", which the next-pitstop assertion matches.
    tracking.put("displayNodeName", nodeType + " " + nodeId);
    return tracking;
  }

  private static void warehouse(long id, String city, int pincode) {
    // The row carries client code TFCLIENT with the city and pin code; trip info joins code and
    // city, for example "TFCLIENT-Pune".
    jdbc().update("insert into Client_Ware_House (id, name, code, city, pincode, latitude, longitude, is_active)"
        + " values (?, ?, 'TFCLIENT', ?, ?, 21.1, 79.1, 1)", id, "CWH" + id, city, pincode);
    // The vehicle service record gives the display name "TF <city>", the address "Plot <id>,
    // <city>" and one coordinator, whose phone is 98 followed by the id modulo 100,000,000.
    put(TrackingHosts.VEHICLE_SERVICE_PORT, "/client-warehouses/" + id, row("clientName", "TF Client",
        "displayName", "TF " + city, "address", "Plot " + id + ", " + city, "city", city,
        "contacts", Collections.singletonList(row("name", "Coordinator " + id, "phoneNumber", "98" + id % 100_000_000L))));
  }

  static long pilot(long hubId) {
    // An active primary pilot placed at H<hubId>; emp code and contact number come from nanoTime,
    // so repeated calls do not reuse them.
    return insert("User", row("first_name", "Pilot", "emp_code", "E" + System.nanoTime(), "current_location",
        "H" + hubId, "role", UserRole.PILOT.getValue(), "designation", "Driver", "is_active", true, "is_primary_pilot", true,
        "contact_no", "9" + System.nanoTime() % 1_000_000_000L));
  }

  @Test
  public void tripInfoAtTheWarehousesAndTripStatusComeFromTheVehicleService() throws Exception {
    // hub + 100 is a second hub, used as the trip's pitstop; vnt to vnt + 5 are the route's six
    // trackings.
    long hub = BASE + 1, loading = BASE + 2, unloading = BASE + 3, trip = BASE + 4, vnt = BASE + 10;
    String vehicle = "TI" + BASE;
    long now = System.currentTimeMillis();
    hub(hub, 21.0, 79.0);
    hub(hub + 100, 21.0, 79.0);
    warehouse(loading, "Pune", 411001);
    warehouse(unloading, "Nagpur", 440001);
    // Three runs: the placement run trip + 1 from the hub to the loading warehouse, reached and
    // left two hours ago; the trip from loading via hub + 100 to unloading, reached at loading but
    // not left; and the return run trip + 2, which starts at unloading.
    route(vehicle, Arrays.asList(
        tracking(vnt, "NON_TRIP", trip + 1, "PITSTOP", hub, 0, now - 5 * HOUR, now - 5 * HOUR, now - 4 * HOUR),
        tracking(vnt + 1, "NON_TRIP", trip + 1, "CLIENT_WAREHOUSE", loading, 1, now - 2 * HOUR, now - 2 * HOUR, now - 2 * HOUR),
        tracking(vnt + 2, "TRIP", trip, "CLIENT_WAREHOUSE", loading, 0, now - 2 * HOUR, now - 2 * HOUR, null),
        tracking(vnt + 3, "TRIP", trip, "PITSTOP", hub + 100, 1, now + 4 * HOUR, null, null),
        tracking(vnt + 4, "TRIP", trip, "CLIENT_WAREHOUSE", unloading, 2, now + 9 * HOUR, null, null),
        tracking(vnt + 5, "NON_TRIP", trip + 2, "CLIENT_WAREHOUSE", unloading, 0, now + 11 * HOUR, null, null)));
    String routeCode = "TF-ROUTE-" + BASE;
    // The indent ties the trip to the route code, and the required documents for loading and
    // unloading are then posted under that code.
    put(TrackingHosts.PLANNING_PORT, "/indents/" + BASE, row("vehicleType", "TRUCK_32FT_MXL",
        "oneWayContractRouteCode", routeCode, "lineHaulTripIds", Collections.singletonList(trip)));
    Map<String, Object> documents = row("loadingUnloadingChargeable", true, "contractDocumentDTO",
        Collections.singletonList(row("documentName", "LR_COPY", "isRequired", true)));
    put(TrackingHosts.VEHICLE_SERVICE_PORT, "/required-documents/" + routeCode,
        row("loadingInfo", documents, "unloadingInfo", documents));
    long pilotId = pilot(hub);
    onVehicle(pilotId, vehicle, now - 6 * HOUR);
    // The trip screens and the estimate run inside the pilot's app request, which finally clears
    // even if a call throws.
    appRequest(pilotId);
    PilotTripInfoDto atLoading;
    PilotTripInfoDto afterUnloading;
    try {
      PilotAppGeneralService general = context.getBean(PilotAppGeneralService.class);
      atLoading = general.getTripInfoAux(vnt + 2);
      // the return run's first tracking, at the warehouse where the trip ended
      afterUnloading = general.getTripInfoAux(vnt + 5);
      // the wait at the loading warehouse runs from the placement run's arrival to the trip's start
      context.getBean(PilotAppPodService.class).saveDetentionEstimate(vnt + 2, 2f, "waiting for the dock");
    } finally {
      RequestContextHolder.resetRequestAttributes();
    }

    // Start and end join the client code to the cities of the trip's first and last warehouses.
    assertEquals("TFCLIENT-Pune", atLoading.getStartLocation());
    assertEquals("TFCLIENT-Nagpur", atLoading.getEndLocation());
    // ORIGIN at the trip's loading stop and DESTINATION at the return run's start, each listing
    // its own warehouse's coordinator phone.
    assertEquals(ClientWarehouseType.ORIGIN, atLoading.getWareHouseInfo().getClientWarehouseType());
    assertEquals(Collections.singletonList("98" + loading % 100_000_000L), atLoading.getWareHouseInfo().getContactNumbers());
    assertEquals(ClientWarehouseType.DESTINATION, afterUnloading.getWareHouseInfo().getClientWarehouseType());
    assertEquals(Collections.singletonList("98" + unloading % 100_000_000L),
        afterUnloading.getWareHouseInfo().getContactNumbers());

    // queryForObject needs exactly one estimate row for out_vnt_id vnt + 2; its in side is vnt +
    // 1, the placement run's tracking at the same warehouse.
    assertEquals(Long.valueOf(vnt + 1), jdbc().queryForObject("select in_vnt_id from node_wait_time_estimate"
        + " where out_vnt_id = ?", Long.class, vnt + 2));
    assertEquals("Coordinator " + loading,
        context.getBean(PilotAppLocationService.class).getCoordinatorDetails(vnt + 2).getCoordinatorName());

    // Read after the request is cleared, by pilot id alone; the journey is the trip, and
    // AT_LOADING matches its first tracking being reached but not left.
    CurrentTripTrackingDetailsDto status = context.getBean(WhatsAppService.class).getPilotStatus(null, pilotId)
        .getCurrentTripTrackingDetailsDto();
    assertEquals(Long.valueOf(trip), status.getJourneyId());
    assertEquals("AT_LOADING", status.getWhatsAppTripDetailedStatus());
    assertEquals("Plot " + loading + ", Pune", status.getLoadingAddressDetail().getAddress());
    assertEquals("TF Nagpur", status.getUnloadingAddressDetail().getDisplayName());

    // Looked up by vehicle number, the next pitstop is hub + 100, the trip's only pitstop and not
    // yet reached.
    TripTrackingDto tracking = context.getBean(VehicleTrackingTriggerService.class).getTripTrackingByVehicleNumber(vehicle);
    assertEquals(Long.valueOf(trip), tracking.getJourneyId());
    assertEquals("PITSTOP " + (hub + 100), tracking.getNextPitstop());
  }

  @Test
  public void lineHaulHoldNotifiesThePilotWaitingAtThePlacementRunsStart() throws Exception {
    long hub = BASE + 20, cwh = BASE + 21, trip = BASE + 22, vnt = BASE + 30;
    String vehicle = "LH" + BASE;
    long now = System.currentTimeMillis();
    hub(hub, 21.0, 79.0);
    // The placement run starts at the hub in an hour; no tracking on the route is reached yet.
    route(vehicle, Arrays.asList(tracking(vnt, "NON_TRIP", trip + 1, "PITSTOP", hub, 0, now + HOUR, null, null),
        tracking(vnt + 1, "NON_TRIP", trip + 1, "CLIENT_WAREHOUSE", cwh, 1, now + 3 * HOUR, null, null),
        tracking(vnt + 2, "TRIP", trip, "CLIENT_WAREHOUSE", cwh, 0, now + 3 * HOUR, null, null),
        tracking(vnt + 3, "TRIP", trip, "CLIENT_WAREHOUSE", cwh + 1, 1, now + 12 * HOUR, null, null)));
    long pilotId = pilot(hub);
    long dutyId = duty(pilotId, "IN_PROGRESS", hub, now - HOUR);
    // A PLANNED DRY_RUN from the hub to cwh under an IN_PROGRESS duty, planned only on the run's
    // first tracking vnt.
    long activityId = activity(pilotId, dutyId, "PLANNED", "DRY_RUN", vehicle, "PITSTOP", hub, "CLIENT_WAREHOUSE", cwh,
        now + HOUR, now + 3 * HOUR);
    plan(activityId, vnt, "PITSTOP", hub, 0, 1);
    // Refreshed for this pilot after the activity is planned and before the hold event is
    // processed.
    context.getBean(PilotPoolCacheService.class).update(pilotId);
    // The check below looks for the vehicle number in the stored content, so ${vehicleNumber} must
    // have been filled in.
    fcmTemplate(PilotAppNotificationType.LINEHAUL_HOLD, "${pilotName}, vehicle ${vehicleNumber} is on hold");

    context.getBean(EventProcessingService.class).processLhtHoldEvent(new LineHaulHoldEvent(true, trip));

    // Exactly one stored notification ends with the filled-in text for this vehicle.
    assertEquals(1, jdbc().queryForList("select content from notification_template where content like ?",
        String.class, "%vehicle " + vehicle + " is on hold").size());
  }

  /** A trip from cwh (vnt) to cwh + 1 (vnt + 1); the destination warehouse has that pin code. */
  private static void tripBetweenWarehouses(String vehicle, long vnt, long trip, long cwh, int pincode) {
    long now = System.currentTimeMillis();
    // The origin's pin code is one below the destination's, so only the destination has the pin
    // code passed in; the trip reached the origin an hour ago and has not left it.
    warehouse(cwh, "Nagpur", pincode - 1);
    warehouse(cwh + 1, "Nagpur", pincode);
    route(vehicle, Arrays.asList(tracking(vnt, "TRIP", trip, "CLIENT_WAREHOUSE", cwh, 0, now - HOUR, now - HOUR, null),
        tracking(vnt + 1, "TRIP", trip, "CLIENT_WAREHOUSE", cwh + 1, 1, now + 8 * HOUR, null, null)));
  }

  @Test
  public void eWayBillTicketIsRaisedOnTheTrackingAndClosedWithTheBill() {
    long vnt = BASE + 40, trip = BASE + 41;
    // The trip runs between warehouses BASE + 42 and BASE + 43, with its trackings vnt and vnt +
    // 1.
    tripBetweenWarehouses("TK" + BASE, vnt, trip, BASE + 42, 440010);
    PilotAppEWayBillService eWayBills = context.getBean(PilotAppEWayBillService.class);

    eWayBills.generateEwayBillTicket(vnt, trip, EWayBillGeneratedTicketType.INCORRECT_LOADING);
    // Read by vnt_id; queryForObject needs exactly one eway_bill row for this tracking.
    assertEquals("INCORRECT_LOADING", jdbc().queryForObject("select ticket_type from eway_bill where vnt_id = ?",
        String.class, vnt));
    // Closing the tracking's bills turns that row to TICKET_CLOSED with is_active 0, as the next
    // query requires.
    eWayBills.inActiveAllEwbVntId(vnt);

    assertEquals("TICKET_CLOSED", jdbc().queryForObject("select ticket_type from eway_bill where vnt_id = ?"
        + " and is_active = 0", String.class, vnt));
  }

  /**
   * A pilot scans on the trip from vnt (trip vnt + 1, warehouses vnt + 2 and vnt + 3 at the pin code)
   * the bills vnt + 3, to the trip's destination, and vnt + 4, to another place.
   */
  static List<PilotAppEwayBillResponseDto> scanBills(long vnt, int pincode) {
    tripBetweenWarehouses("EW" + vnt, vnt, vnt + 1, vnt + 2, pincode);
    String right = String.valueOf(vnt + 3), wrong = String.valueOf(vnt + 4);
    // Each bill's detail is posted as generated an hour ago and valid for a day, with its
    // consignee pin code: the trip's pin code for the right bill, 110037 for the wrong one.
    for (String[] bill : new String[][] {{right, String.valueOf(pincode)}, {wrong, "110037"}}) {
      put(TrackingHosts.EWAY_BILL_PORT, "/detail/" + bill[0], row("generatedDate",
          System.currentTimeMillis() - HOUR, "validityDate", System.currentTimeMillis() + 24 * HOUR, "toUser",
          row("name", "Consignee", "locationDetailDto", row("pinCode", bill[1], "stateCode", "27"))));
    }
    // Uploaded by a new pilot placed at hub id vnt, for the trip's first tracking vnt, with both
    // bill numbers.
    return context.getBean(PilotAppEWayBillService.class).uploadEwayBill(
        context.getBean(UserService.class).findById(pilot(vnt)), vnt, Arrays.asList(right, wrong), null);
  }

  @Test
  public void scannedEWayBillsToAnotherPlaceGetATicketOnTheTracking() {
    long vnt = BASE + 50;
    String right = String.valueOf(vnt + 3), wrong = String.valueOf(vnt + 4);

    List<PilotAppEwayBillResponseDto> bills = scanBills(vnt, 440020);

    // Sorting the number=status strings removes any dependence on the response order; the right
    // bill sorts first because its number is one less.
    assertEquals(Arrays.asList(right + "=SUCCESS", wrong + "=FAILURE"), bills.stream()
        .map(b -> b.getEwayBillNumber() + "=" + b.getEwayBillStatus()).sorted().collect(Collectors.toList()));
    // The bill to the other pin code is left with an active TICKET_OPEN row, found by its number.
    assertEquals("TICKET_OPEN", jdbc().queryForObject("select ticket_type from eway_bill where eway_bill_number = ?"
        + " and is_active = 1", String.class, wrong));
  }

  @Test
  public void fuelRequestAndThePilotsFuellingAreReadBackByTheFuelDesk() {
    // pilotId is a plain number with no User row; the pilot appears only on the pump tracking and
    // in the fuelling.
    long vnt = BASE + 60, trip = BASE + 61, pump = BASE + 62, pilotId = BASE + 63;
    String vehicle = "FU" + BASE;
    long now = System.currentTimeMillis();
    Map<String, Object> atPump = tracking(vnt + 1, "TRIP", trip, "FUEL_PUMP", pump, 1, now + HOUR, null, null);
    // Putting the pilot on the pump tracking lets getFuelTrackingListForTrip, below, reach the
    // trip from this pilot id.
    atPump.put("pilotId", pilotId);
    route(vehicle, Arrays.asList(
        tracking(vnt, "TRIP", trip, "CLIENT_WAREHOUSE", pump + 1, 0, now - HOUR, now - HOUR, now - HOUR / 2),
        atPump, tracking(vnt + 2, "TRIP", trip, "CLIENT_WAREHOUSE", pump + 2, 2, now + 6 * HOUR, null, null)));
    FuelTrackingRequestDto request = new FuelTrackingRequestDto();
    request.setVehicleNumber(vehicle);
    request.setJourneyType(JourneyType.TRIP);
    request.setJourneyId(trip);
    // The request holds one node, the pump tracking vnt + 1, with a recommendation of 120.0 from
    // ALGO.
    request.setFuelNodeTrackingRequestDtoList(Collections.singletonList(new FuelNodeTrackingRequestDto(vnt + 1,
        JourneyType.TRIP, trip, pump, NodeType.FUEL_PUMP, new FuelNodeTrackingDto(120.0, 2, FuelRecommendationSource.ALGO, true))));
    PilotAppFuellingService fuelling = context.getBean(PilotAppFuellingService.class);

    assertEquals(HttpStatus.OK, fuelling.processFuelTrackingRequests(request).getStatusCode());
    // The pilot's fill of 115 at the same tracking must be accepted.
    assertTrue(context.getBean(VehicleInternalService.class).submitFuellingInfo(FuelDataToVehicleDTO.builder()
        .fuelQty(115f).soltronNumber(2).pilotId(pilotId).vntId(vnt + 1).fillingTimestamp(now).isAirToppedUp(true).build()));

    // Read back by tracking: the recommended 120 and the pilot's 115 come back together with the
    // pump's node id.
    FuellingInfoDTO info = fuelling.getFuellingInfoForVntId(vnt + 1);
    assertEquals(Float.valueOf(120f), info.getRecommendedFuelQty());
    assertEquals(Float.valueOf(115f), info.getPilotFuelDetectedQty());
    assertEquals(Long.valueOf(pump), info.getFuelPumpId());
    FuelTrackingResponseDto nodes = fuelling.getFuelTrackingListForTrip(pilotId);
    assertEquals(Long.valueOf(trip), nodes.getJourneyId());
    FuelNodeTrackingResponseDto node = nodes.getFuelNodeTrackingResponseDtoList().get(0);
    assertEquals(Long.valueOf(vnt + 1), node.getVntId());
    // 115f widens to exactly 115.0, so the Double comparison holds.
    assertEquals(Double.valueOf(115.0), node.getFuelNodeTrackingDto().getPilotDetectedQty());
  }

  @Test
  public void theWaitEstimateIsTheNewestActiveOne() {
    long in = BASE + 70, out = BASE + 71;
    long now = System.currentTimeMillis();
    Map<String, Object> active = audited("in_vnt_id", in, "out_vnt_id", out, "node_wait_finish_timestamp",
        now + 2 * HOUR, "remarks", "waiting for the dock");
    // Created timestamps are set by hand, so the withdrawn estimate is half an hour newer than the
    // active one.
    active.put("created_timestamp", now - HOUR);
    insert("node_wait_time_estimate", active);
    // a later estimate, withdrawn
    Map<String, Object> withdrawn = audited("in_vnt_id", in, "out_vnt_id", out, "node_wait_finish_timestamp",
        now + 5 * HOUR, "remarks", "dock closed", "is_active", false);
    withdrawn.put("created_timestamp", now - HOUR / 2);
    insert("node_wait_time_estimate", withdrawn);

    // The answer is the active estimate's finish, two hours from now, not the newer withdrawn
    // one's five.
    assertEquals(now + 2 * HOUR, context.getBean(NodeWaitTimeEstimateService.class)
        .getWaitFinishTimestamp(in).getMillis());
  }
}
