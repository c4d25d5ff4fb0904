/*
 * Builds, for each test, a vehicle route of node trackings, the responses the vehicle service's
 * host would give, and pilot, duty, activity, trip and payout rows. It then drives one scheduled
 * job, event handler or service call over them and checks what that code wrote or returned. The
 * route, tracking and activity helpers are statically imported from VehicleEtaGpsHostsLocalTest,
 * and the row, host and polling helpers are inherited. Ids come from id(n) over a per-run base,
 * each test uses its own block of offsets, and vehicle numbers are built on the same base. The two
 * tests that add config rows delete them in finally blocks.
 */
package com.dortavik.prime.tracking.pilot.common.app;

import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.activity;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.column;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.duty;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.etaNode;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.hub;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.knownVehicle;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.pilot;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.plan;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.route;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.runAgain;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.tracking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAssetStatus;
import com.dortavik.prime.tracking.pilot.common.scheduler.Schedule;
import com.dortavik.prime.tracking.pilot.common.service.ActivityExtendedService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutAssetHandoverDebitsService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.IncentiveEvent;
import com.jayway.jsonpath.JsonPath;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import standins.tracking.TrackingHosts;

/**
 * Runs the scheduled tasks and event handlers that read the vehicle service's PODs, detention
 * types, unscheduled stoppages, mileage, advances and custom trackings, on the context AppConfig
 * builds, with this test's own trackings, host data and rows.
 */
public class VehicleServiceJobsLocalTest extends LocalContextBase {

  /**
   * Gives each run its own id range: the milliseconds mod 10^9 are scaled by 1000 and 500_000 is
   * added. For example, 123456789 gives 123457289000. Runs started one millisecond apart differ by
   * 1000, and all offsets used here stay under 1000, so their ids don't overlap.
   */
  private static final long BASE = System.currentTimeMillis() % 1_000_000_000L * 1000 + 500_000;
  private static final long HOUR = 3_600_000;

  /**
   * Every row, node and tracking id in these tests is BASE plus a small per-test offset.
   */
  private static long id(int n) {
    return BASE + n;
  }

  /**
   * Makes a TRIP tracking whose actual and GPS times equal the planned in and out times, so any of
   * the three readings gives the same stay at the node.
   */
  private static Map<String, Object> stop(long id, long journeyId, String nodeType, long nodeId, int sequence,
      long in, long out) {
    Map<String, Object> tracking = tracking(id, journeyId, "TRIP", nodeType, nodeId, sequence, in, out);
    for (String time : Arrays.asList("actualInTimestamp", "gpsInTimestamp")) {
      tracking.put(time, in);
    }
    for (String time : Arrays.asList("actualOutTimestamp", "gpsOutTimestamp")) {
      tracking.put(time, out);
    }
    return tracking;
  }

  /**
   * Adds an active client warehouse at fixed coordinates with PERFECT location accuracy, named "W"
   * plus its id.
   */
  private static void warehouse(long warehouseId) {
    jdbc().update("insert into Client_Ware_House (id, name, code, latitude, longitude, is_active, location_accuracy_new)"
        + " values (?, ?, 'LOCALCLIENT', 22.0, 84.0, 1, 'PERFECT')", warehouseId, "W" + warehouseId);
  }

  /**
   * Records a pilot action at a client warehouse node, tied to a duty and an activity, with the
   * given type and timestamp.
   */
  private static void action(long dutyId, long activityId, long pilotId, String type, long at, long warehouseId) {
    insert("pilot_action", audited("pilot_duty_id", dutyId, "pilot_activity_id", activityId, "user_id", pilotId,
        "action_type", type, "timestamp", at, "node_id", warehouseId, "node_type", "CLIENT_WAREHOUSE"));
  }

  @Test
  public void detentionBonusOfALoadingWithTheLrThePilotUploadedAndGotApprovedIsNotHeld() {
    // Uses midnight two days ago in Asia/Kolkata, so the whole route, which ends at day + 30 h
    // (06:00 yesterday there), is in the past.
    long day = new DateTime(DateTimeZone.forID("Asia/Kolkata")).withTimeAtStartOfDay().minusDays(2).getMillis();
    long hubId = id(100);
    long loadingWarehouse = id(101);
    long unloadingWarehouse = id(102);
    String vehicleNumber = "LR" + BASE;
    // The loading stay runs from 2 h to 6 h after midnight, on journey id(110), which the
    // detention bonus below points at.
    Map<String, Object> loading = stop(id(111), id(110), "CLIENT_WAREHOUSE", loadingWarehouse, 0, day + 2 * HOUR, day + 6 * HOUR);
    // The POD is uploaded at 5 h by the pilot and approved, which is the case the test name says
    // must not hold the bonus.
    loading.put("pod", row("uploadedAt", day + 5 * HOUR, "approved", true, "pilotUpload", true));
    // The placement run (a non-trip journey) ends at the loading warehouse, where the trip starts.
    Map<String, Object> placed = tracking(id(109), id(108), "NON_TRIP", "CLIENT_WAREHOUSE", loadingWarehouse, 1, day + 2 * HOUR,
        day + 2 * HOUR);
    placed.put("actualInTimestamp", day + 2 * HOUR);
    route(vehicleNumber, Arrays.asList(placed, loading,
        stop(id(112), id(110), "CLIENT_WAREHOUSE", unloadingWarehouse, 1, day + 20 * HOUR, day + 30 * HOUR)));
    warehouse(loadingWarehouse);
    warehouse(unloadingWarehouse);
    hub(hubId, 22.1, 84.1);
    long pilotId = pilot(hubId, true);
    long dutyId = duty(pilotId, "COMPLETED", hubId, day);
    // The dry run takes the pilot from the hub to the loading warehouse, ending at 2 h, when the
    // placement tracking arrives there.
    long placement = activity(pilotId, dutyId, "COMPLETED", "DRY_RUN", vehicleNumber, "PITSTOP", hubId,
        "CLIENT_WAREHOUSE", loadingWarehouse, day, day + 2 * HOUR);
    plan(placement, id(109), "CLIENT_WAREHOUSE", loadingWarehouse, 0, 0);
    // The pilot trip's start and completion times match the trip activity below, which is linked
    // to it by the update that follows.
    long pilotTrip = insert("pilot_trip", audited("pilot_id", pilotId, "pilot_duty_id", dutyId, "vehicle_number", vehicleNumber,
        "start_node_id", loadingWarehouse, "start_node_type", "CLIENT_WAREHOUSE", "end_node_id", unloadingWarehouse,
        "end_node_type", "CLIENT_WAREHOUSE", "actual_start_time", day + 5 * HOUR, "actual_completion_time", day + 21 * HOUR,
        "incentive_points", 0));
    long trip = activity(pilotId, dutyId, "COMPLETED", "TRIP", vehicleNumber, "CLIENT_WAREHOUSE", loadingWarehouse,
        "CLIENT_WAREHOUSE", unloadingWarehouse, day + 5 * HOUR, day + 21 * HOUR);
    jdbc().update("update pilot_activity set pilot_trip_id = ? where id = ?", pilotTrip, trip);
    plan(trip, id(111), "CLIENT_WAREHOUSE", loadingWarehouse, 0, 1);
    plan(trip, id(112), "CLIENT_WAREHOUSE", unloadingWarehouse, 1, 1);
    // The placement ends at 2 h and the trip starts at 5 h. That 3-hour gap matches the 10800000
    // ms the assertion expects.
    action(dutyId, placement, pilotId, "ACTIVITY_END", day + 2 * HOUR, loadingWarehouse);
    action(dutyId, trip, pilotId, "ACTIVITY_START", day + 5 * HOUR, loadingWarehouse);
    // The bonus starts as NEW for the PRIMARY role and points at the loading tracking id(111) of
    // journey id(110).
    long bonus = insert("detention_bonus", audited("pilot_id", pilotId, "pilot_trip_id", pilotTrip, "pilot_role", "PRIMARY",
        "detention_type", "LOADING", "status", "NEW", "vehicle_journey_id", id(110), "vehicle_journey_type", "TRIP",
        "vehicle_node_tracking_id", id(111)));

    // The master is active from a day before the route until a day from now, so its window covers
    // the trip. Its ratio is 1.0.
    long master = insert("variable_bonus_master", audited("bonus_type", "LOADING", "pilot_role", "PRIMARY",
        "bonus_calculation_param", "DETENTION", "bonus_calculation_ratio", 1.0f, "start_timestamp", day - 86_400_000L,
        "end_timestamp", System.currentTimeMillis() + 86_400_000L));
    // The master row is deleted even if the job throws, so other tests never see an active loading
    // detention master.
    try {
      runAgain("evaluateDetentionBonusForPilots");
      context.getBean(Schedule.class).evaluateDetentionBonusForPilots();
    } finally {
      jdbc().update("delete from variable_bonus_master where id = ?", master);
    }

    // Priced (3 h at the warehouse) and left NEW: the pilot reached and left it, and uploaded the LR, approved.
    assertEquals("10800000 NEW", column("detention_bonus", bonus, "lul_time_in_millis") + " "
        + column("detention_bonus", bonus, "status"));
  }

  @Test
  public void extendedActivityTakesTheVehiclesMileageFuellingAndStoppages() {
    // Starts ten hours ago, so the trip window (start to start + 8 h) and the last stop's exit at
    // start + 9 h are both in the past.
    long start = System.currentTimeMillis() - 10 * HOUR;
    long hubId = id(200);
    String vehicleNumber = "MI" + BASE;
    knownVehicle(vehicleNumber);
    hub(hubId, 23.0, 80.0);
    hub(hubId + 1, 25.0, 80.0);
    etaNode("PITSTOP", hubId, 23.0, 80.0);
    etaNode("PITSTOP", hubId + 1, 25.0, 80.0);
    route(vehicleNumber, Arrays.asList(stop(id(211), id(210), "PITSTOP", hubId, 0, start - HOUR, start),
        stop(id(212), id(210), "PITSTOP", hubId + 1, 1, start + 8 * HOUR, start + 9 * HOUR)));
    // Readings sit one minute inside the trip's start and end, with a fill of 150 in between. The
    // odometer goes from 1000 to 1500.
    put(TrackingHosts.VEHICLE_SERVICE_PORT, "/fuel-readings/" + vehicleNumber, Arrays.asList(
        row("timestamp", start + 60_000, "fuel", 300.0, "odometer", 1000.0),
        row("timestamp", start + 4 * HOUR, "fuel", 350.0, "odometer", 1200.0, "filled", 150.0),
        row("timestamp", start + 8 * HOUR - 60_000, "fuel", 250.0, "odometer", 1500.0)));
    // The unscheduled stoppage follows tracking id(211) and lasts 1,800,000 ms, starting two hours
    // into the trip.
    put(TrackingHosts.VEHICLE_SERVICE_PORT, "/stoppages/" + id(221), row("stoppageType", "UNSCHEDULED_STOPPAGE",
        "vehicleNumber", vehicleNumber, "previousVntId", id(211), "startTime", start + 2 * HOUR,
        "endTime", start + 2 * HOUR + 1_800_000));
    long pilotId = pilot(hubId, true);
    long dutyId = duty(pilotId, "COMPLETED", hubId, start - HOUR);
    long trip = activity(pilotId, dutyId, "COMPLETED", "TRIP", vehicleNumber, "PITSTOP", hubId, "PITSTOP", hubId + 1,
        start, start + 8 * HOUR);
    plan(trip, id(211), "PITSTOP", hubId, 0, 1);
    plan(trip, id(212), "PITSTOP", hubId + 1, 1, 1);

    // The handler is given only the activity id and reads the fuel and stoppage data from the host
    // itself.
    context.getBean(ActivityExtendedService.class).handle(trip);

    // 500 km on 200 litres (300 + 150 filled - 250); one 30-minute stoppage.
    Map<String, Object> extended = jdbc().queryForMap("select actual_distance, actual_mileage, is_fuelling,"
        + " unscheduled_stoppage_count, unscheduled_stoppage_time from pilot_activity_extended"
        + " where pilot_activity_id = ?", trip);
    // The row's values are joined in the select list's order: distance, mileage, fuelling,
    // stoppage count and stoppage minutes. The mileage 2.5 is 500 / 200.
    assertEquals("500.0 2.5 true 1 30", extended.values().stream().map(String::valueOf)
        .reduce((a, b) -> a + " " + b).get());
  }

  @Test
  public void assetStatusOfAPlannedActivityCountsTheTripAdvanceGivenAtItsTracking() {
    // The tracking lies an hour to two hours ahead, so the activity is still PLANNED when its
    // assets are checked.
    long now = System.currentTimeMillis();
    long hubId = id(300);
    String vehicleNumber = "AD" + BASE;
    route(vehicleNumber, Collections.singletonList(tracking(id(311), id(310), "TRIP", "PITSTOP", hubId, 1,
        now + HOUR, now + 2 * HOUR)));
    // The cash response for the activity's tracking holds a trip advance of 5000.
    put(TrackingHosts.VEHICLE_SERVICE_PORT, "/cash/" + id(311), row("tripAdvanceAmount", 5000));
    // Turns on cash advance validation for the local profile. The finally block below removes the
    // property whatever the outcome.
    long property = insert("prime_property", audited("spring_profile", "local", "variable_name",
        "ENABLE_CASH_ADVANCE_VALIDATION_ON_PILOT_DELETE", "variable_value", "true"));
    try {
      hub(hubId, 24.0, 81.0);
      long pilotId = pilot(hubId, true);
      long planned = activity(pilotId, duty(pilotId, "PLANNED", hubId, now + HOUR), "PLANNED", "TRIP", vehicleNumber,
          "PITSTOP", hubId, "PITSTOP", hubId + 1, now + 2 * HOUR, now + 8 * HOUR);
      plan(planned, id(311), "PITSTOP", hubId, 0, 1);

      // hasAssets is called with null as its second argument and must find the advance through the
      // planned tracking id(311).
      assertEquals(ActivityAssetStatus.TRIP_ADVANCE_GIVEN, context.getBean(VehicleAssetHandoverService.class)
          .hasAssets(context.getBean(ActivityService.class).getById(planned), null, pilotId));
    } finally {
      jdbc().update("delete from prime_property where id = ?", property);
    }
  }

  @Test
  public void continuumGivesTheWaitAtTheLoadingWarehouseItsDetentionType() throws Exception {
    // Midnight two days ago in Asia/Kolkata, as in the detention test, keeps the duty's completion
    // at day + 22 h in the past.
    long day = new DateTime(DateTimeZone.forID("Asia/Kolkata")).withTimeAtStartOfDay().minusDays(2).getMillis();
    long hubId = id(400);
    long loadingWarehouse = id(401);
    String vehicleNumber = "CO" + BASE;
    Map<String, Object> placed = tracking(id(409), id(408), "NON_TRIP", "CLIENT_WAREHOUSE", loadingWarehouse, 1, day + 2 * HOUR,
        day + 2 * HOUR);
    route(vehicleNumber, Arrays.asList(placed,
        stop(id(411), id(410), "CLIENT_WAREHOUSE", loadingWarehouse, 0, day + 2 * HOUR, day + 6 * HOUR),
        stop(id(412), id(410), "CLIENT_WAREHOUSE", loadingWarehouse + 1, 1, day + 20 * HOUR, day + 22 * HOUR)));
    hub(hubId, 22.5, 84.5);
    long pilotId = pilot(hubId, true);
    long dutyId = duty(pilotId, "COMPLETED", hubId, day);
    // Gives the duty an actual completion time at the end of the route, after the trip's end at 21
    // h.
    jdbc().update("update pilot_duty set actual_completion_time = ? where id = ?", day + 22 * HOUR, dutyId);
    long placement = activity(pilotId, dutyId, "COMPLETED", "DRY_RUN", vehicleNumber, "PITSTOP", hubId,
        "CLIENT_WAREHOUSE", loadingWarehouse, day, day + 2 * HOUR);
    plan(placement, id(409), "CLIENT_WAREHOUSE", loadingWarehouse, 0, 0);
    // The trip starts at 6 h, when the loading stay ends. That leaves 2 h to 6 h as a wait after
    // the placement's end at 2 h.
    long trip = activity(pilotId, dutyId, "COMPLETED", "TRIP", vehicleNumber, "CLIENT_WAREHOUSE", loadingWarehouse,
        "CLIENT_WAREHOUSE", loadingWarehouse + 1, day + 6 * HOUR, day + 21 * HOUR);
    plan(trip, id(411), "CLIENT_WAREHOUSE", loadingWarehouse, 0, 1);
    plan(trip, id(412), "CLIENT_WAREHOUSE", loadingWarehouse + 1, 1, 1);
    runAgain("updatePilotContinuum");

    context.getBean(Schedule.class).updatePilotContinuum();

    // The wait at the warehouse between the placement and the trip is the trip's loading (the
    // pilot's intervals are saved together, on a pool of the run's own).
    String waits = poll(() -> jdbc().queryForObject("select group_concat(context) from pc_interval_raw"
        + " where pilot_id = ? and interval_type = 'ACTIVITY_WAIT'", String.class, pilotId));
    // The assertion prints the concatenated interval contexts when no wait carries the LOADING
    // detention type.
    assertTrue(waits, waits.contains("\"detentionType\":\"LOADING\""));
  }

  @Test
  public void unsIncentiveSectionsCarryTheStoppagesRegisteredBetweenTheirTrackings() throws Exception {
    long hubId = id(500);
    // Uses the ERP pilot helper with REGULAR and MONTHLY arguments and keeps only the new pilot's
    // id.
    long pilotId = ErpAssetCashbookHostsLocalTest.erpPilot(hubId, "REGULAR", "MONTHLY").getId();
    // Midnight yesterday in Asia/Kolkata, so every stop, ending at start + 10 h, is in the past.
    long start = new DateTime(DateTimeZone.forID("Asia/Kolkata")).withTimeAtStartOfDay().minusDays(1).getMillis();
    String vehicleNumber = "UN" + BASE;
    hub(hubId + 1, 28.6, 79.2);
    hub(hubId + 2, 28.6, 81.2);
    // Three stops on one journey: the hub, then hubId + 1 at 4 h to 5 h, then hubId + 2 at 9 h to
    // 10 h.
    route(vehicleNumber, Arrays.asList(stop(id(511), id(510), "PITSTOP", hubId, 0, start - HOUR, start),
        stop(id(512), id(510), "PITSTOP", hubId + 1, 1, start + 4 * HOUR, start + 5 * HOUR),
        stop(id(513), id(510), "PITSTOP", hubId + 2, 2, start + 9 * HOUR, start + 10 * HOUR)));
    // 40 minutes stopped on the first 4-hour section, which allows 20.
    put(TrackingHosts.VEHICLE_SERVICE_PORT, "/stoppages/" + id(521), row("stoppageType", "UNSCHEDULED_STOPPAGE",
        "previousVntId", id(511), "nextVntId", id(512), "startTime", start + HOUR, "endTime", start + HOUR + 2_400_000));
    // The duty opens an hour before the first exit, and its completion is set to the last stop's
    // exit at 10 h.
    long dutyId = duty(pilotId, "COMPLETED", hubId, start - HOUR);
    jdbc().update("update pilot_duty set actual_completion_time = ? where id = ?", start + 10 * HOUR, dutyId);
    long pilotTrip = insert("pilot_trip", audited("pilot_id", pilotId, "pilot_duty_id", dutyId, "vehicle_number",
        vehicleNumber, "start_node_id", hubId, "start_node_type", "PITSTOP", "end_node_id", hubId + 2, "end_node_type",
        "PITSTOP", "actual_start_time", start, "actual_completion_time", start + 9 * HOUR, "incentive_points", 0));
    // Section s runs from hub s to hub s + 1, between start + 5s hours and 4 hours later, over
    // trackings id(511 + s) and id(512 + s). For example, section 1 covers 5 h to 9 h on id(512)
    // to id(513).
    for (int section = 0; section < 2; section++) {
      long activity = activity(pilotId, dutyId, "COMPLETED", "TRIP", vehicleNumber, "PITSTOP", hubId + section,
          "PITSTOP", hubId + section + 1, start + 5 * HOUR * section, start + 5 * HOUR * section + 4 * HOUR);
      jdbc().update("update pilot_activity set pilot_trip_id = ? where id = ?", pilotTrip, activity);
      plan(activity, id(511 + section), "PITSTOP", hubId + section, 0, 1);
      plan(activity, id(512 + section), "PITSTOP", hubId + section + 1, 1, 1);
    }

    // The event carries only the pilot trip id. Both sections are found through their
    // pilot_trip_id links.
    context.getBean(CommandExecutor.class).command(new IncentiveEvent(pilotTrip), true);

    // Takes the largest reference_data value, so the query yields a single value.
    String sections = poll(() -> jdbc().queryForObject("select max(reference_data) from pilot_payout_reference"
        + " where reference_type = 'UNS_BONUS' and reference_id = ?", String.class, pilotTrip));
    // The 40-minute stoppage between id(511) and id(512) falls only in the first section. The
    // second section has none.
    assertEquals(Arrays.asList(2_400_000, 0), JsonPath.read(sections, "$.sectionInfos[*].unsInMillis"));
    // Each 4-hour section is allowed 1,200,000 ms, that is 20 minutes.
    assertEquals(Arrays.asList(1_200_000, 1_200_000), JsonPath.read(sections, "$.sectionInfos[*].allowedUnsInMillis"));
  }

  @Test
  public void assetHandoverDebitBreakupNamesTheTripOfTheDebitsTracking() {
    long now = System.currentTimeMillis();
    String vehicleNumber = "AH" + BASE;
    // The debit's tracking id(611) belongs to journey id(610), and the trip details are looked up
    // under that journey id.
    route(vehicleNumber, Collections.singletonList(tracking(id(611), id(610), "TRIP", "PITSTOP", id(600), 1, now - HOUR,
        now)));
    // The line-haul trip code returned for journey id(610) is the value the breakup must report.
    put(TrackingHosts.VEHICLE_SERVICE_PORT, "/trip-details/" + id(610),
        row("lineHaulTrip", row("tripCode", "LHT" + id(610), "clientCode", "LOCALCLIENT")));
    // The debit is tied to pilot id(601), period id(602) and tracking id(611).
    insert("pilot_payout_asset_handover_debit", audited("pilot_id", id(601), "period_id", id(602), "asset_cost", 1500,
        "asset_name", "Tarpaulin", "asset_type", "TOOL", "asset_handover_id", id(603), "vehicle_number", vehicleNumber,
        "vehicle_node_tracking_id", id(611), "handover_failure_timestamp", now));

    // The first breakup entry for that pilot and period must carry the trip code reached from the
    // debit's tracking.
    assertEquals("LHT" + id(610), context.getBean(PilotPayoutAssetHandoverDebitsService.class)
        .getAssetHandoverBreakup(id(601), id(602)).get(0).getTripCode());
  }
}
