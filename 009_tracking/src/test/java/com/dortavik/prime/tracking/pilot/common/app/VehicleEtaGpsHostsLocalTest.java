/*
 * Drives the pilot tracking core's scheduled jobs, event commands and services on the Spring
 * context from LocalContextBase. Static helpers seed MySQL rows, and HTTP PUTs to the ports in
 * TrackingHosts seed the vehicle service, planning, ETA, GPS and Elasticsearch vehicle-master
 * hosts. Ids are offsets from a time-derived BASE. A job is run by first releasing its ShedLock
 * row with runAgain and then calling the Schedule method directly. Commands sent through
 * CommandExecutor are checked by polling with await. Prime properties and bonus masters are
 * recorded in static lists and deleted after the class, and v2Hub keeps one HUBS_FOR_V2 property
 * that grows across the tests.
 */
package com.dortavik.prime.tracking.pilot.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.dto.TripConfirmationDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotActionRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusDTO;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.app.ErrorCode;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotBonusDisplayType;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotDevice;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotDeviceRepository;
import com.dortavik.prime.tracking.pilot.common.repository.redis.PilotPerformanceRedisRepository;
import com.dortavik.prime.tracking.pilot.common.scheduler.Schedule;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.CacheablePrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.ChronosService;
import com.dortavik.prime.tracking.pilot.common.service.DutyAutoActionService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAutoCheckInEvent;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.service.events.EventSendingService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.impl.BonusDisplayService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.BonusTransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.planning.PlanningExternalService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehiclePoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.TripConfirmationEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleArrivingEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleHoldEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.VehicleInEvent;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.web.client.RestTemplate;
import standins.tracking.TrackingHosts;

/**
 * Runs the jobs of the pilot tracking core that call the vehicle service, planning, the ETA service
 * and the GPS services, on the context AppConfig builds, against the stand-ins of those hosts
 * (given this test's own trackings, nodes and GPS points) and this test's own rows.
 */
public class VehicleEtaGpsHostsLocalTest extends LocalContextBase {

  /**
   * Every id here is BASE plus an offset from id(n). The remainder keeps BASE below 10^12, so the
   * offsets stay far inside a long. For example, with millis ending in 123456789, BASE is
   * 123456789000 and id(5) is 123456789005.
   */
  private static final long BASE = System.currentTimeMillis() % 1_000_000_000L * 1000;
  /**
   * One client for every PUT to the local hosts; the tests read the hosts' state back through
   * hosts, not through this client.
   */
  private static final RestTemplate HTTP = new RestTemplate();
  /**
   * Ids of the prime_property rows added by property(). The list is static, so it accumulates over
   * all the tests of the class until removeSettings deletes the rows.
   */
  private static final List<Long> PROPERTIES = new ArrayList<>();
  /**
   * Ids of the variable_bonus_master rows added by tests, deleted after the class like the
   * properties.
   */
  private static final List<Long> BONUS_MASTERS = new ArrayList<>();
  /**
   * Every hub given to v2Hub, in call order. Each call serializes the whole list, so the property
   * also keeps the hubs of earlier tests.
   */
  private static final List<Map<String, Object>> V2_HUBS = new ArrayList<>();
  /**
   * Id of the single HUBS_FOR_V2 row: null until v2Hub first inserts it, then reused so later
   * calls update that row.
   */
  private static Long v2HubsProperty;

  private static long id(int n) {
    return BASE + n;
  }

  private static String url(int port, String path) {
    return "http://127.0.0.1:" + port + path;
  }

  /** Inserts a row (with the audit columns every entity table has) and answers its id. */
  private static long insert(String table, Object... columnsAndValues) {
    // The LinkedHashMap keeps column order and puts the audit columns in first. A pair naming one
    // of them replaces the default, for example is_active false.
    Map<String, Object> row = new LinkedHashMap<>();
    long now = System.currentTimeMillis();
    row.put("created_timestamp", now);
    row.put("last_updated_timestamp", now);
    row.put("is_active", true);
    // Pairs are read two at a time. An odd count throws ArrayIndexOutOfBoundsException at the last
    // name, and a non-String name throws ClassCastException. Null values are stored as NULL, as
    // duty and activity rely on.
    for (int i = 0; i < columnsAndValues.length; i += 2) {
      row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
    }
    // Only the id column is generated; executeAndReturnKey hands it back as a Number.
    return new SimpleJdbcInsert(jdbc()).withTableName(table).usingGeneratedKeyColumns("id")
        .executeAndReturnKey(row).longValue();
  }

  /**
   * Writes Hub with the caller's id rather than a generated one. hub_code is H followed by the id,
   * the code that pilot() stores as current_location.
   */
  static void hub(long hubId, double latitude, double longitude) {
    jdbc().update("insert into Hub (id, hub_code, latitude, longitude, is_active, hub_available, city)"
        + " values (?, ?, ?, ?, 1, 1, 'Local')", hubId, "H" + hubId, latitude, longitude);
  }

  /**
   * Inserts the User row itself, without insert(), so no audit columns are set. emp_code takes a
   * fresh System.nanoTime() so pilots of one run get different codes, current_location is the hub
   * code, and primary sets is_primary_pilot.
   */
  static long pilot(long hubId, boolean primary) {
    return new SimpleJdbcInsert(jdbc()).withTableName("User").usingGeneratedKeyColumns("id")
        .executeAndReturnKey(mapOf("first_name", "Pilot", "emp_code", "E" + System.nanoTime(),
            "current_location", "H" + hubId, "role", UserRole.PILOT.getValue(), "is_active", true,
            "is_primary_pilot", primary))
        .longValue();
  }

  /**
   * The duty is confirmed one hour before expectedReport and reports at the hub as a PITSTOP. Only
   * a PLANNED duty is unreported with a null actual report time; any other state reported at
   * expectedReport. For example, duty(p, "PLANNED", h, now + 1_800_000) is confirmed at now −
   * 1_800_000 with has_reported false.
   */
  static long duty(long pilotId, String state, long hubId, long expectedReport) {
    return insert("pilot_duty", "pilot_id", pilotId, "duty_state", state, "expected_report_time", expectedReport,
        "reporting_node_id", hubId, "reporting_node_type", "PITSTOP", "is_confirmed", true,
        "reporting_confirmed_at", expectedReport - 3_600_000, "has_reported", !"PLANNED".equals(state),
        "actual_report_time", "PLANNED".equals(state) ? null : expectedReport, "penalty_applied", false,
        "pilot_called_early_for_placement", false, "created_by", 1L);
  }

  /** A system-created activity of the duty: status, type, vehicle, start and end node, times (start,
   *  end; actual ones once started / completed). */
  static long activity(long pilotId, long dutyId, String status, String type, String vehicleNumber,
      String startType, long startNode, String endType, long endNode, long start, long end) {
    // Any status but PLANNED counts as started, and only COMPLETED counts as finished. So an
    // IN_PROGRESS activity gets actual and manual start times equal to start, and null completion
    // times.
    boolean started = !"PLANNED".equals(status);
    boolean completed = "COMPLETED".equals(status);
    return insert("pilot_activity", "pilot_id", pilotId, "pilot_duty_id", dutyId, "activity_status", status,
        "activity_type", type, "vehicle_number", vehicleNumber, "start_node_id", startNode,
        "start_node_type", startType, "end_node_id", endNode, "end_node_type", endType,
        "expected_start_time", start, "expected_start_time_at_creation", start,
        "expected_completion_time", end, "actual_start_time", started ? start : null,
        "manual_start_time", started ? start : null,
        "actual_completion_time", completed ? end : null, "manual_completion_time", completed ? end : null,
        "is_ETD_calculated_from_current_time", false, "record_version_number", 0, "is_placement_dry_run", false,
        "is_verified", false, "driving_pilot", true, "scanned_at_start", false, "input_source", "AUTO",
        "created_by", 1L);
  }

  static void plan(long activityId, long vntId, String nodeType, long nodeId, int sequence, int max) {
    // Same plan, in the default NOT_REACHED node status.
    plan(activityId, vntId, nodeType, nodeId, sequence, max, "NOT_REACHED");
  }

  /** The primary pilot's plan of the activity at a node (its tracking vntId), in that node status. */
  static void plan(long activityId, long vntId, String nodeType, long nodeId, int sequence, int max, String status) {
    // Every plan row is for the PRIMARY pilot role. The tests give a two-stop activity sequences 0
    // and 1 with max 1, each stop pointing at the tracking id the vehicle host holds.
    insert("pilot_activity_plan", "pilot_activity_id", activityId, "vehicle_node_tracking_id", vntId,
        "node_type", nodeType, "node_id", nodeId, "node_sequence", sequence, "max_sequence", max,
        "node_status", status, "pilot_role", "PRIMARY", "created_by", 1L);
  }

  /** Makes the hub one of the allocation's V2 hubs (a prime property the allocation caches). */
  private static void v2Hub(long hubId) {
    // The list lives across calls, so the value written lists every hub added so far in the class,
    // each as a PITSTOP node.
    V2_HUBS.add(mapOf("nodeId", hubId, "nodeType", "PITSTOP"));
    String value;
    // Jackson's checked exception is rethrown unchecked, so callers that declare no exceptions can
    // use this helper.
    try {
      value = new ObjectMapper().writeValueAsString(V2_HUBS);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    // On the first call, property() appends the new row's id last in PROPERTIES. That id is kept
    // here and deleted after the class with the other properties, and later calls rewrite this row
    // instead of adding a second one.
    if (null == v2HubsProperty) {
      property("AUTO_ALLOCATION_V2_CONSTANTS", "HUBS_FOR_V2", value);
      v2HubsProperty = PROPERTIES.get(PROPERTIES.size() - 1);
    } else {
      jdbc().update("update prime_property set variable_value = ? where id = ?", value, v2HubsProperty);
    }
    // The row is changed directly in the table, so the cached value under
    // AUTO_ALLOCATION_V2_CONSTANTS/HUBS_FOR_V2 is refreshed to the new list for this context.
    context.getBean(CacheablePrimePropertyService.class).update("AUTO_ALLOCATION_V2_CONSTANTS/HUBS_FOR_V2");
  }

  /**
   * A vehicle on a trip from a warehouse through pitstop hubId (its tracking vnt, reached or not,
   * leaving in 40 minutes) to a pitstop 200 km on, and a primary pilot waiting at hubId on duty.
   * Answers the pilot's id.
   */
  private static long vehicleAtPitstopAndWaitingPilot(String vehicleNumber, long hubId, long vnt, boolean reached) {
    long now = System.currentTimeMillis();
    // The two hubs differ by 1.8° of latitude, about 1.8 × 111.2 ≈ 200 km.
    hub(hubId, 26.00, 80.00);
    hub(hubId + 1, 27.80, 80.00);
    // Only hubId is made a V2 hub; hubId + 1 is not.
    v2Hub(hubId);
    knownVehicle(vehicleNumber);
    // All four trackings share journey id vnt and take ids vnt − 1 to vnt + 2. The warehouse at
    // hubId + 2 (sequence 0) was left three hours ago.
    Map<String, Object> loading = tracking(vnt - 1, vnt, "TRIP", "CLIENT_WAREHOUSE", hubId + 2, 0, now - 14_400_000, now - 10_800_000);
    loading.put("actualOutTimestamp", now - 10_800_000);
    // The pitstop tracking has id vnt itself, the id the events name. Its eta is 20 minutes on and
    // its etd 40 minutes on.
    Map<String, Object> pitstop = tracking(vnt, vnt, "TRIP", "PITSTOP", hubId, 1, now + 1_200_000, now + 2_400_000);
    // A reached vehicle came in 10 minutes ago, with its eta moved back to match; otherwise it is
    // still due.
    if (reached) {
      pitstop.put("eta", now - 600_000);
      pitstop.put("actualInTimestamp", now - 600_000);
    }
    // After the pitstop, the next pitstop (hubId + 1) is due in 6 hours and a warehouse at hubId +
    // 3 in 10 hours.
    route(vehicleNumber, Arrays.asList(loading, pitstop,
        tracking(vnt + 1, vnt, "TRIP", "PITSTOP", hubId + 1, 2, now + 21_600_000, now + 22_800_000),
        tracking(vnt + 2, vnt, "TRIP", "CLIENT_WAREHOUSE", hubId + 3, 3, now + 36_000_000, now + 43_200_000)));
    long pilotId = pilot(hubId, true);
    // The duty has been in progress at hubId since an hour ago, so the pilot is waiting there.
    duty(pilotId, "IN_PROGRESS", hubId, now - 3_600_000);
    // The pilot is put into the pool cache now, and the test stops here if the update answers
    // null.
    assertNotNull(context.getBean(PilotPoolCacheService.class).update(pilotId));
    return pilotId;
  }

  static long activitiesOnVehicle(long pilotId, String vehicleNumber) {
    // Counts only active rows, so an activity deleted by setting is_active 0 is not counted.
    return jdbc().queryForObject("select count(*) from pilot_activity where pilot_id = ? and vehicle_number = ?"
        + " and is_active = 1", Long.class, pilotId, vehicleNumber);
  }

  private static Map<String, Object> mapOf(Object... keysAndValues) {
    // Reads pairs the same way as insert, without audit columns. The kept order is also the field
    // order of the JSON bodies sent to the hosts.
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /** A prime property for the `local` profile, removed after the class. */
  private static void property(String name, String key, String value) {
    // The new row's id is recorded for removeSettings; a null key leaves variable_key NULL.
    PROPERTIES.add(insert("prime_property", "spring_profile", "local", "variable_name", name,
        "variable_key", key, "variable_value", value));
  }

  @AfterClass
  public static void removeSettings() {
    // Deletes only the properties and bonus masters recorded during the class, one row at a time;
    // the other rows the tests inserted stay.
    for (Long property : PROPERTIES) {
      jdbc().update("delete from prime_property where id = ?", property);
    }
    for (Long master : BONUS_MASTERS) {
      jdbc().update("delete from variable_bonus_master where id = ?", master);
    }
  }

  /**
   * Lets the task run again at once. A run of the scheduler's own holds the lock until locked_at +
   * lockAtMostFor (a finished one until locked_at + lockAtLeastFor at the latest): the lock is
   * released only once no such run holds it, so the test's call never runs beside one.
   */
  static void runAgain(String task) {
    try {
      // Finds the @SchedulerLock on Schedule's public methods whose name equals task. get() throws
      // NoSuchElementException for a task no method names.
      SchedulerLock lock = Arrays.stream(Schedule.class.getMethods())
          .map(method -> method.getAnnotation(SchedulerLock.class))
          .filter(annotation -> null != annotation && task.equals(annotation.name())).findFirst().get();
      // For example, lockAtMostFor "4m" gives 240 and lockAtLeastFor "25s" gives 25.
      long atMost = seconds(lock.lockAtMostFor());
      // The extra condition is used only when lockAtLeastFor is below atMost − 1. A running job's
      // row has lock_until at locked_at + atMost, so with 240 and 25 only rows with lock_until <
      // locked_at + 239 s are released. When the two durations are within a second, no such test
      // is possible and the row is released whatever its state.
      String notRunning = seconds(lock.lockAtLeastFor()) < atMost - 1
          ? " and lock_until < locked_at + interval " + (atMost - 1) + " second" : "";
      // Up to 60 tries, 500 ms apart (about 30 s). The loop stops once the update changes the row,
      // or when task has no shedlock row yet, since then nothing holds it. After the last try it
      // returns without having released the row.
      for (int i = 0; i < 60 && 0 == jdbc().update("update shedlock set lock_until = now() - interval 1 second"
          + " where name = ?" + notRunning, task) && 0 < jdbc().queryForObject(
          "select count(*) from shedlock where name = ?", Integer.class, task); i++) {
        Thread.sleep(500);
      }
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A ShedLock duration such as "25s" or "4m" in seconds. */
  private static long seconds(String duration) {
    // The last character is the unit: "4m" gives 4 × 60 = 240 and "25s" gives 25. A non-numeric
    // amount throws NumberFormatException.
    long amount = Long.parseLong(duration.substring(0, duration.length() - 1));
    return duration.endsWith("m") ? 60 * amount : amount;
  }

  /**
   * Reads once, then up to 60 more times 500 ms apart (about 30 s) until the value equals
   * expected. The last value is answered even on timeout, so the caller's assertEquals shows what
   * was seen. expected must not be null.
   */
  private static <T> T await(Supplier<T> read, T expected) throws InterruptedException {
    T value = read.get();
    for (int i = 0; i < 60 && !expected.equals(value); i++) {
      Thread.sleep(500);
      value = read.get();
    }
    return value;
  }

  static Map<String, Object> tracking(long id, long journeyId, String journeyType, String nodeType,
      long nodeId, int stopSequence, long eta, long etd) {
    // Body of one vehicle node tracking as the vehicle service host takes it. Callers add actual,
    // GPS, trip status, validation and client fields to the map afterwards.
    return mapOf("id", id, "journeyId", journeyId, "journeyType", journeyType, "nodeType", nodeType,
        "nodeId", nodeId, "stopSequence", stopSequence, "eta", eta, "etd", etd);
  }

  /** Gives the vehicle service stand-in the vehicle's route. */
  static void route(String vehicleNumber, List<Map<String, Object>> trackings) {
    // PUTs the whole list under /vehicles/{number}/trackings, in the order given.
    HTTP.put(url(TrackingHosts.VEHICLE_SERVICE_PORT, "/vehicles/" + vehicleNumber + "/trackings"), trackings);
  }

  /** Gives the GPS services stand-in points of a source: {latitude, longitude, millis} each. */
  private static void gps(String sourceId, double[]... points) {
    // Each point is {latitude, longitude, millis}. Millis travel as a double and are cast back to
    // long, which is exact for epoch millis since they are far below 2^53. An array shorter than
    // three throws.
    List<Map<String, Object>> list = new ArrayList<>();
    for (double[] point : points) {
      list.add(mapOf("latitude", point[0], "longitude", point[1], "timestamp", (long) point[2]));
    }
    HTTP.put(url(TrackingHosts.GPS_PORT, "/sources/" + sourceId + "/points"), list);
  }

  /** Gives the GPS services stand-in a node (a pitstop) to detect. */
  private static void gpsNode(long hubId, double latitude, double longitude) {
    // Sends one PITSTOP node with its position for the GPS host's node detection.
    HTTP.put(url(TrackingHosts.GPS_PORT, "/nodes"), Collections.singletonList(
        mapOf("nodeType", "PITSTOP", "nodeId", hubId, "latitude", latitude, "longitude", longitude)));
  }

  /** Gives the ETA service stand-in a node's place. */
  static void etaNode(String nodeType, long nodeId, double latitude, double longitude) {
    // Same body as gpsNode, but sent to the ETA host and with any node type.
    HTTP.put(url(TrackingHosts.ETA_PORT, "/nodes"), Collections.singletonList(
        mapOf("nodeType", nodeType, "nodeId", nodeId, "latitude", latitude, "longitude", longitude)));
  }

  /** Puts the vehicle in the vehicle master (the Elasticsearch index the core looks vehicles up in). */
  static void knownVehicle(String vehicleNumber) {
    // refresh=true makes Elasticsearch refresh the index before answering, so a lookup right after
    // the PUT finds the vehicle.
    HTTP.put(url(TrackingHosts.ELASTICSEARCH_PORT, "/vehicle_master_new/_doc/" + vehicleNumber + "?refresh=true"),
        mapOf("vehicleNumber", vehicleNumber, "vehicleType", "TRUCK_32FT_MXL", "isActive", true, "version", 1));
  }

  static String column(String table, long rowId, String column) {
    // Table and column are pasted into the SQL, so only the tests' own constant names belong
    // there. The value comes back as a String, which is why tests compare with "0" or
    // String.valueOf(millis).
    return jdbc().queryForObject("select " + column + " from " + table + " where id = ?", String.class, rowId);
  }

  @Test
  public void vehiclePoolCacheUpdateHoldsTheVehicleServiceTrackings() {
    // Each test's vehicle number is a two-letter prefix plus BASE, so the tests of one run use
    // different vehicles.
    String vehicleNumber = "VP" + BASE;
    long now = System.currentTimeMillis();
    knownVehicle(vehicleNumber);
    // Journey id(10): the first warehouse is behind, the pitstop is due in 1 h and left at 80 min,
    // and the second warehouse is due in 2.5 h.
    route(vehicleNumber, Arrays.asList(
        tracking(id(1), id(10), "TRIP", "CLIENT_WAREHOUSE", id(20), 0, now - 3_600_000, now - 1_800_000),
        tracking(id(2), id(10), "TRIP", "PITSTOP", id(21), 1, now + 3_600_000, now + 4_800_000),
        tracking(id(3), id(10), "TRIP", "CLIENT_WAREHOUSE", id(22), 2, now + 9_000_000, now + 12_000_000)));

    VehicleCacheObject cached = context.getBean(VehiclePoolCacheService.class).update(vehicleNumber);

    assertNotNull(cached);
    // The cache holds the trackings in stop order, giving ids 1, 2, 3.
    assertEquals(Arrays.asList(id(1), id(2), id(3)),
        cached.getOrderedTrackingsV2().stream().map(t -> t.getId()).collect(Collectors.toList()));
    // The pitstop's etd comes back as sent: now + 4_800_000, 80 minutes on.
    assertEquals(now + 4_800_000, cached.getTrackingDto(id(2)).getEtd().getMillis());
  }

  @Test
  public void mapPilotVehicleStartsThePlannedMappingOnceTheCurrentVehicleIsOffTrip() {
    long hubId = id(100);
    hub(hubId, 28.40, 77.00);
    long pilotId = pilot(hubId, true);
    long now = System.currentTimeMillis();
    String current = "MC" + BASE;
    String planned = "MP" + BASE;
    // The current vehicle's trip has ended: its last stop is left.
    Map<String, Object> start = tracking(id(101), id(110), "TRIP", "CLIENT_WAREHOUSE", id(120), 0, now - 9_000_000, now - 8_000_000);
    start.put("actualOutTimestamp", now - 8_000_000);
    // The last stop was reached 50 minutes ago and left about 17 minutes ago (1_000_000 ms), so no
    // stop of the trip is pending.
    Map<String, Object> end = tracking(id(102), id(110), "TRIP", "CLIENT_WAREHOUSE", id(121), 1, now - 3_000_000, now - 1_000_000);
    end.put("actualInTimestamp", now - 3_000_000);
    end.put("actualOutTimestamp", now - 1_000_000);
    route(current, Arrays.asList(start, end));
    // In progress since a day ago (86_400_000 ms).
    long inProgress = insert("pilot_vehicle_mapping", "pilot_id", pilotId, "vehicle_number", current,
        "mapping_status", "IN_PROGRESS", "mapped_start_time", now - 86_400_000L);
    // The next mapping, to the other vehicle, has no start time yet.
    long next = insert("pilot_vehicle_mapping", "pilot_id", pilotId, "vehicle_number", planned,
        "mapping_status", "PLANNED");

    // With the lock held, ShedLock would skip the call through the bean, so the lock is released
    // first.
    runAgain("pilotVehicleMapping");
    context.getBean(Schedule.class).mapPilotVehicle();

    // The running mapping ends and the planned one takes its place.
    assertEquals("COMPLETED", column("pilot_vehicle_mapping", inProgress, "mapping_status"));
    assertEquals("IN_PROGRESS", column("pilot_vehicle_mapping", next, "mapping_status"));
  }

  @Test
  public void tripConfirmationEventRejectsAnUnconfirmedTripInPlanning() throws Exception {
    long hubId = id(200);
    hub(hubId, 28.41, 77.01);
    long pilotId = pilot(hubId, true);
    String vehicleNumber = "TC" + BASE;
    long lineHaulTripId = id(210);
    // The planning host holds the trip as PLACED, and the test reads it back as UNPLANNED
    // afterwards.
    HTTP.put(url(TrackingHosts.PLANNING_PORT, "/linehaultrips/" + lineHaulTripId), mapOf("tripStatus", "PLACED"));
    insert("pilot_vehicle_mapping", "pilot_id", pilotId, "vehicle_number", vehicleNumber,
        "mapping_status", "IN_PROGRESS", "mapped_start_time", System.currentTimeMillis());
    long metadata = insert("trip_accept_reject_metadata", "line_haul_trip_id", lineHaulTripId,
        "vehicle_number", vehicleNumber, "pilot_id", pilotId, "pilot_trip_action", "PENDING_FOR_CONFIRMATION",
        "event_fired_timestamp", System.currentTimeMillis());
    // The reason row lives in the shared database, so it is added only when no active row with
    // these values exists, which keeps reruns from duplicating it.
    if (jdbc().queryForObject("select count(*) from reason where reason = 'AUTO_PILOT_TRIP_ACTION_REJECTION'"
        + " and sub_reason = 'AUTO_REJECTION' and reason_category = 'AUTO_PILOT_TRIP_REJECTION' and is_active = 1",
        Long.class) == 0) {
      insert("reason", "reason", "AUTO_PILOT_TRIP_ACTION_REJECTION", "sub_reason", "AUTO_REJECTION",
          "reason_category", "AUTO_PILOT_TRIP_REJECTION");
    }

    context.getBean(CommandExecutor.class).command(
        TripConfirmationEvent.builder().lineHaulTripId(lineHaulTripId).pilotId(pilotId).build(), true);

    // The outcome is polled with await until the metadata reads REJECT or the wait runs out.
    assertEquals("REJECT", await(() -> column("trip_accept_reject_metadata", metadata, "pilot_trip_action"), "REJECT"));
    assertEquals("UNPLANNED", hosts.planning.getTripStatus(lineHaulTripId));
  }

  @Test
  public void tripConfirmationPushesThePlacementPointWithItsLongitudeAsX() throws Exception {
    long hubId = id(220);
    hub(hubId, 28.41, 77.01);
    long pilotId = pilot(hubId, true);
    String vehicleNumber = "TN" + BASE;
    long lineHaulTripId = id(230);
    insert("pilot_vehicle_mapping", "pilot_id", pilotId, "vehicle_number", vehicleNumber,
        "mapping_status", "IN_PROGRESS", "mapped_start_time", System.currentTimeMillis());
    // The device's FCM key is unique to the trip, and the sent message is looked up by that key.
    context.getBean(PilotDeviceRepository.class).save(
        PilotDevice.builder().userId(pilotId).fcmKey("fcm-" + lineHaulTripId).appBuildNumber(1000).build());
    // The template's body is just the report location, so the message shows how the placement
    // point is rendered.
    fcmTemplate(PilotAppNotificationType.PILOT_DUTY_NEW, "Report at ${reportLocation}");

    try {
      // The DTO takes latitude 28.61, then longitude 77.21.
      context.getBean(PlanningExternalService.class).saveTripAcceptRejectMetadataAndSendNotificationToPilot(
          new TripConfirmationDto(28.61, 77.21, DateTime.now().plusHours(3), vehicleNumber, lineHaulTripId,
              "Delhi", "Jaipur"));
    } finally {
      // Deletes the TripConfirmationEvent of this trip and pilot even when the call throws.
      context.getBean(CommandExecutor.class)
          .delete(TripConfirmationEvent.builder().lineHaulTripId(lineHaulTripId).pilotId(pilotId).build());
    }

    // The point is rendered with six decimals, x first: the longitude 77.21 must be x and the
    // latitude 28.61 must be y.
    assertEquals("Report at Point [x=77.210000, y=28.610000]",
        hosts.fcm.messages("fcm-" + lineHaulTripId).get(0).path("notification").path("body").asText());
  }

  @Test
  public void pilotEventPushSetsThePilotTimesOnTheVehicleTracking() throws Exception {
    String vehicleNumber = "PE" + BASE;
    long now = System.currentTimeMillis();
    // One pitstop tracking, reached 10 minutes ago by eta and due to leave in 10 minutes.
    route(vehicleNumber, Collections.singletonList(
        tracking(id(301), id(310), "TRIP", "PITSTOP", id(320), 1, now - 600_000, now + 600_000)));
    // The pilot reports reaching that tracking 5 minutes ago.
    PilotActionRequestDTO reached = new PilotActionRequestDTO();
    reached.setActionType(PilotDutyActionType.ACTIVITY_PLAN_REACHED);
    reached.setTimestamp(new DateTime(now - 300_000));
    reached.setVehicleNodeTrackingId(id(301));
    reached.setNodeId(id(320));
    reached.setNodeType(NodeType.PITSTOP);
    // The activity only carries the pilot and the vehicle; it is never saved.
    PilotActivity activity = new PilotActivity();
    activity.setPilotId(id(330));
    activity.setVehicleNumber(vehicleNumber);

    context.getBean(EventSendingService.class).pushActionEvent(reached, activity, HistoryTriggerSource.PILOT_APP);

    // The cast picks assertEquals(Object, Object) for the Long that await answers. asLong gives 0
    // while the field is missing, so polling goes on until the pilot time arrives.
    assertEquals((Object) (now - 300_000), await(
        () -> hosts.vehicleService.getTracking(id(301)).path("pilotInTimestamp").asLong(), now - 300_000));
  }

  @Test
  public void chronosServiceMatchesThePilotWithTheVehicleAndMeasuresTheDistance() {
    String vehicleNumber = "CH" + BASE;
    long pilotId = id(401);
    long now = System.currentTimeMillis();
    // Both drive the same road for an hour (about 11 km north); the pilot's fixes lag a minute.
    gps(vehicleNumber, new double[] {28.00, 77.00, now - 3_600_000}, new double[] {28.05, 77.00, now - 1_800_000},
        new double[] {28.10, 77.00, now - 60_000});
    gps("DORTAVIK_PILOT:" + pilotId, new double[] {28.0001, 77.00, now - 3_540_000},
        new double[] {28.0501, 77.00, now - 1_740_000}, new double[] {28.1001, 77.00, now - 30_000});
    ChronosService chronos = context.getBean(ChronosService.class);

    // The window opens 100 s before the first vehicle fix and ends now, taking in all six fixes.
    assertEquals("MATCHED", chronos.matchGpsSources(vehicleNumber, "DORTAVIK_PILOT:" + pilotId,
        new DateTime(now - 3_700_000), new DateTime(now)));
    // Each track spans 0.1° of latitude, about 11.12 km, checked to 0.01 km.
    assertEquals(11.12, chronos.getDistanceCoveredData(vehicleNumber, pilotId, new DateTime(now - 3_700_000),
        new DateTime(now)), 0.01);
  }

  @Test
  public void trackingIdsOfInterestShiftAPlannedActivityToTheVehicleTimes() {
    long hubId = id(500);
    hub(hubId, 28.42, 77.02);
    long pilotId = pilot(hubId, true);
    long now = System.currentTimeMillis();
    String vehicleNumber = "ET" + BASE;
    // The duty reports in 30 minutes; the activity is due to start in 1 h and end in 5 h
    // (18_000_000 ms).
    long dutyId = duty(pilotId, "PLANNED", hubId, now + 1_800_000);
    long activityId = activity(pilotId, dutyId, "PLANNED", "TRIP", vehicleNumber, "PITSTOP", hubId,
        "CLIENT_WAREHOUSE", id(520), now + 3_600_000, now + 18_000_000);
    // The plans point at trackings id(501) and id(502), the ids the job asks the vehicle host
    // about.
    plan(activityId, id(501), "PITSTOP", hubId, 0, 1);
    plan(activityId, id(502), "CLIENT_WAREHOUSE", id(520), 1, 1);
    // A second pilot's activity on the same trackings: their ids are asked twice.
    long otherPilotId = pilot(hubId, true);
    long otherActivityId = activity(otherPilotId, duty(otherPilotId, "PLANNED", hubId, now + 1_800_000), "PLANNED",
        "TRIP", vehicleNumber, "PITSTOP", hubId, "CLIENT_WAREHOUSE", id(520), now + 3_600_000, now + 18_000_000);
    plan(otherActivityId, id(501), "PITSTOP", hubId, 0, 1);
    plan(otherActivityId, id(502), "CLIENT_WAREHOUSE", id(520), 1, 1);
    // The vehicle now leaves the pitstop an hour later and reaches the warehouse two hours later.
    route(vehicleNumber, Arrays.asList(
        tracking(id(501), id(510), "TRIP", "PITSTOP", hubId, 1, now + 6_600_000, now + 7_200_000),
        tracking(id(502), id(510), "TRIP", "CLIENT_WAREHOUSE", id(520), 2, now + 25_200_000, now + 28_800_000)));

    // Releases the job's lock so the direct call below runs.
    runAgain("getAllTrackingIdsOfInterest");
    context.getBean(Schedule.class).getAllTrackingIdsOfInterest();

    // Start follows the pitstop etd, now + 7_200_000 (one hour later than planned). Completion
    // follows the warehouse eta, now + 25_200_000 (two hours later).
    assertEquals(String.valueOf(now + 7_200_000), column("pilot_activity", activityId, "expected_start_time"));
    assertEquals(String.valueOf(now + 25_200_000), column("pilot_activity", activityId, "expected_completion_time"));

    // The second pilot's activity on the same tracking ids is moved the same way.
    assertEquals(String.valueOf(now + 7_200_000), column("pilot_activity", otherActivityId, "expected_start_time"));
  }

  /** A planned TRIP activity from a pitstop on a placed trip (verified or not); answers its id. */
  private static long tripActivityAtPitstop(int n, boolean verified) {
    // n picks a block of ids: hub id(n), trackings id(n+1) to id(n+3), journey id(n+10),
    // warehouses id(n+20) and id(n+21). The tests pass 600 and 650, so their blocks don't meet.
    long hubId = id(n);
    hub(hubId, 28.43, 77.03);
    long pilotId = pilot(hubId, true);
    long now = System.currentTimeMillis();
    // Putting n in the vehicle number keeps the two tests' vehicles apart within one run.
    String vehicleNumber = "AS" + n + BASE;
    long dutyId = duty(pilotId, "IN_PROGRESS", hubId, now - 3_600_000);
    // The activity was due to start 10 minutes ago, and the duty has been in progress for an hour.
    long activityId = activity(pilotId, dutyId, "PLANNED", "TRIP", vehicleNumber, "PITSTOP", hubId,
        "CLIENT_WAREHOUSE", id(n + 20), now - 600_000, now + 18_000_000);
    plan(activityId, id(n + 2), "PITSTOP", hubId, 0, 1);
    plan(activityId, id(n + 3), "CLIENT_WAREHOUSE", id(n + 20), 1, 1);
    // The trip's first warehouse is left and the vehicle waits at the pitstop.
    Map<String, Object> loading = tracking(id(n + 1), id(n + 10), "TRIP", "CLIENT_WAREHOUSE", id(n + 21), 0,
        now - 9_000_000, now - 7_200_000);
    loading.put("actualOutTimestamp", now - 7_200_000);
    // The loading stop carries the trip status, validation flag and client code; tripValidated is
    // the only thing the two tests vary.
    loading.put("tripStatus", "PLACED");
    loading.put("tripValidated", verified);
    loading.put("clientCode", "LOCALCLIENT");
    route(vehicleNumber, Arrays.asList(loading,
        tracking(id(n + 2), id(n + 10), "TRIP", "PITSTOP", hubId, 1, now - 1_800_000, now - 600_000),
        tracking(id(n + 3), id(n + 10), "TRIP", "CLIENT_WAREHOUSE", id(n + 20), 2, now + 18_000_000, now + 21_600_000)));
    return activityId;
  }

  @Test
  public void autoActivityStartStartsATripActivityOnAVerifiedTrip() throws Exception {
    long activityId = tripActivityAtPitstop(600, true);
    PilotActivity activity = context.getBean(ActivityService.class).getById(activityId);

    context.getBean(DutyAutoActionService.class).autoActivityStart(activity, DateTime.now(), HistoryTriggerSource.PSE);

    // On a verified trip the activity moves from PLANNED to IN_PROGRESS.
    assertEquals("IN_PROGRESS", column("pilot_activity", activityId, "activity_status"));
  }

  @Test
  public void autoActivityStartRefusesAPlacedTripNotVerifiedFromAPitstop() {
    long activityId = tripActivityAtPitstop(650, false);
    PilotActivity activity = context.getBean(ActivityService.class).getById(activityId);

    // A trip that is not verified is refused with InvalidActionException carrying the not-verified
    // error code, and the activity stays PLANNED.
    try {
      context.getBean(DutyAutoActionService.class).autoActivityStart(activity, DateTime.now(), HistoryTriggerSource.PSE);
      fail("a placed trip not verified was started");
    } catch (InvalidActionException e) {
      assertEquals(ErrorCode.INVALID_ACTION_LHT_TRIP_NOT_VERIFIED, e.errorCode);
    }
    assertEquals("PLANNED", column("pilot_activity", activityId, "activity_status"));
  }

  @Test
  public void autoCheckInCompletesTheActivityOfAPrimaryPilotAtItsEndPitstop() {
    // Turns the auto beat scheduler on for the local profile; the row is deleted after the class.
    property("PRIMARY_PILOT_AUTO_BEAT_SCHEDULER", null, "true");
    long fromHub = id(710);
    long hubId = id(700);
    hub(fromHub, 28.10, 77.04);
    hub(hubId, 28.44, 77.04);
    // The ETA host gets both pitstops' positions.
    etaNode("PITSTOP", fromHub, 28.10, 77.04);
    etaNode("PITSTOP", hubId, 28.44, 77.04);
    long pilotId = pilot(hubId, true);
    long now = System.currentTimeMillis();
    // The duty began 5 h ago; the activity started 4 h ago and is due to finish now.
    long dutyId = duty(pilotId, "IN_PROGRESS", fromHub, now - 18_000_000);
    long activityId = activity(pilotId, dutyId, "IN_PROGRESS", "TRIP", "CI" + BASE, "PITSTOP", fromHub,
        "PITSTOP", hubId, now - 14_400_000, now);
    plan(activityId, id(701), "PITSTOP", fromHub, 0, 1);
    plan(activityId, id(702), "PITSTOP", hubId, 1, 1);
    // The pilot's phone is at the end pitstop.
    gps("DORTAVIK_PILOT:" + pilotId, new double[] {28.4401, 77.0401, now - 120_000});
    // The pool cache is updated after the GPS fix is in place.
    assertNotNull(context.getBean(PilotPoolCacheService.class).update(pilotId));

    // Releases the job's lock so the direct call below runs.
    runAgain("autoCheckInPrimaryPilotOnNode");
    context.getBean(Schedule.class).autoCheckInPrimaryPilotOnNode();

    assertEquals("COMPLETED", column("pilot_activity", activityId, "activity_status"));
  }

  @Test
  public void autoCheckoutStartsTheNextTripOfAPilotWhoLeftThePitstopOnly() {
    property("PRIMARY_PILOT_AUTO_BEAT_SCHEDULER", null, "true");
    long hubId = id(800);
    hub(hubId, 28.45, 77.05);
    long now = System.currentTimeMillis();
    // Holds each pilot's planned next activity id for the checks at the end.
    long[] next = new long[2];
    for (int i = 0; i < 2; i++) {
      long pilotId = pilot(hubId, true);
      String vehicleNumber = "CO" + i + BASE;
      long dutyId = duty(pilotId, "IN_PROGRESS", hubId, now - 18_000_000);
      // A completed trip on another vehicle (prefix CP) that ended at the pitstop an hour ago.
      long done = activity(pilotId, dutyId, "COMPLETED", "TRIP", "CP" + i + BASE, "CLIENT_WAREHOUSE", id(820),
          "PITSTOP", hubId, now - 14_400_000, now - 3_600_000);
      plan(done, id(810 + i), "PITSTOP", hubId, 0, 0);
      // The next trip, due 30 minutes ago, on vehicle CO plus i.
      next[i] = activity(pilotId, dutyId, "PLANNED", "TRIP", vehicleNumber, "PITSTOP", hubId,
          "CLIENT_WAREHOUSE", id(821), now - 1_800_000, now + 14_400_000);
      // 10 * i keeps the two pilots' trip trackings apart: 801 to 803 for the first, 811 to 813
      // for the second.
      plan(next[i], id(802 + 10 * i), "PITSTOP", hubId, 0, 1);
      plan(next[i], id(803 + 10 * i), "CLIENT_WAREHOUSE", id(821), 1, 1);
      Map<String, Object> loading = tracking(id(801 + 10 * i), id(830 + i), "TRIP", "CLIENT_WAREHOUSE", id(822), 0,
          now - 9_000_000, now - 7_200_000);
      loading.put("actualOutTimestamp", now - 7_200_000);
      loading.put("tripValidated", true);
      loading.put("clientCode", "LOCALCLIENT");
      route(vehicleNumber, Arrays.asList(loading,
          tracking(id(802 + 10 * i), id(830 + i), "TRIP", "PITSTOP", hubId, 1, now - 3_600_000, now - 1_800_000),
          tracking(id(803 + 10 * i), id(830 + i), "TRIP", "CLIENT_WAREHOUSE", id(821), 2, now + 14_400_000, now + 18_000_000)));
      // The first pilot (and his vehicle) is 40 km away, the second still at the pitstop.
      double latitude = i == 0 ? 28.81 : 28.4501;
      gps("DORTAVIK_PILOT:" + pilotId, new double[] {latitude, 77.05, now - 120_000});
      // The vehicle gets the same fix as its pilot.
      gps(vehicleNumber, new double[] {latitude, 77.05, now - 120_000});
      assertNotNull(context.getBean(PilotPoolCacheService.class).update(pilotId));
    }

    runAgain("autoCheckoutPrimaryPilotFromNode");
    context.getBean(Schedule.class).autoCheckoutPrimaryPilotFromNode();

    // Only the pilot who left the pitstop has his next trip started.
    assertEquals("IN_PROGRESS", column("pilot_activity", next[0], "activity_status"));
    assertEquals("PLANNED", column("pilot_activity", next[1], "activity_status"));
  }

  @Test
  public void pilotAutoCheckInEventStartsTheDutyOfAPilotTheNodeDetectionSeesIn() throws Exception {
    long hubId = id(900);
    hub(hubId, 28.46, 77.06);
    // The GPS host detects the pitstop at the hub's own position.
    gpsNode(hubId, 28.46, 77.06);
    long pilotId = pilot(hubId, true);
    long now = System.currentTimeMillis();
    // A planned duty, due to report in 10 minutes.
    long dutyId = duty(pilotId, "PLANNED", hubId, now + 600_000);
    // The first fix is 0.14° north (about 15.6 km) half an hour ago; the last is at the hub 5
    // minutes ago, so the pilot is seen arriving.
    gps("DORTAVIK_PILOT:" + pilotId, new double[] {28.60, 77.06, now - 1_800_000},
        new double[] {28.4601, 77.0601, now - 300_000});

    context.getBean(CommandExecutor.class).command(
        new PilotAutoCheckInEvent(pilotId, new NodeDto(hubId, NodeType.PITSTOP)), true);

    // The command's outcome is polled until the duty reads IN_PROGRESS.
    assertEquals("IN_PROGRESS", await(() -> column("pilot_duty", dutyId, "duty_state"), "IN_PROGRESS"));
  }

  @Test
  public void updatePilotTripEstimatesALegWithoutAMedianTatFromTheEtaService() {
    long fromHub = id(1000);
    long toHub = id(1001);
    // The hubs are 0.9° of latitude apart, about 100.08 km along the great circle.
    hub(fromHub, 28.00, 77.00);
    hub(toHub, 28.90, 77.00);
    etaNode("PITSTOP", fromHub, 28.00, 77.00);
    etaNode("PITSTOP", toHub, 28.90, 77.00);
    long pilotId = pilot(fromHub, true);
    long now = System.currentTimeMillis();
    String vehicleNumber = "UT" + BASE;
    long dutyId = duty(pilotId, "IN_PROGRESS", fromHub, now - 36_000_000);
    // A completed trip between the two hubs, with no pilot trip linked to it yet.
    long activityId = activity(pilotId, dutyId, "COMPLETED", "TRIP", vehicleNumber, "PITSTOP", fromHub,
        "PITSTOP", toHub, now - 14_400_000, now - 3_600_000);
    plan(activityId, id(1002), "PITSTOP", fromHub, 0, 1);
    plan(activityId, id(1003), "PITSTOP", toHub, 1, 1);

    // What updatePilotTrip does for each completed activity without a trip (run for this one, as
    // the task reads every such activity of the shared database).
    context.getBean(PilotTripService.class).updatePilotTripForActivities(new ArrayList<>(Arrays.asList(activityId)));

    // 100 km by road (1.3 times the great circle) at 40 km/h, and the 10 minutes allowed for it.
    assertEquals((Long) (Math.round(100.08 * 1.3 / 40 * 60) + 10),
        jdbc().queryForObject("select round(estimated_tat / 60000) from pilot_trip_history h join pilot_activity a"
            + " on a.pilot_trip_id = h.pilot_trip_id where a.id = ? and h.transaction_type = 'ON_TRIP_DRIVING'",
            Long.class, activityId));
  }

  @Test
  public void autoTripEndCompletesTheVehiclesEarlierActivityWithItsLegEstimated() {
    long fromHub = id(1100);
    long toHub = id(1101);
    hub(fromHub, 27.00, 78.00);
    // The hubs are 0.5° of latitude apart, about 55.6 km.
    hub(toHub, 27.50, 78.00);
    etaNode("PITSTOP", fromHub, 27.00, 78.00);
    etaNode("PITSTOP", toHub, 27.50, 78.00);
    // Turns auto trip end on and limits the hub list to toHub, the earlier activity's end.
    property("AUTO_TRIP_END_ENABLED", null, "true");
    property("AUTO_ACTION_HUB_IDS", null, String.valueOf(toHub));
    long now = System.currentTimeMillis();
    String vehicleNumber = "AE" + BASE;
    long earlierPilot = pilot(fromHub, true);
    long earlierDuty = duty(earlierPilot, "IN_PROGRESS", fromHub, now - 36_000_000);
    // The earlier pilot is still IN_PROGRESS on this vehicle, due at toHub an hour ago.
    long earlier = activity(earlierPilot, earlierDuty, "IN_PROGRESS", "TRIP", vehicleNumber, "PITSTOP", fromHub,
        "PITSTOP", toHub, now - 10_800_000, now - 3_600_000);
    plan(earlier, id(1102), "PITSTOP", fromHub, 0, 1);
    plan(earlier, id(1103), "PITSTOP", toHub, 1, 1);
    // The next pilot took the vehicle on from the second pitstop 33 minutes ago.
    long nextPilot = pilot(toHub, true);
    long nextDuty = duty(nextPilot, "IN_PROGRESS", toHub, now - 7_200_000);
    // 1_980_000 ms is 33 minutes.
    long next = activity(nextPilot, nextDuty, "IN_PROGRESS", "TRIP", vehicleNumber, "PITSTOP", toHub,
        "CLIENT_WAREHOUSE", id(1120), now - 1_980_000, now + 7_200_000);
    // Its first plan uses id(1103), the tracking the earlier activity ends on.
    plan(next, id(1103), "PITSTOP", toHub, 0, 1);
    plan(next, id(1104), "CLIENT_WAREHOUSE", id(1120), 1, 1);

    runAgain("autoTripEnd");
    context.getBean(Schedule.class).autoTripEnd();

    // The earlier activity is completed, and the max over its pilot trip's history rows shows at
    // least one has an estimated tat.
    assertEquals("COMPLETED", column("pilot_activity", earlier, "activity_status"));
    assertNotNull(jdbc().queryForObject("select max(h.estimated_tat) from pilot_trip_history h join pilot_activity a"
        + " on a.pilot_trip_id = h.pilot_trip_id where a.id = ?", Long.class, earlier));
  }

  @Test
  public void vehicleInEventAllocatesTheWaitingPilotToTheVehicleAtThePitstop() throws Exception {
    String vehicleNumber = "VI" + BASE;
    // The vehicle is marked as reached: in at the pitstop 10 minutes ago.
    long pilotId = vehicleAtPitstopAndWaitingPilot(vehicleNumber, id(1200), id(1210), true);

    // The event names id(1210), the pitstop tracking of the waiting pilot's hub.
    context.getBean(CommandExecutor.class).command(
        VehicleInEvent.builder().vehicleNumber(vehicleNumber).vntId(id(1210)).build(), true);

    // Exactly one active activity is expected for the pilot on this vehicle; the (Long) cast picks
    // the Object overload.
    assertEquals((Long) 1L, await(() -> activitiesOnVehicle(pilotId, vehicleNumber), 1L));
  }

  @Test
  public void vehicleArrivingEventAllocatesTheWaitingPilotToTheVehicle() throws Exception {
    String vehicleNumber = "VA" + BASE;
    // Not reached: the pitstop eta is still 20 minutes on.
    long pilotId = vehicleAtPitstopAndWaitingPilot(vehicleNumber, id(1300), id(1310), false);

    context.getBean(CommandExecutor.class).command(
        VehicleArrivingEvent.builder().vehicleNumber(vehicleNumber).vntId(id(1310)).build(), true);

    assertEquals((Long) 1L, await(() -> activitiesOnVehicle(pilotId, vehicleNumber), 1L));
  }

  @Test
  public void vehicleHoldEventDeletesThePlannedActivityFromTheHeldPitstop() throws Exception {
    long hubId = id(1400);
    hub(hubId, 25.00, 81.00);
    v2Hub(hubId);
    String vehicleNumber = "VH" + BASE;
    knownVehicle(vehicleNumber);
    long now = System.currentTimeMillis();
    // The vehicle is due at the pitstop in 1 h and at the next pitstop, id(1420), in 6 h.
    route(vehicleNumber, Arrays.asList(
        tracking(id(1401), id(1410), "TRIP", "PITSTOP", hubId, 1, now + 3_600_000, now + 7_200_000),
        tracking(id(1402), id(1410), "TRIP", "PITSTOP", id(1420), 2, now + 21_600_000, now + 22_800_000)));
    long pilotId = pilot(hubId, true);
    long dutyId = duty(pilotId, "PLANNED", hubId, now + 3_600_000);
    long activityId = activity(pilotId, dutyId, "PLANNED", "TRIP", vehicleNumber, "PITSTOP", hubId,
        "PITSTOP", id(1420), now + 7_200_000, now + 21_600_000);
    plan(activityId, id(1401), "PITSTOP", hubId, 0, 1);
    plan(activityId, id(1402), "PITSTOP", id(1420), 1, 1);

    // The hold is on id(1401), the tracking where the planned activity starts.
    context.getBean(CommandExecutor.class).command(new VehicleHoldEvent(id(1401), vehicleNumber), true);

    // Deletion shows as is_active 0, read back as the string "0".
    assertEquals("0", await(() -> column("pilot_activity", activityId, "is_active"), "0"));
  }

  @Test
  public void removeInvalidActivitiesDeletesAPlannedActivityWithoutActivePlans() {
    long hubId = id(1500);
    hub(hubId, 25.50, 81.50);
    String vehicleNumber = "RI" + BASE;
    knownVehicle(vehicleNumber);
    long now = System.currentTimeMillis();
    route(vehicleNumber, Collections.singletonList(
        tracking(id(1501), id(1510), "TRIP", "PITSTOP", hubId, 1, now + 3_600_000, now + 7_200_000)));
    long pilotId = pilot(hubId, true);
    long dutyId = duty(pilotId, "PLANNED", hubId, now + 3_600_000);
    long activityId = activity(pilotId, dutyId, "PLANNED", "TRIP", vehicleNumber, "PITSTOP", hubId,
        "PITSTOP", id(1520), now + 7_200_000, now + 21_600_000);
    plan(activityId, id(1501), "PITSTOP", hubId, 0, 1);
    plan(activityId, id(1502), "PITSTOP", id(1520), 1, 1);
    // Deactivating every plan of the activity leaves it with no active plans, which the job is
    // expected to remove.
    jdbc().update("update pilot_activity_plan set is_active = 0 where pilot_activity_id = ?", activityId);

    // Releases the job's lock so the direct call below runs.
    runAgain("removeInvalidActivities");
    context.getBean(Schedule.class).removeInvalidActivities();

    assertEquals("0", column("pilot_activity", activityId, "is_active"));
  }

  @Test
  public void extendPilotActivitiesGivesAPilotWaitingAtAWarehouseTheVehiclesNextHop() {
    long hubId = id(1600);
    long warehouse = id(1620);
    hub(hubId, 24.00, 82.00);
    String vehicleNumber = "EX" + BASE;
    knownVehicle(vehicleNumber);
    long now = System.currentTimeMillis();
    // A pilot who is not primary (is_primary_pilot false).
    long pilotId = pilot(hubId, false);
    long dutyId = duty(pilotId, "IN_PROGRESS", hubId, now - 18_000_000);
    // The trip was completed when it reached the warehouse 30 minutes ago.
    long done = activity(pilotId, dutyId, "COMPLETED", "TRIP", vehicleNumber, "PITSTOP", hubId,
        "CLIENT_WAREHOUSE", warehouse, now - 14_400_000, now - 1_800_000);
    plan(done, id(1601), "PITSTOP", hubId, 0, 1);
    plan(done, id(1602), "CLIENT_WAREHOUSE", warehouse, 1, 1);
    // The trip ended at the warehouse; the vehicle goes back to the pitstop from there.
    Map<String, Object> left = tracking(id(1601), id(1610), "TRIP", "PITSTOP", hubId, 1, now - 14_400_000, now - 14_400_000);
    left.put("actualOutTimestamp", now - 14_400_000);
    Map<String, Object> reached = tracking(id(1602), id(1610), "TRIP", "CLIENT_WAREHOUSE", warehouse, 2, now - 1_800_000, now + 1_800_000);
    reached.put("actualInTimestamp", now - 1_800_000);
    // Then journey id(1611), a NON_TRIP leg from the warehouse (sequence 0) back to the pitstop,
    // due in 4 hours.
    route(vehicleNumber, Arrays.asList(left, reached,
        tracking(id(1603), id(1611), "NON_TRIP", "CLIENT_WAREHOUSE", warehouse, 0, now - 1_800_000, now + 1_800_000),
        tracking(id(1604), id(1611), "NON_TRIP", "PITSTOP", hubId, 1, now + 14_400_000, now + 15_000_000)));
    assertNotNull(context.getBean(PilotPoolCacheService.class).update(pilotId));

    runAgain("extendPilotActivities");
    context.getBean(Schedule.class).extendPilotActivities();

    // The completed activity plus one new activity on the vehicle.
    assertEquals((Long) 2L, (Long) activitiesOnVehicle(pilotId, vehicleNumber));
  }

  @Test
  public void autoBeatExtendGivesARunningPrimaryPilotTheVehiclesNextTrip() {
    long hubId = id(1700);
    long nextHub = id(1701);
    hub(hubId, 23.00, 83.00);
    hub(nextHub, 23.50, 83.00);
    String vehicleNumber = "BE" + BASE;
    knownVehicle(vehicleNumber);
    long now = System.currentTimeMillis();
    long pilotId = pilot(hubId, true);
    long dutyId = duty(pilotId, "IN_PROGRESS", hubId, now - 18_000_000);
    // A DRY_RUN activity in progress from hubId to nextHub, due there in 30 minutes.
    long running = activity(pilotId, dutyId, "IN_PROGRESS", "DRY_RUN", vehicleNumber, "PITSTOP", hubId,
        "PITSTOP", nextHub, now - 3_600_000, now + 1_800_000);
    plan(running, id(1702), "PITSTOP", hubId, 0, 1);
    plan(running, id(1703), "PITSTOP", nextHub, 1, 1);
    // The vehicle runs empty to the next pitstop and is placed there for a trip.
    Map<String, Object> left = tracking(id(1702), id(1710), "NON_TRIP", "PITSTOP", hubId, 0, now - 3_600_000, now - 3_600_000);
    left.put("actualOutTimestamp", now - 3_600_000);
    // The NON_TRIP leg reaches nextHub in 30 minutes, and TRIP journey id(1711) starts there at
    // the same time.
    route(vehicleNumber, Arrays.asList(left,
        tracking(id(1703), id(1710), "NON_TRIP", "PITSTOP", nextHub, 1, now + 1_800_000, now + 1_800_000),
        tracking(id(1704), id(1711), "TRIP", "PITSTOP", nextHub, 0, now + 1_800_000, now + 3_600_000),
        tracking(id(1705), id(1711), "TRIP", "PITSTOP", id(1702), 1, now + 18_000_000, now + 19_000_000)));
    assertNotNull(context.getBean(PilotPoolCacheService.class).update(pilotId));

    runAgain("autoBeatExtendForVendorPilots");
    context.getBean(Schedule.class).autoBeatExtendForVendorPilots();

    // The running activity plus one new activity on the vehicle.
    assertEquals((Long) 2L, (Long) activitiesOnVehicle(pilotId, vehicleNumber));
  }

  @Test
  public void evaluateDetentionBonusPricesALoadingFromTheVehiclesWarehouseTimes() {
    long loadingWarehouse = id(1820);
    long unloadingWarehouse = id(1821);
    String vehicleNumber = "DB" + BASE;
    // The start of the day two days back in that zone; every time below is that many hours after
    // it.
    long day = new DateTime(DateTimeZone.forID("Asia/Kolkata")).withTimeAtStartOfDay().minusDays(2).getMillis();
    long hour = 3_600_000;
    // Loading warehouse: in at 2 h and out at 6 h, by both actual and GPS times. Unloading
    // warehouse: 20 h to 30 h.
    Map<String, Object> loading = tracking(id(1801), id(1810), "TRIP", "CLIENT_WAREHOUSE", loadingWarehouse, 0, day + 2 * hour, day + 6 * hour);
    loading.put("actualInTimestamp", day + 2 * hour);
    loading.put("actualOutTimestamp", day + 6 * hour);
    loading.put("gpsInTimestamp", day + 2 * hour);
    loading.put("gpsOutTimestamp", day + 6 * hour);
    Map<String, Object> unloading = tracking(id(1802), id(1810), "TRIP", "CLIENT_WAREHOUSE", unloadingWarehouse, 1, day + 20 * hour, day + 30 * hour);
    unloading.put("actualInTimestamp", day + 20 * hour);
    unloading.put("actualOutTimestamp", day + 30 * hour);
    unloading.put("gpsInTimestamp", day + 20 * hour);
    unloading.put("gpsOutTimestamp", day + 30 * hour);
    route(vehicleNumber, Arrays.asList(loading, unloading));
    for (long warehouse : new long[] {loadingWarehouse, unloadingWarehouse}) {
      // Both warehouses are written with explicit ids, client code LOCALCLIENT and PERFECT
      // location accuracy.
      jdbc().update("insert into Client_Ware_House (id, name, code, latitude, longitude, is_active, location_accuracy_new)"
          + " values (?, ?, 'LOCALCLIENT', 22.0, 84.0, 1, 'PERFECT')", warehouse, "W" + warehouse);
    }
    long pilotId = pilot(id(1800), true);
    long dutyId = duty(pilotId, "COMPLETED", id(1800), day);
    // The pilot trip starts at 5 h, during the loading stay, and completes at 21 h.
    long pilotTrip = insert("pilot_trip", "pilot_id", pilotId, "pilot_duty_id", dutyId, "vehicle_number", vehicleNumber,
        "start_node_id", loadingWarehouse, "start_node_type", "CLIENT_WAREHOUSE", "end_node_id", unloadingWarehouse,
        "end_node_type", "CLIENT_WAREHOUSE", "actual_start_time", day + 5 * hour, "actual_completion_time", day + 21 * hour,
        "incentive_points", 0);
    long activityId = activity(pilotId, dutyId, "COMPLETED", "TRIP", vehicleNumber, "CLIENT_WAREHOUSE", loadingWarehouse,
        "CLIENT_WAREHOUSE", unloadingWarehouse, day + 5 * hour, day + 21 * hour);
    // Links the activity to the pilot trip, so the bonus reads the activity's plans.
    jdbc().update("update pilot_activity set pilot_trip_id = ? where id = ?", pilotTrip, activityId);
    plan(activityId, id(1801), "CLIENT_WAREHOUSE", loadingWarehouse, 0, 1);
    plan(activityId, id(1802), "CLIENT_WAREHOUSE", unloadingWarehouse, 1, 1);
    // A LOADING DETENTION master, ratio 1.0, valid from the day before day until a day after now.
    // Its id is recorded for deletion after the class.
    BONUS_MASTERS.add(insert("variable_bonus_master", "bonus_type", "LOADING", "pilot_role", "PRIMARY",
        "bonus_calculation_param", "DETENTION", "bonus_calculation_ratio", 1.0f, "start_timestamp", day - 86_400_000L,
        "end_timestamp", System.currentTimeMillis() + 86_400_000L));
    // A NEW loading detention bonus on tracking id(1801), the row the job prices.
    long bonus = insert("detention_bonus", "pilot_id", pilotId, "pilot_trip_id", pilotTrip, "pilot_role", "PRIMARY",
        "detention_type", "LOADING", "status", "NEW", "vehicle_journey_id", id(1810), "vehicle_journey_type", "TRIP",
        "vehicle_node_tracking_id", id(1801));

    runAgain("evaluateDetentionBonusForPilots");
    context.getBean(Schedule.class).evaluateDetentionBonusForPilots();

    // In when the vehicle reached the warehouse, out at the earliest of the pilot's start there
    // (5 h) and the vehicle's GPS out (6 h).
    assertEquals(String.valueOf(3 * hour), column("detention_bonus", bonus, "lul_time_in_millis"));
    // The job also writes an allowance amount.
    assertNotNull(column("detention_bonus", bonus, "detention_allowance_amount"));
  }

  @Test
  public void bonusDetailsGiveTheTripsTurnaroundHoursFromStartToCompletion() {
    long hour = 3_600_000;
    // Five hours after the start of yesterday, in the default zone.
    long start = new DateTime().withTimeAtStartOfDay().minusDays(1).getMillis() + 5 * hour;
    long pilotId = pilot(id(1950), true);
    long dutyId = duty(pilotId, "COMPLETED", id(1950), start - hour);
    // The trip starts at start and completes 16 hours later.
    long pilotTrip = insert("pilot_trip", "pilot_id", pilotId, "pilot_duty_id", dutyId, "vehicle_number", "TT" + BASE,
        "start_node_id", id(1951), "start_node_type", "CLIENT_WAREHOUSE", "end_node_id", id(1952),
        "end_node_type", "CLIENT_WAREHOUSE", "actual_start_time", start, "manual_start_time", start,
        "actual_completion_time", start + 16 * hour, "incentive_points", 0);
    insert("detention_bonus", "pilot_id", pilotId, "pilot_trip_id", pilotTrip, "pilot_role", "PRIMARY",
        "detention_type", "LOADING", "status", "NEW", "vehicle_journey_id", id(1953), "vehicle_journey_type", "TRIP",
        "vehicle_node_tracking_id", id(1954));
    BonusTransactionFilter filter = new BonusTransactionFilter();
    filter.setStartDate(new DateTime(start));
    // A 24-hour window from the start covers the whole trip.
    filter.setEndDate(new DateTime(start + 24 * hour));
    filter.setPilotId(pilotId);
    filter.setBonusType(PilotBonusDisplayType.LOADING_DETENTION_BONUS);

    PaginationDto page = context.getBean(BonusDisplayService.class).getBonusDetails(filter, 0, null, null);

    // The turnaround is given in hours: start + 16 h − start is 16.
    assertEquals(Long.valueOf(16), ((PilotBonusDTO) page.getObjects().iterator().next()).getTat());
  }

  @Test
  public void ratingsJobStoresThePilotsUnscheduledStoppageMinutes() {
    long pilotId = pilot(id(1900), true);
    long now = System.currentTimeMillis();
    // An unscheduled stoppage of 7_200_000 − 4_500_000 = 2_700_000 ms, that is 45 minutes.
    HTTP.put(url(TrackingHosts.VEHICLE_SERVICE_PORT, "/stoppages/" + id(1901)), mapOf("stoppageType",
        "UNSCHEDULED_STOPPAGE", "pilotId", pilotId, "startTime", now - 7_200_000, "endTime", now - 4_500_000));
    // A 30-minute breakdown of the same pilot, which is not an unscheduled stoppage.
    HTTP.put(url(TrackingHosts.VEHICLE_SERVICE_PORT, "/stoppages/" + id(1902)), mapOf("stoppageType",
        "BREAKDOWN", "pilotId", pilotId, "startTime", now - 3_600_000, "endTime", now - 1_800_000));

    runAgain("computeAndstoreAllPilotParameterRatings");

    context.getBean(Schedule.class).computeAndstoreAllPilotParameterRatings();

    // The ratings are read from the Redis map keyed by the pilot's emp_code, which is taken from
    // User.
    Map<?, ?> ratings = context.getBean(PilotPerformanceRedisRepository.class)
        .fetchEmployeeMap(column("User", pilotId, "emp_code"));
    // Only the key ending in _unscheduled-stoppages is checked, holding "45.0". orElse(null) turns
    // a missing key into a failed equality.
    assertEquals("45.0", ratings.entrySet().stream().filter(e -> e.getKey().toString().endsWith("_unscheduled-stoppages"))
        .map(Map.Entry::getValue).findAny().orElse(null));
  }
}
