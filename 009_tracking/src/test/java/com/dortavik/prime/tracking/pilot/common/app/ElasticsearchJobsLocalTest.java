/*
 * Drives the scorecard jobs of the shared context end to end. Each test seeds MySQL rows through
 * JdbcTemplate, or uses the seeded vehicles. runScheduler switches the job's property on and
 * releases its shedlock row before running the task. The test then polls the scorecard service or
 * the Elasticsearch client every 500 ms for at most 60 tries, because the indexed data shows up
 * only after the task returns. Hub codes and ids carry the current time, so each run reads back
 * only its own duties.
 */
package com.dortavik.prime.tracking.pilot.common.app;

import static com.dortavik.prime.tracking.pilot.common.app.VehicleEtaGpsHostsLocalTest.plan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ActivityDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.MetricsDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PseScorecardDutyDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.RankDto;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.MetricName;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PitstopType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.pilot.common.scheduler.Schedule;
import com.dortavik.prime.tracking.pilot.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTypeService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.ElasticSearchDataDumpService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PseScorecardMetricsService;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * The Elasticsearch jobs on the context AppConfig builds, against the Elasticsearch node that
 * TrackingHosts runs: the PSE scorecard dump, rank and maintenance schedulers with the scorecard
 * reads of what they indexed, and the vehicle lookups on the vehicle indices.
 */
public class ElasticsearchJobsLocalTest extends LocalContextBase {

  /**
   * Milliseconds, matching the epoch-millis values every timestamp column here is written with.
   */
  private static final long MINUTE = 60 * 1000L;
  private static final long HOUR = 60 * MINUTE;

  @Test
  public void scorecardDumpIndexesTheDutiesThatTheReturnTimeMetricCounts() throws Exception {
    JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
    // The hub code is also the pilot's emp_code and current_location, so the hub-level metric
    // counts only this test's duties.
    String hub = "H25-" + System.currentTimeMillis();
    // insert returns the generated User id, which links the duties below to this pilot.
    long pilotId = insert(jdbc, "insert into User (current_location, emp_code, first_name, is_active, role) values (?, ?, ?, 1, 2)",
        hub, hub, "Pilot");
    // The dump takes the duties closed in the hour that began 24 hours before it runs.
    long closedAt = System.currentTimeMillis() - 24 * HOUR + 20 * MINUTE;
    // Reported 8 hours before closing, so it is within the 12 hours; the next duty's 14 hours is
    // not, and 1 of 2 gives the expected 50%.
    insertDuty(jdbc, pilotId, closedAt - 8 * HOUR, closedAt);
    insertDuty(jdbc, pilotId, closedAt - 14 * HOUR, closedAt);

    // Runs the dump synchronously; its Elasticsearch writes may land later, hence the polling
    // below.
    runScheduler(jdbc, PrimePropertyName.PSE_SCORECARD_SCHEDULER, "pseScorecardScheduler",
        () -> context.getBean(Schedule.class).pseScorecardScheduler());

    // One of the hub's two duties came home within 12 hours; "--" until the bulk is indexed.
    PseScorecardMetricsService metrics = context.getBean(PseScorecardMetricsService.class);
    MetricsDto returnTime = null;
    // Stops on the first real value, or after 60 × 500 ms (about 30 seconds); if none came, the
    // asserts below fail, or throw on a null.
    for (int i = 0; i < 60 && (returnTime == null || "--".equals(returnTime.getHubScoreDisplay())); i++) {
      Thread.sleep(500);
      // The window of closedAt ± 1 hour covers the close time that both duties share.
      returnTime = metrics.getMetricsValueForPse(hub, 0L, closedAt - HOUR, closedAt + HOUR, MetricName.PILOT_RETURN_TIME);
    }
    // A zero delta demands exactly 50.0, the 1-of-2 ratio.
    assertEquals(50.0, returnTime.getHubValue(), 0.0);
    assertEquals("50%", returnTime.getHubScoreDisplay());
  }

  @Test
  public void rankSchedulerRanksEachPseAndStoresTheTrendingScores() throws Exception {
    JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
    // The "H25R-" prefix and the time keep this PSE's hub apart from the dump test's hubs.
    String hub = "H25R-" + System.currentTimeMillis();
    long pseId = insert(jdbc, "insert into User (current_location, emp_code, first_name, is_active, role) values (?, ?, ?, 1, 12)",
        hub, hub, "Pse");

    runScheduler(jdbc, PrimePropertyName.PSE_SCORECARD_RANK_SCHEDULER, "pseScorecardRankScheduler",
        () -> context.getBean(Schedule.class).pseScorecardRankScheduler());

    PseScorecardMetricsService metrics = context.getBean(PseScorecardMetricsService.class);
    RankDto rank = null;
    // The rank exists only once the scheduler's results are stored, so the loop polls until it
    // appears or 60 tries pass.
    for (int i = 0; i < 60 && rank == null; i++) {
      Thread.sleep(500);
      rank = metrics.getRankDtoForUser(pseId);
    }
    // A hub outside the MPS list is ranked among the TPS.
    assertEquals(PitstopType.TPS, rank.getPitstopType());
    // The rank depends on every other PSE in the data, so only its lower bound is fixed.
    assertTrue(rank.getRank() >= 1);
    assertNotNull(metrics.getTrendingScores(hub).getTopPerformingPitstops());
  }

  @Test
  public void maintenanceSchedulerPurgesScorecardDutiesPastTheRetention() throws Exception {
    JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
    PseScorecardDutyDto old = new PseScorecardDutyDto();
    old.setDutyId(-System.currentTimeMillis());
    // 91 days before now; the test relies on this being past the retention the maintenance job
    // applies.
    old.setDutyEndTime(System.currentTimeMillis() - 91 * 24 * HOUR);
    // Indexes the document directly, with no MySQL rows behind it, so only the purge can remove
    // it.
    context.getBean(ElasticSearchDataDumpService.class).sendDutyDataToElasticSearch(Collections.singletonList(old));
    RestHighLevelClient client = context.getBean(RestHighLevelClient.class);
    // Addresses the document by index "scorecard_duty", type "duty" and the duty id as its id.
    GetRequest get = new GetRequest("scorecard_duty", "duty", old.getDutyId().toString());
    boolean indexed = false;
    // Waits until the document can be fetched by id before purging, so a later absence can only
    // come from the purge.
    for (int i = 0; i < 60 && !indexed; i++) {
      Thread.sleep(500);
      indexed = client.exists(get, new Header[0]);
    }
    assertTrue(indexed);
    // Searches see what the last refresh (every second) made visible.
    client.indices().refresh(new RefreshRequest("scorecard_duty"), RequestOptions.DEFAULT);

    // The maintenance task runs with PSE_SCORECARD_SCHEDULER switched on and its own lock name
    // released.
    runScheduler(jdbc, PrimePropertyName.PSE_SCORECARD_SCHEDULER, "pseScorecardMaintenanceScheduler",
        () -> context.getBean(Schedule.class).pseScorecardMaintenanceScheduler());

    // Polls while the document still exists, since the delete may become visible after the task
    // returns.
    for (int i = 0; i < 60 && indexed; i++) {
      Thread.sleep(500);
      indexed = client.exists(get, new Header[0]);
    }
    assertFalse(indexed);
  }

  @Test
  public void dutyDumpMarksAnAutoAllocationThatNoUserUndidAsAdhered() {
    long now = System.currentTimeMillis();
    String code = "H56-" + now;
    // Hub ids are set explicitly; nanoTime and nanoTime + 1 give two distinct ids within the run.
    long hubA = System.nanoTime();
    long hubB = hubA + 1;
    // Both hubs are active and available in the same city; the second gets the code with a "B"
    // suffix.
    jdbc().update("insert into Hub (id, hub_code, latitude, longitude, is_active, hub_available, city)"
        + " values (?, ?, 28.4595, 77.0266, 1, 1, 'Local'), (?, ?, 26.9124, 75.7873, 1, 1, 'Local')",
        hubA, code, hubB, code + "B");
    long pilotId = insert("User", row("first_name", "Ravi", "last_name", "Kumar", "emp_code", code,
        "current_location", code, "role", 2, "is_active", true));
    // Closed 72 hours ago, well outside the window the scheduled dump reads, so only the direct
    // call below picks it up.
    long closedAt = now - 72 * HOUR;
    long dutyId = completedDuty(pilotId, closedAt);
    long tripId = completedTrip(dutyId, pilotId, hubA, hubB, closedAt);
    // Allocated by the system user and never deleted by anyone.
    long activityId = insert("pilot_activity", audited("created_by", 1L, "pilot_id", pilotId, "pilot_duty_id", dutyId,
        "pilot_trip_id", tripId, "vehicle_number", "HR55AA" + now % 10000, "activity_status", "COMPLETED",
        "activity_type", "TRIP", "start_node_id", hubA, "start_node_type", "PITSTOP", "end_node_id", hubB,
        "end_node_type", "PITSTOP", "expected_start_time", closedAt - 5 * HOUR, "actual_start_time", closedAt - 5 * HOUR,
        "expected_completion_time", closedAt, "actual_completion_time", closedAt, "driving_pilot", true,
        "record_version_number", 0, "is_placement_dry_run", false, "is_verified", false,
        "is_ETD_calculated_from_current_time", false, "input_source", "AUTO"));
    plan(activityId, now, "PITSTOP", hubA, 0, 1, "REACHED");

    // A two-second window around closedAt; other duties closed at the same moment may also come
    // back.
    List<PseScorecardDutyDto> duties = context.getBean(ElasticSearchDataDumpService.class)
        .getDutyDataClosedBetween(new DateTime(closedAt - 1000), new DateTime(closedAt + 1000));

    // Picks this test's duty out of whatever else closed in the window.
    PseScorecardDutyDto duty = duties.stream().filter(d -> d.getDutyId() == dutyId).findFirst().orElse(null);
    assertNotNull(duty);
    // The first trip's first activity is the single activity this test inserted.
    ActivityDto activity = duty.getTrips().get(0).getActivities().get(0);
    assertTrue(activity.getIsAutoAllocated());
    assertTrue(activity.getIsAutoAdhered());
  }

  @Test
  public void vehicleLookupsAnswerFromTheVehicleIndices() {
    VehicleService vehicles = context.getBean(VehicleService.class);
    // DL01AB1234 and MH04XY9876 are rows of the seed data, not of this test.
    Vehicle vehicle = vehicles.getByVehicleNumberAndIsActiveIsTrue("DL01AB1234");
    assertEquals("TRUCK_19FT", vehicle.getVehicleType());
    assertEquals("19 FT SXL Closed 9 T (Tata)", vehicles.getVehicleDisplayType("DL01AB1234"));
    // The seed's MH04XY9876 is inactive.
    assertNull(vehicles.getByVehicleNumberAndIsActiveIsTrue("MH04XY9876"));
    // The cast makes both arguments primitive, so the numeric assertEquals overload applies.
    assertEquals(2, (int) context.getBean(VehicleTypeService.class).getVehicleTypeToDependentPropsMap()
        .get("TRUCK_19FT").getMaxAllowedpilots());
  }

  /** Runs a scorecard task with its property on for this profile (a row of this test, removed after). */
  private static void runScheduler(JdbcTemplate jdbc, PrimePropertyName property, String lock, Runnable task) {
    long now = System.currentTimeMillis();
    // A row for profile 'local' with value 'true' switches the property on; its generated id is
    // kept so exactly this row is removed.
    long row = insert(jdbc, "insert into prime_property (created_timestamp, last_updated_timestamp, is_active,"
        + " spring_profile, variable_name, variable_value) values (?, ?, 1, 'local', ?, 'true')", now, now, property.name());
    try {
      // Backdating lock_until by a second frees a lock left by an earlier run; if the named row is
      // absent, the update changes nothing.
      jdbc.update("update shedlock set lock_until = now() - interval 1 second where name = ?", lock);
      // Runs on the calling thread, so the task has returned before the property row goes.
      task.run();
    } finally {
      // In finally, so a failing task still leaves prime_property as it was for later tests.
      jdbc.update("delete from prime_property where id = ?", row);
    }
  }

  /** A closed duty of the pilot with one trip and one activity (a duty without activities is not dumped). */
  private static void insertDuty(JdbcTemplate jdbc, long pilotId, long reportedAt, long closedAt) {
    long now = System.currentTimeMillis();
    // Expected and actual report times are both reportedAt; closedAt is the completion that the
    // dump's close-hour window matches.
    long duty = insert(jdbc, "insert into pilot_duty (created_timestamp, last_updated_timestamp, is_active, pilot_id,"
        + " expected_report_time, actual_report_time, actual_completion_time) values (?, ?, 1, ?, ?, ?, ?)",
        now, now, pilotId, reportedAt, reportedAt, closedAt);
    // The trip spans the whole duty, from reportedAt to closedAt, with zero incentive points.
    long trip = insert(jdbc, "insert into pilot_trip (created_timestamp, last_updated_timestamp, is_active, pilot_duty_id,"
        + " pilot_id, actual_start_time, actual_completion_time, incentive_points) values (?, ?, 1, ?, ?, ?, ?, 0)",
        now, now, duty, pilotId, reportedAt, closedAt);
    // The activity repeats the trip's span; its record version and the dry-run and verified flags
    // are written as 0.
    insert(jdbc, "insert into pilot_activity (created_timestamp, last_updated_timestamp, is_active, record_version_number,"
        + " pilot_duty_id, pilot_trip_id, pilot_id, actual_start_time, actual_completion_time, is_placement_dry_run, is_verified)"
        + " values (?, ?, 1, 0, ?, ?, ?, ?, ?, 0, 0)",
        now, now, duty, trip, pilotId, reportedAt, closedAt);
  }

  private static long insert(JdbcTemplate jdbc, String sql, Object... values) {
    KeyHolder key = new GeneratedKeyHolder();
    jdbc.update(connection -> {
      // RETURN_GENERATED_KEYS lets the key holder receive the auto-increment id.
      PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
      for (int i = 0; i < values.length; i++) {
        // JDBC parameter positions start at 1, so value i binds to position i + 1.
        statement.setObject(i + 1, values[i]);
      }
      return statement;
    }, key);
    // A statement that generates no key leaves getKey() null, and longValue() then throws.
    return key.getKey().longValue();
  }
}
