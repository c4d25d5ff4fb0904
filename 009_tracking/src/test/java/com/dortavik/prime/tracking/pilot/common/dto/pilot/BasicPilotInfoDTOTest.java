/*
 * Checks both static sorts of pilot info by next available time on one list of four pilots, one of
 * which has no time.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Test;

public class BasicPilotInfoDTOTest {

  /**
   * Sets only an id and a next available time, so the ids alone show the resulting order.
   */
  private static BasicPilotInfoDTO pilot(long id, DateTime nat) {
    BasicPilotInfoDTO dto = new BasicPilotInfoDTO();
    dto.setId(id);
    dto.setNextAvailableTimeStamp(nat);
    return dto;
  }

  @Test
  public void sortsByNextAvailableTimestampBothWaysWithMissingOnesLast() {
    DateTime now = DateTime.now();
    List<BasicPilotInfoDTO> pilots = Arrays.asList(pilot(1, now.plusHours(2)), pilot(2, null),
        pilot(3, now), pilot(4, now.plusHours(1)));
    assertEquals(Arrays.asList(3L, 4L, 1L, 2L), BasicPilotInfoDTO
        .sortBasicPilotInfoDTOByNextAvailableTimestamp(pilots).stream().map(UserDto::getId)
        .collect(Collectors.toList()));
    // Descending reverses the three timed pilots but still puts pilot 2, which has no time, last
    // rather than first.
    assertEquals(Arrays.asList(1L, 4L, 3L, 2L), BasicPilotInfoDTO
        .sortBasicPilotInfoDTOByNextAvailableTimestampDescending(pilots).stream()
        .map(UserDto::getId).collect(Collectors.toList()));
  }
}
