/*
 * Checks that the chatbot's recent penalty summary for late reporting counts one LATE_REPORTED
 * record, 7 hours late, as frequency 1 with total 200, the same amount the payout deducts. The
 * latest processed payout date is ten days ago and the record's expected report time is two days
 * ago, so the record's times lie after that date.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.pilot.common.dto.payout.chatbot.ChatbotMonthlyPerformanceDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PenaltyReportV2Dto;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDataProcessingUtilService;

import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Test;

public class PilotPayoutChatbotServiceImplTest {

  /** A duty reported 7 hours late costs two penalty units in the chatbot total, as in the payout. */
  @Test
  public void lateReportedTotalIsThePenaltyThePayoutDeducts() {
    PilotPayoutChatbotServiceImpl service = new PilotPayoutChatbotServiceImpl();
    service.dataProcessingUtilService = mock(PilotPayoutDataProcessingUtilService.class);
    // Times are taken from now, so the record moves with the clock and stays two days old whenever
    // the test runs.
    long expected = DateTime.now().minusDays(2).getMillis();
    when(service.dataProcessingUtilService.getLatestProcessedPayoutDate(any()))
        .thenReturn(DateTime.now().minusDays(10));
    // anyLong accepts any duration bounds, while the pilot list must equal [31]. The modified
    // start is 7 × 3,600,000 ms = 25,200,000 ms after the expected report time.
    when(service.dataProcessingUtilService.getPenaltyReportForDurationForPilot(anyLong(), anyLong(),
        eq(Collections.singletonList(31L))))
        .thenReturn(Collections.singletonList(PenaltyReportV2Dto.builder().pilotId(31L).dutyId(4101L)
            .pilotStateType("LATE_REPORTED").expectedReportTime(expected)
            .modifiedStartTime(expected + 7 * 3600000L).build()));

    ChatbotMonthlyPerformanceDto dto = service.getRecentPenaltyDetailsForChatBot(31L, "LATE_REPORTED");

    // Integer.valueOf is compared with equals, so a null frequency or total fails the check.
    assertEquals(Integer.valueOf(1), dto.getFrequency());
    assertEquals(Integer.valueOf(200), dto.getTotalValue());
  }
}
