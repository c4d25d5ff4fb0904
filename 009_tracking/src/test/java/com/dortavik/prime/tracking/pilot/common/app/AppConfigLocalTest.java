package com.dortavik.prime.tracking.pilot.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ExpenseAccountablePilot;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.ExpenseAccountablePilotRepository;
import com.dortavik.prime.tracking.pilot.common.scheduler.Schedule;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.AllocationChangeEvent;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Builds the context AppConfig builds (profile `local`) against this machine's MariaDB and Redis and
 * the stand-ins of TrackingHosts, then runs one scheduled task and one event through Quartz.
 */
public class AppConfigLocalTest extends LocalContextBase {

  @Test
  public void autoTripEndRunLeavesAFinishedSchedulerLog() {
    JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
    // A lock left by an earlier run (held for at least 7 minutes) would skip this run.
    jdbc.update("update shedlock set lock_until = now() - interval 1 second where name = ?", "autoTripEnd");
    String finished = "select count(*) from scheduler_log where scheduler_name = ? and end_time is not null";
    Long before = jdbc.queryForObject(finished, Long.class, "AUTO_TRIP_END");

    context.getBean(Schedule.class).autoTripEnd();

    assertEquals(before + 1, (long) jdbc.queryForObject(finished, Long.class, "AUTO_TRIP_END"));
  }

  @Test
  public void allocationChangeEventWithoutPlansReleasesTheAccountablePilot() throws Exception {
    ExpenseAccountablePilotRepository repository = context.getBean(ExpenseAccountablePilotRepository.class);
    long vntId = System.currentTimeMillis();
    ExpenseAccountablePilot accountable =
        repository.save(ExpenseAccountablePilot.builder().vntId(vntId).pilotId(7L).build());

    context.getBean(CommandExecutor.class).command(AllocationChangeEvent.builder().vntId(vntId).build(), true);

    // The vnt has no activity plans, so the handler marks its accountable pilot inactive.
    boolean active = true;
    for (int i = 0; i < 60 && active; i++) {
      Thread.sleep(500);
      active = repository.findById(accountable.getId()).get().getIsActive();
    }
    assertFalse(active);
  }
}
