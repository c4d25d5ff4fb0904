/*
 * Checks the next-availability time for a duty with no completion time, whose single activity
 * completed well before now. The latest activity comes from a mocked activity service. The
 * expected result is tied to that completion rather than to the current time.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class PilotRestServiceImplTest {

  /**
   * A duty not yet closed whose only activity drove 10 hours and ended 20 hours ago: the rest is
   * the 0-12 hour step (8 hours) after that completion, not a step for the 30 hours up to now.
   */
  @Test
  public void restOfAnOpenDutyCountsUpToTheLastActivitysCompletion() {
    // Worked numbers: the activity starts 30 hours ago and completes at start+10h, i.e. 20 hours
    // ago. Adding 8 hours gives start+18h, which is still 12 hours in the past.
    DateTime start = DateTime.now().minusHours(30);
    PilotActivity activity = new PilotActivity();
    activity.setActualStartTimestamp(start);
    activity.setActualCompletionTime(start.plusHours(10));
    List<PilotActivity> activities = new ArrayList<>(Collections.singletonList(activity));
    ActivityService activityService = mock(ActivityService.class);
    when(activityService.getLatestActivity(anyList())).thenReturn(Optional.of(activity));
    PilotRestServiceImpl service = new PilotRestServiceImpl();
    ReflectionTestUtils.setField(service, "activityService", activityService);
    ReflectionTestUtils.setField(service, "erpService", mock(DriverErpService.class));

    // The duty is built with only an id and a pilot id, so it gives the service neither a report
    // nor a completion timestamp.
    DateTime nat = service.getNextAvailabilityTimeAfterDuty(
        PilotDuty.builder().id(7L).pilotId(5L).build(), activities);

    assertEquals(start.plusHours(18), nat);
  }
}
