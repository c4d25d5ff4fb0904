/*
 * Each test writes its own database rows through insert, audited and jdbc, and PUTs the records
 * its job fetches to the local host ports in TrackingHosts, keyed by vehicle, pilot, indent or
 * route code. It then calls one service or scheduled job and checks either the returned DTO or the
 * rows the job wrote. Ids and codes come from currentTimeMillis or nanoTime, so reruns do not meet
 * old rows. The two tests that write prime_property undo their change in a finally block, so later
 * tests see the earlier property state.
 */
package com.dortavik.prime.tracking.pilot.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.PrimeProperty;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.dto.FoPilotTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.dto.PrimePropertyDto;
import com.dortavik.prime.tracking.pilot.common.dto.TripDetailsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.pod.UploadedDocumentInfoDto;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotLeaveReason;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotDevice;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDutyReport;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotDeviceRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutDutyReportRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutPeriodRepository;
import com.dortavik.prime.tracking.pilot.common.scheduler.Schedule;
import com.dortavik.prime.tracking.pilot.common.service.CacheablePrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveValidationService;
import com.dortavik.prime.tracking.pilot.common.service.UnavailabilityApprovalService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDocumentService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDataProcessingService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.FoPilotTrackingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.web.client.RestTemplate;
import standins.tracking.TrackingHosts;

/**
 * The jobs that called vehicle service and driver ERP paths the stand-ins did not serve, or wrote
 * more than a varchar(255) column holds, on the context AppConfig builds, each on rows and host
 * records of its own: a fleet owner's tracking details, the pilot app's document list of a
 * warehouse tracking, the monthly payout raw data, the e-way bill expiry alert, the leave approval
 * engine and the V2 allocation hubs.
 */
public class HostPathsColumnsLocalTest extends LocalContextBase {

  /**
   * A single shared client, used only to PUT host records before a job runs.
   */
  private static final RestTemplate HTTP = new RestTemplate();
  private static final long HOUR = 3_600_000L;

  private static String url(int port, String path) {
    return "http://127.0.0.1:" + port + path;
  }

  /** A pilot (not a primary one) homed at the hub of that code. */
  private static long pilot(String hubCode) {
    // Emp code and phone come from nanoTime, so repeated calls differ; for example a nanoTime of
    // 5_000_123_456_789 gives contact_no "9123456789".
    return insert("User", row("first_name", "Pilot", "emp_code", "E" + System.nanoTime(),
        "current_location", hubCode, "role", UserRole.PILOT.getValue(), "is_active", true,
        "is_primary_pilot", false, "contact_no", "9" + System.nanoTime() % 1_000_000_000L));
  }

  /** Registers the pilot at the driver ERP: a regular, monthly paid pilot since doj. */
  static void erpPilot(long pilotId, long doj, Long lastWorkingDay) {
    // The profile has one REGULAR, MONTHLY onboarding that starts on the joining day.
    Map<String, Object> profile = row("empCode", "E" + pilotId, "doj", doj, "onBoarding",
        Collections.singletonList(row("startTimestamp", doj, "onBoardingType", "REGULAR", "payoutType", "MONTHLY")));
    // lastWorkingDay is only sent when given, so a null leaves the pilot with no end date; the
    // payout test uses this to settle one of its two pilots.
    if (null != lastWorkingDay) {
      profile.put("lastWorkingDay", lastWorkingDay);
    }
    HTTP.put(url(TrackingHosts.DRIVER_ERP_PORT, "/driver/internal/pilots/" + pilotId), profile);
  }

  /**
   * The ETA is stop hours from now and the ETD one hour after that; for example stop 1 gives an
   * ETA of now + 3_600_000 and an ETD of now + 7_200_000.
   */
  private static Map<String, Object> tracking(long id, long journeyId, String nodeType, long nodeId, int stop) {
    long now = System.currentTimeMillis();
    return row("id", id, "journeyId", journeyId, "journeyType", "TRIP", "nodeType", nodeType, "nodeId", nodeId,
        "stopSequence", stop, "eta", now + stop * HOUR, "etd", now + stop * HOUR + HOUR);
  }

  private static void route(String vehicleNumber, List<Map<String, Object>> trackings) {
    // Sets the list of trackings the vehicle service returns for that vehicle number.
    HTTP.put(url(TrackingHosts.VEHICLE_SERVICE_PORT, "/vehicles/" + vehicleNumber + "/trackings"), trackings);
  }

  @Test
  public void fleetOwnerTrackingDetailsListTheTripsTrackingsFromTheVehicleService() {
    long now = System.currentTimeMillis();
    long pilotId = pilot("FO-" + now);
    String vehicle = "DF" + now;
    // The mapping started a day ago and is still IN_PROGRESS, which ties the pilot to the vehicle
    // of the trip below.
    insert("pilot_vehicle_mapping", audited("pilot_id", pilotId, "vehicle_number", vehicle,
        "mapped_start_time", now - 24 * HOUR, "mapping_status", "IN_PROGRESS"));
    long trip = insert("line_haul_trip", audited("trip_code", "DF-TRIP-" + now, "vehicle_number", vehicle,
        "client_code", "DFCLIENT", "planned_timestamp", now - HOUR));
    // Both trackings carry the trip's id as journeyId; their own ids are now and now + 1.
    route(vehicle, Arrays.asList(tracking(now, trip, "CLIENT_WAREHOUSE", now, 0),
        tracking(now + 1, trip, "CLIENT_WAREHOUSE", now + 1, 1)));

    FoPilotTrackingDTO details = context.getBean(FoPilotTrackingService.class).getTrackingDetails(pilotId);

    assertEquals(jdbc().queryForObject("select emp_code from User where id = ?", String.class, pilotId),
        details.getEmpCode());
    // Expects exactly one trip, whose trackings come back in stop order.
    assertEquals(1, details.getTripDetailsDTOS().size());
    TripDetailsDTO listed = details.getTripDetailsDTOS().get(0);
    assertEquals(Long.valueOf(trip), listed.getTripId());
    assertEquals(Arrays.asList(now, now + 1),
        listed.getVehicleNodeTrackingDTOs().stream().map(t -> t.getId()).collect(Collectors.toList()));
  }

  @Test
  public void uploadDocumentListOfAWarehouseTrackingHasTheDocumentsOfItsTripsIndentRoute() throws Exception {
    long now = System.currentTimeMillis();
    // The trip id equals the indent id: the indent lists it in lineHaulTripIds and the trackings
    // carry it as journeyId, which links the tracking to the route code.
    long trip = now;
    String routeCode = "ROUTE-" + now;
    route("UD" + now, Arrays.asList(tracking(now, trip, "CLIENT_WAREHOUSE", now, 0),
        tracking(now + 1, trip, "CLIENT_WAREHOUSE", now + 1, 1)));
    HTTP.put(url(TrackingHosts.PLANNING_PORT, "/indents/" + now), row("vehicleType", "TRUCK_32FT_MXL",
        "oneWayContractRouteCode", routeCode, "lineHaulTripIds", Collections.singletonList(trip)));
    // The route's unloading info requires one document, named with the same timestamp so it can be
    // picked out.
    HTTP.put(url(TrackingHosts.VEHICLE_SERVICE_PORT, "/required-documents/" + routeCode), row("unloadingInfo",
        row("loadingUnloadingChargeable", false, "contractDocumentDTO", Collections.singletonList(
            row("documentName", "POD_COPY_" + now, "isRequired", true)))));

    // the tracking at the trip's last warehouse: its unloading documents
    List<UploadedDocumentInfoDto> documents = context.getBean(PilotAppDocumentService.class).getUploadDocumentList(now + 1);

    assertNotNull(documents);
    // Finds this test's document by name, since the list may hold others, and expects it to stay
    // required.
    UploadedDocumentInfoDto pod = documents.stream().filter(d -> ("POD_COPY_" + now).equals(d.getName()))
        .findFirst().orElse(null);
    assertNotNull(pod);
    assertTrue(pod.getIsRequired());
  }

  @Test
  public void monthlyPayoutRawDataLeavesOutThePilotInFullAndFinalSettlement() {
    // The month starts in IST; both pilots join an hour into it, and the settled one's last
    // working day falls an hour after that.
    DateTime monthStart = DateTime.now(ChronosConstants.IST).withDayOfMonth(1).withTimeAtStartOfDay();
    long stayed = pilot("FNF-" + System.nanoTime());
    long settled = pilot("FNF-" + System.nanoTime());
    erpPilot(stayed, monthStart.getMillis() + HOUR, null);
    erpPilot(settled, monthStart.getMillis() + HOUR, monthStart.getMillis() + 2 * HOUR);
    PilotPayoutPeriod period = new PilotPayoutPeriod();
    period.setStartTimestamp(monthStart);
    // The period ends one millisecond before the next month starts, so it covers the whole month.
    period.setEndTimestamp(monthStart.plusMonths(1).minusMillis(1));
    period = context.getBean(PilotPayoutPeriodRepository.class).save(period);

    context.getBean(PilotPayoutDataProcessingService.class).processRawData(period.getId(),
        PilotPayoutType.MONTHLY_PAYOUT, null, new ArrayList<>(Arrays.asList(stayed, settled)));

    // The distinct is needed because a pilot can have more than one duty report row; only the
    // pilot still working should have any in sub-period 1.
    assertEquals(Collections.singletonList(stayed), context.getBean(PilotPayoutDutyReportRepository.class)
        .findByPilotPayoutPeriodIdAndSubPeriodTypeAndIsActiveTrue(period.getId(), PilotPayoutSubPeriodType.SUB_PERIOD_1)
        .stream().map(PilotPayoutDutyReport::getPilotId).distinct().collect(Collectors.toList()));
  }

  @Test
  public void eWayBillExpiryAlertWritesTheDeliveryRowOfItsPush() throws Exception {
    long now = System.currentTimeMillis();
    long pilotId = pilot("EW-" + now);
    // The duty is in progress: the pilot reported three hours ago, and the trip activity began an
    // hour ago.
    long dutyId = insert("pilot_duty", audited("pilot_id", pilotId, "duty_state", "IN_PROGRESS", "expected_report_time",
        now - 3 * HOUR, "actual_report_time", now - 3 * HOUR, "reporting_node_id", now, "reporting_node_type",
        "CLIENT_WAREHOUSE", "is_confirmed", true, "has_reported", true, "penalty_applied", false,
        "pilot_called_early_for_placement", false, "created_by", 1L));
    long activityId = insert("pilot_activity", audited("pilot_id", pilotId, "pilot_duty_id", dutyId, "vehicle_number",
        "EW" + now, "activity_status", "IN_PROGRESS", "activity_type", "TRIP", "start_node_id", now, "start_node_type",
        "CLIENT_WAREHOUSE", "end_node_id", now + 1, "end_node_type", "CLIENT_WAREHOUSE", "expected_start_time",
        now - HOUR, "actual_start_time", now - HOUR, "expected_completion_time", now + 5 * HOUR, "driving_pilot", true,
        "record_version_number", 0, "is_placement_dry_run", false, "is_verified", false,
        "is_ETD_calculated_from_current_time", false, "input_source", "AUTO", "created_by", 1L));
    insert("pilot_activity_plan", audited("pilot_activity_id", activityId, "vehicle_node_tracking_id", now, "node_type",
        "CLIENT_WAREHOUSE", "node_id", now, "node_sequence", 0, "max_sequence", 1, "node_status", "REACHED",
        "pilot_role", "PRIMARY", "created_by", 1L));
    // The bill is tied to tracking now, the same id as the activity plan's node, and its expiry
    // two hours ahead is stored in seconds (milliseconds divided by 1000).
    insert("eway_bill", audited("vnt_id", now, "journey_id", now, "eway_bill_number", "EWB" + now, "eway_bill_status",
        "SUCCESS", "ewb_expiry_time_stamp", (now + 2 * HOUR) / 1000));
    // A device with an FCM key gives the push a target.
    context.getBean(PilotDeviceRepository.class).save(
        PilotDevice.builder().userId(pilotId).fcmKey("fcm-" + now).appBuildNumber(1000).build());
    fcmTemplate(PilotAppNotificationType.EWAY_BILL_EXPIRING, "E-way bill ${BillNumber} expires in ${hoursLeft} hours");
    // Turns on the notification dashboard for the local profile, so the job writes a delivery row;
    // the row is deleted again in the finally block.
    long dashboard = insert("prime_property", audited("spring_profile", "local", "variable_name",
        PrimePropertyName.ENABLE_NOTIFICATION_DASHBOARD.name(), "variable_value", "true"));
    try {
      // Moves the ShedLock row's lock_until into the past, so the job's lock is free to take right
      // now.
      jdbc().update("update shedlock set lock_until = now() - interval 1 second where name = 'EWayBillExpiryAlert'");

      context.getBean(Schedule.class).EWayBillExpiryAlert();

      // The pilot's first notification log has to reach SENT, and the FCM host must have received
      // one message for the device key.
      assertEquals("SENT", poll(() -> jdbc().queryForList("select notification_status from notification_logs"
          + " where user_id = ?", String.class, pilotId).stream().findFirst().orElse(null)));
      assertEquals(1, hosts.fcm.messages("fcm-" + now).size());
    } finally {
      jdbc().update("delete from prime_property where id = ?", dashboard);
    }
  }

  @Test
  public void leaveApprovalEngineEvaluatesAndLogsTheLeaveOfEveryHub() throws Exception {
    // Twenty days after the next slot start, so the leaves fall well inside the future.
    DateTime start = context.getBean(LeaveValidationService.class).getNextSlotStartTimestamp(0).plusDays(20);
    List<Long> leaves = new ArrayList<>();
    for (int i = 0; i < 2; i++) {
      // A fresh hub per loop pass, so the leaves belong to two different hubs.
      long hubId = System.nanoTime();
      jdbc().update("insert into Hub (id, hub_code, latitude, longitude, is_active, hub_available, city)"
          + " values (?, ?, 28.6, 77.2, 1, 1, 'Local')", hubId, "LA" + hubId);
      long pilotId = pilot("LA" + hubId);
      erpPilot(pilotId, start.minusYears(1).getMillis(), null);
      // Each pilot has a one-year history at the driver ERP and asks for a 12-hour planned leave.
      leaves.add(context.getBean(LeaveService.class).addNewLeave(pilotId, start, start.plusHours(12),
          PilotLeaveReason.PLANNED_LEAVE, "family function", false, 7L, LeaveType.REGULAR).get().getId());
    }

    context.getBean(UnavailabilityApprovalService.class).run(start, start.plusDays(1));

    // The expected list is in creation order, so it matches the query's order by only if the
    // second leave gets the higher id.
    assertEquals(leaves, jdbc().queryForList("select pilot_leave_id from pilot_leave_smart_approval_log"
        + " where pilot_leave_id in (?, ?) order by pilot_leave_id", Long.class, leaves.get(0), leaves.get(1)));
  }

  @Test
  public void hubsForV2HoldsAListOfTwentyNodes() throws Exception {
    CacheablePrimePropertyService properties = context.getBean(CacheablePrimePropertyService.class);
    // The property's current value is kept so that the finally block can put it back.
    PrimeProperty before = properties.getProperty(PrimePropertyName.AUTO_ALLOCATION_V2_CONSTANTS, "HUBS_FOR_V2");
    List<Map<String, Object>> nodes = new ArrayList<>();
    // Each entry serializes to 45 characters, such as
    // {"nodeId":1000000000000,"nodeType":"PITSTOP"}; twenty entries with their commas and brackets
    // come to 921 characters.
    for (int i = 0; i < 20; i++) {
      nodes.add(row("nodeId", 1_000_000_000_000L + i, "nodeType", "PITSTOP"));
    }
    try {
      properties.putPrimeProperty(new PrimePropertyDto(PrimePropertyName.AUTO_ALLOCATION_V2_CONSTANTS, "HUBS_FOR_V2",
          new ObjectMapper().writeValueAsString(nodes)));

      // The allocation constant reads the property value back, so its size shows the whole list
      // was kept.
      assertEquals(20, ((List<?>) AllocationEnums.HUBS_FOR_V2.value()).size());
    } finally {
      // With no earlier value, the row this test created (the one with a null profile) is deleted,
      // and its name/key pair is passed to update; otherwise the earlier value is written back.
      if (null == before) {
        jdbc().update("delete from prime_property where variable_name = 'AUTO_ALLOCATION_V2_CONSTANTS'"
            + " and variable_key = 'HUBS_FOR_V2' and spring_profile is null");
        properties.update("AUTO_ALLOCATION_V2_CONSTANTS/HUBS_FOR_V2");
      } else {
        properties.putPrimeProperty(new PrimePropertyDto(PrimePropertyName.AUTO_ALLOCATION_V2_CONSTANTS,
            "HUBS_FOR_V2", before.getVariableValue()));
      }
    }
  }
}
