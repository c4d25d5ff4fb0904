/*
 * Drives pilot app services on the shared Spring context and checks their answers against rows
 * that each test writes under ids taken from the clock. Setup helpers come from
 * VehicleEtaGpsHostsLocalTest and PilotAppTripFuelLocalTest. A hub, pilot, duty, activity and its
 * planned trackings are built in that order, each one needing the ids of the one before. Tests
 * that act as the pilot sign in first, which puts an app request on the thread and the pilot's id
 * in UserContext; the @After hook clears the request. One test holds a Hazelcast lock from another
 * thread while a service runs.
 */
package com.dortavik.prime.tracking.pilot.common.app;

import static com.dortavik.prime.tracking.pilot.common.app.PilotAppTripFuelLocalTest.pilot;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.activity;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.column;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.duty;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.etaNode;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.hub;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.pilot;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.plan;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.route;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.tracking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.app.pilotReferral.PilotReferralAdditionInfoDTO;
import com.dortavik.prime.tracking.pilot.common.enums.app.DocumentType;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDutyService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotDocumentV2Service;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotReferralService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.springframework.web.context.request.RequestContextHolder;
import standins.tracking.TrackingHosts;

/**
 * Pilot app screens on the context AppConfig builds, each on rows of its own: the referral screen's
 * bonus texts, how to become a mileage ustaad, a POD submitted from the app at a warehouse.
 */
public class PilotAppScreensLocalTest extends LocalContextBase {

  /**
   * One hour in milliseconds, the unit of the hour offsets from now used below.
   */
  private static final long HOUR = 3_600_000L;

  /** The app's request of the pilot, who is also the context's user. */
  private static void signIn(long pilotId) {
    // The request comes first and the user id is then set as well, so code reading the app request
    // and code reading UserContext see the same pilot.
    appRequest(pilotId);
    UserContext.current().setUserId(pilotId);
  }

  @After
  public void signOut() {
    // RequestContextHolder is bound to the thread, so without this reset a later test on the same
    // thread would still run inside this test's pilot request.
    RequestContextHolder.resetRequestAttributes();
  }

  /** The English template of the keyword: the one held, else this text saved. */
  private static String displayTemplate(String keyword, String text) {
    // Only an active English row counts; an inactive or other-language row for the keyword leaves
    // held empty, and the text is saved anew.
    List<String> held = jdbc().queryForList("select template from pilot_app_display_template where keyword = ?"
        + " and language = 'ENGLISH' and is_active = 1", String.class, keyword);
    if (held.isEmpty()) {
      insert("pilot_app_display_template", audited("keyword", keyword, "language", "ENGLISH", "template", text));
    }
    // Returning the held template when one exists keeps the expected list equal to what the
    // service reads, whatever text an earlier run saved.
    return held.isEmpty() ? text : held.get(0);
  }

  @Test
  public void referralScreenShowsTheHubsBonusAndDutyCount() {
    // nanoTime gives a node id no other row of the run uses; the same number is passed as the hub
    // to the referral service.
    long hubId = System.nanoTime();
    // A REFERRAL_FOR_LEAD base rate that became active a day ago: rate 750 appears as the bonus in
    // both texts, and expression 12 as the duty count in the success text.
    insert("incentive_node_master", audited("node_id", hubId, "node_type", "PITSTOP", "type", "REFERRAL_FOR_LEAD",
        "sub_type", "BASE_RATE", "activation_timestamp", System.currentTimeMillis() - 24 * HOUR, "rate", 750f,
        "expression", "12"));

    PilotReferralAdditionInfoDTO info =
        context.getBean(PilotReferralService.class).getInfoRequiredForAddition(hubId, "en");

    assertEquals("Earn 750 when the pilot you refer joins", info.getEarnOnSuccessfulReferringText());
    assertEquals("Referral submitted successfully: once the pilot completes 12 duties, you earn 750",
        info.getSuccessText());
  }

  @Test
  public void howToBecomeMileageUstaadListsTheInstructionsButHarshBraking() throws Exception {
    // Each keyword is read or saved before the call, and the expected points are these three texts
    // in this order.
    List<String> instructions = Arrays.asList(
        displayTemplate("OVER_SPEEDING_INSTRUCTION", "Keep within the speed limit"),
        displayTemplate("VEHICLE_IDLING_INSTRUCTION", "Switch the engine off while waiting"),
        displayTemplate("VOLATILITY_INSTRUCTION", "Hold a steady speed"));
    signIn(pilot(System.nanoTime()));

    assertEquals(instructions,
        context.getBean(PilotAppDutyService.class).getHowToBecomeMileageUstaadInfo().getPoints());
  }

  @Test
  public void podSubmittedFromTheAppAtTheWarehouseStartsTheRunOnFromIt() throws Exception {
    long now = System.currentTimeMillis();
    // Three ids from one clock reading: hub, client warehouse, and the first tracking vnt; vnt + 1
    // is the second tracking.
    long hubId = System.nanoTime(), cwhId = hubId + 1, vnt = hubId + 2;
    String vehicle = "PS" + now;
    hub(hubId, 21.0, 79.0);
    String client = "PS" + cwhId;
    // The Client id is the warehouse id reduced below one billion; its code, PS plus the warehouse
    // id, is also the warehouse's code and the trip's client.
    jdbc().update("insert into Client (id, code, clientname, is_active) values (?, ?, 'PS Client', 1)",
        cwhId % 1_000_000_000L, client);
    jdbc().update("insert into Client_Ware_House (id, name, code, latitude, longitude, is_active, location_accuracy_new)"
        + " values (?, ?, ?, 21.1, 79.1, 1, 'PERFECT')", cwhId, "CWH" + cwhId, client);
    long pilotId = pilot(hubId);
    onVehicle(pilotId, vehicle, now - 12 * HOUR);
    long trip = insert("line_haul_trip", audited("trip_code", "PS-TRIP-" + now, "vehicle_number", vehicle,
        "client_code", client, "planned_timestamp", now - 12 * HOUR));
    // The trip's one tracking is at the warehouse, with its eta an hour ago and due out now; the
    // second is a NON_TRIP run with journey id vnt, going on to the hub five hours on.
    route(vehicle, Arrays.asList(tracking(vnt, trip, "TRIP", "CLIENT_WAREHOUSE", cwhId, 1, now - HOUR, now),
        tracking(vnt + 1, vnt, "NON_TRIP", "PITSTOP", hubId, 0, now + 5 * HOUR, now + 6 * HOUR)));
    long dutyId = duty(pilotId, "IN_PROGRESS", hubId, now - 12 * HOUR);
    // The run-on is a PLANNED DRY_RUN from the warehouse to the hub, planned on both trackings;
    // after the POD is submitted it must read IN_PROGRESS.
    long runOn = activity(pilotId, dutyId, "PLANNED", "DRY_RUN", vehicle, "CLIENT_WAREHOUSE", cwhId, "PITSTOP", hubId,
        now, now + 5 * HOUR);
    plan(runOn, vnt, "CLIENT_WAREHOUSE", cwhId, 0, 1);
    plan(runOn, vnt + 1, "PITSTOP", hubId, 1, 1);
    // A POD front page uploaded for this trip and warehouse, with no submitted_timestamp yet; the
    // last assertion checks that one is set.
    long document = insert("pilot_cwh_document", audited("journey_id", trip, "cwh_id", cwhId, "document_name",
        "POD-FRONT", "document_side", "FRONT", "image_url", "https://s3.amazonaws.com/pod/" + now + ".jpg"));
    signIn(pilotId);

    // Submitted as the signed-in pilot, for the trip, its warehouse tracking vnt and the warehouse
    // id.
    assertTrue(context.getBean(PilotDocumentV2Service.class)
        .submitDocument(Collections.singletonList(DocumentType.POD), trip, vnt, cwhId, 400));

    assertEquals("IN_PROGRESS", column("pilot_activity", runOn, "activity_status"));
    assertNotNull(column("pilot_cwh_document", document, "submitted_timestamp"));
  }

  @Test
  public void autoCheckInWaitsForTheLockOfItsPilot() throws Exception {
    long now = System.currentTimeMillis();
    // The two hubs are 0.34 degrees of latitude apart, so the GPS point posted below lies next to
    // the end hub only.
    long fromHub = System.nanoTime(), hubId = fromHub + 1, vnt = fromHub + 2;
    hub(fromHub, 28.10, 77.04);
    hub(hubId, 28.44, 77.04);
    etaNode("PITSTOP", fromHub, 28.10, 77.04);
    etaNode("PITSTOP", hubId, 28.44, 77.04);
    long pilotId = pilot(hubId, true);
    long dutyId = duty(pilotId, "IN_PROGRESS", fromHub, now - 5 * HOUR);
    // The TRIP activity from fromHub to hubId is already IN_PROGRESS and is planned on one
    // tracking at each hub.
    long activityId = activity(pilotId, dutyId, "IN_PROGRESS", "TRIP", "AC" + now, "PITSTOP", fromHub,
        "PITSTOP", hubId, now - 4 * HOUR, now);
    plan(activityId, vnt, "PITSTOP", fromHub, 0, 1);
    plan(activityId, vnt + 1, "PITSTOP", hubId, 1, 1);
    // The pilot's phone is at the end pitstop.
    put(TrackingHosts.GPS_PORT, "/sources/DORTAVIK_PILOT:" + pilotId + "/points",
        Collections.singletonList(row("latitude", 28.4401, "longitude", 77.0401, "timestamp", now - 120_000)));
    // The pilot's pool cache entry is refreshed after the GPS point is posted and must answer
    // non-null before the check-in runs.
    assertNotNull(context.getBean(PilotPoolCacheService.class).update(pilotId));
    // The assertion only shows that the check-in waited if this key names the lock that the
    // check-in of this pilot takes.
    ILock lock = context.getBean(HazelcastInstance.class)
        .getLock(LockNamespace.PILOT_AUTO_CHECK_IN + "/" + pilotId);
    // another check-in of the same pilot holds the lock
    Thread other = new Thread(() -> lock.lock(60, TimeUnit.SECONDS));
    // join returns once the other thread holds the lock on a 60 second lease; a Hazelcast lock
    // belongs to its thread, so this thread cannot take it meanwhile.
    other.start();
    other.join();
    // The check-in runs as the system user, with no app request on the thread.
    UserContext.setSystemUser();

    try {
      context.getBean(ActivityService.class).autoCheckInPrimaryPilotOnNode();
    } finally {
      // forceUnlock releases the lock whichever thread holds it, even if the check-in throws, so
      // later tests are not blocked for the rest of the lease.
      lock.forceUnlock();
    }

    // The activity is unchanged while the lock was held by the other thread.
    assertEquals("IN_PROGRESS", column("pilot_activity", activityId, "activity_status"));
  }
}
