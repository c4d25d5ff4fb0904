/*
 * Checks that saving a scheduler log at job start and again at job end updates a single stored
 * row. The repository mock acts as an in-memory table. Rows without an id take the next number
 * from a counter, and every save is stored under its id, replacing any earlier row with the same
 * id.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dortavik.prime.tracking.pilot.common.enums.SchedulerType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.SchedulerLog;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.SchedulerLogRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class SchedulerLogServiceImplTest {

  /**
   * A job saves its log at the start (no end time) and again at the end: one row, ending with the
   * end time and the update count.
   */
  @Test
  public void runStartAndEndAreRecordedOnOneRow() {
    Map<Long, SchedulerLog> table = new HashMap<>();
    AtomicLong ids = new AtomicLong();
    SchedulerLogRepository repository = mock(SchedulerLogRepository.class);
    when(repository.save(any(SchedulerLog.class))).thenAnswer(inv -> {
      SchedulerLog row = inv.getArgument(0);
      // Only rows without an id receive one, so a second save of the same log keeps its id and
      // overwrites its map entry.
      if (row.getId() == null) {
        row.setId(ids.incrementAndGet());
      }
      table.put(row.getId(), row);
      return row;
    });
    SchedulerLogServiceImpl service = new SchedulerLogServiceImpl();
    ReflectionTestUtils.setField(service, "schedulerLogRepository", repository);

    SchedulerLog log = service.saveSchedulerLog(
        new SchedulerLog(SchedulerType.PILOT_CONTINUUM, DateTime.now(), null));
    assertNotNull(log.getId());
    assertNull(table.get(log.getId()).getEndTime());

    log.setEndTime(DateTime.now());
    log.setUpdates(3);
    service.saveSchedulerLog(log);

    // A single entry shows that the end-of-run save reused the first row's id rather than
    // inserting a second row.
    assertEquals(1, table.size());
    assertNotNull(table.get(log.getId()).getEndTime());
    assertEquals(Integer.valueOf(3), table.get(log.getId()).getUpdates());
  }
}
