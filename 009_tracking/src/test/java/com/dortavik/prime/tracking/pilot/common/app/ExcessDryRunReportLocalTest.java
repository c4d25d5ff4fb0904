package com.dortavik.prime.tracking.pilot.common.app;

import static org.junit.Assert.assertEquals;

import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.ExcessDryRunReportCustomRepository;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The excess dry-run report's query on rows of this test's own: a pilot's runs back to its home
 * hub on duties created a thousand days ago, so no other test's duty falls in the report's window.
 */
public class ExcessDryRunReportLocalTest extends LocalContextBase {

  private static final long DAY = 24 * 3600 * 1000L;

  /** The report reads the vehicle table of 010's Vehicle entity, which this context does not map. */
  @BeforeClass
  public static void vehicleTable() {
    jdbc().execute("create table if not exists vehicle (vehicle_number varchar(255) not null,"
        + " vehicle_type varchar(255), primary key (vehicle_number))");
  }

  @Test
  public void eachRunCountsOnlyItsOwnAllocationLogs() {
    long stamp = System.currentTimeMillis() - 1000 * DAY;
    long pilotId = pilot(stamp);
    hub(stamp + 1);
    long first = runHome(pilotId, stamp, "PITSTOP", stamp + 1, "KA01EX" + stamp % 10000);
    log(first, pilotId, "KA01EX" + stamp % 10000, "CREATION", 1L);
    long second = runHome(pilotId, stamp + 1, "PITSTOP", stamp + 1, "KA02EX" + stamp % 10000);
    log(second, pilotId, "KA02EX" + stamp % 10000, "CREATION", 1L);
    log(second, pilotId, "KA02EX" + stamp % 10000, "DELETION", 5L);

    String[] columns = line(stamp, first);

    assertEquals("KA01EX" + stamp % 10000 + ",KA01EX" + stamp % 10000 + ",0,0",
        columns[9] + "," + columns[10] + "," + columns[12] + "," + columns[13]);
  }

  @Test
  public void runFromAClientWarehouseIsReportedWithItsCity() {
    long stamp = System.currentTimeMillis() - 1000 * DAY;
    long pilotId = pilot(stamp);
    jdbc().update("insert into Client_Ware_House (id, code, city_code, city, hub_id, latitude, longitude,"
        + " is_active) values (?, ?, 'BLR', 'Bengaluru', ?, 12.9, 77.6, 1)", stamp + 2, "CW-" + stamp, stamp);
    long activityId = runHome(pilotId, stamp, "CLIENT_WAREHOUSE", stamp + 2, "KA03EX" + stamp % 10000);
    log(activityId, pilotId, "KA03EX" + stamp % 10000, "CREATION", 1L);

    assertEquals("BLR:Bengaluru", line(stamp, activityId)[4]);
  }

  /** The report's columns of the activity (the report covers duties created from stamp on). */
  private static String[] line(long stamp, long activityId) {
    String report = context.getBean(ExcessDryRunReportCustomRepository.class)
        .findExcessDryRunData(stamp - 1, stamp + DAY);
    for (String line : report.split("\n")) {
      String[] columns = line.split(",");
      if (columns.length > 1 && columns[1].equals(String.valueOf(activityId))) {
        return columns;
      }
    }
    throw new AssertionError("no line of activity " + activityId + " in\n" + report);
  }

  /** A pilot whose home (parent) hub is the hub with id stamp. */
  private static long pilot(long stamp) {
    hub(stamp);
    long pilotId = insert("User", row("first_name", "Pilot", "last_name", String.valueOf(stamp), "emp_code",
        "X" + stamp, "current_location", "XH-" + stamp, "role", UserRole.PILOT.getValue(), "is_active", true,
        "is_primary_pilot", false, "contact_no", String.valueOf(7000000000L + stamp % 1000000000L)));
    jdbc().update("insert into pilot_states (pilot_id, parent_hub_id, pilot_state, created_timestamp,"
        + " last_updated_timestamp, is_active) values (?, ?, 'REST', ?, ?, 1)", pilotId, stamp, stamp, stamp);
    return pilotId;
  }

  private static void hub(long id) {
    jdbc().update("insert into Hub (id, hub_code, city, latitude, longitude, is_active, hub_available) values (?, ?, ?,"
        + " 28.6, 77.2, 1, 1)", id, "XH-" + id, "City " + id);
  }

  /** A completed duty created at dutyStamp with the dry run from the start node to the pilot's home hub. */
  private static long runHome(long pilotId, long dutyStamp, String startType, long startNode, String vehicle) {
    long homeHub = jdbc().queryForObject("select parent_hub_id from pilot_states where pilot_id = ?", Long.class,
        pilotId);
    Map<String, Object> duty = audited("pilot_id", pilotId, "duty_state", "COMPLETED", "expected_report_time",
        dutyStamp, "actual_report_time", dutyStamp, "is_confirmed", true, "has_reported", true, "penalty_applied",
        false, "pilot_called_early_for_placement", false, "created_by", 1L);
    duty.put("created_timestamp", dutyStamp);
    long dutyId = insert("pilot_duty", duty);
    long activityId = insert("pilot_activity", audited("pilot_id", pilotId, "pilot_duty_id", dutyId,
        "vehicle_number", vehicle, "activity_status", "COMPLETED", "activity_type", "DRY_RUN", "start_node_id",
        startNode, "start_node_type", startType, "end_node_id", homeHub, "end_node_type", "PITSTOP",
        "expected_start_time", dutyStamp + 3600000L, "actual_start_time", dutyStamp + 3600000L,
        "actual_completion_time", dutyStamp + 7200000L, "driving_pilot", true, "record_version_number", 0,
        "is_placement_dry_run", false, "is_verified", false, "is_ETD_calculated_from_current_time", false,
        "input_source", "AUTO", "created_by", 1L));
    insert("pilot_activity_plan", audited("pilot_activity_id", activityId, "vehicle_node_tracking_id", dutyStamp,
        "node_type", startType, "node_id", startNode, "node_sequence", 0, "max_sequence", 1, "node_status",
        "REACHED", "pilot_role", "DRY_RUN", "created_by", 1L));
    return activityId;
  }

  /** An allocation change of the activity, made by the user createdBy (1 is the system). */
  private static void log(long activityId, long pilotId, String vehicle, String action, long createdBy) {
    insert("pilot_allocation_change_log", audited("activity_id", activityId, "pilot_id", pilotId,
        "vehicle_number", vehicle, "action_type", action, "pilot_role", "DRY_RUN", "created_by", createdBy));
  }
}
