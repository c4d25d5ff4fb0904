/*
 * Runs pilot-app and panel services against the Spring context and database that LocalContextBase
 * supplies through context and jdbc(). Row helpers write straight to tables and take unique codes
 * from one shared counter, so rows from earlier runs or other tests never match a test's lookups.
 * Each test builds its rows, calls one or more service beans, and checks the return value or the
 * rows the service wrote. The nested Payout class builds a whole monthly payout chain in its
 * constructor, and two tests start from it.
 */
package com.dortavik.prime.tracking.pilot.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.dto.app.OneTimePasswordDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.UserDTO;
import com.dortavik.prime.tracking.pilot.common.dto.handover.BaseHandoverDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationValueDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.PilotNotificationWrapper;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutSummaryDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassAcknowledgementStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassEntityType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.exception.app.LoginException;
import com.dortavik.prime.tracking.pilot.common.model.mongo.CompassRequest;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotMileageData;
import com.dortavik.prime.tracking.pilot.common.repository.mongo.CompassRequestRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotDutyRepository;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotMileageDataService;
import com.dortavik.prime.tracking.pilot.common.service.UserProfileService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.AuthenticationService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppLoginService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.handover.VehicleAssetHandOverValidatorServiceV2;
import com.dortavik.prime.tracking.pilot.common.service.payout.CompassIntegrationService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.MonthlyTransactionFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

/**
 * Jobs on the context AppConfig builds: pilot app login and logout, notification texts, handover
 * validation, a duty action from the system, the mileage update, the payout lists, the compass
 * records and a pilot's profile. Each test makes its own rows.
 */
public class PilotLoginNotificationsPayoutsLocalTest extends LocalContextBase {

  /**
   * Seeded with the clock so a new run starts above the values an earlier run left in the same
   * database; next() only ever increments it.
   */
  private static long unique = System.currentTimeMillis();

  /**
   * Synchronized so that two callers never get the same value.
   */
  private static synchronized long next() {
    return ++unique;
  }

  /** An active, non-primary pilot (role 2, as the pilot queries read it). */
  private static long pilot(String firstName) {
    // Passes a null hub, which leaves current_location null.
    return pilot(firstName, null);
  }

  /**
   * Inserts a User row whose emp_code and contact number both come from a fresh counter value, so
   * each call makes a pilot that no other row can match, and returns the generated id.
   */
  private static long pilot(String firstName, String hubCode) {
    long n = next();
    Map<String, Object> row = new HashMap<>();
    row.put("first_name", firstName);
    row.put("emp_code", "H21-" + n);
    // Drops the first four digits of the counter; with a 13-digit value such as 1616161616161 this
    // gives "7" + "161616161" = "7161616161", a ten-digit number.
    row.put("contact_no", "7" + String.valueOf(n).substring(4));
    row.put("designation", "Driver");
    row.put("role", 2);
    row.put("is_active", true);
    row.put("is_primary_pilot", false);
    row.put("current_location", hubCode);
    return new SimpleJdbcInsert(jdbc()).withTableName("User").usingGeneratedKeyColumns("id")
        .executeAndReturnKey(row).longValue();
  }

  /** An active hub; its code. */
  private static String hub() {
    // The counter value serves as both the explicit id and the code's suffix, so the returned code
    // points to exactly this row.
    long id = next();
    jdbc().update("insert into Hub (id, hub_code, is_active, hub_available) values (?, ?, 1, 1)",
        id, "H21HUB" + id);
    return "H21HUB" + id;
  }

  /** A row with the audit columns every entity table has. */
  private static long insert(String table, Object... columnsAndValues) {
    // Arguments alternate column name and value; an odd count fails on the missing value.
    Map<String, Object> row = new HashMap<>();
    for (int i = 0; i < columnsAndValues.length; i += 2) {
      row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
    }
    // putIfAbsent keeps any audit value the caller gave, as Payout does for
    // last_updated_timestamp.
    row.putIfAbsent("created_timestamp", System.currentTimeMillis());
    row.putIfAbsent("last_updated_timestamp", System.currentTimeMillis());
    row.putIfAbsent("is_active", true);
    return new SimpleJdbcInsert(jdbc()).withTableName(table).usingGeneratedKeyColumns("id")
        .executeAndReturnKey(row).longValue();
  }

  /** An active English template of the type, unless one is there already. */
  private static void template(PilotAppNotificationType type, String text) {
    // If an active English template of the type already exists, it is kept and the given text is
    // not stored, so a test's text only applies when the table lacks one.
    if (0 == jdbc().queryForObject("select count(*) from pilot_app_notification_template "
        + "where notification_type = ? and language = 'ENGLISH' and is_active = 1", Integer.class,
        type.name())) {
      jdbc().update("insert into pilot_app_notification_template (notification_type, language, "
          + "sms_template, push_notification_template, enable_sms, enable_fcm, is_active, "
          + "created_timestamp, last_updated_timestamp) values (?, 'ENGLISH', ?, ?, 1, 0, 1, ?, ?)",
          type.name(), text, text, System.currentTimeMillis(), System.currentTimeMillis());
    }
  }

  /** The text of the latest notification saved whose text holds the marker. */
  private static String notificationFor(String marker) {
    // The marker is a unique vehicle number, and ordering by id descending picks the newest match
    // if one were saved more than once.
    return jdbc().queryForObject(
        "select content from notification_template where content like ? order by id desc limit 1",
        String.class, "%" + marker + "%");
  }

  @Test
  public void pilotLogsInWithOtpAndLogsOut() throws Exception {
    long pilotId = pilot("Login");
    String contactNo = jdbc().queryForObject("select contact_no from User where id = ?",
        String.class, pilotId);
    PilotAppLoginService login = context.getBean(PilotAppLoginService.class);
    AuthenticationService authentication = context.getBean(AuthenticationService.class);

    // Generates an OTP for the pilot's contact number, and the resend must hand back the same key.
    OneTimePasswordDTO otp = login.generateOTP(contactNo, false, "en", null);
    assertEquals(otp.getOtpKey(), login.resendOTP(otp.getOtpKey(), false, "en").getOtpKey());
    // Copies the stored OTP value into the DTO so validation gets the correct code.
    otp.setOtpValue(authentication.findByOtpKey(otp.getOtpKey()).getOtpValue());
    UserDTO user = login.validateUserOTP(otp);
    assertEquals(Long.valueOf(pilotId), user.getId());
    // The access token returned at login must resolve to the same pilot through the cache.
    assertEquals(Long.valueOf(pilotId),
        authentication.getUserByAccessTokenFromCache(user.getAccessToken()).getId());

    login.logoutUser(user.getAccessToken());

    // After logout the token no longer resolves.
    assertNull(authentication.getUserByAccessTokenFromCache(user.getAccessToken()));
  }

  @Test
  public void mistypedOtpIsCountedAgainstIt() throws Exception {
    long pilotId = pilot("Mistyped");
    String contactNo = jdbc().queryForObject("select contact_no from User where id = ?",
        String.class, pilotId);
    PilotAppLoginService login = context.getBean(PilotAppLoginService.class);
    AuthenticationService authentication = context.getBean(AuthenticationService.class);
    OneTimePasswordDTO otp = login.generateOTP(contactNo, false, "en", null);
    String sent = authentication.findByOtpKey(otp.getOtpKey()).getOtpValue();
    // Picks a code that differs from the stored one: if the stored value is "1111", the test sends
    // "2222".
    otp.setOtpValue("1111".equals(sent) ? "2222" : "1111");

    try {
      login.validateUserOTP(otp);
      fail("a mistyped OTP logged the pilot in");
    } catch (LoginException expected) {
      // the app shows the error and the pilot tries again
    }

    // One failed validation leaves the stored count at exactly 1.
    assertEquals(Integer.valueOf(1),
        authentication.findByOtpKey(otp.getOtpKey()).getWrongAttemptCount());
  }

  @Test
  public void customNotificationRendersTheValuesAndReachesThePilot() {
    long pilotId = pilot("Lite");
    template(PilotAppNotificationType.VEHICLE_IDLING, "Vehicle ${vehicleNumber} is on hold");
    String vehicle = "H21LITE" + next();
    // Binds the template's vehicleNumber placeholder to a value unique to this test.
    Map<String, NotificationValueDto> values =
        Collections.singletonMap("vehicleNumber", new NotificationValueDto(vehicle, "red"));

    assertTrue(context.getBean(PilotAppNotificationService.class).sendCustomNotificationLite(
        pilotId, values, PilotAppNotificationType.VEHICLE_IDLING.name()));

    // The saved text shows the placeholder replaced by the vehicle value.
    assertEquals("Vehicle " + vehicle + " is on hold", notificationFor(vehicle));
    // Finds the recipient group through the event that links the saved text to a group, and reads
    // the SQL the group stores.
    String groupSql = jdbc().queryForObject("select g.sql_logic from notification_group g join "
        + "notification_events e on e.group_id = g.id join notification_template t on "
        + "t.id = e.notification_template_id where t.content like ?", String.class,
        "%" + vehicle + "%");
    // Swapping User.* for User.id makes the group's own query return ids, and it must select this
    // pilot alone.
    assertEquals(Collections.singletonList(pilotId),
        jdbc().queryForList(groupSql.replace("User.*", "User.id"), Long.class));
  }

  @Test
  public void expenseRejectionNotificationReadsItsPayload() {
    long pilotId = pilot("Expense");
    template(PilotAppNotificationType.EXPENSE_REJECTION,
        "${expenseName} of Rs ${amount} for ${vehicleNumber} rejected");
    String vehicle = "H21EXP" + next();
    Map<String, Object> payload = new HashMap<>();
    // A Double, so it renders as 450.0 in the text below.
    payload.put("amount", 450.0);
    payload.put("expenseName", "Toll");
    payload.put("vehicleNumber", vehicle);

    context.getBean(PilotAppNotificationService.class).sendCustomNotifications(pilotId,
        new PilotNotificationWrapper<>(PilotAppNotificationType.EXPENSE_REJECTION, payload));

    assertEquals("Toll of Rs 450.0 for " + vehicle + " rejected", notificationFor(vehicle));
  }

  @Test
  public void handoverToTheSameUserIsRejected() {
    UserService users = context.getBean(UserService.class);
    VehicleAssetHandOverValidatorServiceV2 validator =
        context.getBean(VehicleAssetHandOverValidatorServiceV2.class);
    long from = pilot("From");
    long to = pilot("To");

    // Different users on the two sides pass and return a non-null result.
    assertNotNull(validator.validateCreateHandoverRequest(
        new BaseHandoverDto(null, users.getUserDto(from), users.getUserDto(to), "H21VEH")));
    try {
      validator.validateCreateHandoverRequest(
          new BaseHandoverDto(null, users.getUserDto(from), users.getUserDto(from), "H21VEH"));
      fail("a handover from a user to the same user passed");
    } catch (IllegalArgumentException expected) {
      // The same user on both sides is rejected, and the message is compared verbatim.
      assertEquals("From user does't have handover of this vehicle", expected.getMessage());
    }
  }

  @Test
  public void systemAcceptsADutyAndLogsTheAction() throws Exception {
    // Both users sit at the hub; the second is passed to the action as the user who acts for the
    // pilot.
    String hub = hub();
    long pilotId = pilot("Duty", hub);
    long pseId = pilot("Pse", hub);
    // A planned duty, due in four hours, that reports at the hub; the node id comes from looking
    // the hub up by its code.
    PilotDuty duty = PilotDuty.builder().pilotId(pilotId).dutyState(PilotDutyState.PLANNED)
        .expectedReportTimestamp(DateTime.now().plusHours(4))
        .reportingNodeId(context.getBean(HubService.class).findByHubCode(hub).getId())
        .reportingNodeType(NodeType.PITSTOP).build();
    duty = context.getBean(PilotDutyRepository.class).save(duty);
    DateTime acceptedAt = DateTime.now();

    // Accepts the duty through the system path, stamping acceptedAt.
    context.getBean(DutyActionService.class).updatePilotActionFromSystem(duty.getId(), null, null,
        PilotDutyActionType.DUTY_ACCEPT, acceptedAt, HistoryTriggerSource.SYSTEM, null, null,
        false, pseId, "H21", "accepted for the pilot");

    PilotDuty accepted = context.getBean(PilotDutyRepository.class).findById(duty.getId()).get();
    assertTrue(accepted.getIsConfirmed());
    // The duty is marked confirmed, and its confirmed timestamp equals acceptedAt to the
    // millisecond.
    assertEquals(acceptedAt.getMillis(), accepted.getReportingConfirmedTimestamp().getMillis());
    // The action is also logged against the duty.
    assertEquals("DUTY_ACCEPT", jdbc().queryForObject(
        "select action_type from pse_action_log where pilot_duty_id = ?", String.class,
        duty.getId()));
  }

  @Test
  public void profileOfAPilotWithOnlyALastNameShowsIt() {
    // A pilot with no first name; the last name is set afterwards.
    long pilotId = pilot(null);
    jdbc().update("update User set last_name = ? where id = ?", "Yadav", pilotId);

    assertEquals("Yadav", context.getBean(UserProfileService.class)
        .fetchProfileWithUserId(pilotId, false, null).getLastName());
  }

  @Test
  public void mileageIsWeightedByTheDistanceTheMileageWasMeasuredOver() {
    // Only a counter value, with no User row; it keys the trip rows and the mileage lookup.
    long pilotId = next();
    String vehicleType = "H21_TYPE_" + pilotId;
    long activityId = next();
    // Links the activity of the trips to a vehicle type unique to this test.
    insert("pilot_activity_extended", "pilot_activity_id", activityId, "vehicle_type", vehicleType);
    // As the trip history writes them: the historical distance of every driving leg, the measured
    // distance and mileage of the legs the fuel source covered.
    trip(pilotId, activityId, null, 300.0, 3.0);
    trip(pilotId, activityId, 150.0, 100.0, 4.0);
    trip(pilotId, activityId, 50.0, null, 5.0);

    PilotMileageData data = context.getBean(PilotMileageDataService.class)
        .updatePilotMileageData(pilotId, vehicleType);

    // Only the two legs that have both an actual distance and a mileage count, weighted by that
    // distance: (300 × 3 + 100 × 4) / (300 + 100) = 1300 / 400 = 3.25. The third leg has no actual
    // distance and drops out, and the first leg's null distance does not matter.
    assertEquals(3.25, data.getAvgMileage(), 1e-9);
  }

  private static void trip(long pilotId, long activityId, Double distance, Double actualDistance,
      Double mileage) {
    // A driving leg with zero points; null arguments are stored as null columns.
    insert("pilot_trip_history", "pilot_id", pilotId, "activity_id", activityId,
        "transaction_type", "ON_TRIP_DRIVING", "credit_points", 0, "debit_points", 0,
        "distance", distance, "actual_distance", actualDistance, "mileage", mileage);
  }

  /** The pilot's monthly payout of March 2021 (IST), with 14 pay days; ids of the pilot's rows. */
  private static final class Payout {
    /**
     * Field initialisers run in declaration order before the constructor body, so the pilot,
     * period and payout exist before the transaction refers to them.
     */
    final long pilotId = pilot("Payout");
    /**
     * The period runs from 1 March 00:00 IST to the last millisecond before 1 April.
     */
    final long periodId = insert("pilot_payout_period", "start_timestamp", MARCH.getMillis(),
        "end_timestamp", MARCH.plusMonths(1).minusMillis(1).getMillis());
    final long payoutId = insert("pilot_payout", "pilot_id", pilotId, "period_id", periodId,
        "payout_type", "MONTHLY_PAYOUT", "total_amount", 9000.0,
        "start_timestamp", MARCH.getMillis(),
        "end_timestamp", MARCH.plusMonths(1).minusMillis(1).getMillis());
    final long transactionId;

    Payout(long transactionUpdatedAt) {
      // A processed transaction for the full 9000, with its processed and last-updated times both
      // set to the argument, which the compass test uses to pick a time window.
      transactionId = insert("pilot_payout_transaction", "pilot_payout_id", payoutId,
          "pilot_id", pilotId, "transaction_type", "MONTHLY_TRANSACTION_1", "status", "PROCESSED",
          "total_amount", 9000.0, "processed_timestamp", transactionUpdatedAt,
          "last_updated_timestamp", transactionUpdatedAt);
      // A single basic salary component carries the whole 9000.
      insert("pilot_payout_component", "pilot_payout_id", payoutId,
          "pilot_payout_transaction_id", transactionId, "component_category", "BASIC_EARNING",
          "component_name", "BASIC_SALARY", "amount", 9000.0);
      // Pay days are stored in milliseconds: 14 × DAY is what the lists render as "14 days".
      insert("pilot_payout_metrics", "pilot_id", pilotId, "period_id", periodId,
          "sub_period_type", "SUB_PERIOD_1", "total_pay_days_in_millis", 14 * DAY,
          "total_max_period_days_in_millis", 31 * DAY, "total_on_leave_time", 0L,
          "total_absent_time", 0L, "total_in_active_time", 0L, "total_duties", 3,
          "total_trips", 5, "leaves_allowed", 2, "max_days_in_month", 31);
    }

    String empCode() {
      return jdbc().queryForObject("select emp_code from User where id = ?", String.class,
          pilotId);
    }
  }

  /**
   * 86,400,000 milliseconds.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;
  private static final DateTime MARCH = new DateTime(2021, 3, 1, 0, 0, ChronosConstants.IST);

  @Test
  public void payoutListsShowThePayDays() throws Exception {
    Payout payout = new Payout(System.currentTimeMillis());
    // Filtering by the pilot's emp code narrows the lists to this test's payout.
    MonthlyTransactionFilter filter = MonthlyTransactionFilter.childBuilder()
        .payoutType(PilotPayoutType.MONTHLY_PAYOUT).payoutPeriodId(payout.periodId)
        .transactionType(PilotPayoutTransactionType.MONTHLY_TRANSACTION_1)
        .partialPilotCode(payout.empCode()).build();

    // The first row of the page starting at 0.
    PilotPayoutDto payoutRow = (PilotPayoutDto) context.getBean(PilotPayoutService.class)
        .getPilotPayouts(filter, 0, null, null).getObjects().iterator().next();
    assertEquals("14 days", payoutRow.getPayDays());
    PilotPayoutDto transactionRow = (PilotPayoutDto) context
        .getBean(PilotPayoutTransactionService.class)
        .getPilotPayoutTransactions(filter, 0, null, null).getObjects().iterator().next();
    assertEquals("14 days", transactionRow.getPayDays());
    // Summarises the one payout for the same transaction type, payout type and period.
    PilotPayoutSummaryDto summary = context.getBean(PilotPayoutTransactionService.class)
        .calculateSummary(Collections.singletonList(payout.payoutId),
            PilotPayoutTransactionType.MONTHLY_TRANSACTION_1, PilotPayoutType.MONTHLY_PAYOUT,
            payout.periodId);
    // The single 9000 component gives a total of 9000 across exactly one pilot.
    assertEquals(Integer.valueOf(9000), summary.getTotalPayoutAmount());
    assertEquals(Integer.valueOf(1), summary.getTotalPilots());
  }

  @Test
  public void compassRecordsAreGeneratedForTheUpdatedTransactionsAndBooked() {
    // A window of its own in the past: only this test's transaction was updated in it.
    long updatedAt = MARCH.minusYears(5).plusMillis((int) (next() % 1000000000L)).getMillis();
    Payout payout = new Payout(updatedAt);
    CompassIntegrationService compass = context.getBean(CompassIntegrationService.class);

    // A window 1 ms either side of updatedAt must produce exactly one record.
    Long generated = compass.generateCompassData(
        new DateTime(updatedAt - 1), new DateTime(updatedAt + 1),
        CompassEntityType.PILOT_MONTHLY_PAYOUT_EXPENSE);
    // Records are keyed by the transaction id as text.
    List<String> rowCodes = Collections.singletonList(String.valueOf(payout.transactionId));
    compass.pushExistingCompassData(CompassEntityType.PILOT_MONTHLY_PAYOUT_EXPENSE, rowCodes);

    assertEquals(Long.valueOf(1), generated);
    List<CompassRequest> records = context.getBean(CompassRequestRepository.class)
        .findByEntityCodeAndEntityRowCodeInAndIsActiveIsTrue("PILOT_MONTHLY_PAYOUT_EXPENSE", rowCodes);
    assertEquals(1, records.size());
    // After the push, the single active record for that row code has a SUCCESS status.
    assertEquals(CompassAcknowledgementStatus.SUCCESS, records.get(0).getStatus());
  }
}
