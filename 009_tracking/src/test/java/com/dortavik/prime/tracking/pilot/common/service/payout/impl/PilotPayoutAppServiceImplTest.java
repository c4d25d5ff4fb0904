/*
 * Checks the app's deduction breakup for late reporting. One LATE_REPORTED penalty report, backed
 * by a duty reported 7 hours after its expected time, should show 200 both on its row and in the
 * first footer value. The period, duty report and duty services are mocks set in package-visible
 * fields. Only the duty report lookup (period 88, SUB_PERIOD_1, pilot 31, PENALTY) and the duty
 * lookup for id 4101 are stubbed; any other arguments get Mockito's empty answers.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppPayoutWrapperDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PayoutDetailComponentType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDutyReport;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDutyReportService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutPeriodService;

import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Test;

public class PilotPayoutAppServiceImplTest {

  /**
   * A duty reported 7 hours late is charged two penalty units by the payout, and the app breakup
   * shows the same amount on its row and in its total.
   */
  @Test
  public void lateReportedBreakupShowsThePenaltyThePayoutDeducts() {
    PilotPayoutAppServiceImpl service = new PilotPayoutAppServiceImpl();
    service.pilotPayoutPeriodService = mock(PilotPayoutPeriodService.class);
    service.pilotPayoutDutyReportService = mock(PilotPayoutDutyReportService.class);
    service.dutyService = mock(DutyService.class);
    // The expected report time is in IST and the actual report is 7 hours later. The report and
    // the duty carry the same pair of times, so either can give the delay.
    DateTime expected = new DateTime(2024, 2, 25, 5, 0, ChronosConstants.IST);
    DateTime reported = expected.plusHours(7);
    // All four start and end timestamps are the reported time, so the report spans zero time and
    // only the gap from the expected report time differs.
    PilotPayoutDutyReport report = PilotPayoutDutyReport.builder().pilotId(31L).pilotDutyId(4101L)
        .pilotState(PilotPayoutDutyState.PENALTY).pilotStateType("LATE_REPORTED")
        .startTimestamp(reported).endTimestamp(reported).modifiedStartTimestamp(reported)
        .modifiedEndTimestamp(reported).expectedReportTimestamp(expected).build();
    // Exact arguments are stubbed, so a lookup for another sub period or state returns an empty
    // list and no row.
    when(service.pilotPayoutDutyReportService.getDutyReportsByPilotIdAndStateInDuration(
            88L, PilotPayoutSubPeriodType.SUB_PERIOD_1, 31L, PilotPayoutDutyState.PENALTY))
        .thenReturn(Collections.singletonList(report));
    // This stub matches only a list equal to [4101], the report's duty id.
    when(service.dutyService.getPilotDutiesById(Collections.singletonList(4101L)))
        .thenReturn(Collections.singletonList(PilotDuty.builder().id(4101L)
            .expectedReportTimestamp(expected).actualReportTimestamp(reported).build()));

    PilotAppPayoutWrapperDto breakup =
        service.getDeductionDetails(31L, 88L, PayoutDetailComponentType.LATE_REPORTED, null);

    // iterator().next() throws if the breakup has no rows. The first row is cast to
    // PilotAppDetailsDto.
    PilotAppDetailsDto row = (PilotAppDetailsDto) breakup.getPilotPayoutReportList().iterator().next();
    // Both values are compared as strings. 200 for the two penalty units means each unit counts
    // 100 in this setup.
    assertEquals("200", row.getField3());
    assertEquals("200", breakup.getFooterList().get(0).getValue());
  }
}
