package com.dortavik.prime.tracking.pilot.common.app;

import com.dortavik.prime.tracking.pilot.common.config.PilotTrackingCommonConfig;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppNotificationTemplate;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotAppNotificationTemplateRepository;
import com.dortavik.prime.tracking.pilot.common.service.app.AuthenticationService;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.client.RestTemplate;
import standins.tracking.TrackingHosts;

/**
 * Base of the tests that run jobs on the context AppConfig builds (profile `local`): starts the
 * stand-ins of TrackingHosts and the context once per test class, against this machine's MariaDB
 * (database `dortavik`) and Redis. Each class runs in a JVM of its own (009's surefire settings).
 */
public abstract class LocalContextBase {

  private static final long HOUR = 3_600_000L;

  protected static TrackingHosts hosts;
  protected static AnnotationConfigApplicationContext context;

  @BeforeClass
  public static void startContext() throws Exception {
    System.setProperty("spring.profiles.active", "local");
    hosts = TrackingHosts.start();
    context = new AnnotationConfigApplicationContext(PilotTrackingCommonConfig.class);
  }

  @AfterClass
  public static void stopContext() {
    if (null != context) {
      context.close();
    }
    if (null != hosts) {
      hosts.close();
    }
  }

  protected static JdbcTemplate jdbc() {
    return context.getBean(JdbcTemplate.class);
  }

  protected static long insert(String table, Map<String, Object> row) {
    return new SimpleJdbcInsert(jdbc()).withTableName(table).usingGeneratedKeyColumns("id")
        .executeAndReturnKey(row).longValue();
  }

  protected static Map<String, Object> row(Object... columnsAndValues) {
    Map<String, Object> row = new HashMap<>();
    for (int i = 0; i < columnsAndValues.length; i += 2) {
      row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
    }
    return row;
  }

  /** A row of an entity with AbstractEntity's columns, active and stamped now. */
  protected static Map<String, Object> audited(Object... columnsAndValues) {
    Map<String, Object> row = row(columnsAndValues);
    row.put("created_timestamp", System.currentTimeMillis());
    row.put("last_updated_timestamp", System.currentTimeMillis());
    row.putIfAbsent("is_active", true);
    return row;
  }

  /** A confirmed duty of the pilot, reported six hours before closedAt and completed then. */
  protected static long completedDuty(long pilotId, long closedAt) {
    return insert("pilot_duty", audited("pilot_id", pilotId, "duty_state", "COMPLETED", "expected_report_time",
        closedAt - 6 * HOUR, "actual_report_time", closedAt - 6 * HOUR, "actual_completion_time", closedAt,
        "is_confirmed", true, "has_reported", true, "penalty_applied", false, "pilot_called_early_for_placement", false));
  }

  /** The duty's trip from one pitstop to another, started five hours before closedAt. */
  protected static long completedTrip(long dutyId, long pilotId, long fromHub, long toHub, long closedAt) {
    return insert("pilot_trip", audited("pilot_duty_id", dutyId, "pilot_id", pilotId, "start_node_type", "PITSTOP",
        "start_node_id", fromHub, "end_node_type", "PITSTOP", "end_node_id", toHub, "actual_start_time",
        closedAt - 5 * HOUR, "actual_completion_time", closedAt, "incentive_points", 0));
  }

  protected interface Probe<T> {
    T get() throws Exception;
  }

  /** Polls (up to 30 s) until the probe gives a non-empty value. */
  protected static <T> T poll(Probe<T> probe) throws Exception {
    for (int i = 0; i < 60; i++) {
      T value = probe.get();
      if (null != value && !"".equals(value)) {
        return value;
      }
      Thread.sleep(500);
    }
    throw new AssertionError("nothing came in 30 s");
  }

  /** Saves the English FCM template of the notification type when it has none. */
  protected static void fcmTemplate(PilotAppNotificationType type, String text) {
    PilotAppNotificationTemplateRepository templates = context.getBean(PilotAppNotificationTemplateRepository.class);
    if (null == templates.findTop1ByNotificationTypeAndLanguageAndIsActive(type, "ENGLISH", true)) {
      templates.save(PilotAppNotificationTemplate.builder().notificationType(type)
          .language("ENGLISH").pushNotificationTemplate(text).enableSms(0).enableFcm(1).build());
    }
  }

  /**
   * Gives a stand-in host a record: PUTs the body (as JSON) to the path on that port. (A RestTemplate
   * made when this class loads would log before startContext starts the stand-ins.)
   */
  protected static void put(int port, String path, Object body) {
    new RestTemplate().put("http://127.0.0.1:" + port + path, body);
  }

  /** The pilot drives the vehicle, mapped since then. */
  protected static void onVehicle(long pilotId, String vehicle, long since) {
    insert("pilot_vehicle_mapping", audited("pilot_id", pilotId, "vehicle_number", vehicle,
        "mapped_start_time", since, "mapping_status", "IN_PROGRESS"));
  }

  /** The app's request on this thread: the pilot's access token in its Authorization header. */
  protected static void appRequest(long pilotId) {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.addHeader("Authorization", context.getBean(AuthenticationService.class)
        .createNewAccessToken(pilotId, DateTime.now().plusDays(1), false));
    RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
  }
}
