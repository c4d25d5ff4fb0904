package com.dortavik.prime.tracking.pilot.common.app;

import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.plan;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.route;
import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.tracking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.tracking.pilot.common.dto.AlertUserTypeIdDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.UserPhoneDataDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.VyomBaseResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelBillDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pod.PilotAppInfoResponseDTO;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PseOverallScoresDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PseScorecardJourneyDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.ClientService;
import com.dortavik.prime.tracking.pilot.common.service.AlertCommonService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppFuellingService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppPodService;
import com.dortavik.prime.tracking.pilot.common.service.app.impl.PilotAppDocumentServiceImpl;
import com.dortavik.prime.tracking.pilot.common.service.external.VyomExternalService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.ElasticSearchDataDumpService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PseScorecardMetricsService;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.GraphicContentRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingContentRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingContentResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.SubTrainingResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.TrainingRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.training.dto.TrainingResponseDto;
import com.dortavik.prime.tracking.pilot.common.service.training.enums.ContentType;
import com.dortavik.prime.tracking.pilot.common.service.training.service.PilotSubTrainingService;
import com.dortavik.prime.tracking.pilot.common.service.training.service.PilotTrainingService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.util.LinkedMultiValueMap;
import standins.tracking.TrackingHosts;

/**
 * The jobs that call the paths of the services host (TrackingServicesStandin, 8201), on the context
 * AppConfig builds, each on rows and host records of its own: the scorecard's sectional distance of
 * an uncached hop (maps proxy), a training at hogwarts, the PSE team and the alert groups (user
 * management), address transliteration (reverie), the zoom clients, the CMS trip and POD documents,
 * a vendor-portal fuel bill and a user data upload (vyom events).
 */
public class ServicesHostPathsLocalTest extends LocalContextBase {

  /**
   * One hour in milliseconds, used for timestamps given as epoch millis.
   */
  private static final long HOUR = 3_600_000L;

  private static long hub(String code, double latitude, double longitude) {
    // The id is the nanosecond clock, so hubs made in the same test get distinct ids as long as
    // the clock moves between calls.
    long id = System.nanoTime();
    jdbc().update("insert into Hub (id, hub_code, latitude, longitude, is_active, hub_available, city)"
        + " values (?, ?, ?, ?, 1, 1, 'Local')", id, code, latitude, longitude);
    return id;
  }

  private static long user(String hubCode, int role, String email) {
    // The employee code and contact number come from the nanosecond clock. The contact number is
    // "9" followed by nanoTime modulo 10^9, so it can be shorter than 10 digits when that
    // remainder has fewer than 9 digits.
    return insert("User", row("first_name", "Ravi", "last_name", "Kumar", "emp_code", "E" + System.nanoTime(),
        "current_location", hubCode, "role", role, "is_active", true, "email", email,
        "contact_no", "9" + System.nanoTime() % 1_000_000_000L));
  }

  @Test
  public void scorecardSectionalDistanceOfAnUncachedHopIsTheMapsProxysDistance() {
    long now = System.currentTimeMillis();
    String codeA = "GGN" + now;
    long hubA = hub(codeA, 28.4595, 77.0266);
    long hubB = hub("JPR" + now, 26.9124, 75.7873);
    long pilotId = user(codeA, 2, "pilot." + now + "@dortavik.in");
    // closedAt is 24 hours back plus 20 minutes, that is 23 h 40 min ago. The query below asks for
    // journeys closed within one minute either side of it.
    long closedAt = now - 24 * HOUR + 20 * 60_000L;
    long dutyId = completedDuty(pilotId, closedAt);
    long tripId = completedTrip(dutyId, pilotId, hubA, hubB, closedAt);
    // The activity is a completed trip from hub A to hub B, running 5 hours up to closedAt. Its
    // hop is meant to have no cached polyline yet, so the distance has to come from the maps
    // proxy.
    long activityId = insert("pilot_activity", audited("pilot_id", pilotId, "pilot_duty_id", dutyId, "pilot_trip_id", tripId,
        "vehicle_number", "HR55SC" + now % 10000, "activity_status", "COMPLETED", "activity_type", "TRIP",
        "start_node_id", hubA, "start_node_type", "PITSTOP", "end_node_id", hubB, "end_node_type", "PITSTOP",
        "expected_start_time", closedAt - 5 * HOUR, "actual_start_time", closedAt - 5 * HOUR,
        "expected_completion_time", closedAt, "actual_completion_time", closedAt, "driving_pilot", true,
        "record_version_number", 0, "is_placement_dry_run", false, "is_verified", false,
        "is_ETD_calculated_from_current_time", false, "input_source", "AUTO"));
    plan(activityId, now, "PITSTOP", hubA, 0, 1, "REACHED");
    // The vehicle-service record uses now as the journey id, and lists hub A at stop 0 and hub B
    // at stop 1. The journey is picked out by that id below.
    put(TrackingHosts.VEHICLE_SERVICE_PORT, "/trip-details/" + now, row("journeyId", now,
        "closedTimestamp", closedAt, "lineHaulTrip", row("id", now, "tripCode", "SC-" + now, "clientCode", "SCCLIENT",
            "vehicleNumber", "HR55SC" + now % 10000, "placementTimestamp", closedAt - 6 * HOUR, "closedTimestamp", closedAt),
        "vehicleNodeTrackings", Arrays.asList(
            row("id", now, "nodeType", "PITSTOP", "nodeId", hubA, "stopSequence", 0, "createdTimestamp", closedAt - 7 * HOUR),
            row("id", now + 1, "nodeType", "PITSTOP", "nodeId", hubB, "stopSequence", 1, "createdTimestamp", closedAt - 7 * HOUR))));

    List<PseScorecardJourneyDto> journeys = context.getBean(ElasticSearchDataDumpService.class)
        .getJourneyDto(new DateTime(closedAt - 60_000L), new DateTime(closedAt + 60_000L));

    PseScorecardJourneyDto journey = journeys.stream().filter(j -> j.getJourneyId() == now).findFirst().orElse(null);
    assertNotNull(journey);
    // Gurugram to Jaipur: 210.91 km on the great circle, cached as the hop's polyline
    assertEquals(210.91, journey.getVntDtoList().get(0).getActivityDtoList().get(0).getSectionalTAT(), 0.005);
    assertEquals(Long.valueOf(210_910L), jdbc().queryForObject("select distance_in_meters from hop_polyline"
        + " where start_node_id = ? and end_node_id = ?", Long.class, hubA, hubB));
  }

  @Test
  public void trainingAndItsLessonCreatedAtHogwartsAreSavedAndAssignedToAPilot() {
    String title = "Night driving " + System.nanoTime();
    long pilotId = user("TRN" + System.nanoTime(), 2, null);
    PilotTrainingService trainings = context.getBean(PilotTrainingService.class);

    TrainingResponseDto course = trainings.createTraining(
        new TrainingRequestDto(title, "Safe driving after dusk", "https://cdn.dortavik.in/icons/night.png"), 7L);

    assertEquals(title, course.getTitle());
    assertEquals(title, jdbc().queryForObject("select training_name from pilot_training_category where course_id = ?",
        String.class, course.getId()));
    // Assignment answers with the list of assigned pilot ids as a string. For one pilot, that is
    // "[" + id + "]".
    assertEquals("[" + pilotId + "]", trainings.assignTrainingToPilots(
        Collections.singletonList(pilotId), course.getId(), 7L));

    PilotSubTrainingService lessons = context.getBean(PilotSubTrainingService.class);
    SubTrainingResponseDto lesson = lessons.createSubTraining(course.getId(),
        new SubTrainingRequestDto("Dipping the beam", "Low beam behind other vehicles"), 7L);
    // The lesson is read back by lesson_id, so the id in the response must be the one saved in
    // pilot_sub_training_category.
    assertEquals("Dipping the beam", jdbc().queryForObject("select sub_training_name from pilot_sub_training_category"
        + " where lesson_id = ?", String.class, lesson.getLessonId()));
    SubTrainingContentResponseDto content = lessons.createSubTrainingContent(new SubTrainingContentRequestDto("Beam video",
        "When to dip", true, ContentType.VIDEO, new GraphicContentRequestDto("https://cdn.dortavik.in/videos/beam.mp4")),
        lesson.getLessonId(), 7L);
    assertEquals(lesson.getLessonId(), content.getLessonId());
    assertEquals("https://cdn.dortavik.in/videos/beam.mp4", content.getContent().getGraphic().getUrl());
  }

  @Test
  public void managingPsesAreThePsesOfTheHubUnderTheManagerAtUserManagement() {
    long now = System.currentTimeMillis();
    String hub = "PSE" + now;
    String manager = "manager." + now;
    // pse1 sits at the queried hub and reports to the lead, who reports to the manager. pse2
    // reports to the manager directly, but sits at another hub. Only pse1 is expected, so the
    // match follows the manager chain and the hub both.
    long pse = user(hub, 12, "pse1." + now + "@dortavik.in");
    user("OTHER" + now, 12, "pse2." + now + "@dortavik.in");
    put(TrackingHosts.SERVICES_PORT, "/user-management/users/lead." + now,
        row("email", "lead." + now + "@dortavik.in", "manager", manager));
    put(TrackingHosts.SERVICES_PORT, "/user-management/users/pse1." + now,
        row("email", "pse1." + now + "@dortavik.in", "manager", "lead." + now));
    put(TrackingHosts.SERVICES_PORT, "/user-management/users/pse2." + now,
        row("email", "pse2." + now + "@dortavik.in", "manager", manager));

    List<PseOverallScoresDto> pses = context.getBean(PseScorecardMetricsService.class)
        .getManagingPSEs(manager, hub, "Bearer local", now - 24 * HOUR, now);

    // The expected employee code is read back from the database rather than rebuilt, because
    // user() makes it from the clock.
    assertEquals(Collections.singletonList(jdbc().queryForObject("select emp_code from User where id = ?", String.class, pse)),
        pses.stream().map(PseOverallScoresDto::getEmployeeCode).collect(Collectors.toList()));
  }

  @Test
  public void breakdownAlertGoesToTheHubsMaintenanceTeamAtUserManagement() {
    String hub = "BRK" + System.nanoTime();
    // The team's path and departments carry the hub code, so this test's team is the only
    // maintenance team of its hub.
    put(TrackingHosts.SERVICES_PORT, "/user-management/teams", row("name", "Maintenance " + hub,
        "path", "prime/maintenance/" + hub, "businessUnit", "prime", "department", "maintenance", "subDepartment", "maintenance_" + hub,
        "specificDepartment", "maintenance_" + hub));

    AlertUserTypeIdDto assignee = context.getBean(AlertCommonService.class)
        .getInitialAssigneeTypeId(AlertType.BREAKDOWN, "11", hub);

    // The assignee's user id is the team's path, not a person, and its name is the team's name.
    assertEquals("prime/maintenance/" + hub, assignee.getUserId());
    assertEquals("Maintenance " + hub, assignee.getName());
  }

  @Test
  public void addressTransliterationIsSavedAsTheHindiTranslation() throws Exception {
    String address = "sector " + System.nanoTime() % 100000 + " sohna road";

    context.getBean(AsyncLazyService.class).generateTransliteration(Collections.singletonList(address), "hi");

    // Transliteration runs asynchronously, so the saved translation is polled for by the address,
    // which is unique to this test, and the language.
    String hindi = poll(() -> jdbc().queryForList("select translation from translation where parent_text = ? and language = 'hi'",
        String.class, address).stream().findFirst().orElse(null));
    // The translation itself is the assertion message, so a failure shows what was saved.
    assertTrue(hindi, hindi.startsWith("सॆच्तॊर् ") && hindi.endsWith(" सॊह्न रॊअद्"));
  }

  @Test
  public void zoomClientsAreTheClientsOfTheZoomProperty() {
    long now = System.currentTimeMillis();
    // The millisecond clock modulo 10^9 is below 2^31, so the cast to int cannot overflow. Clients
    // get ids id and id + 1.
    int id = (int) (now % 1_000_000_000L);
    for (int i = 0; i < 2; i++) {
      jdbc().update("insert into Client (id, code, clientname, is_active) values (?, ?, ?, 1)", id + i,
          (i == 0 ? "RZM" : "RZMA") + now, "Zoom client " + i);
    }
    // The property lists three codes; the third matches no Client row. The expected answer holds
    // just the two known ids, so unknown codes are dropped.
    put(TrackingHosts.SERVICES_PORT, "/zoom/master/zoomproperties/PRIME_RZM_CLIENT_CODE_LIST",
        row("variableValue", "RZM" + now + ",RZMA" + now + ",UNKNOWN" + now));

    assertEquals(Arrays.asList(id, id + 1), context.getBean(ClientService.class).getAllZoomClients().stream().sorted()
        .collect(Collectors.toList()));
  }

  @Test
  public void tripDocumentsAndPodDocumentsComeFromTheCmsRouteOfTheJourney() {
    long now = System.currentTimeMillis();
    String route = "DEL-JPR-" + now;
    put(TrackingHosts.SERVICES_PORT, "/cms/application/pilot-app/route/" + route + "/document", row(
        "loadingInfo", row("loadingUnloadingChargeable", true, "contractDocumentDTO",
            Collections.singletonList(row("documentName", "INVOICE", "isRequired", true))),
        "unloadingInfo", row("loadingUnloadingChargeable", false, "contractDocumentDTO", Arrays.asList(
            row("documentName", "LR", "isRequired", true), row("documentName", "SEAL_PHOTO", "isRequired", false),
            row("documentName", "GRN", "isRequired", true)))));
    put(TrackingHosts.SERVICES_PORT, "/cms/trips/" + now, row("routeCode", route));
    // The journey of trip now is placed on route DP + now with a single tracking, linking the trip
    // id to the CMS route registered above.
    route("DP" + now, Collections.singletonList(tracking(now, now, "TRIP", "CLIENT_WAREHOUSE", now, 0, now, now + HOUR)));

    PilotAppInfoResponseDTO documents = context.getBean(PilotAppDocumentServiceImpl.class).getDocumentInfoFromCms(now);

    assertEquals("INVOICE", documents.getLoadingInfo().getContractDocumentDTO().get(0).getDocumentName());
    assertEquals(3, documents.getUnloadingInfo().getContractDocumentDTO().size());
    // Of the three unloading documents, SEAL_PHOTO is not required. The expected POD list is "POD"
    // followed by the required ones, LR then GRN, in the CMS order.
    assertEquals(Arrays.asList("POD", "LR", "GRN"), context.getBean(PilotAppPodService.class).getPodDocuments(now));
  }

  @Test
  public void fuelBillDetailsAreTheVendorPortalsBill() {
    long billId = System.nanoTime() % 1_000_000_000L;
    // fntId is billId + 1, so it differs from the bill id that the lookup uses.
    put(TrackingHosts.SERVICES_PORT, "/vendor-portal/api/v1/fuel-bill-internal/billid/" + billId, row("fntId", billId + 1,
        "billNumber", "FB-" + billId, "vehicleNumber", "HR55AB0001", "fuelingTimestamp", System.currentTimeMillis(),
        "fuelRate", 89.5, "fuelingQty", 120.0, "pumpId", 41));

    FuelBillDTO bill = context.getBean(PilotAppFuellingService.class).getFuelBillDetails(billId);

    assertEquals("FB-" + billId, bill.getBillNumber());
    // The amount is not sent by the host. The expected value is the rate times the quantity: 89.5
    // × 120.0 = 10,740.0.
    assertEquals(10740.0, bill.getFuelingAmount(), 0.001);
    assertTrue(bill.getBillUrl().endsWith("/vendor-portal/bills/" + billId));
  }

  @Test
  public void userPhoneDataIsUploadedToVyomEvents() {
    // The third octet is nanoTime modulo 250, from 0 to 249, so the address marks this test's
    // upload among the host's recorded ones.
    String ip = "10.1." + System.nanoTime() % 250 + ".7";
    UserPhoneDataDto data = new UserPhoneDataDto(ip);
    data.setEmails("ravi.kumar@dortavik.in");

    VyomBaseResponseDto answer = context.getBean(VyomExternalService.class)
        .uploadUserPhoneData(new LinkedMultiValueMap<>(), data);

    assertEquals(200, answer.getCode());
    // The upload is found by the IP under the phoneInfo.getIp field of the recorded JSON, so the
    // DTO must serialize its IP under that name.
    assertTrue(hosts.services.userDataUploads().stream()
        .anyMatch(upload -> ip.equals(upload.path("phoneInfo").path("getIp").asText())));
  }
}
