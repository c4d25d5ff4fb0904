package com.dortavik.prime.tracking.pilot.common.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.dto.FoPilotTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.enums.ChangeoverStatType;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.exception.notification.SQLSyntaxException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotChangeoverHistoricalStat;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationGroup;
import com.dortavik.prime.tracking.pilot.common.model.mysql.wallet.AccountTransaction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.wallet.custom.CustomAccountTransaction;
import com.dortavik.prime.tracking.pilot.common.pojo.notification.LogicNode;
import com.dortavik.prime.tracking.pilot.common.scheduler.Schedule;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ChangeoverHistoricalStatService;
import com.dortavik.prime.tracking.pilot.common.service.accountant.dto.AccountTransferRequestDto;
import com.dortavik.prime.tracking.pilot.common.service.accountant.enums.ClientEnum;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.TransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.accountant.service.AccountTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationGroupService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutSlipGeneratorService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.FoPilotTrackingService;
import com.google.gson.Gson;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * Jobs of the context AppConfig builds: a payslip PDF on the S3 stand-in, an invalid
 * notification-group query and the size of a group by a pilot's name, a pilot's wallet statement and search, the changeover stats and a
 * native query that names the schema. Each test makes its own rows.
 */
public class PayslipWalletChangeoverLocalTest extends LocalContextBase {

  /**
   * Milliseconds in a day; the payout covers the 30 days up to now.
   */
  private static final long DAY = 24 * 3600 * 1000L;

  @Test
  public void payslipPdfIsStoredOnTheS3StandIn() throws Exception {
    long now = System.currentTimeMillis();
    // Payout with one phase-1 transaction in status NEW and a single basic-salary component of
    // 12000, equal to the payout's total.
    long pilotId = insert("User", row("first_name", "Payslip", "emp_code", "PS-" + now, "role", UserRole.PILOT.getValue()));
    long periodId = now;
    long payoutId = insert("pilot_payout", audited("pilot_id", pilotId, "period_id", periodId,
        "payout_type", "MONTHLY_PAYOUT", "total_amount", 12000.0, "start_timestamp", now - 30 * DAY,
        "end_timestamp", now));
    insert("pilot_payout_transaction", audited("pilot_payout_id", payoutId, "pilot_id", pilotId,
        "total_amount", 12000.0, "transaction_type", "MONTHLY_TRANSACTION_1", "status", "NEW"));
    insert("pilot_payout_component", audited("pilot_payout_id", payoutId, "amount", 12000.0,
        "component_category", "BASIC_EARNING", "component_name", "BASIC_SALARY"));

    context.getBean(PilotPayoutSlipGeneratorService.class).generatePayslip(
        Collections.singletonList(payoutId), periodId, PilotPayoutTransactionType.MONTHLY_TRANSACTION_1);

    // poll keeps waiting, up to 30 s, while payslip_url is null or empty.
    String url = poll(() -> jdbc().queryForObject(
        "select payslip_url from pilot_payout where id = ?", String.class, payoutId));
    assertTrue(url, url.startsWith(hosts.s3.getUrl() + "/pilot-payout/" + payoutId + "/"));
    // The first four bytes of the stored file must be %PDF, the header that PDF files start with.
    byte[] head = new byte[4];
    try (InputStream in = new URL(url).openStream()) {
      assertEquals(4, in.read(head));
    }
    assertArrayEquals("%PDF".getBytes(), head);
  }

  @Test(expected = SQLSyntaxException.class)
  public void invalidNotificationGroupQueryRaisesTheSyntaxError() {
    // The stored sql_logic ends right after from, so running it must fail, and the test passes
    // only if getNotificationGroupSize raises SQLSyntaxException.
    long groupId = insert("notification_group",
        audited("group_name", "invalid-" + System.currentTimeMillis(), "sql_logic", "select * from"));

    context.getBean(NotificationGroupService.class).getNotificationGroupSize(groupId);
  }

  @Test
  public void notificationGroupByNameCountsThePilotWhoseNameHasAQuote() throws Exception {
    // The name carries an apostrophe and must still match the group's condition; the timestamp
    // keeps it unique, so exactly one pilot is counted.
    String name = "O'Neil " + System.currentTimeMillis();
    insert("User", row("first_name", name, "emp_code", "NG-" + System.currentTimeMillis(),
        "role", UserRole.PILOT.getValue(), "is_active", true, "is_primary_pilot", false));
    // Maps the keyword first_name to User.first_name for PILOT groups only when no such mapping
    // exists, so reruns add no duplicate.
    if (0 == jdbc().queryForObject("select count(*) from notification_group_keyword_mapping where "
        + "keyword = 'first_name' and group_type = 'PILOT'", Integer.class)) {
      insert("notification_group_keyword_mapping",
          row("keyword", "first_name", "field_map", "User.first_name", "group_type", "PILOT"));
    }
    NotificationGroup group = new NotificationGroup();
    group.setGroupName("name-" + System.currentTimeMillis());
    // Condition tree $eq(@first_name, name): the left node names the keyword mapped above and the
    // right node holds the literal name.
    group.setConditionsJson(new Gson().toJson(LogicNode.builder().value("$eq")
        .leftNode(LogicNode.builder().value("@first_name").build())
        .rightNode(LogicNode.builder().value(name).build()).build()));
    NotificationGroupService groups = context.getBean(NotificationGroupService.class);

    // The group is saved first so that it has an id, then its size is counted.
    assertEquals(Integer.valueOf(1),
        groups.getNotificationGroupSize(groups.saveNotificationGroup(group).getId()));
  }

  @Test
  public void walletStatementListsOnlyThePilotsOwnTransfers() {
    String pilot = String.valueOf(System.currentTimeMillis());
    // The second refId is the first with a 1 appended, e.g. 42 and 421, so a prefix match would
    // show it too; each refId also gets its own transaction number.
    String transfer = transferToSecurityDeposit(pilot, 100);
    transferToSecurityDeposit(pilot + "1", 200);

    Collection<?> statement = context.getBean(AccountTransactionService.class)
        .getStatement(ClientEnum.PILOT_SECURITY_DEPOSIT, pilot, 0).getObjects();

    // Only the pilot's own transaction number may appear on page 0 of the statement.
    assertEquals(Collections.singletonList(transfer), statement.stream()
        .map(t -> ((AccountTransaction) t).getTransactionNumber()).collect(Collectors.toList()));
  }

  @Test
  public void walletSearchFindsThePilotsTransfer() {
    long pilot = System.currentTimeMillis();
    String transfer = transferToSecurityDeposit(String.valueOf(pilot), 100);
    transferToSecurityDeposit(pilot + "1", 200);
    // Window of an hour on either side of now, the pilot's id and the security-deposit client,
    // with the other two criteria left null.
    TransactionFilter filter = new TransactionFilter(DateTime.now().minusHours(1),
        DateTime.now().plusHours(1), null, Collections.singletonList(pilot), null,
        Collections.singletonList(ClientEnum.PILOT_SECURITY_DEPOSIT));

    Collection<?> found = context.getBean(AccountTransactionService.class)
        .getPaginatedResult(filter, 0).getObjects();

    assertEquals(Collections.singletonList(transfer), found.stream()
        .map(t -> ((CustomAccountTransaction) t).getTransactionNumber()).collect(Collectors.toList()));
  }

  @Test
  public void changeoverStatsCountThePilotsOnDutyPerWeekday() {
    long now = System.currentTimeMillis();
    String hubCode = "CS-" + now;
    jdbc().update("insert into Hub (id, hub_code, latitude, longitude, is_active, hub_available)"
        + " values (?, ?, 19.0, 72.8, 1, 1)", now, hubCode);
    // Report time is 10:00 ten days ago in the JVM's zone; both duties report then and complete
    // six hours later.
    DateTime report = DateTime.now().minusDays(10).withTimeAtStartOfDay().plusHours(10);
    for (int i = 0; i < 2; i++) {
      // Two pilots placed at the hub by its code, each with one duty reporting at the hub's id as
      // a PITSTOP.
      long pilotId = insert("User", row("first_name", "Changeover", "emp_code", hubCode + "-" + i,
          "role", UserRole.PILOT.getValue(), "current_location", hubCode, "is_active", true));
      insert("pilot_duty", audited("pilot_id", pilotId, "reporting_node_id", now,
          "reporting_node_type", "PITSTOP", "expected_report_time", report.getMillis(),
          "actual_report_time", report.getMillis(),
          "actual_completion_time", report.plusHours(6).getMillis()));
    }
    // Same shedlock reset as the other job tests, here for the changeover job.
    jdbc().update("update shedlock set lock_until = now() - interval 1 second where name = ?",
        "generateChangeoverHistoricalStats");

    context.getBean(Schedule.class).generateChangeoverHistoricalStats();

    // Looked up by the hub node, the TRIP type and the report's weekday in IST, which can differ
    // from the weekday in the JVM's zone; two pilots give a count of 2.
    PilotChangeoverHistoricalStat stat = context.getBean(ChangeoverHistoricalStatService.class)
        .getStat(new NodeDto(now, NodeType.PITSTOP), ChangeoverStatType.TRIP,
            report.withZone(ChronosConstants.IST).getDayOfWeek());
    assertEquals(Long.valueOf(2), stat.getCount());
  }

  @Test
  public void latestActivityQueryNamesTheSchema() {
    long dutyId = System.currentTimeMillis();
    long now = System.currentTimeMillis();
    // Two completed activities of the duty, started two hours and one hour ago; only the later
    // one's id may come back.
    insert("pilot_activity", activity(dutyId, now - 7200000));
    long latest = insert("pilot_activity", activity(dutyId, now - 3600000));

    List<PilotActivity> activities = context.getBean(ActivityService.class)
        .getLatestPilotActivityForDutiesAndStatus(Collections.singletonList(dutyId), "COMPLETED");

    assertEquals(Collections.singletonList(latest),
        activities.stream().map(PilotActivity::getId).collect(Collectors.toList()));
  }

  /**
   * Books the amount from the pilot payout account into the pilot security deposit, with the pilot
   * as refId and TXN-<refId> as the transaction number, which it returns for the assertions.
   */
  private static String transferToSecurityDeposit(String pilot, int amount) {
    AccountTransferRequestDto request = new AccountTransferRequestDto();
    request.setRefId(pilot);
    request.setTransactionNumber("TXN-" + pilot);
    request.setAmount(BigDecimal.valueOf(amount));
    request.setDebitClient(ClientEnum.PILOT_PAYOUT_ACCOUNT);
    request.setCreditClient(ClientEnum.PILOT_SECURITY_DEPOSIT);
    context.getBean(AccountTransactionService.class).initiateAccountTransaction(request);
    return request.getTransactionNumber();
  }

  private static Map<String, Object> activity(long dutyId, long startTime) {
    // A completed, unverified activity row with only the duty id and start time set; it carries no
    // pilot or nodes.
    return audited("pilot_duty_id", dutyId, "actual_start_time", startTime, "activity_status",
        "COMPLETED", "is_placement_dry_run", false, "is_verified", false, "record_version_number", 0);
  }
}
