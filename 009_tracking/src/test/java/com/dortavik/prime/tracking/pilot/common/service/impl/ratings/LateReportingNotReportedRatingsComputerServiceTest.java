/*
 * Runs the daily on-time reporting computation for one pilot, one of whose duties has no expected
 * report time. The mocks are assigned straight to the service's fields, which this same-package
 * test can reach. Both ratings for employee E7 must still be stored, stamped with the window's end
 * time.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.ratings;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.repository.redis.PilotPerformanceRedisRepository;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;

import java.util.Arrays;
import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Test;

/** The daily on-time reporting rating run over all pilots. */
public class LateReportingNotReportedRatingsComputerServiceTest {

  @Test
  public void aReportedDutyWithoutExpectedTimeIsSkippedAndRatingsAreStillStored() {
    LateReportingNotReportedRatingsComputerService service =
        new LateReportingNotReportedRatingsComputerService();
    service.userService = mock(UserService.class);
    service.dutyService = mock(DutyService.class);
    service.pilotPerformanceRedisRepository = mock(PilotPerformanceRedisRepository.class);

    User pilot = new User();
    pilot.setId(7L);
    pilot.setEmpCode("E7");
    DateTime end = new DateTime(2026, 12, 17, 0, 0);
    PilotDuty onTime = new PilotDuty();
    // This duty reports ten minutes after its expected time and is expected to count as on time,
    // giving the rating 1.0 on its own.
    onTime.setExpectedReportTimestamp(end.minusHours(5));
    onTime.setActualReportTimestamp(end.minusHours(5).plusMinutes(10));
    PilotDuty noExpected = new PilotDuty();
    noExpected.setActualReportTimestamp(end.minusHours(3));
    when(service.userService.findByRole(2)).thenReturn(Collections.singletonList(pilot));
    when(service.dutyService.getDutiesByCreatedTimestampBetween(any(), any()))
        .thenReturn(Collections.singletonMap(7L, Arrays.asList(noExpected, onTime)));

    service.computeAndStoreRating(end.minusDays(1), end, end.getMillis());

    verify(service.pilotPerformanceRedisRepository)
        .storeParameterRating("on-time-reporting", "E7", end.getMillis(), "1.0");
    verify(service.pilotPerformanceRedisRepository)
        .storeParameterRating("on-time-reportingweighing-metric", "E7", end.getMillis(), "1.0");
  }
}
