/*
 * Checks monthly payout metrics computed from a pilot's duty reports, with a real duty report
 * service supplying the penalty windows. The report helper builds records whose modified times
 * equal their raw times. The records are three duties, one six-day leave, a not-reported penalty
 * followed 12 hours later by a duty, and a late-reported penalty. The assertions trace how absence
 * and excess leave are subtracted from the month and how trips and penalty units are counted.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import static org.junit.Assert.assertEquals;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCalculationInputParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutMetricsDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutDutyState;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDutyReport;

import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * Monthly metrics of a pilot from the stored duty report of February 2024 (29 days), with the
 * duty report service's penalty windows.
 */
public class PilotPayoutDataProcessingUtilServiceImplTest {

  /**
   * HOUR and DAY are in milliseconds, the unit of the metric totals compared below.
   */
  private static final long HOUR = 3600000L;
  private static final long DAY = 24 * HOUR;

  @Test
  public void payDaysLeaveOutAbsenceAndLeaveBeyondTheAllowance() {
    PilotPayoutDataProcessingUtilServiceImpl service = new PilotPayoutDataProcessingUtilServiceImpl();
    service.pilotPayoutDutyReportService = new PilotPayoutDutyReportServiceImpl();
    DateTime start = new DateTime(2024, 2, 1, 0, 0, ChronosConstants.IST);
    // The end time is one millisecond before the next month starts, so the window covers the whole
    // month with an inclusive end. The previous month's data is an empty list, not null.
    PilotPayoutCalculationInputParamsDto params = PilotPayoutCalculationInputParamsDto.builder()
        .startTime(start).endTime(start.plusMonths(1).minusMillis(1)).previousMonthDutyData(new ArrayList<>())
        .dutyData(Arrays.asList(
            report(PilotPayoutDutyState.DUTY, null, start.plusHours(10), start.plusHours(20), null, 2),
            // six days of leave, two beyond the four allowed
            report(PilotPayoutDutyState.LEAVE, "REGULAR", start.plusDays(4), start.plusDays(10), null, null),
            // not reported on the 20th at 00:00, next duty at 12:00: 12 hours absent
            report(PilotPayoutDutyState.PENALTY, "NOT_REPORTED", start.plusDays(19), start.plusDays(19), start.plusDays(19), null),
            report(PilotPayoutDutyState.DUTY, null, start.plusDays(19).plusHours(12), start.plusDays(19).plusHours(22), null, 1),
            // reported 7 hours late
            report(PilotPayoutDutyState.DUTY, null, start.plusDays(24).plusHours(12), start.plusDays(24).plusHours(20), null, 1),
            report(PilotPayoutDutyState.PENALTY, "LATE_REPORTED", start.plusDays(24).plusHours(12),
                start.plusDays(24).plusHours(12), start.plusDays(24).plusHours(5), null)))
        .build();

    // Pilot id 1 matches the pilotId set on every helper-built report.
    PilotPayoutMetricsDto metrics = service.calculatePayoutMetricsForPilot(1L, params);

    // The month of the window has 29 days.
    assertEquals(Integer.valueOf(29), metrics.getMaxDaysInMonth());
    // The not-reported penalty sits at the start of day offset 19, and the next duty starts 12
    // hours later, which gives 43,200,000 ms of absence.
    assertEquals(Long.valueOf(12 * HOUR), metrics.getTotalAbsentTimeInMillis());
    // 29 days is 2,505,600,000 ms. Less 43,200,000 ms of absence and 172,800,000 ms for the two
    // excess leave days, this leaves 2,289,600,000 ms, which is 26.5 days.
    assertEquals(Long.valueOf(29 * DAY - 12 * HOUR - 2 * DAY), metrics.getTotalPayDaysInMillis());
    // Each penalty record yields two units: one for the not-reported case and one for the duty
    // reported 7 hours late.
    assertEquals(Integer.valueOf(2), metrics.getTotalNotReportedPenalty());
    assertEquals(Integer.valueOf(2), metrics.getTotalLateReportedPenalty());
    // Only the three DUTY records count as duties, and their trip counts add up to 2 + 1 + 1 = 4.
    // Leave and penalty records carry null trips.
    assertEquals(Integer.valueOf(3), metrics.getTotalDuties());
    assertEquals(Integer.valueOf(4), metrics.getTotalTrips());
  }

  /**
   * The modified timestamps copy start and end. The expected report time is null except on the
   * penalty records, and trips may be null.
   */
  private PilotPayoutDutyReport report(PilotPayoutDutyState state, String type, DateTime start,
      DateTime end, DateTime expectedReport, Integer trips) {
    return PilotPayoutDutyReport.builder().pilotId(1L).pilotState(state).pilotStateType(type)
        .startTimestamp(start).endTimestamp(end).modifiedStartTimestamp(start).modifiedEndTimestamp(end)
        .expectedReportTimestamp(expectedReport).noOfTrips(trips).build();
  }
}
