/*
 * Checks three screens on rows that each test inserts itself: the pilots listed at a client
 * warehouse for a hub, the accepted-notice report and the pilot's security deposit transactions.
 * The hub test builds its hub, pilots, duties, activities and plans with static helpers from
 * VehicleEtaGpsHostsLocalTest, and the other two tests insert rows with the insert, row and
 * audited helpers of the base class. Each test then asserts one projected field of the service's
 * result.
 */
package com.dortavik.prime.tracking.pilot.common.app;

import static org.junit.Assert.assertEquals;

import com.dortavik.prime.tracking.pilot.common.dto.NoticeAcceptanceDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotDto;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.service.NoticeAcceptanceService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAvailabilityService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PilotSecurityDebitDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppInputDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppSecurityDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.SecurityDebitReason;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutAppService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PilotSecurityTransactionService;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The panel's and the pilot app's screens that answered wrongly on good rows: the hub tab of pilots
 * at a client warehouse, the notice acceptance report and the security deposit screen. Each test
 * makes its own rows.
 */
public class PilotPanelScreensLocalTest extends LocalContextBase {

  @Test
  public void hubTabListsThePilotWhoseLastActivityEndedAtAClientWarehouse() {
    // Ids land at 7,000,000,000 plus a value below one billion, so each run gets its own hub id,
    // and hubId + 1 serves as the client warehouse id.
    long n = System.nanoTime() % 1_000_000_000L;
    long hubId = 7_000_000_000L + n;
    // The arrival time is 30 minutes ago, the duties start 2 hours before it, and each trip runs
    // from 90 minutes before it up to it.
    long inTime = System.currentTimeMillis() - 1_800_000;
    VehicleEtaGpsHostsLocalTest.hub(hubId, 28.5, 77.2);
    long pilotId = VehicleEtaGpsHostsLocalTest.pilot(hubId, true);
    long dutyId = VehicleEtaGpsHostsLocalTest.duty(pilotId, "IN_PROGRESS", hubId, inTime - 7_200_000);
    // The first pilot drives from the hub to the client warehouse.
    long activityId = VehicleEtaGpsHostsLocalTest.activity(pilotId, dutyId, "COMPLETED", "TRIP",
        "HR55CW" + n % 10000, "PITSTOP", hubId, "CLIENT_WAREHOUSE", hubId + 1, inTime - 5_400_000, inTime);
    VehicleEtaGpsHostsLocalTest.plan(activityId, hubId + 2, "CLIENT_WAREHOUSE", hubId + 1, 1, 1, "REACHED");
    long pitstopPilotId = VehicleEtaGpsHostsLocalTest.pilot(hubId, true);
    long pitstopDutyId = VehicleEtaGpsHostsLocalTest.duty(pitstopPilotId, "IN_PROGRESS", hubId, inTime - 7_200_000);
    // The second pilot drives the other way and ends at the hub's pitstop, which the screen must
    // leave out.
    long pitstopActivityId = VehicleEtaGpsHostsLocalTest.activity(pitstopPilotId, pitstopDutyId, "COMPLETED", "TRIP",
        "HR55PS" + n % 10000, "CLIENT_WAREHOUSE", hubId + 1, "PITSTOP", hubId, inTime - 5_400_000, inTime);
    VehicleEtaGpsHostsLocalTest.plan(pitstopActivityId, hubId + 3, "PITSTOP", hubId, 1, 1, "REACHED");
    // Both plans get the same actual arrival time, so only the destination separates the two
    // pilots.
    jdbc().update("update pilot_activity_plan set actual_in_timestamp = ? where pilot_activity_id in (?, ?)",
        inTime, activityId, pitstopActivityId);

    List<PilotDto> pilots = context.getBean(PilotAvailabilityService.class)
        .getPilotsAtClientWarehouse("H" + hubId);

    // Only the warehouse pilot is listed, with an arriving time equal to the plan's actual in
    // timestamp.
    assertEquals(Collections.singletonList(pilotId + "@" + inTime), pilots.stream()
        .map(p -> p.getId() + "@" + p.getArrivingInTimeStamp().getMillis()).collect(Collectors.toList()));
  }

  @Test
  public void noticeAcceptanceReportGivesThePilotsNumber() {
    long now = System.currentTimeMillis();
    String empCode = "NA-" + System.nanoTime();
    // Ten digits: if now % 1e9 is 123456789, the number is 9123456789.
    String contact = String.valueOf(9_000_000_000L + now % 1_000_000_000L);
    long pilotId = insert("User", row("first_name", "Notice", "emp_code", empCode, "contact_no", contact,
        "role", UserRole.PILOT.getValue(), "is_active", true));
    insert("pilot_device", audited("user_id", pilotId, "manufacturer", "LG", "model", "Nexus_5"));
    insert("notice_acceptance", audited("notice_id", now, "accepted_by", pilotId,
        "notice_content", "Agreement", "current_location", "Alipur"));

    // A window of one minute either side of the acceptance time.
    List<NoticeAcceptanceDto> notices = context.getBean(NoticeAcceptanceService.class)
        .showAcceptedNotices(empCode, now - 60_000, now + 60_000);

    // The pilot number comes back as a BigInteger equal to the stored contact number.
    assertEquals(Collections.singletonList(new BigInteger(contact)),
        notices.stream().map(NoticeAcceptanceDto::getPilotNumber).collect(Collectors.toList()));
  }

  @Test
  public void securityDepositScreenListsTheWindowsTransactions() {
    long now = System.currentTimeMillis();
    String empCode = "SD-" + System.nanoTime();
    long pilotId = insert("User", row("first_name", "Security", "emp_code", empCode,
        "role", UserRole.PILOT.getValue(), "is_active", true));
    PilotSecurityTransactionService wallet = context.getBean(PilotSecurityTransactionService.class);
    // A 500 credit at the current time, then a 200 debit for the same pilot found by emp code.
    wallet.transferAmount(pilotId, now, 500.0);
    wallet.addDebit(new PilotSecurityDebitDto(empCode, 200.0, SecurityDebitReason.ASSET_LOSS, "Lost seal", null), 1L);

    // A window of one hour either side of now takes in both transactions.
    PilotAppSecurityDto screen = context.getBean(PayoutAppService.class).getSecurityTransactionForPilot(
        new PilotAppInputDto(pilotId, null, now - 3_600_000, now + 3_600_000), "ENGLISH");

    // Flattens the transaction lists of every map entry and sorts the amounts as strings; both
    // values have three digits, so "200" comes before "500".
    assertEquals(Arrays.asList("200", "500"), screen.getTransactionDtos().values().stream()
        .flatMap(List::stream).map(t -> t.getAmount().getValue()).sorted().collect(Collectors.toList()));
  }
}
