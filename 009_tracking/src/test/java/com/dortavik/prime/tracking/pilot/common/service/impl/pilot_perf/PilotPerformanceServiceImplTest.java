/*
 * Checks that searching the performance dashboard by employee code finds a pilot that the
 * unfiltered listing would place beyond the first page. The pitstop's users come from a mocked
 * user service. The Redis repository returns an empty employee map for any key, so no pilot has
 * ratings. The single match is expected as the only row, with a page count of one.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.pilot_perf;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.OverallDashboardRatingsDto;
import com.dortavik.prime.tracking.pilot.common.repository.redis.PilotPerformanceRedisRepository;
import com.dortavik.prime.tracking.pilot.common.service.UserService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class PilotPerformanceServiceImplTest {

  @Test
  public void searchingAnEmployeeCodeFindsAPilotThatSortsOntoTheSecondPage() {
    // 51 pilots of one pitstop, none with ratings yet; the last one sorts onto page 2.
    List<User> pilots = new ArrayList<>();
    for (long id = 1; id <= 51; id++) {
      User pilot = new User();
      pilot.setId(id);
      // %05d pads the id to five digits, so pilot 51 gets the code PLT00051, the one searched for
      // below.
      pilot.setEmpCode(String.format("PLT%05d", id));
      pilot.setFirstName("Pilot" + id);
      pilot.setCurrentLocation("GGN_PS");
      pilots.add(pilot);
    }
    UserService userService = mock(UserService.class);
    when(userService.findByRoleAndHomePs(2, "GGN_PS")).thenReturn(pilots);
    PilotPerformanceRedisRepository redis = mock(PilotPerformanceRedisRepository.class);
    when(redis.fetchEmployeeMap(anyString())).thenReturn(new HashMap<>());
    PilotPerformanceServiceImpl service = new PilotPerformanceServiceImpl();
    ReflectionTestUtils.setField(service, "userService", userService);
    ReflectionTestUtils.setField(service, "pilotPerformanceRedisRepository", redis);

    // The window is one day long: 24 × 60 × 60 × 1000 = 86,400,000 milliseconds after a fixed
    // epoch-millisecond start.
    long from = 1_700_000_000_000L;
    OverallDashboardRatingsDto page = service.getDashBoardRating("PLT00051", "GGN_PS", 1, from,
        from + 24 * 60 * 60 * 1000L, "jimmedari", true);

    assertEquals(1, page.getDashboardRatingsDtoList().size());
    assertEquals("PLT00051", page.getDashboardRatingsDtoList().get(0).getEmpCode());
    assertEquals(1, page.getTotalPageCount());
  }
}
