/*
 * Checks which trip the pilot app builds for a duty whose only matching activity is a running dry
 * run with no vehicle set. The activity service is mocked and returns that single activity for
 * duty 510. Before the private trip method is invoked by reflection, setUp feeds the allocation
 * enums' property injector a mock that returns the fourth argument of every lookup. The test then
 * checks that the trip wraps the same activity object and carries no plan.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.CacheablePrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.app.impl.PilotAppActivityServiceImpl.PilotAppTrip;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.fasterxml.jackson.databind.JavaType;

import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The trip the pilot app shows for a duty.
 */
public class PilotAppActivityServiceImplTest {

  private final ActivityService activityService = mock(ActivityService.class);
  private final PilotAppActivityServiceImpl service = new PilotAppActivityServiceImpl();

  @Before
  public void setUp() {
    CacheablePrimePropertyService properties = mock(CacheablePrimePropertyService.class);
    // Every property lookup returns the fourth argument it was called with, so any constant read
    // through this mock takes the value supplied at the call.
    when(properties.getValue(any(PrimePropertyName.class), anyString(), any(JavaType.class), any()))
        .thenAnswer(invocation -> invocation.getArgument(3));
    AllocationEnums.CacheablePrimePropertyServiceInjector injector =
        new AllocationEnums.CacheablePrimePropertyServiceInjector();
    ReflectionTestUtils.setField(injector, "cacheablePrimePropertyService", properties);
    // No container calls postConstruct here, so the test calls it by hand. It must follow the
    // setField above, or the injector would run without the mock.
    injector.postConstruct();

    ReflectionTestUtils.setField(service, "activityService", activityService);
    // The notification service is a bare mock with no stubs, so any call to it returns Mockito
    // defaults.
    ReflectionTestUtils.setField(service, "pilotAppNotificationService", mock(PilotAppNotificationService.class));
  }

  @Test
  public void runningDryRunWithoutVehicleIsShownAlone() {
    // The dry run starts at client warehouse 820, ends at pitstop 12 and started an hour ago. The
    // system user created it, and no vehicle is set on it.
    PilotActivity dryRun = new PilotActivity();
    dryRun.setId(5101L);
    dryRun.setPilotId(71L);
    dryRun.setPilotDutyId(510L);
    dryRun.setActivityStatus(ActivityStatus.IN_PROGRESS);
    dryRun.setStartNodeType(NodeType.CLIENT_WAREHOUSE);
    dryRun.setStartNodeId(820L);
    dryRun.setEndNodeType(NodeType.PITSTOP);
    dryRun.setEndNodeId(12L);
    dryRun.setExpectedStartTimestamp(DateTime.now().minusHours(1));
    dryRun.setActualStartTimestamp(DateTime.now().minusHours(1));
    dryRun.setManualStartTimestamp(DateTime.now().minusHours(1));
    dryRun.setCreatedBy(Constants.SYSTEM_USER);
    // Whatever status list the service asks with, duty 510 yields only this activity.
    when(activityService.getPilotActivitiesByDutyAndStatusIn(eq(510L), anyList()))
        .thenReturn(Collections.singletonList(dryRun));

    // The method is private and takes duty 510 and pilot 71. Because it is called by name through
    // reflection, a rename breaks this test only at run time.
    PilotAppTrip trip = ReflectionTestUtils.invokeMethod(service, "getLatestPilotTripByDutyId", 510L, 71L);

    assertSame(dryRun, trip.getActivity());
    // No plan is attached, so the running dry run alone makes up the trip.
    assertNull(trip.getPlan());
  }
}
