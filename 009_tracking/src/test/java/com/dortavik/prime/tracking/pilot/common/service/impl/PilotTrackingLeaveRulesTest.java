/*
 * Leave, rest and duty services are mocked, and each test drives one duty event through a
 * hand-built service. The test then verifies the exact leave-service call, with the exact
 * timestamps, that the event should produce. Only the arguments passed to the mocks are checked;
 * no leave state is stored anywhere.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotLeaveReason;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Leave rules on duty events: leaves overlapping a duty move past the rest after it; a report
 * during leave ends the leave at the report; the duty-not-given period starts where the previous
 * duty ended.
 */
public class PilotTrackingLeaveRulesTest {

  /**
   * JUnit 4 creates a new test instance for every test method, so these mocks, and their stubs and
   * verifications, never carry over between tests.
   */
  private final LeaveService leaveService = mock(LeaveService.class);
  private final PilotRestService pilotRestService = mock(PilotRestService.class);
  private final DutyService dutyService = mock(DutyService.class);
  private final PilotTrackingLeaveServiceImpl service = new PilotTrackingLeaveServiceImpl();

  /**
   * A fixed report and completion twelve hours apart keep every expected timestamp exact. The
   * completion also acts as the previous duty's end in the last test.
   */
  private final DateTime report = new DateTime(2024, 3, 1, 8, 0);
  private final DateTime completion = new DateTime(2024, 3, 1, 20, 0);

  @Before
  public void setUp() {
    ReflectionTestUtils.setField(service, "leaveService", leaveService);
    ReflectionTestUtils.setField(service, "pilotRestService", pilotRestService);
    ReflectionTestUtils.setField(service, "dutyService", dutyService);
    ReflectionTestUtils.setField(service, "activityService", mock(ActivityService.class));
  }

  private PilotDuty duty() {
    PilotDuty duty = new PilotDuty();
    duty.setId(5L);
    duty.setPilotId(9L);
    duty.setActualReportTimestamp(report);
    duty.setActualCompletionTimestamp(completion);
    return duty;
  }

  @Test
  public void leavesOverlappingTheDutyMovePastTheRestOnDutyOut() {
    PilotDuty duty = duty();
    List<PilotActivity> activities = Collections.singletonList(new PilotActivity());
    DateTime restEnd = completion.plusHours(8);
    when(pilotRestService.getNextAvailabilityTimeAfterDuty(duty, activities)).thenReturn(restEnd);
    List<PilotLeave> leaves = Collections.singletonList(new PilotLeave());
    // Leaves are looked up from the duty's report to the rest end, so this stub answers only if
    // the service queries exactly that window.
    when(leaveService.getOverlappingLeaves(9L, report, restEnd)).thenReturn(leaves);

    service.shiftLeavesOnDutyOut(duty, activities, true);
    verify(leaveService).shiftLeavesFromStartTime(eq(leaves), eq(restEnd), eq(PenaltyType.NO_PENALTY), anyString());

    // Without rest (away duty out) they start right at the completion.
    when(leaveService.getOverlappingLeaves(9L, report, completion)).thenReturn(leaves);
    service.shiftLeavesOnDutyOut(duty, activities, false);
    verify(leaveService).shiftLeavesFromStartTime(eq(leaves), eq(completion), eq(PenaltyType.NO_PENALTY), anyString());
  }

  @Test
  public void reportDuringLeaveEndsTheLeaveAtTheReport() throws Exception {
    PilotLeave leave = PilotLeave.builder().id(3L).pilotId(9L).startTimestamp(report.minusDays(2))
        .endTimestamp(report.plusDays(1)).reason(PilotLeaveReason.PLANNED_LEAVE).build();
    when(leaveService.getOverlappingLeave(9L, report)).thenReturn(leave);

    service.updateOverlappingPilotLeaveOnPilotReport(9L, report);

    // The leave keeps its id, pilot, reason and start two days before the report. Only its end
    // moves back from a day after the report to the report itself, recorded under the system user.
    verify(leaveService).updateLeaveTime(eq(3L), eq(9L), eq(report.minusDays(2)), eq(report),
        eq(PilotLeaveReason.PLANNED_LEAVE), anyString(), eq(Constants.SYSTEM_USER), eq(false));
  }

  @Test
  public void dutyNotGivenPeriodStartsAtThePreviousDutyEnd() {
    // The previous duty completed three days before the given time, so the expected duty-not-given
    // span runs from that completion to the given time.
    when(dutyService.getPreviousReportedDuty(9L, completion.plusDays(3))).thenReturn(duty());
    service.createDNGLeaves(9L, completion.plusDays(3));
    verify(leaveService).createDNGLeaves(9L, completion, completion.plusDays(3));

    // With no previous reported duty, no duty-not-given leave ending at the report may be created,
    // whatever start it might have.
    when(dutyService.getPreviousReportedDuty(9L, report)).thenReturn(null);
    service.createDNGLeaves(9L, report);
    verify(leaveService, never()).createDNGLeaves(eq(9L), any(), eq(report));
  }
}
