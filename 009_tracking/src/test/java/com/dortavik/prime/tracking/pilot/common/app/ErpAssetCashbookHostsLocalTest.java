/*
 * Runs services of the shared context that call the driver ERP, asset ERP, cashbook, planning,
 * feedback, ticketing and e-way bill hosts over HTTP on 127.0.0.1. A test first registers what a
 * host should answer, by a JSON PUT through send or a transaction posted through
 * cashbookTransaction. It then calls a service, scheduler, event or runner and checks the returned
 * value or the MySQL rows written. erpPilot ties a Hub, a User and a driver-ERP record together
 * through one unique number, mostly the current time. Work finished on other threads (continuum
 * intervals, Quartz jobs, payout references) is polled every 500 ms until it appears or the tries
 * run out.
 */
package com.dortavik.prime.tracking.pilot.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.dto.PilotLeavesDto2;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotVehicleDocumentResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo.IndentDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.FeedbackAnswerDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.FeedbackQuestionDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.FeedbackReportResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.HandOverItemsData;
import com.dortavik.prime.tracking.pilot.common.dto.report.FeedbackReportDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.LineHaulTripVyomOrderDto;
import com.dortavik.prime.tracking.pilot.common.dto.vyom.EWBDetailRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.vyom.EWBDetailResponseDto;
import com.dortavik.prime.tracking.pilot.common.enums.EwayBillRequestStatusType;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotLeaveReason;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.erp.PayoutType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Notice;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutCashbookDebit;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.NoticeRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotDutyRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.UserRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutPeriodRepository;
import com.dortavik.prime.tracking.pilot.common.scheduler.Schedule;
import com.dortavik.prime.tracking.pilot.common.service.ActivityDeletionService;
import com.dortavik.prime.tracking.pilot.common.service.IndentService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveValidationService;
import com.dortavik.prime.tracking.pilot.common.service.NoticeService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.pilot.common.service.VyomEwayBillService;
import com.dortavik.prime.tracking.pilot.common.service.app.CashlessService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppLeaveService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotVehicleDocumentService;
import com.dortavik.prime.tracking.pilot.common.service.continuum.Runner;
import com.dortavik.prime.tracking.pilot.common.service.events.PayoutEventGenerator;
import com.dortavik.prime.tracking.pilot.common.service.external.FeedbackExternalService;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandoverService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutCashbookDebitService;
import com.dortavik.prime.tracking.pilot.common.service.report.PilotFeedbackReportService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.ActivityDeleteEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.PayoutCashbookDebitCalculationEvent;
import com.dortavik.prime.tracking.pilot.common.util.EncryptDecrypt;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.client.RestTemplate;

/**
 * Runs the jobs that call the driver ERP, asset ERP, ticketing, feedback, cashbook, indent and e-way
 * bill hosts on the context AppConfig builds, against the stand-ins TrackingHosts starts, each on
 * rows and host records of its own.
 */
public class ErpAssetCashbookHostsLocalTest extends LocalContextBase {

  /**
   * One client for all tests; it has no base URL, so every call gives the full address.
   */
  private static final RestTemplate HTTP = new RestTemplate();

  /** Sends a JSON body to a stand-in host (the registrations its callers can make). */
  private static void send(HttpMethod method, String url, String json) {
    // The JSON body goes as a raw string, so the host receives exactly the text the caller built.
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    // The answer body is ignored; an error status makes RestTemplate throw, which fails the
    // calling test.
    HTTP.exchange(url, method, new HttpEntity<>(json, headers), String.class);
  }

  private static User pilot(long unique) {
    // empCode and currentLocation take the unique number, so they match the hub code and
    // driver-ERP record that erpPilot creates with it.
    return context.getBean(UserRepository.class).save(User.builder().firstName("Pilot").lastName(String.valueOf(unique))
        .empCode("EMP" + unique).currentLocation("HUB" + unique).role(UserRole.PILOT.getValue()).isActive(true)
        .isPrimaryPilot(false).build());
  }

  /**
   * A pilot homed at a hub of its own (id = unique), on the driver ERP's rolls for a year: active,
   * at that hub, with the given on-boarding and payout type.
   */
  static User erpPilot(long unique, String onBoardingType, String payoutType) {
    // The hub id is the unique number itself, and its code matches the pilot's currentLocation.
    context.getBean(JdbcTemplate.class).update("insert into Hub (id, hub_code, city, latitude, longitude, is_active, "
        + "hub_available) values (?, ?, ?, 28.6, 77.2, 1, 1)", unique, "HUB" + unique, "City " + unique);
    User pilot = pilot(unique);
    // One year back: 365 × 86,400,000 ms.
    long since = System.currentTimeMillis() - 365L * 86400000L;
    // Registered under the User's id; driverId and the HOME_HUB value are the unique number, so
    // the ERP's home hub is the hub inserted above, and both audit entries start at the date of
    // joining.
    send(HttpMethod.PUT, "http://127.0.0.1:8221/driver/internal/pilots/" + pilot.getId(), "{\"driverId\": " + unique
        + ", \"empCode\": \"EMP" + unique + "\", \"doj\": " + since + ", \"licenceNumber\": \"DL-" + unique + "\", "
        + "\"addresses\": [{\"houseNumberNStreet\": \"12 Main Road\", \"village\": \"Alipur\", \"district\": \"North\", "
        + "\"state\": \"Delhi\", \"pinCode\": \"110036\"}], \"onBoarding\": [{\"startTimestamp\": " + since
        + ", \"onBoardingType\": \"" + onBoardingType + "\", \"payoutType\": \"" + payoutType + "\", \"payRate\": 150}], "
        + "\"audit\": [{\"property\": \"ACTIVE\", \"value\": \"true\", \"startTime\": " + since + "}, "
        + "{\"property\": \"HOME_HUB\", \"value\": \"" + unique + "\", \"startTime\": " + since + "}]}");
    return pilot;
  }

  @Test
  public void pilotContinuumRunBuildsTheErpPilotsIntervals() throws Exception {
    long unique = System.currentTimeMillis();
    User pilot = erpPilot(unique, "REGULAR", "MONTHLY");
    JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
    // Frees the continuum job's shedlock row, so a lock left by an earlier run doesn't skip the
    // job.
    jdbc.update("update shedlock set lock_until = now() - interval 1 second where name = ?", "updatePilotContinuum");

    context.getBean(Schedule.class).updatePilotContinuum();

    // Each pilot's intervals are built on a pool of its own after the run returns.
    String intervals = "select count(*) from pc_interval where pilot_id = ?";
    long count = 0;
    // Up to 120 × 500 ms (one minute), longer than the other polls, for the intervals built after
    // the run returns.
    for (int i = 0; i < 120 && count == 0; i++) {
      Thread.sleep(500);
      count = jdbc.queryForObject(intervals, Long.class, pilot.getId());
    }
    assertTrue(count > 0);
  }

  @Test
  public void pilotContinuumRunForOneUserKeepsTheOtherPilotsIntervals() {
    long unique = System.currentTimeMillis();
    // The start of a day three years back in IST, so no real continuum run touches these rows.
    DateTime day = new DateTime(ChronosConstants.IST).withTimeAtStartOfDay().minusYears(3);
    JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
    for (String table : Arrays.asList("pc_interval", "pc_interval_raw")) {
      // One DUTY interval from 08:00 to 18:00 in each table, with an id and pilot_id taken from
      // the unique number.
      jdbc.update("insert into " + table + " (id, interval_type, start, end, pilot_id) values (?, 'DUTY', ?, ?, ?)",
          "PC-" + unique, day.plusHours(8).getMillis(), day.plusHours(18).getMillis(), unique);
    }

    // The id is no pilot's (a hub user's, say): nothing is regenerated, so nothing may be deleted.
    context.getBean(Runner.class).generate(day, day.plusDays(1), Collections.singleton(unique + 1));

    // Each table still holds exactly the one row inserted for pilot_id unique.
    for (String table : Arrays.asList("pc_interval", "pc_interval_raw")) {
      assertEquals(table, 1L, (long) jdbc.queryForObject("select count(*) from " + table + " where pilot_id = ?",
          Long.class, unique));
    }
  }

  @Test
  public void acceptedNoticeCarriesThePilotsLicenceFromTheErp() {
    long unique = System.currentTimeMillis();
    User pilot = erpPilot(unique, "REGULAR", "MONTHLY");
    // The template names ${name}, ${drivingLicence} and ${driverAddress}, which acceptance is
    // expected to fill from the driver ERP.
    Notice notice = context.getBean(NoticeRepository.class).save(Notice.builder().title("Agreement " + unique)
        .content("<html><body>I, ${name}, licence ${drivingLicence}, of ${driverAddress}.</body></html>").build());

    // Accepted with no value for the third argument, at the hub's coordinates.
    assertTrue(context.getBean(NoticeService.class).acceptNotice(notice.getId(), pilot, null, 28.6, 77.2));

    Map<String, Object> acceptance = context.getBean(JdbcTemplate.class).queryForMap(
        "select notice_content, notice_document from notice_acceptance where notice_id = ? and accepted_by = ?",
        notice.getId(), pilot.getId());
    // With unique = 42 the stored text would contain "licence DL-42, of 12 Main Road, Alipur": the
    // licence, then the street and village of the ERP's first address.
    assertTrue(((String) acceptance.get("notice_content")).contains("licence DL-" + unique + ", of 12 Main Road, Alipur"));
    // Acceptance also stores a document alongside the rendered content.
    assertNotNull(acceptance.get("notice_document"));
  }

  @Test
  public void leaveHistoryAllowsLeavesByTheDateOfJoiningFromTheErp() throws Exception {
    User pilot = erpPilot(System.currentTimeMillis(), "REGULAR", "MONTHLY");

    // The history reads the pilot's date of joining, a year back, from the driver ERP record.
    PilotLeavesDto2 history = context.getBean(PilotAppLeaveService.class).getPilotLeaveHistory(pilot);

    // joined a year ago: the most leave days a pilot is allowed
    assertEquals(4, history.getAllowedLeaveDays());
  }

  @Test
  public void regularPilotsLeaveWaitsForApprovalByItsErpType() throws Exception {
    // (a pilot the driver ERP doesn't know counts as RELAY, a temp type, whose leaves are approved at once)
    User pilot = erpPilot(System.currentTimeMillis(), "REGULAR", "MONTHLY");
    // Three days after the next slot the validation service offers, so the 12-hour leave falls in
    // a slot it will accept.
    DateTime start = context.getBean(LeaveValidationService.class).getNextSlotStartTimestamp(0).plusDays(3);

    // get() throws if addNewLeave gives back no leave.
    PilotLeave leave = context.getBean(LeaveService.class).addNewLeave(pilot.getId(), start, start.plusHours(12),
        PilotLeaveReason.PLANNED_LEAVE, "family function", false, 7L, LeaveType.REGULAR).get();

    // PENDING because the ERP types this pilot REGULAR, not a temp type.
    assertEquals(LeaveStatus.PENDING, leave.getStatus());
  }

  @Test
  public void handoverAssetMapListsTheVehiclesAssetsWithTheSealNumberEncrypted() throws Exception {
    String vehicle = "HR55A" + System.currentTimeMillis();
    // The asset ERP record holds two assets, both PRESENT, and a seal number unique to the run.
    send(HttpMethod.PUT, "http://127.0.0.1:8222/api/v1/vehicles/" + vehicle,
        "{\"assets\": {\"JACK\": \"PRESENT\", \"Insurance\": \"PRESENT\"}, \"sealNumber\": \"SEAL-" + vehicle + "\"}");

    HandOverItemsData items = context.getBean(VehicleAssetHandoverService.class).getAllAssetMap(vehicle);

    // JACK is offered three statuses, whatever status the ERP recorded for it.
    assertEquals(Arrays.asList("PRESENT", "ABSENT", "RECHECK"), items.getAssetNameToPossibleStatusMap().get("JACK"));
    // Exactly the two registered assets are listed.
    assertEquals(2, items.getAssetNameToPossibleStatusMap().size());
    // The expected value is encrypted with the same key generator, so the assert holds whatever
    // key it yields.
    assertEquals(EncryptDecrypt.encrypt(EncryptDecrypt.getSEAL_NUMBER_ENCRYPTION_KEY_GENERATOR(), "SEAL-" + vehicle),
        items.getSealNumber());
  }

  @Test
  public void workshopNodeIsNamedFromTheAssetErpsServiceCentres() {
    long id = System.currentTimeMillis();
    // Adds a service centre whose locationId is the id looked up below.
    send(HttpMethod.PUT, "http://127.0.0.1:8222/api/v1/internal/location/sm_service_center",
        "{\"locationId\": " + id + ", \"name\": \"Workshop " + id + "\", \"latitude\": 28.6, \"longitude\": 77.2}");
    // The service centre list is cached once per context; start from the asset ERP's current list.
    Cache cache = context.getBean(CacheManager.class).getCache("workshopCache");
    // The cache may not exist yet; clearing it only when present forces the next lookup to fetch
    // the list with the new centre.
    if (null != cache) {
      cache.clear();
    }

    // The WORKSHOP node's display string is the centre's name.
    assertEquals("Workshop " + id,
        context.getBean(PrimeNodeService.class).getDisplayStringFromTypeAndId(NodeType.WORKSHOP, id));
  }

  @Test
  public void pilotVehicleDocumentsComeFromTheAssetErp() throws Exception {
    long unique = System.currentTimeMillis();
    String vehicle = "DL01D" + unique;
    // One active Insurance document with a URL and an expiry a day out, and an inactive Pollution
    // Certificate.
    send(HttpMethod.PUT, "http://127.0.0.1:8222/api/v1/vehicles/" + vehicle,
        "{\"documents\": [{\"documentId\": " + unique + ", \"documentName\": \"Insurance\", \"documentUrl\": "
            + "\"http://127.0.0.1:9454/docs/" + unique + ".pdf\", \"expiryUpto\": " + (unique + 86400000L) + "}, "
            + "{\"documentId\": " + (unique + 1) + ", \"documentName\": \"Pollution Certificate\", \"isActive\": false}]}");

    // The documents are requested in English for a fresh pilot.
    List<PilotVehicleDocumentResponseDto> documents = context.getBean(PilotVehicleDocumentService.class)
        .getPilotVehicleDocumentsByVntId(vehicle, pilot(unique), "en");

    // the two government documents every vehicle carries, then the vehicle's active one
    assertEquals(3, documents.size());
    // Index 2 is the Insurance document; the inactive certificate is not listed, which keeps the
    // count at 3.
    assertEquals(Long.valueOf(unique), documents.get(2).getDocumentId());
    assertEquals("http://127.0.0.1:9454/docs/" + unique + ".pdf", documents.get(2).getDocumentUrl());
  }

  /** Records a transaction at the cashbook; answers its id. */
  private static long cashbookTransaction(String json) throws Exception {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    // The cashbook answers with the stored transaction as JSON.
    String answer = HTTP.postForObject("http://127.0.0.1:8225/transaction/details", new HttpEntity<>(json, headers), String.class);
    // path("id").asLong() gives 0 when the answer has no id, so a missing id fails the later
    // comparisons rather than throwing here.
    return new ObjectMapper().readTree(answer).path("id").asLong();
  }

  /** An activity planned in a duty of its own, to report in a day. */
  private static PilotActivity plannedActivity(long pilotId, ActivityType type) {
    // A planned, unconfirmed duty expected to report tomorrow, with no penalty or early call.
    PilotDuty duty = context.getBean(PilotDutyRepository.class).save(PilotDuty.builder().pilotId(pilotId)
        .dutyState(PilotDutyState.PLANNED).isConfirmed(false).hasReported(false).penaltyApplied(false)
        .pilotCalledEarlyForPlacement(false).expectedReportTimestamp(DateTime.now().plusDays(1)).build());
    // The activity starts tomorrow in that duty and is still PLANNED, the state in which deletion
    // applies.
    return context.getBean(PilotActivityRepository.class).save(PilotActivity.builder().pilotId(pilotId)
        .pilotDutyId(duty.getId()).activityType(type).activityStatus(ActivityStatus.PLANNED)
        .expectedStartTimestamp(DateTime.now().plusDays(1)).isETDCalculatedFromCurrentTime(false).build());
  }

  @Test
  public void payoutPeriodLoadsThePilotsCashbookDebits() throws Exception {
    long unique = System.currentTimeMillis();
    User pilot = erpPilot(unique, "REGULAR", "MONTHLY");
    // A 275.5 SHORTAGE debit for this pilot and trip, dated one day before unique.
    long debit = cashbookTransaction("{\"pilotId\": " + pilot.getId() + ", \"debitAmount\": 275.5, \"transactionType\": "
        + "\"SHORTAGE\", \"tripCode\": \"TRIP-" + unique + "\", \"createdAt\": " + (unique - 86400000L) + "}");
    PilotPayoutPeriod period = new PilotPayoutPeriod();
    // The period runs from 10 days before to 1 day after unique, so the debit at unique − 1 day
    // falls inside it.
    period.setStartTimestamp(new DateTime(unique - 10 * 86400000L));
    period.setEndTimestamp(new DateTime(unique + 86400000L));
    period = context.getBean(PilotPayoutPeriodRepository.class).save(period);

    // Loads only this pilot's cashbook transactions for the first sub-period on a monthly payout,
    // and saves them.
    List<PilotPayoutCashbookDebit> debits = context.getBean(PilotPayoutCashbookDebitService.class)
        .loadAndSaveCashbookTransaction(period.getId(), Collections.singletonList(pilot.getId()),
            PilotPayoutSubPeriodType.SUB_PERIOD_1, PayoutType.MONTHLY);

    // Exactly the one debit recorded above, with its cashbook id and amount.
    assertEquals(1, debits.size());
    assertEquals(Long.valueOf(debit), debits.get(0).getTransactionId());
    assertEquals(275.5, debits.get(0).getDebitAmount(), 0.001);
    // The trip code is read back from MySQL to show that the saved row holds it too.
    assertEquals("TRIP-" + unique, context.getBean(JdbcTemplate.class).queryForObject(
        "select trip_code from pilot_payout_cashbook_debit where period_id = ? and pilot_id = ?",
        String.class, period.getId(), pilot.getId()));
  }

  @Test
  public void dutyIsCashlessWhenTheCashbookAdvancedItCashless() throws Exception {
    long unique = System.currentTimeMillis();
    // The duty and pilot ids need not exist in MySQL; both answers come from the cashbook.
    cashbookTransaction("{\"dutyId\": " + unique + ", \"pilotId\": " + (unique + 1) + ", \"paymentMode\": \"CASHLESS\", "
        + "\"amount\": 1500}");
    CashlessService cashless = context.getBean(CashlessService.class);

    // The duty counts as cashless by its CASHLESS payment mode, and that one duty makes the pilot
    // count as having done one.
    assertTrue(cashless.isDutyCashless(unique));
    assertTrue(cashless.hasPilotDoneAnyCashlessDuty(unique + 1));
  }

  @Test
  public void deletedDryRunsCashIsApprovedAtTheCashbook() throws Exception {
    long unique = System.currentTimeMillis();
    User pilot = pilot(unique);
    PilotActivity dryRun = plannedActivity(pilot.getId(), ActivityType.DRY_RUN);
    // A TRIP_ADVANCE of 800 against the dry run's activity id, so the cashbook links the cash to
    // it.
    long advance = cashbookTransaction("{\"activityId\": " + dryRun.getId() + ", \"pilotId\": " + pilot.getId()
        + ", \"amount\": 800, \"categoryName\": \"TRIP_ADVANCE\"}");

    // Sending the delete notification is what is expected to approve the advance at the cashbook.
    context.getBean(ActivityDeletionService.class).sendDeleteNotification(dryRun);

    // The status is read back from the cashbook by transaction id.
    assertEquals("APPROVED", new ObjectMapper().readTree(HTTP.getForObject(
        "http://127.0.0.1:8225/transaction/details/" + advance, String.class)).path("approvalStatus").asText());
  }

  @Test
  public void activityDeleteEventKeepsADryRunWhoseCashWasGiven() throws Exception {
    long unique = System.currentTimeMillis();
    PilotActivity dryRun = plannedActivity(pilot(unique).getId(), ActivityType.DRY_RUN);
    // created a day ago: past the wait for a vehicle
    context.getBean(JdbcTemplate.class).update("update pilot_activity set created_timestamp = ? where id = ?",
        unique - 86400000L, dryRun.getId());
    // Cash of 500 given against the dry run is what is expected to keep it from deletion.
    cashbookTransaction("{\"activityId\": " + dryRun.getId() + ", \"amount\": 500}");

    // Submits the event as a Quartz job; the returned JobDetail's key is what the loop below
    // watches.
    JobDetail job = context.getBean(CommandExecutor.class)
        .command(ActivityDeleteEvent.builder().activityId(dryRun.getId()).build(), true);
    // The job deletes itself when it starts: handled once it is neither stored nor running.
    Scheduler scheduler = context.getBean(Scheduler.class);
    boolean pending = true;
    for (int i = 0; i < 60 && pending; i++) {
      Thread.sleep(500);
      // Pending while the job is stored or any executing job has its key.
      pending = scheduler.checkExists(job.getKey()) || scheduler.getCurrentlyExecutingJobs().stream()
          .anyMatch(running -> running.getJobDetail().getKey().equals(job.getKey()));
    }

    // The job finished within 60 × 500 ms.
    assertFalse(pending);
    // The activity is still active: the job kept it.
    assertTrue(context.getBean(PilotActivityRepository.class).findById(dryRun.getId()).get().getIsActive());
  }

  /** A duty of the pilot at its hub, reported 10 hours ago and done 2 hours ago, with one trip driven in between. */
  private static PilotDuty completedDuty(User pilot, long hubId) {
    long now = System.currentTimeMillis();
    // Confirmed and completed, reporting and completing at the same pitstop hub.
    PilotDuty duty = context.getBean(PilotDutyRepository.class).save(PilotDuty.builder().pilotId(pilot.getId())
        .dutyState(PilotDutyState.COMPLETED).isConfirmed(true).hasReported(true).penaltyApplied(false)
        .pilotCalledEarlyForPlacement(false).reportingNodeId(hubId).reportingNodeType(NodeType.PITSTOP)
        .completionNodeId(hubId).completionNodeType(NodeType.PITSTOP)
        .expectedReportTimestamp(new DateTime(now - 10 * 3600000L)).actualReportTimestamp(new DateTime(now - 10 * 3600000L))
        .actualCompletionTimestamp(new DateTime(now - 2 * 3600000L)).build());
    // A completed TRIP from 9 to 3 hours ago, inside the duty, starting and ending at the same hub
    // with this pilot driving.
    context.getBean(PilotActivityRepository.class).save(PilotActivity.builder().pilotId(pilot.getId())
        .pilotDutyId(duty.getId()).activityType(ActivityType.TRIP).activityStatus(ActivityStatus.COMPLETED)
        .drivingPilot(true).scannedAtStart(false).isETDCalculatedFromCurrentTime(false)
        .startNodeId(hubId).startNodeType(NodeType.PITSTOP).endNodeId(hubId).endNodeType(NodeType.PITSTOP)
        .expectedStartTimestamp(new DateTime(now - 9 * 3600000L)).actualStartTimestamp(new DateTime(now - 9 * 3600000L))
        .expectedCompletionTimestamp(new DateTime(now - 3 * 3600000L)).actualCompletionTime(new DateTime(now - 3 * 3600000L))
        .build());
    return duty;
  }

  @Test
  public void cashbookDebitEventPaysTheDutysDebitsToTheTempPilot() throws Exception {
    long unique = System.currentTimeMillis();
    // A TEMP pilot paid HOURLY, the type whose debits this event pays out.
    User pilot = erpPilot(unique, "TEMP", "HOURLY");
    PilotDuty duty = completedDuty(pilot, unique);
    // Debits at 5 and 4 hours before unique fall inside the duty, which reported about 10 hours
    // ago and completed about 2 hours ago.
    long debit = cashbookTransaction("{\"pilotId\": " + pilot.getId() + ", \"debitAmount\": 120, \"createdAt\": "
        + (unique - 5 * 3600000L) + "}");
    // A second debit: the reference's JSON outgrows 255 characters.
    long second = cashbookTransaction("{\"pilotId\": " + pilot.getId() + ", \"debitAmount\": 80, \"createdAt\": "
        + (unique - 4 * 3600000L) + "}");

    // The event runs as a job, so the reference row is polled below.
    context.getBean(CommandExecutor.class).command(new PayoutCashbookDebitCalculationEvent(duty.getId()), true);

    String reference = "select reference_data from pilot_payout_reference where reference_type = 'DUTY_CASHBOOK_DEBIT' "
        + "and reference_id = ?";
    JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
    List<String> data = Collections.emptyList();
    // Waits up to 60 × 500 ms for the duty's DUTY_CASHBOOK_DEBIT reference.
    for (int i = 0; i < 60 && data.isEmpty(); i++) {
      Thread.sleep(500);
      data = jdbc.queryForList(reference, String.class, duty.getId());
    }
    // One reference per duty whose data names both transaction ids.
    assertEquals(1, data.size());
    assertTrue(data.get(0).contains(String.valueOf(debit)));
    assertTrue(data.get(0).contains(String.valueOf(second)));
    // The payout transaction behind the reference takes the pilot's HOURLY payout type.
    assertEquals("HOURLY", jdbc.queryForObject("select t.transaction_type from pilot_payout_transaction t join "
        + "pilot_payout_reference r on r.payout_transaction_id = t.id where r.reference_type = 'DUTY_CASHBOOK_DEBIT' and "
        + "r.reference_id = ?", String.class, duty.getId()));
  }

  @Test
  public void dutyPayoutMakesTheRegularPilotsIncentiveTransaction() {
    long unique = System.currentTimeMillis();
    User pilot = erpPilot(unique, "REGULAR", "MONTHLY");
    PilotDuty duty = completedDuty(pilot, unique);

    // the duty's tyre care incentive asks the ticketing service for the pilot's tickets
    context.getBean(PayoutEventGenerator.class).generatePayout(Collections.singletonList(duty.getId()), false);

    // The INCENTIVE transaction starts at the duty's actual report time.
    assertEquals(duty.getActualReportTimestamp().getMillis(), (long) context.getBean(JdbcTemplate.class).queryForObject(
        "select start_timestamp from pilot_payout_transaction where pilot_id = ? and transaction_type = 'INCENTIVE'",
        Long.class, pilot.getId()));
  }

  @Test
  public void submittedFeedbackReachesThePilotFeedbackReport() {
    long unique = System.currentTimeMillis();
    User pilot = pilot(unique);
    FeedbackQuestionDto question = new FeedbackQuestionDto();
    // Only the question id is sent; the text asserted at the end comes from the service.
    question.setId(5011L);
    FeedbackAnswerDto answer = new FeedbackAnswerDto();
    answer.setAnswerText("YES " + unique);
    Map<String, String> metadata = new HashMap<>();
    // The metadata carries two tracking ids derived from unique.
    metadata.put("VehicleNodeTrackingId", String.valueOf(unique));
    metadata.put("PilotTrackingId", String.valueOf(unique + 1));
    answer.setMetadata(metadata);

    // The same 501L is passed both to submit the answers and to read the report back.
    assertTrue(context.getBean(FeedbackExternalService.class).submitFeedback(501L,
        Collections.singletonList(new FeedbackReportResponseDto(question, answer)), pilot.getId()));
    // The window runs from a second before unique to a second after now, around the submission.
    List<FeedbackReportDto> report = context.getBean(PilotFeedbackReportService.class)
        .pilotFeedbackReportInBetween(unique - 1000, System.currentTimeMillis() + 1000, 501L, "ops@example.com");

    // get() throws if no row carries this run's answer text.
    FeedbackReportDto row = report.stream().filter(r -> ("YES " + unique).equals(r.getAnswer())).findFirst().get();
    assertEquals("EMP" + unique, row.getPilotCode());
    // The pilot code comes from the pilot's empCode, and the question text is that of question
    // 5011.
    assertEquals("Vehicle handed over on time?", row.getQuestion());
  }

  @Test
  public void indentAndItsTripsOrderComeFromPlanning() {
    long indentId = System.currentTimeMillis();
    // Registers, at the planning host, an indent with one line haul trip id (indentId + 1) and
    // payment not confirmed.
    send(HttpMethod.PUT, "http://127.0.0.1:8212/indents/" + indentId,
        "{\"vehicleType\": \"TRUCK_32FT_MXL\", \"oneWayContractRouteCode\": \"ROUTE-" + indentId + "\", \"orderId\": \"ORD-"
            + indentId + "\", \"paymentConfirmed\": false, \"lineHaulTripIds\": [" + (indentId + 1) + "]}");
    IndentService indents = context.getBean(IndentService.class);

    IndentDto indent = indents.getIndentDto(indentId);
    // The trip's order is found by the line haul trip id registered on the indent.
    LineHaulTripVyomOrderDto order =
        indents.getLineHaulTripInfoMap(Collections.singletonList(indentId + 1)).getLineHaulTripVyomOrderDtoMap().get(indentId + 1);

    assertEquals("ROUTE-" + indentId, indent.getOneWayContractRouteCode());
    assertEquals("ORD-" + indentId, order.getOrderId());
    // The unconfirmed payment shows up as placement on hold.
    assertTrue(order.isPlacementOnHold());
  }

  @Test
  public void ewayBillDetailsComeFromTheEwayBillService() {
    long unique = System.currentTimeMillis();
    String number = String.valueOf(unique);
    // Generated an hour before unique and valid for a day after it, with a consignee in pin code
    // 110037.
    send(HttpMethod.PUT, "http://127.0.0.1:8227/detail/" + number,
        "{\"generatedDate\": " + (unique - 3600000) + ", \"validityDate\": " + (unique + 86400000) + ", \"toUser\": {\"name\": "
            + "\"Consignee\", \"gstin\": \"07AAAAA0000A1Z5\", \"locationDetailDto\": {\"pinCode\": \"110037\", \"stateCode\": \"07\"}}}");
    EWBDetailRequestDto request = new EWBDetailRequestDto();
    request.setEwbNumber(number);
    // The client reference is unique to the run.
    request.setClientTransactionRef("REF-" + number);

    EWBDetailResponseDto response = context.getBean(VyomEwayBillService.class).ewayBillDetails(request);

    assertEquals(EwayBillRequestStatusType.SUCCESS, response.getStatus());
    // The validity comes back as the registered value, unique + 86,400,000.
    assertEquals(Long.valueOf(unique + 86400000), response.getDetails().getValidityDate());
    assertEquals("110037", response.getDetails().getEWayBillDetail().getToUser().getLocationDetailDto().getPinCode());
  }
}
