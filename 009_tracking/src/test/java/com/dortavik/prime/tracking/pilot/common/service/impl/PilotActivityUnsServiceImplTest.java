/*
 * Checks the daily report of activities with extra stoppages when one of the previous day's rows
 * has no activity id. The repository mock returns both rows for any time bounds, and the remaining
 * services are empty mocks. The report is expected to hold one entry, carrying the node of the row
 * that has an activity.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.common.service.FuelPumpService;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActivityUnsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotActivityUns;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotActivityUnsRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class PilotActivityUnsServiceImplTest {

  /**
   * A toll stoppage without an activity id among yesterday's rows is left out; the report still
   * lists the activity that has stoppages.
   */
  @Test
  public void stoppageWithoutActivityDoesNotFailTheDailyReport() {
    // Only the node is set on this row, with neither an activity id nor a pilot id; the test
    // expects it to contribute no report entry.
    PilotActivityUns withoutActivity = new PilotActivityUns();
    withoutActivity.setNodeIdentified("Toll A");
    PilotActivityUns tollStop = new PilotActivityUns();
    tollStop.setActivityId(11L);
    tollStop.setPilotId(5L);
    tollStop.setNodeIdentified("Toll B");
    PilotActivityUnsRepository repository = mock(PilotActivityUnsRepository.class);
    // anyLong on both bounds keeps the stub independent of how the service derives the last-day
    // window from the clock.
    when(repository.findActivitiesInLastDayWithExtraStoppage(anyLong(), anyLong()))
        .thenReturn(Arrays.asList(withoutActivity, tollStop));
    PilotActivityUnsServiceImpl service = new PilotActivityUnsServiceImpl();
    ReflectionTestUtils.setField(service, "pilotActivityUnsRepository", repository);
    ReflectionTestUtils.setField(service, "activityService", mock(ActivityService.class));
    ReflectionTestUtils.setField(service, "hubService", mock(HubService.class));
    ReflectionTestUtils.setField(service, "clientWarehouseService", mock(ClientWarehouseService.class));
    ReflectionTestUtils.setField(service, "fuelPumpService", mock(FuelPumpService.class));

    List<PilotActivityUnsDto> report = service.findActivitiesWithExtraStoppageInLastday();

    // One entry means the row without an activity added nothing and did not stop activity 11 from
    // being reported.
    assertEquals(1, report.size());
    assertEquals("Toll B", report.get(0).getNodesIdentified());
  }
}
