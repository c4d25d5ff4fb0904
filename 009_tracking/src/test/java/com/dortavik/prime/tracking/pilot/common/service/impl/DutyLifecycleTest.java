/*
 * Checks DutyServiceImpl across a duty's life, using Mockito mocks injected by type and a lenient
 * runner so that unused stubs do not fail a test. setUp makes property lookups return their fourth
 * argument and seeds both the allocation and payout constant holders. It also gives new duties id
 * 100, reports no leaves and routes self-calls back to the same instance. Each test drives one
 * call and checks the duty's fields and the events handed to the command executor. The call is one
 * of createDutyAndSendNotifications, modifyDutyStatus, updatePilotDuty and deletePilotDuty. The
 * last test covers the static mapping from duty state to the pilot state shown.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.enums.DutyDeletionReason;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDerivedState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PilotDutyException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotDutyRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAllocationChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.PilotNextCallService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTrackingLeaveService;
import com.dortavik.prime.tracking.pilot.common.service.CacheablePrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.IvrService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAutoCheckInEvent;
import com.dortavik.prime.tracking.pilot.common.service.PilotPenaltyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.cashless.ExpenseManagementService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.DetentionBonusService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PayoutConstant;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.MatchingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyEndEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.DutyStartEvent;

import java.util.Collections;
import java.util.Optional;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The duty lifecycle rules of DutyServiceImpl: a duty is created PLANNED, accepted, started
 * (IN_PROGRESS), moved or refused, and closed (COMPLETED); repositories and neighbours are fakes.
 */
@RunWith(MockitoJUnitRunner.Silent.class)
public class DutyLifecycleTest {

  /**
   * Every duty here belongs to pilot 5 and reports at pitstop 11.
   */
  private static final Long PILOT_ID = 5L;
  private static final NodeDto HUB = new NodeDto(11L, NodeType.PITSTOP);

  @InjectMocks private DutyServiceImpl dutyService;

  @Mock private PilotDutyRepository pilotDutyRepository;
  @Mock private PilotPenaltyService pilotPenaltyService;
  @Mock private PilotPoolCacheService pilotPoolCacheService;
  /**
   * Scheduled events such as auto check-in, duty start and duty end are captured here.
   */
  @Mock private CommandExecutor commandExecutor;
  @Mock private IvrService ivrService;
  @Mock private LeaveService leaveService;
  /**
   * The context is mocked so that getBean can return the service itself.
   */
  @Mock private ApplicationContext applicationContext;
  @Mock private ActivityService activityService;
  @Mock private CacheablePrimePropertyService propertyService;
  @Mock private AsyncLazyService asyncLazyService;
  @Mock private PilotTrackingLeaveService pilotTrackingLeaveService;
  @Mock private PilotNextCallService pilotNextCallService;
  @Mock private HubService hubService;
  @Mock private PilotAllocationChangeLogService pilotAllocationChangeLogService;
  @Mock private MatchingService matchingService;
  @Mock private PilotRestService pilotRestService;
  @Mock private DetentionBonusService detentionBonusService;
  @Mock private PilotTripService pilotTripService;
  @Mock private ExpenseManagementService expenseManagementService;

  @Before
  public void setUp() {
    // The tunable constants answer their defaults.
    when(propertyService.getValue(any(), anyString(), any(), any()))
        .thenAnswer(inv -> inv.getArgument(3));
    AllocationEnums.CacheablePrimePropertyServiceInjector allocationInjector =
        new AllocationEnums.CacheablePrimePropertyServiceInjector();
    ReflectionTestUtils.setField(allocationInjector, "cacheablePrimePropertyService", propertyService);
    allocationInjector.postConstruct();
    // The payout constants read the same mock, so both holders take the values passed at each
    // lookup. Each postConstruct must follow its own setField.
    PayoutConstant.CacheablePrimePropertyServiceInjector payoutInjector =
        new PayoutConstant.CacheablePrimePropertyServiceInjector();
    ReflectionTestUtils.setField(payoutInjector, "cacheablePrimePropertyService", propertyService);
    payoutInjector.postConstruct();

    // The repository hands back what it is given, with an id on first save.
    when(pilotDutyRepository.save(any(PilotDuty.class))).thenAnswer(inv -> {
      PilotDuty duty = inv.getArgument(0);
      // A new duty gets id 100, the same id plannedDuty uses, so a lookup by 100 finds either
      // kind. A duty that already has an id keeps it.
      if (duty.getId() == null) {
        duty.setId(100L);
      }
      return duty;
    });
    // By default there are no leaves. The move test restubs this lookup to return an approved
    // leave.
    when(leaveService.getLeavesByPilotIdAndStatusAndLeaveTimeBetween(any(), any(), any(), any()))
        .thenReturn(Collections.emptyList());
    // Self-calls go through the Spring proxy, which here is the service itself.
    when(applicationContext.getBean(DutyServiceImpl.class)).thenReturn(dutyService);
    // Both routes are wired, the context lookup above and this field, so a self-call finds the
    // same instance either way.
    ReflectionTestUtils.setField(dutyService, "dutyService", dutyService);
    // Service calls below run with the system user set in UserContext.
    UserContext.setSystemUser();
  }

  /**
   * Builds an active PLANNED duty with id 100 for pilot 5 at the hub. It has no confirmation
   * timestamp and was created three hours before its report time. Tests change the state and
   * timestamps on it directly.
   */
  private PilotDuty plannedDuty(DateTime expectedReport) {
    PilotDuty duty = PilotDuty.builder().dutyState(PilotDutyState.PLANNED)
        .expectedReportTimestamp(expectedReport).pilotId(PILOT_ID)
        .reportingNodeId(HUB.getNodeId()).reportingNodeType(HUB.getNodeType()).build();
    duty.setId(100L);
    duty.setIsActive(Boolean.TRUE);
    duty.setCreatedTimestamp(expectedReport.minusHours(3));
    return duty;
  }

  /**
   * Only the action type and time are set. The DUTY_END tests add the node id.
   */
  private PilotActionRequestDTO action(PilotDutyActionType type, DateTime at) {
    return PilotActionRequestDTO.builder().actionType(type).timestamp(at).build();
  }

  @Test
  public void createdDutyIsPlannedSavedAndWaitsForAcceptance() {
    DateTime report = DateTime.now().plusHours(4);
    PilotDuty duty = dutyService.createDutyAndSendNotifications(report, PILOT_ID, HUB);

    assertEquals(PilotDutyState.PLANNED, duty.getDutyState());
    assertEquals(PILOT_ID, duty.getPilotId());
    assertEquals(HUB, duty.getReportingNode());
    assertEquals(report, duty.getExpectedReportTimestamp());
    // A new duty stays unconfirmed until the pilot accepts it.
    assertFalse(duty.getIsConfirmed());
    verify(pilotDutyRepository).save(duty);
    // A duty-not-accepted penalty event is created straight away. Its timestamp is not checked.
    verify(pilotPenaltyService).createDutyNotAcceptedEvent(eq(PILOT_ID), any(DateTime.class));
    // The pilot's pool cache entry is refreshed for pilot 5.
    verify(pilotPoolCacheService).update(PILOT_ID);
    // Not a V2 hub: no IVR call.
    verify(ivrService, never()).createIvrEvent(any(), any());
  }

  @Test
  public void acceptedDutyIsConfirmedAndGetsAnAutoCheckIn() throws Exception {
    DateTime report = DateTime.now().plusHours(4);
    PilotDuty duty = plannedDuty(report);
    DateTime acceptedAt = DateTime.now();
    // Only a pilot the pool cache shows as DUTY_ACCEPTED gets the auto check-in.
    when(pilotPoolCacheService.get(PILOT_ID, true))
        .thenReturn(PilotCacheObject.builder().pilotId(PILOT_ID).pilotState(PilotState.DUTY_ACCEPTED).build());

    // The accept action stamps the confirmation with the action's own time, not with the clock.
    dutyService.modifyDutyStatus(new User(), duty, action(PilotDutyActionType.DUTY_ACCEPT, acceptedAt), true);

    assertEquals(acceptedAt, duty.getReportingConfirmedTimestamp());
    assertTrue(duty.getIsConfirmed());
    // Accepting confirms the duty without starting it.
    assertEquals(PilotDutyState.PLANNED, duty.getDutyState());
    ArgumentCaptor<PilotAutoCheckInEvent> checkIn = ArgumentCaptor.forClass(PilotAutoCheckInEvent.class);
    // The event is captured so its time and node can be checked. With the report four hours ahead,
    // the check-in lands three and a half hours ahead.
    verify(commandExecutor).command(checkIn.capture(), eq(true));
    // The check-in is due AUTO_CHECK_IN_DELTA_MINUTES (30) before the report time.
    assertEquals(report.minusMinutes(30), checkIn.getValue().getScheduledTimestamp());
    // The check-in node is the duty's reporting hub.
    assertEquals(HUB, checkIn.getValue().getNodeDto());
  }

  @Test
  public void startedDutyIsInProgressFromItsFirstReport() throws Exception {
    // The report is due five minutes from now and the pilot reports now, which is early, so no
    // late-report penalty follows.
    DateTime report = DateTime.now().plusMinutes(5);
    PilotDuty duty = plannedDuty(report);
    DateTime reportedAt = DateTime.now();

    dutyService.modifyDutyStatus(new User(), duty, action(PilotDutyActionType.DUTY_START, reportedAt), true);

    assertEquals(PilotDutyState.IN_PROGRESS, duty.getDutyState());
    // The actual report time is the action's time.
    assertEquals(reportedAt, duty.getActualReportTimestamp());
    verify(commandExecutor).command(any(DutyStartEvent.class), eq(true));
    verify(pilotPenaltyService, never()).processLateReportedPenalty(any());
  }

  @Test
  public void unconfirmedDutyMovesToANewReportTimeUnlessALeaveCoversIt() {
    DateTime report = DateTime.now().plusHours(4);
    PilotDuty duty = plannedDuty(report);
    // updatePilotDuty loads the duty by id and receives this same object, so its changes show on
    // the duty here.
    when(pilotDutyRepository.findById(100L)).thenReturn(Optional.of(duty));

    DateTime later = report.plusHours(2);
    // The duty is unconfirmed and no leave is returned, so the move to two hours later is
    // accepted.
    dutyService.updatePilotDuty(100L, later, null);
    assertEquals(later, duty.getExpectedReportTimestamp());

    PilotLeave leave = new PilotLeave();
    leave.setStatus(LeaveStatus.APPROVED);
    // The approved leave runs ten hours from the new time, so one hour past it falls inside the
    // leave.
    leave.setStartTimestamp(later);
    leave.setEndTimestamp(later.plusHours(10));
    when(leaveService.getLeavesByPilotIdAndStatusAndLeaveTimeBetween(any(), any(), any(), any()))
        .thenReturn(Collections.singletonList(leave));
    try {
      dutyService.updatePilotDuty(100L, later.plusHours(1), null);
      throw new AssertionError("a report time inside an approved leave must be refused");
    } catch (PilotDutyException expected) {
      // After the refusal the report time is still the earlier move, so the leave check runs
      // before the field is changed.
      assertEquals(later, duty.getExpectedReportTimestamp());
    }
  }

  @Test
  public void closedDutyWithoutActivitiesIsCompletedAndDeactivated() throws Exception {
    // This in-progress duty reported two hours ago.
    PilotDuty duty = plannedDuty(DateTime.now().minusHours(2));
    duty.setDutyState(PilotDutyState.IN_PROGRESS);
    duty.setActualReportTimestamp(DateTime.now().minusHours(2));
    // No activities on the duty sends the close down the without-activity path.
    when(activityService.getPilotActivitiesByDuty(100L)).thenReturn(Collections.emptyList());
    PilotActionRequestDTO out = action(PilotDutyActionType.DUTY_END, DateTime.now());
    // The completion node comes from the action's node id.
    out.setNodeId(HUB.getNodeId());

    dutyService.modifyDutyStatus(new User(), duty, out, true);

    assertEquals(PilotDutyState.COMPLETED, duty.getDutyState());
    assertNotNull(duty.getActualCompletionTimestamp());
    assertEquals(HUB.getNodeId(), duty.getCompletionNodeId());
    // Closing without activities also deactivates the duty and records the reason by its enum
    // name.
    assertFalse(duty.getIsActive());
    assertEquals(DutyDeletionReason.DUTY_OUT_MARKED_WITHOUT_ACTIVITY.name(), duty.getDeletionReason());
  }

  @Test
  public void closedDutyWithActivitiesSchedulesOneDutyEndEvent() throws Exception {
    PilotDuty duty = plannedDuty(DateTime.now().minusHours(8));
    duty.setDutyState(PilotDutyState.IN_PROGRESS);
    duty.setActualReportTimestamp(DateTime.now().minusHours(8));
    // One completed trip, 700, ended at the hub an hour ago on this duty.
    PilotActivity trip = PilotActivity.builder().pilotId(PILOT_ID).pilotDutyId(100L).pilotTripId(700L)
        .activityStatus(ActivityStatus.COMPLETED).actualCompletionTime(DateTime.now().minusHours(1))
        .endNodeId(HUB.getNodeId()).endNodeType(HUB.getNodeType()).build();
    trip.setId(300L);
    when(activityService.getPilotActivitiesByDuty(100L)).thenReturn(Collections.singletonList(trip));
    // The pilot is regular onboarding, with home at the same hub the trip ended at.
    when(pilotPoolCacheService.get(PILOT_ID, Boolean.TRUE)).thenReturn(PilotCacheObject.builder()
        .pilotId(PILOT_ID).homeNode(HUB).onBoardingType(OnBoardingType.REGULAR).build());
    PilotActionRequestDTO out = action(PilotDutyActionType.DUTY_END, DateTime.now());
    out.setNodeId(HUB.getNodeId());

    dutyService.modifyDutyStatus(new User(), duty, out, true);

    assertEquals(PilotDutyState.COMPLETED, duty.getDutyState());
    // Unlike the empty case, a duty with activities stays active after completion.
    assertTrue(duty.getIsActive());
    // Payouts are generated from the duty-end event, so it is scheduled once per closed duty.
    verify(commandExecutor, times(1)).command(any(DutyEndEvent.class), eq(true));
  }

  @Test
  public void confirmedDutyCannotBeDeletedButCanBeHardDeleted() {
    PilotDuty duty = plannedDuty(DateTime.now().plusHours(4));
    // Only the confirmation timestamp is set to mark this duty confirmed.
    duty.setReportingConfirmedTimestamp(DateTime.now());
    try {
      dutyService.deletePilotDuty(duty, Boolean.FALSE, DutyDeletionReason.DUTY_OUT_MARKED_WITHOUT_ACTIVITY);
      throw new AssertionError("a confirmed duty must not be soft-deleted");
    } catch (PilotDutyException expected) {
      // A refused soft delete leaves the duty active.
      assertTrue(duty.getIsActive());
    }
    // With TRUE as the second argument, the delete gets past the confirmation check that stopped
    // the call above.
    dutyService.deletePilotDuty(duty, Boolean.TRUE, DutyDeletionReason.DUTY_OUT_MARKED_WITHOUT_ACTIVITY);
    assertFalse(duty.getIsActive());
  }

  @Test
  public void dutyStatesMapToThePilotStatesShown() {
    // For a PLANNED duty only the last argument changes between these two cases, and setting it
    // turns PENDING into ACCEPTED.
    assertEquals(PilotDerivedState.PENDING,
        PilotDutyState.getPilotDerivedState(PilotDutyState.PLANNED, false, null, false));
    assertEquals(PilotDerivedState.ACCEPTED,
        PilotDutyState.getPilotDerivedState(PilotDutyState.PLANNED, false, null, true));
    // For an IN_PROGRESS duty, the second argument and the activity status together decide between
    // AT_PITSTOP and RUNNING_ON_TRIP.
    assertEquals(PilotDerivedState.AT_PITSTOP,
        PilotDutyState.getPilotDerivedState(PilotDutyState.IN_PROGRESS, true, ActivityStatus.PLANNED, true));
    assertEquals(PilotDerivedState.RUNNING_ON_TRIP,
        PilotDutyState.getPilotDerivedState(PilotDutyState.IN_PROGRESS, false, ActivityStatus.IN_PROGRESS, true));
    // A COMPLETED duty whose activity is also completed maps to COMPLETED.
    assertEquals(PilotDerivedState.COMPLETED,
        PilotDutyState.getPilotDerivedState(PilotDutyState.COMPLETED, false, ActivityStatus.COMPLETED, true));
  }
}
