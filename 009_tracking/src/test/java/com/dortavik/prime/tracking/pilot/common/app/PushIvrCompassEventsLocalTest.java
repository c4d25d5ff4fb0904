package com.dortavik.prime.tracking.pilot.common.app;

import static org.junit.Assert.assertEquals;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassAcknowledgementStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassEntityType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mongo.CompassRequest;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotDevice;
import com.dortavik.prime.tracking.pilot.common.repository.mongo.CompassRequestRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.HubRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotDutyRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.UserRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotDeviceRepository;
import com.dortavik.prime.tracking.pilot.common.repository.redis.PilotNotificationRedisRepository;
import com.dortavik.prime.tracking.pilot.common.scheduler.Schedule;
import com.dortavik.prime.tracking.pilot.common.service.DutyReportingEvent;
import com.dortavik.prime.tracking.pilot.common.service.PilotAutoCheckInEvent;
import com.dortavik.prime.tracking.pilot.common.service.payout.CompassIntegrationService;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.web.client.RestTemplate;
import standins.tracking.TrackingHosts;

/**
 * The push (FCM), IVR and Compass hosts of the local profile, reached by the jobs of the context
 * AppConfig builds, and a DutyReportingEvent sent through its CommandExecutor; on rows of each
 * test's own.
 */
public class PushIvrCompassEventsLocalTest extends LocalContextBase {

  @Test
  public void newActivityNotificationIsPushedToThePilotsDevice() {
    // The millisecond stamp keys every row this test makes: the hub id, the pilot's codes, both
    // node ids and the FCM key. This lets the pushed message be looked up by this test's key
    // alone.
    long stamp = System.currentTimeMillis();
    // The duty reports in an hour, and the activity below is tied to it, so the pushed payload can
    // be checked against this duty's id.
    PilotDuty duty = duty(pilot(stamp), DateTime.now().plusHours(1));
    PilotActivity activity = new PilotActivity();
    activity.setPilotId(duty.getPilotId());
    activity.setPilotDutyId(duty.getId());
    activity.setActivityStatus(ActivityStatus.PLANNED);
    // Soon, so that the row leaves the task's window (the next 40 minutes) soon after the test.
    activity.setExpectedStartTimestamp(DateTime.now().plusMinutes(1));
    activity.setStartNodeId(stamp);
    activity.setStartNodeType(NodeType.PITSTOP);
    activity.setEndNodeId(stamp + 1);
    activity.setEndNodeType(NodeType.PITSTOP);
    activity.setVehicleNumber("HR55" + stamp % 10000);
    activity.setCreatedBy(duty.getPilotId());
    activity.setRecordVersionNumber(0);
    PilotActivityRepository activities = context.getBean(PilotActivityRepository.class);
    activity = activities.save(activity);
    // The task notifies every planned activity of the next 40 minutes: those of earlier runs are
    // marked notified, as the task marks what it sent, so that this run sends this test's alone.
    PilotNotificationRedisRepository marks = context.getBean(PilotNotificationRedisRepository.class);
    // The query window runs from 1 minute ago to 41 minutes ahead, a little wider than the task's
    // 40 minutes. That way, rows whose start is close to either edge are also marked.
    for (PilotActivity other : activities.findByActivityStatusAndExpectedStartTimestampBetweenAndIsActiveIsTrue(
        ActivityStatus.PLANNED, DateTime.now().minusMinutes(1), DateTime.now().plusMinutes(41))) {
      // Each mark lives 60 minutes, longer than any planned start in the window, so earlier rows
      // stay marked through this run.
      marks.set("PILOT_ACTIVITY_NEW:" + other.getId(), other.getId(), 60, TimeUnit.MINUTES);
    }
    // An activity id that a database made anew hands out again may still be marked notified in Redis.
    marks.delete("PILOT_ACTIVITY_NEW:" + activity.getId());
    PilotDevice device = PilotDevice.builder().userId(duty.getPilotId()).fcmKey("fcm-" + stamp).appBuildNumber(1).build();
    context.getBean(PilotDeviceRepository.class).save(device);
    fcmTemplate(PilotAppNotificationType.PILOT_ACTIVITY_NEW, "New trip ${vehicleNumber} at ${tripTime}");
    // The task is unlocked only after every fixture is saved, so the call below is not skipped by
    // a lock from an earlier run.
    unlock("sendNewActivityNotifications");

    context.getBean(Schedule.class).sendNewActivityNotifications();

    List<JsonNode> pushed = hosts.fcm.messages("fcm-" + stamp);
    // Exactly one message is expected. More than one would mean a row outside this test was pushed
    // to this key, or the same activity was pushed twice.
    assertEquals(1, pushed.size());
    assertEquals("PILOT_ACTIVITY_NEW", pushed.get(0).path("payload").path("type").asText());
    assertEquals(duty.getId().longValue(), pushed.get(0).path("payload").path("dutyId").asLong());
  }

  @Test
  public void dutyAboutToReportGetsAnIvrCallThatReportsBackToThePilotService() {
    long stamp = System.currentTimeMillis();
    User pilot = pilot(stamp);
    duty(pilot, DateTime.now().plusMinutes(10));
    unlock("scheduledIvrCall");

    context.getBean(Schedule.class).scheduledIvrCall();

    List<Map<String, Object>> calls = hosts.ivr.calls(pilot.getContactNo());
    assertEquals(1, calls.size());
    // The callback must point to the pilot service on the local services host, port 8201.
    // Otherwise the IVR answer could not report back.
    assertEquals("http://127.0.0.1:8201/pilot/handleivr/ivrcallback", calls.get(0).get("callbackUrl"));
  }

  @Test
  public void compassPushBooksGoodRecordsAndMarksRejectedOnesInvalid() {
    String booked = "PUSH-" + System.currentTimeMillis();
    // The rejected record differs from the booked one in its "-0" row-code suffix and its amount
    // of 0. Both share the entity type, so one push sends both.
    String rejected = booked + "-0";
    compassRecords(CompassEntityType.PILOT_MONTHLY_PAYOUT_EXPENSE, Collections.singletonList(booked), 1500);
    compassRecords(CompassEntityType.PILOT_MONTHLY_PAYOUT_EXPENSE, Collections.singletonList(rejected), 0);

    context.getBean(CompassIntegrationService.class)
        .pushExistingCompassData(Collections.singletonList(CompassEntityType.PILOT_MONTHLY_PAYOUT_EXPENSE));

    // The states are read per row code, so the two outcomes of a single push are checked
    // separately.
    Map<String, CompassAcknowledgementStatus> states = compassStates(CompassEntityType.PILOT_MONTHLY_PAYOUT_EXPENSE);
    assertEquals(CompassAcknowledgementStatus.SUCCESS, states.get(booked));
    assertEquals(CompassAcknowledgementStatus.INVALID, states.get(rejected));
  }

  /** No processor is registered for fastag deductions, so their delete records cannot be built. */
  @Test(expected = PrimeException.class)
  public void payoutDeleteFailsWhenItsRecordsCannotBeBuilt() {
    // The row code is stamped, so the saved record is this test's own. The same list is then
    // passed to the delete, which must throw PrimeException.
    List<String> rows = Collections.singletonList("FASTAG-" + System.currentTimeMillis());
    compassRecords(CompassEntityType.FASTAG_DEDUCTION, rows, 250);

    context.getBean(CompassIntegrationService.class)
        .generateCompassDataOnPayoutDelete(CompassEntityType.FASTAG_DEDUCTION, rows);
  }

  @Test
  public void statusCheckFindsRecordsBookedBehindAGatewayTimeout() {
    CompassEntityType type = CompassEntityType.PILOT_BONUS_PAYOUT_EXPENSE;
    long stamp = System.currentTimeMillis();
    List<String> rows = new ArrayList<>();
    // The loop runs from 0 to COMPASS_CALL_CAPACITY inclusive, so there is one record more than
    // the capacity. With a capacity of 100, for example, that is 101 records: STATUS-<stamp>-000
    // to STATUS-<stamp>-100.
    for (int i = 0; i <= TrackingHosts.COMPASS_CALL_CAPACITY; i++) {
      rows.add(String.format("STATUS-%d-%03d", stamp, i));
    }
    compassRecords(type, rows, 700);
    CompassIntegrationService service = context.getBean(CompassIntegrationService.class);
    // One call with more records than Compass's gateway takes: booked there, timed out here.
    service.pushExistingCompassData(Collections.singletonList(type));
    // Comparing the set of all states with a one-element set asserts that every record of the type
    // is FAILED, not just some of them.
    assertEquals(Collections.singleton(CompassAcknowledgementStatus.FAILED), new HashSet<>(compassStates(type).values()));

    // The status check asks Compass about FAILED records. Those it finds booked must turn SUCCESS,
    // and every one of them must.
    service.updateStatusForFailedFromCompass(Collections.singletonList(type));

    assertEquals(Collections.singleton(CompassAcknowledgementStatus.SUCCESS), new HashSet<>(compassStates(type).values()));
  }

  @Test
  public void dutyReportingEventBeforeTheCheckInWindowSchedulesTheAutoCheckIn() throws Exception {
    long stamp = System.currentTimeMillis();
    // Reporting two hours ahead puts the report before the 30-minute check-in window. The
    // confirmed timestamp must be saved before the event is sent, so that the event sees a
    // confirmed duty.
    PilotDuty duty = duty(pilot(stamp), DateTime.now().plusHours(2));
    duty.setReportingConfirmedTimestamp(DateTime.now());
    context.getBean(PilotDutyRepository.class).save(duty);
    Scheduler quartz = context.getBean(SchedulerFactoryBean.class).getScheduler();
    // The trigger is looked up under the pilot id in the group named after PilotAutoCheckInEvent.
    // The check-in must be scheduled under that exact key to be found.
    TriggerKey checkIn = TriggerKey.triggerKey(duty.getPilotId().toString(), PilotAutoCheckInEvent.class.getName());

    context.getBean(CommandExecutor.class)
        .command(new DutyReportingEvent(duty.getPilotId(), new NodeDto(duty.getReportingNodeId(), NodeType.PITSTOP)), true);

    // Reported before the check-in window (the last 30 minutes before the reporting time): the
    // check-in is scheduled for the window's start, as for a PilotAutoCheckInEvent.
    for (int i = 0; i < 60 && null == quartz.getTrigger(checkIn); i++) {
      Thread.sleep(500);
    }
    // The trigger should start at the window's start. With a report at now + 2 h, that is now + 1
    // h 30 min, taken from the duty's saved timestamp, not recomputed.
    assertEquals(duty.getExpectedReportTimestamp().minusMinutes(30).toDate(), quartz.getTrigger(checkIn).getStartTime());
  }

  @Test
  public void dutyReportingEventInTheCheckInWindowStartsTheDutyOfAPilotAtItsNode() throws Exception {
    long stamp = System.currentTimeMillis();
    // Reporting in 10 minutes falls inside the 30-minute window, so the event should check the
    // pilot in at once instead of scheduling it.
    PilotDuty duty = duty(pilot(stamp), DateTime.now().plusMinutes(10));
    duty.setReportingConfirmedTimestamp(DateTime.now());
    context.getBean(PilotDutyRepository.class).save(duty);
    // The GPS services' node detection sees the pilot come into the duty's pitstop 5 minutes ago.
    gps("/nodes", "[{\"nodeType\": \"PITSTOP\", \"nodeId\": " + duty.getReportingNodeId()
        + ", \"latitude\": 28.6, \"longitude\": 77.2}]");
    // The two points are 30 minutes old (1,800,000 ms), at latitude 28.7, and 5 minutes old
    // (300,000 ms), about 0.0001 degree from the pitstop at 28.6, 77.2. Only the later point is at
    // the node.
    gps("/sources/DORTAVIK_PILOT:" + duty.getPilotId() + "/points", "[{\"latitude\": 28.7, \"longitude\": 77.2, "
        + "\"timestamp\": " + (stamp - 1_800_000) + "}, {\"latitude\": 28.6001, \"longitude\": 77.2001, "
        + "\"timestamp\": " + (stamp - 300_000) + "}]");

    context.getBean(CommandExecutor.class)
        .command(new DutyReportingEvent(duty.getPilotId(), new NodeDto(duty.getReportingNodeId(), NodeType.PITSTOP)), true);

    // Checked in as the auto check-in does: the duty is started.
    JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
    String state = null;
    // The duty state is read with plain SQL, bypassing the repository, and compared as the string
    // IN_PROGRESS. A null row state simply keeps the loop polling.
    for (int i = 0; i < 60 && !"IN_PROGRESS".equals(state); i++) {
      Thread.sleep(500);
      state = jdbc.queryForObject("select duty_state from pilot_duty where id = ?", String.class, duty.getId());
    }
    assertEquals("IN_PROGRESS", state);
  }

  /** A pilot whose home is a pitstop of its own, with the stamp as the pitstop's id. */
  private User pilot(long stamp) {
    // The hub's id is the stamp, so two pilots made in the same millisecond would collide on the
    // hub's primary key.
    Hub hub = new Hub();
    hub.setId(stamp);
    hub.setCode("HUB-" + stamp);
    hub.setLatitude(28.6);
    hub.setLongitude(77.2);
    hub.setIsActive(true);
    hub.setHubAvailable(true);
    context.getBean(HubRepository.class).save(hub);
    // The contact number is 7,000,000,000 plus the stamp modulo 10^9. It always has 10 digits,
    // between 7000000000 and 7999999999, and the IVR test looks calls up by it.
    return context.getBean(UserRepository.class).save(User.builder().firstName("Pilot " + stamp).empCode("EMP-" + stamp)
        .contactNo(String.valueOf(7000000000L + stamp % 1000000000L)).role(UserRole.PILOT.getValue())
        .currentLocation(hub.getCode()).isActive(true).isPrimaryPilot(false).build());
  }

  /** A planned, unconfirmed duty of the pilot at its home pitstop. */
  private PilotDuty duty(User pilot, DateTime expectedReport) {
    // The hub is found again by the pilot's current location, which pilot() set to the hub's code.
    // So a pilot not made by pilot() needs a hub with that code.
    long hubId = context.getBean(HubRepository.class).findByCode(pilot.getCurrentLocation()).getId();
    return context.getBean(PilotDutyRepository.class).save(PilotDuty.builder().pilotId(pilot.getId())
        .expectedReportTimestamp(expectedReport).reportingNodeId(hubId).reportingNodeType(NodeType.PITSTOP)
        .dutyState(PilotDutyState.PLANNED).build());
  }

  /** Registers JSON at the GPS services stand-in (nodes, a source's points). */
  private void gps(String path, String json) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    new RestTemplate().put(hosts.gps.getUrl() + path, new HttpEntity<>(json, headers));
  }

  private void unlock(String task) {
    // A lock left by an earlier run would skip this run.
    context.getBean(JdbcTemplate.class)
        .update("update shedlock set lock_until = now() - interval 1 second where name = ?", task);
  }

  /**
   * Each record carries an amount, a fixed cost centre and the current year-month as its period,
   * built through getNewCompassRequest with the type's entity code.
   */
  private void compassRecords(CompassEntityType type, List<String> rowCodes, int amount) {
    List<CompassRequest> requests = new ArrayList<>();
    for (String rowCode : rowCodes) {
      Map<String, Object> values = new HashMap<>();
      values.put("amount", amount);
      values.put("costCentre", "HUB-DEL");
      values.put("period", YearMonth.now().toString());
      requests.add(CompassRequest.getNewCompassRequest(type.getEntityCode(), rowCode, values));
    }
    context.getBean(CompassRequestRepository.class).saveAll(requests);
  }

  private Map<String, CompassAcknowledgementStatus> compassStates(CompassEntityType type) {
    // All CompassRequest rows are loaded and filtered in memory by entity code. Collectors.toMap
    // throws if two rows share a row code, which the stamped codes avoid.
    return context.getBean(CompassRequestRepository.class).findAll().stream()
        .filter(r -> type.getEntityCode().equals(r.getEntityCode()))
        .collect(Collectors.toMap(CompassRequest::getEntityRowCode, CompassRequest::getStatus));
  }
}
