/*
 * Runs pilot trip, document, stoppage, unavailability, leave threshold and translation services on
 * the shared context. Each test checks the results against rows and vehicle service records it
 * sets up itself. The tracking helper gives each tracking a node whose id equals its own, so a
 * tracking id also names its warehouse or pitstop, and several tests key trips, trackings and
 * nodes off one clock reading. Whether a vehicle can be made unavailable depends on its route at
 * the requested time. A Hazelcast lock held by another thread makes the request fail with a
 * LockingException. Services that need a caller run as the system user.
 */
package com.dortavik.prime.tracking.pilot.common.app;

import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.plan;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.route;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.PrimePropertyDto;
import com.dortavik.prime.tracking.pilot.common.dto.UnsFeedbackPilotPendingAlert;
import com.dortavik.prime.tracking.pilot.common.dto.UnsFeedbackResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.UnscheduledStoppagesRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PassDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppTripDetailsV2DTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.VehicleUnavailabilityDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.UploadDocumentResponse;
import com.dortavik.prime.tracking.pilot.common.dto.app.pod.PodDocumentInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.VehicleUnavailableDto;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityReason;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.app.DocumentType;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotAppPodType;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ImageSide;
import com.dortavik.prime.tracking.pilot.common.exception.LockingException;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.HubwiseLeaveThreshold;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.leave.HubwiseLeaveThresholdRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityUpdateTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.HubwiseLeaveThresholdService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDocumentService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppPodService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotDocumentV2Service;
import com.dortavik.prime.tracking.pilot.common.service.app.UnsFeedbackService;
import com.dortavik.prime.tracking.pilot.common.service.impl.ratings.UnscheduledStoppagesRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleUnavailabilityService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.VehicleMatchingService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import standins.tracking.TrackingHosts;

/**
 * The pilot app's and dashboards' vehicle service actions on the context AppConfig builds, each on
 * rows and vehicle service records of its own: a pilot trip's advance and closure (and the pilot
 * reset that takes the advance back), the POD and the warehouse documents, the unscheduled stoppage
 * feedback and its rating details, a vehicle's unavailability while it is on a trip or while
 * another request of it holds its lock, a hub's own leave threshold, the document instruction card
 * in the pilot's language.
 */
public class PilotAppVehicleActionsLocalTest extends LocalContextBase {

  private static final long HOUR = 3_600_000L;

  private static long pilot() {
    // An active primary pilot with a fresh emp code and no hub or contact number.
    return insert("User", row("first_name", "Pilot", "emp_code", "E" + System.nanoTime(), "role",
        UserRole.PILOT.getValue(), "is_active", true, "is_primary_pilot", true));
  }

  /** A hub of its own; answers its id. */
  private static long hub() {
    // Each call gets its own nanoTime id, and every such hub sits at the same point.
    long hubId = System.nanoTime();
    VehicleEtaGpsHostsLocalTest.hub(hubId, 28.6, 77.2);
    return hubId;
  }

  /** A tracking at a node of its own (the node's id is the tracking's), left an hour after its eta. */
  private static Map<String, Object> tracking(long id, String journeyType, long journeyId, String nodeType, int stop,
      long eta) {
    // Passing the tracking id as the node id keeps node ids as distinct as tracking ids.
    return VehicleEtaGpsHostsLocalTest.tracking(id, journeyId, journeyType, nodeType, id, stop, eta, eta + HOUR);
  }

  @Test
  public void tripDetailsShowTheAdvanceAndClosureUntilThePilotIsReset() {
    long now = System.currentTimeMillis();
    long pilotId = pilot();
    long from = hub();
    long to = hub();
    // A finished pilot trip of 480 between two new hubs, from ten hours ago to one hour ago.
    long trip = insert("pilot_trip", audited("pilot_id", pilotId, "vehicle_number", "AC" + now, "actual_start_time",
        now - 10 * HOUR, "actual_completion_time", now - HOUR, "start_node_id", from, "start_node_type", "PITSTOP",
        "end_node_id", to, "end_node_type", "PITSTOP", "distance", 480.0, "incentive_points", 0));
    // A COMPLETED driving TRIP activity on that pilot trip; its plan below covers trackings now
    // and now + 1, both REACHED.
    long activity = insert("pilot_activity", audited("pilot_id", pilotId, "pilot_trip_id", trip, "vehicle_number",
        "AC" + now, "activity_status", "COMPLETED", "activity_type", "TRIP", "start_node_id", from, "start_node_type",
        "PITSTOP", "end_node_id", to, "end_node_type", "PITSTOP", "expected_start_time", now - 10 * HOUR,
        "actual_start_time", now - 10 * HOUR, "expected_completion_time", now - HOUR, "actual_completion_time",
        now - HOUR, "driving_pilot", true, "record_version_number", 0, "is_placement_dry_run", false, "is_verified",
        false, "is_ETD_calculated_from_current_time", false, "input_source", "AUTO", "created_by", 1L));
    plan(activity, now, "PITSTOP", from, 0, 1, "REACHED");
    plan(activity, now + 1, "PITSTOP", to, 1, 1, "REACHED");
    // Cash records are keyed by tracking: an advance of 5000 to the pilot on the first, and an
    // INFLOW closure of 1200 on the second.
    put(TrackingHosts.VEHICLE_SERVICE_PORT, "/cash/" + now, row("tripAdvanceAmount", 5000.0, "pilotId", pilotId));
    put(TrackingHosts.VEHICLE_SERVICE_PORT, "/cash/" + (now + 1),
        row("tripClosureAmount", 1200.0, "closureFlowType", "INFLOW"));
    PilotTripService trips = context.getBean(PilotTripService.class);

    // Expend is advance less closure: 5000 - 1200 = 3800, and the closure reads 1200.
    PilotAppTripDetailsV2DTO details = trips.getPilotTripDetails(null, trip);
    assertEquals(Double.valueOf(5000.0), details.getTripAdvanceAmount());
    assertEquals(Double.valueOf(3800.0), details.getTripExpendAmount());
    assertEquals(Double.valueOf(1200.0), details.getTripClosureMaster());

    // the pilot is reset off the trip's first tracking: its advance is taken back
    context.getBean(ActivityUpdateTriggerService.class).triggerUpdateOnPilotReset(pilotId, 7L,
        Collections.singletonList(now));
    // With the advance gone, the same sum gives 0 - 1200 = -1200.
    details = trips.getPilotTripDetails(null, trip);
    assertNull(details.getTripAdvanceAmount());
    assertEquals(Double.valueOf(-1200.0), details.getTripExpendAmount());
  }

  @Test
  public void podIsRequiredAtTheLastWarehouseUntilUploadedAndSubmittedDocumentsAreListed() throws Exception {
    long now = System.currentTimeMillis();
    long pilotId = pilot();
    // The trip id equals the first tracking's id; trackings now to now + 2 are warehouse, pitstop,
    // warehouse, each its own node.
    long trip = now;
    route("PD" + now, Arrays.asList(tracking(now, "TRIP", trip, "CLIENT_WAREHOUSE", 0, now),
        tracking(now + 1, "TRIP", trip, "PITSTOP", 1, now + 4 * HOUR),
        tracking(now + 2, "TRIP", trip, "CLIENT_WAREHOUSE", 2, now + 9 * HOUR)));
    PilotAppPodService pods = context.getBean(PilotAppPodService.class);

    // No POD is asked for at the pitstop; at the last warehouse one is mandatory until the pilot
    // uploads it, after which none is asked.
    assertNull(pods.getPodTypeIfRequired(now + 1));
    assertEquals(PilotAppPodType.POD_MANDATORY, pods.getPodTypeIfRequired(now + 2));
    // Uploaded as the pilot for tracking now + 2; the returned url must end with the file's own
    // name.
    String url = context.getBean(VehicleTrackingTriggerService.class).uploadPodThroughPilotApp(pilotId, now + 2,
        new MockMultipartFile("file", "pod-" + now + ".jpg", "image/jpeg", new byte[] {1, 2, 3}));
    assertTrue(url, url.endsWith("/pod-" + now + ".jpg"));
    assertNull(pods.getPodTypeIfRequired(now + 2));

    // The warehouse id equals its tracking id, now + 2, through the tracking helper.
    long cwhId = now + 2;
    insert("pilot_cwh_document", audited("journey_id", trip, "cwh_id", cwhId, "document_name", "POD-FRONT",
        "document_side", "FRONT", "image_url", "https://s3.amazonaws.com/pod/" + now + ".jpg"));
    // Submitted as the system user; one uploaded page gives one submitted document.
    UserContext.setSystemUser();
    PilotAppDocumentService documents = context.getBean(PilotAppDocumentService.class);
    assertEquals(1, documents.submitDocumentsToPodService(cwhId, trip).size());

    // Read in English by trip, warehouse and tracking: after submission the first upload time is
    // set, and the page's name and image url come back.
    PodDocumentInfoDto info = documents.getUploadedDocumentStatusAux(trip, cwhId, JourneyType.TRIP, now + 2,
        SupportedLanguage.ENGLISH);
    assertNotNull(info.getFirstUploadedTimestamp());
    assertEquals("POD-FRONT", info.getDocumentInfoDtos().get(0).getName());
    assertEquals("https://s3.amazonaws.com/pod/" + now + ".jpg",
        info.getDocumentInfoDtos().get(0).getImageInfoList().get(0).getUploadedImageUrl());
  }

  @Test
  public void documentStatusIsShownWhileTheUploadsAreNotSubmittedYet() {
    long now = System.currentTimeMillis();
    long trip = now;
    // No route is set up, and the warehouse id is also passed below as the tracking id.
    long cwhId = now + 2;
    insert("pilot_cwh_document", audited("journey_id", trip, "cwh_id", cwhId, "document_name", "LR-FRONT",
        "document_side", "FRONT", "image_url", "https://s3.amazonaws.com/lr/" + now + ".jpg"));

    PodDocumentInfoDto info = context.getBean(PilotAppDocumentService.class).getUploadedDocumentStatusAux(trip,
        cwhId, JourneyType.TRIP, cwhId, SupportedLanguage.ENGLISH);

    // A status is still built for uploads not yet submitted, with no first upload time.
    assertNotNull("the document status is missing", info);
    assertNull(info.getFirstUploadedTimestamp());
  }

  @Test
  public void reUploadedPagesOfOneDocumentEachKeepTheirOwnImage() throws Exception {
    long now = System.currentTimeMillis();
    long trip = now;
    // Two warehouse trackings; the second, now + 1, is the warehouse the pages are for.
    route("RU" + now, Arrays.asList(tracking(now, "TRIP", trip, "CLIENT_WAREHOUSE", 0, now),
        tracking(now + 1, "TRIP", trip, "CLIENT_WAREHOUSE", 1, now + 4 * HOUR)));
    long cwhId = now + 1;
    // A POD front page is already on record before the two new pages are uploaded.
    insert("pilot_cwh_document", audited("journey_id", trip, "cwh_id", cwhId, "document_name", "POD-FRONT",
        "document_side", "FRONT", "image_url", "https://s3.amazonaws.com/pod/" + now + ".jpg"));
    UserContext.setSystemUser();

    List<UploadDocumentResponse> saved = context.getBean(PilotDocumentV2Service.class).uploadDocument(
        DocumentType.POD, ImageSide.FRONT, trip, now + 1, cwhId, Arrays.asList(
            new MockMultipartFile("file", "page-one.jpg", "image/jpeg", new byte[] {1, 2, 3}),
            new MockMultipartFile("file", "page-two.jpg", "image/jpeg", new byte[] {4, 5, 6})));

    // There is one response per file, and each has its own non-null image id.
    assertEquals(2, saved.size());
    assertNotNull(saved.get(0).getImageId());
    assertNotEquals(saved.get(0).getImageId(), saved.get(1).getImageId());
  }

  @Test
  public void unscheduledStoppageAwaitsThePilotsFeedbackAndCountsInHisRatingDetails() {
    long now = System.currentTimeMillis();
    long pilotId = pilot();
    long stoppageId = now;
    // The stoppage ran 1,800,000 ms, i.e. 30 minutes, starting two hours ago; its id is also the
    // alert id.
    put(TrackingHosts.VEHICLE_SERVICE_PORT, "/stoppages/" + stoppageId, row("stoppageType", "UNSCHEDULED_STOPPAGE",
        "pilotId", pilotId, "vehicleNumber", "UF" + now, "journeyType", "TRIP", "journeyId", now, "startTime",
        now - 2 * HOUR, "endTime", now - 2 * HOUR + 1_800_000, "location", "NH48 near Behror", "latitude", 27.88,
        "longitude", 76.28));
    UnsFeedbackService feedback = context.getBean(UnsFeedbackService.class);

    // The alert stays pending until the pilot answers; submitting a reason clears it.
    UnsFeedbackPilotPendingAlert alert = feedback.getPendingAlertForPilot(pilotId);
    assertEquals(Long.valueOf(stoppageId), alert.getStoppageAlertId());
    assertEquals(Integer.valueOf(30), alert.getStoppageDurationMinutes());
    feedback.submitUnsFeedback(new UnsFeedbackResponseDto("TRAFFIC_JAM", stoppageId), pilotId);
    assertNull(feedback.getPendingAlertForPilot(pilotId));

    // Rating details are looked up by emp code over the last three hours, a window that holds the
    // stoppage.
    String empCode = jdbc().queryForObject("select emp_code from User where id = ?", String.class, pilotId);
    List<BaseRatingDetailsDto> details = context.getBean(UnscheduledStoppagesRatingsComputerService.class)
        .computePilotRatingDetails(empCode, now - 3 * HOUR, now);
    assertEquals(1, details.size());
    UnscheduledStoppagesRatingDetailsDto uns = (UnscheduledStoppagesRatingDetailsDto) details.get(0);
    assertEquals("UF" + now, uns.getVehicleNumber());
    // The same 30 minutes appear as the stoppage time in the rating.
    assertEquals(30, uns.getUnsTime().intValue());
  }

  @Test
  public void vehicleIsUnavailableForItsTripsUntilTheirExpectedClosure() {
    long now = System.currentTimeMillis();
    String vehicle = "VU" + now;
    long pilotId = pilot();
    // An IN_PROGRESS mapping, open for a day, puts the pilot on the vehicle.
    insert("pilot_vehicle_mapping", audited("pilot_id", pilotId, "vehicle_number", vehicle, "mapped_start_time",
        now - 24 * HOUR, "mapping_status", "IN_PROGRESS", "eligible_for_allocation", true));
    // The trip left its first warehouse two hours ago and is due out of the last at now + 7h; the
    // placement run now + 2 then runs from an eta of now + 7h to being due out at now + 10h.
    Map<String, Object> left = tracking(now, "TRIP", now, "CLIENT_WAREHOUSE", 0, now - 3 * HOUR);
    left.put("actualOutTimestamp", now - 2 * HOUR);
    Map<String, Object> tripEnd = tracking(now + 1, "TRIP", now, "CLIENT_WAREHOUSE", 1, now + 6 * HOUR);
    route(vehicle, Arrays.asList(left, tripEnd,
        tracking(now + 2, "NON_TRIP", now + 2, "CLIENT_WAREHOUSE", 0, now + 7 * HOUR),
        tracking(now + 3, "NON_TRIP", now + 2, "CLIENT_WAREHOUSE", 1, now + 9 * HOUR)));
    PilotVehicleUnavailabilityService unavailability = context.getBean(PilotVehicleUnavailabilityService.class);
    VehicleUnavailabilityDto request = new VehicleUnavailabilityDto(pilotId, vehicle);
    // The requested window, now + 7.5h to now + 8.5h, lies inside the placement run's span.
    request.setStartTime(new DateTime(now + 7 * HOUR + 1_800_000));
    request.setEndTime(new DateTime(now + 8 * HOUR + 1_800_000));
    request.setRemarks("servicing");
    request.setUnavailabilityReason(UnavailabilityReason.ALLOCATED_TRIP_REJECTION);
    UserContext.setSystemUser();

    try {
      unavailability.addVehicleUnavailability(request, true);
      fail("the vehicle's placement run ends after the start");
    } catch (PrimeException e) {
      // The refusal is a PrimeException whose message is the code VEHICLE_ON_TRIP.
      assertEquals("VEHICLE_ON_TRIP", e.getMessage());
    }
    // the placement run is dropped once all its pilots are removed
    context.getBean(VehicleTrackingTriggerService.class).allPilotsRemoved(now + 2);
    // With the run dropped, the same window is accepted and a record comes back.
    assertNotNull(unavailability.addVehicleUnavailability(request, true));

    // a next trip planned for the vehicle, closing after the unavailability starts
    route(vehicle, Arrays.asList(left, tripEnd,
        tracking(now + 4, "TRIP", now + 4, "CLIENT_WAREHOUSE", 0, now + 7 * HOUR),
        tracking(now + 5, "TRIP", now + 4, "CLIENT_WAREHOUSE", 1, now + 12 * HOUR)));
    // The next trip now + 4 is to start at now + 7h, with its last stop due at now + 12h; the
    // window opening at now + 7.5h falls inside it.
    VehicleUnavailableDto match = new VehicleUnavailableDto();
    match.setVehicleNumber(vehicle);
    match.setLhtId(now + 4);
    match.setExpectedTripStartTime(new DateTime(now + 7 * HOUR));
    assertTrue(context.getBean(VehicleMatchingService.class).isVehicleUnavailable(match));
  }

  @Test
  public void leaveThresholdSavedForAHubIsTheOneThatHubGets() {
    long hubId = hub();
    HubwiseLeaveThreshold threshold = new HubwiseLeaveThreshold();
    threshold.setHubId(hubId);
    threshold.setPseThresholdPercent(15);
    // Saved through the repository and read back through the service for the same hub id.
    context.getBean(HubwiseLeaveThresholdRepository.class).save(threshold);

    assertEquals(Integer.valueOf(15),
        context.getBean(HubwiseLeaveThresholdService.class).findByHubId(hubId).getPseThresholdPercent());
  }

  @Test
  public void unavailabilityWaitsForTheLockOfItsVehicle() throws Exception {
    String vehicle = "VL" + System.currentTimeMillis();
    // The assertion only means something if this key, the namespace then /VEHICLE and the number,
    // names the lock the service takes for this vehicle.
    ILock lock = context.getBean(HazelcastInstance.class)
        .getLock(LockNamespace.UNAVAILABILITY_REF_ID_REF_TYPE + "/VEHICLE" + vehicle);
    // another request of the same vehicle holds the lock
    Thread other = new Thread(() -> lock.lock(60, TimeUnit.SECONDS));
    // The other thread ends holding the lock on a 60 second lease; a Hazelcast lock belongs to its
    // thread, so the request's thread cannot take it.
    other.start();
    other.join();
    // No pilot is given; the window runs from two to four hours ahead.
    VehicleUnavailabilityDto request = new VehicleUnavailabilityDto(null, vehicle);
    request.setStartTime(DateTime.now().plusHours(2));
    request.setEndTime(DateTime.now().plusHours(4));
    request.setRemarks("servicing");
    request.setUnavailabilityReason(UnavailabilityReason.ALLOCATED_TRIP_REJECTION);

    try {
      context.getBean(PilotVehicleUnavailabilityService.class).addVehicleUnavailability(request, false);
      fail("the other request still holds the vehicle's lock");
    } catch (LockingException e) {
      assertEquals("Failed to obtain all locks.", e.getMessage());
    } finally {
      // forceUnlock releases the lease from this thread, so the vehicle's lock does not block
      // later tests.
      lock.forceUnlock();
    }
  }

  @Test
  public void documentCardComesInThePilotsLanguage() {
    // n makes the header and item texts unique to this run, so only the translations added below
    // can match them.
    long n = System.nanoTime();
    long pilotId = pilot();
    // The pilot's language is HINDI, and the translations below are added under the code hi.
    insert("pilot_app_user_property", audited("user_id", pilotId, "language", "HINDI"));
    // The card is stored as a JSON prime property holding a header, a subheader and one item.
    context.getBean(PrimePropertyService.class).putProperty(new PrimePropertyDto(
        PrimePropertyName.PILOT_POD_FRONT_DOCUMENT_INFO, null, "{\"header\":\"POD front " + n
            + "\",\"subHeader\":\"Photograph the stamped side\",\"items\":[\"Keep the seal visible " + n + "\"]}"));
    TranslationService translations = context.getBean(TranslationService.class);
    // Only the header and the item get translations; the subheader has none and is not checked.
    translations.addTranslation("POD front " + n, "पीओडी आगे " + n, "hi");
    translations.addTranslation("Keep the seal visible " + n, "सील दिखनी चाहिए " + n, "hi");

    // Read for the pilot, the card comes back with the Hindi header and item.
    PassDto card = context.getBean(PilotAppDocumentService.class).getTranslatedStringFromPrimeProperty(pilotId,
        PrimePropertyName.PILOT_POD_FRONT_DOCUMENT_INFO);
    assertEquals("पीओडी आगे " + n, card.getHeader());
    assertEquals(Collections.singletonList("सील दिखनी चाहिए " + n), card.getItems());
  }
}
