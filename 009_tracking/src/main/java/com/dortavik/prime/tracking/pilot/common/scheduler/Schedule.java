/*
 * Runs the pilot-tracking background jobs on Spring timers and hands each job's real work to a
 * domain service. Each public method is one job. It is gated by the SCHEDULE_ENABLE flag and
 * guarded by a named ShedLock lock, so across nodes sharing the lock store only one instance runs
 * a given job at a time. Many jobs follow the same pattern: save a SchedulerLog row when they
 * start, run the service, then save the row again with an end time and an update count. Several
 * jobs set the system user in UserContext before calling services, and some also check runtime
 * flags from PrimePropertyService. The only shared mutable state is the static Prometheus gauge
 * that the leave-stat job rebuilds on each run.
 */
package com.dortavik.prime.tracking.pilot.common.scheduler;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.ParameterNames;
import com.dortavik.prime.tracking.pilot.common.constants.payout.CompassIntegrationConstants;
import com.dortavik.prime.tracking.pilot.common.constants.scorecard.ElasticSearchConstants;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.NotificationDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.IvrCallStatus;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.SchedulerType;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityMissReason;
import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassEntityType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.SchedulerLog;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.NotificationLog;
import com.dortavik.prime.tracking.pilot.common.pojo.prometheus.LeavePrometheusStat;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.PilotDutyRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityRepository;
import com.dortavik.prime.tracking.pilot.common.restclient.IPrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.scheduler.notification.NotificationCronScheduler;
import com.dortavik.prime.tracking.pilot.common.service.ActivityDeletionService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.AsyncLazyService;
import com.dortavik.prime.tracking.pilot.common.service.ChangeoverHistoricalStatService;
import com.dortavik.prime.tracking.pilot.common.service.DutyAutoActionService;
import com.dortavik.prime.tracking.pilot.common.service.ElasticSearchService;
import com.dortavik.prime.tracking.pilot.common.service.IvrService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.PilotMileageDataService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.SchedulerLogService;
import com.dortavik.prime.tracking.pilot.common.service.UnavailabilityApprovalService;
import com.dortavik.prime.tracking.pilot.common.service.VariableThresholdService;
import com.dortavik.prime.tracking.pilot.common.service.app.NotificationLogService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppEWayBillService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppLeaveService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppNotificationService;
import com.dortavik.prime.tracking.pilot.common.service.continuum.Runner;
import com.dortavik.prime.tracking.pilot.common.service.impl.pilot_perf.RatingsComputerServiceFactory;
import com.dortavik.prime.tracking.pilot.common.service.payout.CompassIntegrationService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.DetentionBonusService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleMappingService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleUnavailabilityService;
import com.dortavik.prime.tracking.pilot.common.service.ratings.BaseRatingsComputerService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.ElasticSearchDataDumpService;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PseScorecardMetricsService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.util.Pair;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.DortavikDateUtil;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import io.prometheus.client.Gauge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;

/**
 * Spring singleton whose annotated methods are driven by the task scheduler. Fixed-delay jobs wait
 * their delay after the previous run ends, while cron jobs fire at the listed wall-clock times in
 * the IST zone. ShedLock's lockAtLeastFor keeps the lock held for at least that long, even after a
 * fast run, so another node cannot start the same job immediately. lockAtMostFor releases the lock
 * if the holding node dies.
 */
@Service
public class Schedule {

  private static final Logger log = LoggerFactory.getLogger(Schedule.class);

  /**
   * Prefix put on every log line of the three scorecard jobs, so their output can be filtered
   * together.
   */
  public static final String SCORECARD_LOG_MARKER = "[PSE SCORECARD]";

  /**
   * Registered once on the default Prometheus registry when the class loads. Each distinct
   * combination of the five label values becomes its own time series, holding approved leave hours
   * for the current leave window.
   */
  public static final Gauge pilotLeavesApproved = Gauge.build()
      .name("pilot_leave_approved_hours")
      .help("Pilot leaves hours approved with node and window information")
      .labelNames("pilot_id", "node", "window_start_timestamp", "leave_reason", "leave_type")
      .register();

  @Value("${vehicle.internalurl}")
  public String VEHICLE_BASE_URL;

  /**
   * Read as text and parsed with Integer.parseInt on every IVR run, so it must hold a whole number
   * of minutes. A non-numeric value makes that run throw before any call is placed.
   */
  @Value("${ivr.upper.time.limit}")
  public String IVR_UPPER_TIME_LIMIT;

  /**
   * Base for the two cache-refresh POSTs in pilotCacheUpdate. The paths appended to it start with
   * a slash.
   */
  @Value("${pilot.internalurl}")
  private String PILOT_BASE_URL;

  @Autowired
  private Runner runner;

  @Autowired
  private RatingsComputerServiceFactory ratingsComputerServiceFactory;

  @Autowired
  private ActivityService activityService;

  @Autowired
  private ActivityPlanService activityPlanService;

  /**
   * Lazy injection gives this field a proxy, and the real bean is resolved on first use. Only
   * sendDutyAcceptReminders uses it.
   */
  @Autowired
  @Lazy
  private AsyncLazyService asyncLazyService;

  @Autowired
  private PilotActivityRepository pilotActivityRepository;

  @Autowired
  private PilotTripHistoryService tripHistoryService;

  @Autowired
  private PilotMileageDataService pilotMileageDataService;

  @Autowired
  private LeaveService leaveService;

  @Autowired
  private PrimePropertyService primePropertyService;

  @Autowired
  private PilotTripService pilotTripService;

  /**
   * Also lazily proxied. sendNewActivityNotifications uses it both to check the notification cache
   * and to send.
   */
  @Autowired
  @Lazy
  private PilotAppNotificationService pilotAppNotificationService;

  @Autowired
  private PilotDutyRepository pilotDutyRepository;

  @Autowired
  private SchedulerLogService schedulerLogService;

  @Autowired
  private NotificationLogService notificationLogService;

  @Autowired
  private IvrService ivrService;

  @Autowired
  private NotificationCronScheduler notificationCronScheduler;

  @Autowired
  private DutyAutoActionService dutyAutoActionService;

  @Autowired
  private ActivityDeletionService activityDeletionService;

  @Autowired
  private ElasticSearchDataDumpService elasticSearchDataDumpService;

  @Autowired
  private PseScorecardMetricsService metricsService;

  @Autowired
  private ElasticSearchService elasticSearchService;

  @Autowired
  private DetentionBonusService detentionBonusService;

  @Autowired
  private IPrimeRestClient primeRestClient;

  @Autowired
  private VariableThresholdService variableThresholdService;

  @Autowired
  private ChangeoverHistoricalStatService changeoverHistoricalStatService;

  @Autowired
  private UnavailabilityApprovalService unavailabilityApprovalService;

  @Autowired
  private PilotAppEWayBillService pilotAppEWayBillService;

  @Autowired
  private PilotAppLeaveService pilotAppLeaveService;

  @Autowired
  private CompassIntegrationService compassIntegrationService;

  @Autowired
  private PilotVehicleMappingService pilotVehicleMappingService;

  @Autowired
  private PilotVehicleUnavailabilityService pilotVehicleUnavailabilityService;

  /**
   * Master switch checked by every job. It is a Boolean, so each check unboxes it.
   */
  @Value("${schedule.enable}")
  private Boolean SCHEDULE_ENABLE;


  /**
   * Runs daily at 01:30 IST (seconds 0, minutes 30, hour 1).
   */
  @Scheduled(cron = "0 30 1 1/1 * ?", zone = "IST")
  @SchedulerLock(name = "updatePilotContinuum", lockAtMostFor = "10m", lockAtLeastFor = "5m")
  public void updatePilotContinuum() {
    // When disabled, the job writes no SchedulerLog row and does nothing else.
    if (SCHEDULE_ENABLE) {
      SchedulerLog schedulerLog = new SchedulerLog(SchedulerType.PILOT_CONTINUUM,
          DateTime.now(), null);
      // The saved instance returned by the service is reused for the closing save below.
      schedulerLog = schedulerLogService.saveSchedulerLog(schedulerLog);
      // Set before runner.generate so the work runs under the system user. This method never
      // clears it.
      UserContext.setSystemUser();
      runner.generate();
      schedulerLog.setEndTime(DateTime.now());
      // runner.generate returns no count, so -1 is recorded in place of a number of updates.
      schedulerLog.setUpdates(-1);
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * Fixed delay of 20 seconds with no initial delay. Because lockAtLeastFor is 7 minutes, the lock
   * stays held for 7 minutes after a start, and attempts on any node within that time are skipped.
   */
  @Scheduled(fixedDelay = 20 * 1000)
  @SchedulerLock(name = "getAllTrackingIdsOfInterest", lockAtMostFor = "10m", lockAtLeastFor = "7m")
  public void getAllTrackingIdsOfInterest() {
    if (SCHEDULE_ENABLE) {
      SchedulerLog schedulerLog = new SchedulerLog(SchedulerType.ACTIVITY_ETA_UPDATE,
          new DateTime(), null);
      schedulerLog = schedulerLogService.saveSchedulerLog(schedulerLog);
      UserContext.setSystemUser();
      // The service returns the number of activities it shifted, and that count becomes the log's
      // updates.
      int updates = activityService.shiftActivityTimeWithVehicleInput();
      schedulerLog.setEndTime(DateTime.now());
      schedulerLog.setUpdates(updates);
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * First run 20 seconds after startup, then 13 minutes after each run ends. The 13-minute minimum
   * lock matches that delay.
   */
  @Scheduled(initialDelay = 20 * 1000, fixedDelay = 13 * 60 * 1000)
  @SchedulerLock(name = "extendPilotActivities", lockAtMostFor = "14m", lockAtLeastFor = "13m")
  public void extendPilotActivities() {

    if (SCHEDULE_ENABLE) {
      SchedulerLog schedulerLog = new SchedulerLog(SchedulerType.EXTEND_PILOT_ACTIVITY,
          new DateTime(), null);
      schedulerLog = schedulerLogService.saveSchedulerLog(schedulerLog);

      UserContext.setSystemUser();
      int updates = activityService.extendPilotActivities();
      schedulerLog.setUpdates(updates);
      schedulerLog.setEndTime(DateTime.now());
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * Runs 10 seconds after startup, then 30 seconds after each run ends. It has the shortest lock
   * of the class, held for at least 15 seconds and at most 25.
   */
  @Scheduled(initialDelay = 10000, fixedDelay = 30000)
  @SchedulerLock(name = "autoBeatExtendForVendorPilots", lockAtMostFor = "25s", lockAtLeastFor = "15s")
  public void autoBeatExtendForVendorPilots() {

    if (SCHEDULE_ENABLE) {
      SchedulerLog schedulerLog = new SchedulerLog(SchedulerType.AUTO_BEAT_EXTEND, new DateTime(),
          null);
      // The return value is not kept here, so the same local object is passed to both saves.
      schedulerLogService.saveSchedulerLog(schedulerLog);

      UserContext.setSystemUser();
      int updates = activityService.autoBeatExtendForVendorPilots();

      schedulerLog.setUpdates(updates);
      schedulerLog.setEndTime(DateTime.now());
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * Two gates apply: the global flag and the PRIMARY_PILOT_AUTO_BEAT_SCHEDULER property. The
   * property defaults to false when absent. It is read on every tick, even when SCHEDULE_ENABLE is
   * off.
   */
  @Scheduled(initialDelay = 5 * 1000, fixedDelay = 5 * 60 * 1000)
  @SchedulerLock(name = "autoCheckInPrimaryPilotOnNode", lockAtMostFor = "4m", lockAtLeastFor = "2m")
  public void autoCheckInPrimaryPilotOnNode() {
    Boolean autoBeatScheduler = primePropertyService
        .getValueOrDefault(PrimePropertyName.PRIMARY_PILOT_AUTO_BEAT_SCHEDULER, false,
            Boolean.class);

    // Both Booleans are unboxed. The job runs only when both are true.
    if (SCHEDULE_ENABLE && autoBeatScheduler) {
      SchedulerLog schedulerLog = new SchedulerLog(SchedulerType.PILOT_AUTO_CHECK_IN,
          new DateTime(), null);
      schedulerLogService.saveSchedulerLog(schedulerLog);

      UserContext.setSystemUser();
      int updates = activityService.autoCheckInPrimaryPilotOnNode();

      schedulerLog.setUpdates(updates);
      schedulerLog.setEndTime(DateTime.now());
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * Shares the same property gate as autoCheckInPrimaryPilotOnNode, so one flag turns both auto
   * check-in and auto check-out on or off together.
   */
  @Scheduled(initialDelay = 5 * 1000, fixedDelay = 5 * 60 * 1000)
  @SchedulerLock(name = "autoCheckoutPrimaryPilotFromNode", lockAtMostFor = "4m", lockAtLeastFor = "2m")
  public void autoCheckoutPrimaryPilotFromNode() {
    Boolean autoBeatScheduler = primePropertyService
        .getValueOrDefault(PrimePropertyName.PRIMARY_PILOT_AUTO_BEAT_SCHEDULER, false,
            Boolean.class);
    if (SCHEDULE_ENABLE && autoBeatScheduler) {
      SchedulerLog schedulerLog = new SchedulerLog(SchedulerType.PILOT_AUTO_CHECK_OUT,
          new DateTime(), null);
      schedulerLogService.saveSchedulerLog(schedulerLog);

      UserContext.setSystemUser();
      int updates = activityService.autoCheckoutPrimaryPilotFromNode();

      schedulerLog.setUpdates(updates);
      schedulerLog.setEndTime(DateTime.now());
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * lockAtLeastFor equals the 10-minute delay. Once one node starts a run, no node repeats it for
   * 10 minutes.
   */
  @Scheduled(initialDelay = 25 * 1000, fixedDelay = 10 * 60 * 1000)
  @SchedulerLock(name = "updatePilotTrip", lockAtMostFor = "10m", lockAtLeastFor = "10m")
  public void updatePilotTrip() {
    if (SCHEDULE_ENABLE) {
      SchedulerLog schedulerLog = new SchedulerLog(SchedulerType.UPDATE_PILOT_TRIP, new DateTime(),
          null);
      schedulerLog = schedulerLogService.saveSchedulerLog(schedulerLog);

      log.info("Pilot Trip scheduler");
      // No update count comes back from the service, so the log row keeps its default updates
      // value.
      pilotTripService.updateCompletedActivities();
      schedulerLog.setEndTime(DateTime.now());
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * Daily at 14:00 IST.
   */
  @Scheduled(cron = "0 0 14 * * ?", zone = "IST")
  @SchedulerLock(name = "backfillPilotTrip", lockAtMostFor = "10m", lockAtLeastFor = "1m")
  public void backfillPilotTrip() {
    if (SCHEDULE_ENABLE) {
      SchedulerLog log = new SchedulerLog(SchedulerType.PILOT_TRIP_BACKFILL, new DateTime(), null);
      schedulerLogService.saveSchedulerLog(log);
      // Backfills the whole previous day. The window runs from the start of yesterday to the start
      // of today, as DortavikDateUtil computes the start of day, and the job itself runs at 14:00
      // IST.
      Long endTime = DortavikDateUtil.getStartofTheDayAsEpoch(new DateTime());
      tripHistoryService
          .backfillPilotTrip(false, new DateTime(endTime).minusDays(1), new DateTime(endTime));
      // Runs after the trip backfill for the same day. Passing null leaves any scoping to the
      // mileage service.
      pilotMileageDataService.updatePilotMileageData(null);
      log.setEndTime(new DateTime());
      schedulerLogService.saveSchedulerLog(log);
    }
  }

  /**
   * Every 5 minutes after a 5-second initial delay, under the lock name pilotVehicleMapping. That
   * name differs from the method name.
   */
  @Scheduled(initialDelay = 5 * 1000, fixedDelay = 5 * 60 * 1000)
  @SchedulerLock(name = "pilotVehicleMapping", lockAtMostFor = "4m", lockAtLeastFor = "2m")
  public void mapPilotVehicle() {
    if (SCHEDULE_ENABLE) {
      SchedulerLog schedulerLog = new SchedulerLog(SchedulerType.PILOT_VEHICLE_MAPPING,
          new DateTime(), null);
      schedulerLog = schedulerLogService.saveSchedulerLog(schedulerLog);
      pilotVehicleMappingService.execute();

      schedulerLog.setEndTime(new DateTime());
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * Uses the same 7-minute cadence as approveUnavailability. The two jobs have separate lock
   * names, so they can run at the same time.
   */
  @Scheduled(initialDelay = 7 * 1000, fixedDelay = 7 * 60 * 1000)
  @SchedulerLock(name = "autoRejectPreviousUnavailability", lockAtMostFor = "4m", lockAtLeastFor = "2m")
  public void autoRejectPreviousUnavailability() {
    if (SCHEDULE_ENABLE) {
      SchedulerLog schedulerLog = new SchedulerLog(
          SchedulerType.AUTO_REJECT_PREVIOUS_UNAVAILABILITY, new DateTime(), null);
      schedulerLog = schedulerLogService.saveSchedulerLog(schedulerLog);
      pilotVehicleUnavailabilityService.autoRejectPreviousUnavailability();
      schedulerLog.setEndTime(new DateTime());
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * Auto-approval counterpart of the rejection job above, logged under its own SchedulerType.
   */
  @Scheduled(initialDelay = 7 * 1000, fixedDelay = 7 * 60 * 1000)
  @SchedulerLock(name = "approveUnavailability", lockAtMostFor = "4m", lockAtLeastFor = "2m")
  public void approveUnavailability() {
    if (SCHEDULE_ENABLE) {
      SchedulerLog schedulerLog = new SchedulerLog(
          SchedulerType.AUTO_APPROVED_PREVIOUS_UNAVAILABILITY, new DateTime(), null);
      schedulerLog = schedulerLogService.saveSchedulerLog(schedulerLog);
      pilotVehicleUnavailabilityService.autoApproveUnavailability();
      schedulerLog.setEndTime(new DateTime());
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * Every 4 minutes after a 53-second delay. The lock can be held for up to 10 minutes.
   */
  @Scheduled(initialDelay = 53 * 1000, fixedDelay = 4 * 60 * 1000)
  @SchedulerLock(name = "sendNewActivityNotifications", lockAtMostFor = "10m", lockAtLeastFor = "4m")
  public void sendNewActivityNotifications() {
    if (SCHEDULE_ENABLE) {
      SchedulerLog schedulerLog = new SchedulerLog(
          SchedulerType.SEND_NEW_ACTIVITY_NOTIFICATIONS, new DateTime(), null);
      schedulerLog = schedulerLogService.saveSchedulerLog(schedulerLog);

      log.info("New activity notification scheduler");
      // Fetches active PLANNED activities whose expected start falls between now and 40 minutes
      // from now. Both arguments to Math.max are 2,400,000 ms, so the window is 40 minutes.
      List<PilotActivity> activities = pilotActivityRepository
          .findByActivityStatusAndExpectedStartTimestampBetweenAndIsActiveIsTrue(
              ActivityStatus.PLANNED, DateTime.now(),
              DateTime.now().plusMillis((int) Math.max(60 * 1000L * 40,
                  60 * 40 * 1000)));
      // An empty or null result skips the loop and the batch save. The scheduler log is still
      // closed.
      if (!CollectionUtils.isEmpty(activities)) {
        List<NotificationLog> notificationLogs = new ArrayList<>();
        for (PilotActivity a : activities) {
          // An activity is notified only if it starts at a PITSTOP and has no cached
          // PILOT_ACTIVITY_NEW notification. It must also be a placement dry run or be within 40
          // minutes of its expected start. For example, a run at 10:00 with an expected start of
          // 10:30 gives 10:00 >= 09:50, so the activity qualifies.
          if (a.getStartNodeType() == NodeType.PITSTOP && !pilotAppNotificationService
              .isNotificationCached(PilotAppNotificationType.PILOT_ACTIVITY_NEW, a.getId()) &&
              (a.isPlacementDryRun() ||
                  DateTime.now().getMillis() >= a.getExpectedStartTimestamp().getMillis() -
                      60 * 40 * 1000)) {
            log.info("New activity notification :PILOT_ID{}", a.getPilotId());
            // One log row is collected per notified activity, all with the same type.
            notificationLogs.add(new NotificationLog(a.getId(), DateTime.now(), null,
                PilotAppNotificationType.PILOT_ACTIVITY_NEW));
            pilotAppNotificationService
                .notify(a, PilotAppNotificationType.PILOT_ACTIVITY_NEW, null,
                    HistoryTriggerSource.PSE);
          }
        }
        // Saved in one batch after the loop. This call still happens when activities were found
        // but none qualified, and the list is then empty.
        notificationLogService.save(notificationLogs);
      }
      schedulerLog.setEndTime(DateTime.now());
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * Runs every 10 minutes after a 55-second delay. A 10-minute minimum lock keeps runs on
   * different nodes from overlapping.
   */
  @Scheduled(initialDelay = 55 * 1000, fixedDelay = 10 * 60 * 1000)
  @SchedulerLock(name = "sendDutyAcceptReminders", lockAtMostFor = "10m", lockAtLeastFor = "10m")
  public void sendDutyAcceptReminders() {

    if (SCHEDULE_ENABLE) {
      SchedulerLog schedulerLog = new SchedulerLog(
          SchedulerType.SEND_DUTY_ACCEPT_REMINDERS, new DateTime(), null);
      schedulerLog = schedulerLogService.saveSchedulerLog(schedulerLog);
      // The window covers reporting times 150 to 160 minutes ahead. A run at 08:00 looks at duties
      // reporting between 10:30 and 10:40. With the 10-minute delay, the windows of successive
      // runs roughly line up one after another.
      DateTime startTime = DateTime.now().plusMinutes(150);
      DateTime endTime = DateTime.now().plusMinutes(10).plusMinutes(150);
      List<PilotDuty> pilotDuties = pilotDutyRepository
          .findByReportingTimeBetweenAndNotAccepted(startTime.getMillis(), endTime.getMillis());
      for (PilotDuty p : pilotDuties) {
        // The query already excludes accepted duties. This check also skips any duty whose state
        // is no longer PLANNED.
        if (p.getDutyState() != PilotDutyState.PLANNED) {
          continue;
        }
        // Sending goes through the lazily injected async service. The DTO carries only the duty,
        // and the other two slots are null.
        asyncLazyService.sendScheduledNotifications(p.getPilotId(),
            new NotificationDetailsDto(null, p, null),
            PilotAppNotificationType.DUTY_ACCEPT_REMINDER);
      }

      schedulerLog.setEndTime(DateTime.now());
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * Spring six-field cron: second 0 of every minute divisible by 10, in IST.
   */
  @Scheduled(cron = "0 */10 * * * *", zone = "IST") //every 10th minute
  @SchedulerLock(name = "scheduledIvrCall", lockAtMostFor = "10m", lockAtLeastFor = "1m")
  public void scheduledIvrCall() {
    if (SCHEDULE_ENABLE) {
      SchedulerLog schedulerLog = new SchedulerLog(SchedulerType.SCHEDULED_IVR_CALL,
          new DateTime(), null);
      schedulerLog = schedulerLogService.saveSchedulerLog(schedulerLog);
      DateTime startTime = DateTime.now();
      // The upper bound is the configured number of minutes ahead. A limit of 60 means duties
      // found by the repository for the next hour.
      DateTime endTime = DateTime.now().plusMinutes(
          Integer.parseInt(IVR_UPPER_TIME_LIMIT));
      log.info("Inside Scheduler!");
      List<PilotDuty> pilotDuties = pilotDutyRepository
          .getPilotDutiesForIvrCalls(startTime.getMillis(), endTime.getMillis());
      // Drops duties whose reporting node is in the HUBS_FOR_V2 list. That enum value is cast to a
      // raw List, so contains uses plain equals against the node value.
      pilotDuties = pilotDuties.stream()
          .filter(x -> !((List) AllocationEnums.HUBS_FOR_V2.value()).contains(x.getReportingNode()))
          .collect(Collectors.toList());

      log.info("Found " + pilotDuties.size() + " duties.");
      for (PilotDuty p : pilotDuties) {
        // Skips a duty in three cases: its reporting node is not a PITSTOP, it is not PLANNED, or
        // it already has 3 or more QUEUED IVR call logs. The third check counts calls made on
        // earlier runs.
        if (p.getReportingNodeType() != NodeType.PITSTOP ||
            p.getDutyState() != PilotDutyState.PLANNED ||
            ivrService.countIvrCallLogsByDutyIdAndIvrCallStatus(p.getId(), IvrCallStatus.QUEUED)
                >= 3) {
          continue;
        }
        log.info("Making a call for duty ID: " + p.getId());
        // Called once per remaining duty. The IVR service places the call.
        ivrService.makeIvrCall(p.getPilotId(), p.getId());
      }
      schedulerLog.setEndTime(DateTime.now());
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * Every 10 minutes after a 66-second delay, with a 10-minute minimum lock.
   */
  @Scheduled(initialDelay = 66 * 1000, fixedDelay = 10 * 60 * 1000)
  @SchedulerLock(name = "removeInvalidActivities", lockAtMostFor = "10m", lockAtLeastFor = "10m")
  public void removeInvalidActivities() {
    if (SCHEDULE_ENABLE) {
      SchedulerLog schedulerLog = new SchedulerLog(SchedulerType.REMOVE_INVALID_ACTIVITIES,
          new DateTime(), null);
      schedulerLog = schedulerLogService.saveSchedulerLog(schedulerLog);
      // Candidates come from the activity service's own rule for activities that lack a proper
      // plan.
      List<PilotActivity> listOfActivitiesWithoutPlan = activityService
          .getActivityIdsWithoutProperPlan();

      int countOfDelete = 0;
      for (PilotActivity pilotActivity : listOfActivitiesWithoutPlan) {
        List<PilotActivityPlan> plansInActivity = activityPlanService
            .findAllActivePlanByPilotActivityId(pilotActivity.getId());
        // Activities with more than one active plan are kept. Only activities with zero or one
        // active plan go on to deletion.
        if (plansInActivity.size() > 1) {
          continue;
        }
        try {
          // Incremented before the delete is attempted, so the recorded updates count includes
          // deletions that then throw.
          countOfDelete++;
          // Each deletion is wrapped in its own try, so one failure is logged and the loop
          // continues with the next activity.
          activityDeletionService.deleteActivityAndRemoveFutureActivities(pilotActivity,
              ActivityMissReason.OTHERS, null, "Invalid plan", 1L, null);
        } catch (Exception e) {
          log.error("error deleting activity : {}", pilotActivity.toString());
          e.printStackTrace();
        }

      }
      schedulerLog.setEndTime(DateTime.now());
      schedulerLog.setUpdates(countOfDelete);
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * Every 7 minutes after a 67-second delay.
   */
  @Scheduled(initialDelay = 67 * 1000, fixedDelay = 7 * 60 * 1000)
  @SchedulerLock(name = "autoTripEnd", lockAtMostFor = "10m", lockAtLeastFor = "7m")
  public void autoTripEnd() {
    if (SCHEDULE_ENABLE) {
      SchedulerLog schedulerLog = new SchedulerLog(SchedulerType.AUTO_TRIP_END, new DateTime(),
          null);
      schedulerLog = schedulerLogService.saveSchedulerLog(schedulerLog);
      log.info("Auto trip end starting............");
      // Runtime switch read on every run, defaulting to false. When it is off, the run only logs
      // and closes its SchedulerLog.
      boolean autoTripEnd = primePropertyService
          .getBoolean(PrimePropertyName.AUTO_TRIP_END_ENABLED, false);
      if (autoTripEnd) {
        List<String> autoTripActionHubs = primePropertyService
            .getListFromCsv(PrimePropertyName.AUTO_ACTION_HUB_IDS);
        // Each CSV entry must parse as a long. A non-numeric entry throws here, which ends the run
        // before the closing log save.
        List<Long> autoTripActionHubIds =
            autoTripActionHubs.stream().map(x -> Long.valueOf(x)).collect(Collectors.toList());
        // Selects activities at the configured hubs that are IN_PROGRESS and actually started
        // between 37 and 30 minutes ago. A run at 12:00 covers starts from 11:23 to 11:30, a
        // 7-minute slice that matches the fixed delay.
        DateTime startTimeAfter = DateTime.now().minusMinutes(37);
        DateTime startTimeBefore = DateTime.now().minusMinutes(30);
        List<PilotActivity> recentlyStartedActivities = activityService
            .getByStartHubIdInAndStatusInAndActualStartTimeBetween(autoTripActionHubIds, Arrays
                .asList(ActivityStatus.IN_PROGRESS), startTimeAfter, startTimeBefore);
        // The selected activities are handed over so the duty auto-action service can complete
        // earlier activities of the same vehicles.
        dutyAutoActionService.autoCompletePreviousVehicleActivities(recentlyStartedActivities);
      } else {
        log.info("auto trip action scheduler disabled");
      }

      log.info("Auto trip end complete............");
      schedulerLog.setEndTime(new DateTime());
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * Runs every 5 minutes after a 67-second delay. The dashboard property is read before the global
   * flag is checked.
   */
  @Scheduled(initialDelay = 67 * 1000, fixedDelay = 5 * 60 * 1000)
  @SchedulerLock(name = "notificationScheduler", lockAtMostFor = "10m", lockAtLeastFor = "5m")
  public void notificationScheduler() {
    boolean enableNotificationDashboard = primePropertyService
        .getBoolean(PrimePropertyName.ENABLE_NOTIFICATION_DASHBOARD, false);
    if (SCHEDULE_ENABLE) {
      SchedulerLog schedulerLog = new SchedulerLog(
          SchedulerType.NOTIFICATION_DASHBOARD, new DateTime(), null);
      schedulerLog = schedulerLogService.saveSchedulerLog(schedulerLog);
      // When the dashboard property is on, notifications are synced. When it is off, removeAll
      // runs on every tick, so turning the property off clears what the cron scheduler holds.
      if (enableNotificationDashboard) {
        notificationCronScheduler.syncNotifications();
      } else {
        notificationCronScheduler.removeAll();
      }
      schedulerLog.setEndTime(DateTime.now());
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * pse scorecard scheduler will generate scorecard data for every journey in given time window on an hourly basis
   */
  @Scheduled(initialDelay = 90 * 1000, fixedDelay = 60 * 60 * 1000)
  @SchedulerLock(name = "pseScorecardScheduler", lockAtMostFor = "61m", lockAtLeastFor = "60m")
  public void pseScorecardScheduler() {
    // Read on every hourly tick, defaulting to false. When false, the run still writes a
    // SchedulerLog row but syncs nothing.
    boolean enableScorecardScheduler = primePropertyService
        .getValueOrDefault(PrimePropertyName.PSE_SCORECARD_SCHEDULER, false, Boolean.class);
    if (SCHEDULE_ENABLE) {
      DateTime referenceTime = DateTime.now();
      SchedulerLog schedulerLog = new SchedulerLog(SchedulerType.PSE_SCORECARD_SCHEDULER,
          referenceTime, null);
      schedulerLog = schedulerLogService.saveSchedulerLog(schedulerLog);
      if (enableScorecardScheduler) {
        log.info("{} Scheduler starts ...", SCORECARD_LOG_MARKER);
        // Uses a one-hour window starting exactly one day before the run. A run at 15:00 on
        // Tuesday syncs 15:00 to 16:00 on Monday, so each hourly run processes the matching hour
        // of the previous day.
        DateTime startTime = referenceTime.minus(TimeUtilsPrime.MILLIS_IN_DAY);
        DateTime endTime = startTime.plus(TimeUtilsPrime.MILLIS_IN_HOUR);
        // The count returned by the sync becomes the log's updates value.
        Integer updateCount = elasticSearchDataDumpService.syncDBWithElasticSearch(startTime, endTime);
        schedulerLog.setUpdates(updateCount);
        log.info("{} Scheduler ends ...", SCORECARD_LOG_MARKER);
      } else {
        log.info("{} Pse scorecard scheduler is disabled ...", SCORECARD_LOG_MARKER);
      }
      schedulerLog.setEndTime(DateTime.now());
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * pse scorecard rank scheduler will update ranks for pilots on a weekly basis
   */
  @Scheduled(cron = "0 0 2 ? * MON", zone = "IST") //every Monday at 2 am
  @SchedulerLock(name = "pseScorecardRankScheduler", lockAtMostFor = "10m", lockAtLeastFor = "1m")
  public void pseScorecardRankScheduler() {
    // Gated by its own PSE_SCORECARD_RANK_SCHEDULER property, not the hourly scorecard flag.
    boolean enableScorecardScheduler = primePropertyService
        .getValueOrDefault(PrimePropertyName.PSE_SCORECARD_RANK_SCHEDULER, false, Boolean.class);
    if (SCHEDULE_ENABLE) {
      // Ranks are updated from eight days before the run. The Monday 02:00 run starts from 02:00
      // on the Sunday eight days earlier.
      DateTime referenceTime = DateTime.now().minusDays(8);//update for last 8 days
      // The log records the actual run time, not the shifted reference time.
      SchedulerLog schedulerLog = new SchedulerLog(SchedulerType.PSE_SCORECARD_RANK_SCHEDULER,
          DateTime.now(),
          null);
      schedulerLog = schedulerLogService.saveSchedulerLog(schedulerLog);
      if (enableScorecardScheduler) {
        log.info("{} Weekly Scheduler starts ...", SCORECARD_LOG_MARKER);
        metricsService.updateRanks(referenceTime);
        log.info("{} Weekly Scheduler ends ...", SCORECARD_LOG_MARKER);
      } else {
        log.info("{} Pse scorecard scheduler is disabled ...", SCORECARD_LOG_MARKER);
      }
      schedulerLog.setEndTime(DateTime.now());
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * pse scorecard maintenance scheduler will delete multiple days old data from ES database/indices
   */
  @Scheduled(cron = "0 0 1 * * ?", zone = "IST") //everyday at 1 am
  @SchedulerLock(name = "pseScorecardMaintenanceScheduler", lockAtMostFor = "10m", lockAtLeastFor = "1m")
  public void pseScorecardMaintenanceScheduler() {
    // Gated by PSE_SCORECARD_SCHEDULER, the same property as the hourly sync, so one flag turns
    // both on or off.
    boolean enableScorecardScheduler = primePropertyService
        .getValueOrDefault(PrimePropertyName.PSE_SCORECARD_SCHEDULER, false, Boolean.class);
    if (SCHEDULE_ENABLE) {
      // The cutoff is the run time minus DAYS_TO_EXPIRE days. Documents older than that are
      // purged.
      DateTime referenceTime = DateTime.now().minusDays(ElasticSearchConstants.DAYS_TO_EXPIRE);//expiry days
      SchedulerLog schedulerLog = new SchedulerLog(SchedulerType.PSE_SCORECARD_MAINTENANCE_SCHEDULER,
          DateTime.now(),
          null);
      schedulerLog = schedulerLogService.saveSchedulerLog(schedulerLog);
      if (enableScorecardScheduler) {
        log.info("{} Maintenance Scheduler starts ...", SCORECARD_LOG_MARKER);
        // Three purges run in a fixed order: journeys by closedTimestamp, duties by dutyEndTime,
        // then notification feedback by sentTimestamp. All three use the same cutoff and the same
        // final argument. An exception in one stops the later ones.
        elasticSearchService
            .purgeOldDataFromElasticSearch("scorecard_journey", "journey", "closedTimestamp",
                referenceTime, 500);
        elasticSearchService
            .purgeOldDataFromElasticSearch("scorecard_duty", "duty", "dutyEndTime",
                referenceTime, 500);
        elasticSearchService
            .purgeOldDataFromElasticSearch("scorecard_notification", "feedback",
                "sentTimestamp", referenceTime, 500);
        log.info("{} Maintenance Scheduler ends ...", SCORECARD_LOG_MARKER);
      } else {
        log.info("{} Pse scorecard scheduler is disabled ...", SCORECARD_LOG_MARKER);
      }
      schedulerLog.setEndTime(DateTime.now());
      schedulerLogService.saveSchedulerLog(schedulerLog);
    }
  }

  /**
   * Daily at midnight IST. No SchedulerLog row is written for this job.
   */
  @Scheduled(cron = "0 0 0 * * ?", zone = "IST")
  @SchedulerLock(name = "computeAndstoreAllPilotParameterRatings", lockAtMostFor = "10m", lockAtLeastFor = "1m")
  public void computeAndstoreAllPilotParameterRatings() {

    if (SCHEDULE_ENABLE) {
      // The three parameter groups run one after another in this order. An exception escaping one
      // group skips the groups after it.
      computeAndStoreSingleTabPilotParameterRatings(ParameterNames.JIMMEDARI_PARAMETERS);
      computeAndStoreSingleTabPilotParameterRatings(ParameterNames.JAWAABDARI_PARAMETERS);
      computeAndStoreSingleTabPilotParameterRatings(ParameterNames.IMAANDARI_PARAMETERS);
    }
  }

  /**
   * For each name, the factory supplies the matching ratings computer. That computer computes and
   * stores ratings against the current time. The time is read again for every parameter, so later
   * parameters get slightly later timestamps. There is no try block, so a failing computer ends
   * the loop.
   */
  private void computeAndStoreSingleTabPilotParameterRatings(String[] parameterNames) {

    for (String parameterName : parameterNames) {
      BaseRatingsComputerService ratingsComputer = ratingsComputerServiceFactory
          .getRatingsComputerService(parameterName);
      ratingsComputer.computeTimeStampsAndRatingsAndStore(new DateTime().getMillis());
    }
  }

  /**
   * Daily at 10:00 IST. The job delegates fully to the bonus service and writes no SchedulerLog
   * row.
   */
  @Scheduled(cron = "0 0 10 * * ?", zone = "IST")
  @SchedulerLock(name = "evaluateDetentionBonusForPilots", lockAtMostFor = "10m", lockAtLeastFor = "1m")
  public void evaluateDetentionBonusForPilots() {
    if (SCHEDULE_ENABLE) {
      detentionBonusService.evaluateDetentionBonusForPastEntries();
    }
  }

  /**
   * Every 10 minutes in IST. The lock can be held for at most 8 minutes.
   */
  @Scheduled(cron = "0 0/10 * 1/1 * ?", zone = "IST")
  @SchedulerLock(name = "pilotCacheUpdate", lockAtMostFor = "08m", lockAtLeastFor = "1m")
  public void pilotCacheUpdate() {
    if (SCHEDULE_ENABLE) {
      // The pilot-pool and vehicle-pool refreshes each have their own try, so a failure of the
      // first still lets the second run.
      try {
        log.info("Updating pilot cache");
        primeRestClient
            .post(PILOT_BASE_URL + "/cache/pilot-pool/init", null, null, String.class, false,
                false);
      } catch (Exception ex) {
        log.error("", ex);
      }

      try {
        log.info("Updating vehicle cache");
        // Also posts to PILOT_BASE_URL, not VEHICLE_BASE_URL, with the same null body and flags as
        // the pilot-pool call.
        primeRestClient
            .post(PILOT_BASE_URL + "/cache/vehicle-pool/init", null, null, String.class, false,
                false);
      } catch (Exception ex) {
        log.error("", ex);
      }
    }

  }

  // Running the bench mark sync every day at 12 am
  @Scheduled(cron = "0 0 0 * * ?", zone = "IST")
  @SchedulerLock(name = "generateMileageUstaadBenchmarks", lockAtMostFor = "10m", lockAtLeastFor = "1m")
  public void generateMileageUstaadBenchmarks() {
    if (SCHEDULE_ENABLE) {
      // Uses a 30-day window ending now. getMillis does not depend on the zone, so IST only
      // changes how the bounds appear in the log line.
      DateTime endTime = DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("IST")));
      DateTime startTime = endTime.minusDays(30);
      log.info("computing bench marks for duration {} {}", startTime, endTime);
      variableThresholdService.computeBenchMarkForDuration(startTime.getMillis(), endTime.getMillis());
    }

  }

  /**
   * Every 5 minutes with no initial delay. The system user is set before the flag check, and the
   * finally block clears it whether or not the job runs or throws.
   */
  @Scheduled(fixedDelay = 5 * 60 * 1000)
  @SchedulerLock(name = "updatePrometheusStats", lockAtMostFor = "10m", lockAtLeastFor = "5m")
  public void updatePrometheusStats() {
    try {
      UserContext.setSystemUser();
      if (SCHEDULE_ENABLE) {
        log.info("Prometheus leave stat update started");
        // The leave service works out the current leave window from the IST time. The pair's key
        // is the start and its value is the end.
        Pair<DateTime, DateTime> window = pilotAppLeaveService
            .getLeaveWindow(DateTime.now().withZone(ChronosConstants.IST));
        List<LeavePrometheusStat> stats = leaveService
            .getPrometheusStats(window.getKey(), window.getValue());
        // All existing series are cleared before repopulating. Label combinations missing from
        // this run's stats disappear from the scrape instead of keeping stale hours.
        pilotLeavesApproved.clear();
        stats.forEach(stat -> pilotLeavesApproved
            .labels(stat.getPilotId(),
                stat.getNode(), stat.getWindowStartTimestamp(), stat.getLeaveReason(),
                stat.getLeaveType())
            .set(stat.getHours())
        );
        log.info("Prometheus leave stat update completed");
      }
    } finally {
      UserContext.clear();
    }
  }

  /**
   * Runs at 11:00 and 23:00 IST. With the hour field 11/12, the hour starts at 11 and steps by 12.
   */
  @Scheduled(cron = "0 0 11/12 * * ?", zone = "IST")
  @SchedulerLock(name = "runUnavailabilityApprovalService", lockAtMostFor = "10m", lockAtLeastFor = "1m")
  public void runUnavailabilityApprovalService() {
    // Setting and clearing UserContext in try/finally keeps the system user from staying on the
    // scheduler thread after the call.
    try {
      UserContext.setSystemUser();
      if (SCHEDULE_ENABLE) {
        unavailabilityApprovalService.run();
      }
    } finally {
      UserContext.clear();
    }
  }

  /**
   * Daily at 22:30 IST, with the same set-and-clear handling of UserContext as above.
   */
  @Scheduled(cron = "0 30 22 1/1 * ?", zone = "IST")
  @SchedulerLock(name = "generateChangeoverHistoricalStats", lockAtMostFor = "10m", lockAtLeastFor = "1m")
  public void generateChangeoverHistoricalStats() {
    try {
      UserContext.setSystemUser();
      if (SCHEDULE_ENABLE) {
        changeoverHistoricalStatService.generate();
      }
    } finally {
      UserContext.clear();
    }
  }

  /**
   * Runs every four hours starting at midnight IST: 00:00, 04:00, 08:00, and so on. This method
   * sets the system user but never clears it.
   */
  @Scheduled(cron = "0 0 0/4 * * *", zone = "IST")
  @SchedulerLock(name = "generatePayoutDataForCompass", lockAtMostFor = "10m", lockAtLeastFor = "1m")
  public void generatePayoutDataForCompass() {
    UserContext.setSystemUser();
    if (SCHEDULE_ENABLE) {
      StopWatch stopWatch = new StopWatch();
      stopWatch.start();
      // The window is the four hours up to now in IST. A run at 08:00 covers 04:00 to 08:00,
      // matching the cron interval.
      DateTime endDateTime = TimeUtilsPrime.getISTDateTime(DateTime.now());
      DateTime startDateTime = endDateTime.minusHours(4);
      // Each entity type in the configured list is processed separately. An exception is logged
      // and the loop moves on to the next type.
      for (CompassEntityType entityType : CompassIntegrationConstants.ENTITY_LIST_FOR_SCHEDULER_RUN) {
        try {
          log.info("generatePayoutDataForCompass: beginning for {}", entityType.getEntityCode());
          compassIntegrationService.generateCompassData(startDateTime, endDateTime, entityType);
          log.info("generatePayoutDataForCompass: completed for {}", entityType.getEntityCode());
        } catch(Exception e){
          log.error("Exception: ", e);
        }
      }
      // The StopWatch measures the whole loop, including failed entity types, and the total is
      // logged in milliseconds.
      stopWatch.stop();
      log.info("Time taken for complete push {}(ms)", stopWatch.getTotalTimeMillis());
    }
  }

  @Scheduled(cron = "0 0 0/2 * * *", zone = "IST")
  @SchedulerLock(name = "pushDataToCompass", lockAtMostFor = "10m", lockAtLeastFor = "1m")
  public void pushDataToCompass() {
    UserContext.setSystemUser();
    if (SCHEDULE_ENABLE) {
      compassIntegrationService.pushExistingCompassData(Arrays.asList(CompassEntityType.values()));
    }
  }

  @Scheduled(cron = "0 0 0/2 * * *", zone = "IST")
  @SchedulerLock(name = "updateStatusForFailedFromCompass", lockAtMostFor = "10m", lockAtLeastFor = "1m")
  public void updateStatusForFailedFromCompass() {
    UserContext.setSystemUser();
    if (SCHEDULE_ENABLE) {
      compassIntegrationService.updateStatusForFailedFromCompass(Arrays.asList(CompassEntityType.values()));
    }
  }

  @Scheduled(cron = "0 0 0 * * *", zone = "IST")
  @SchedulerLock(name = "EWayBillExpiryAlert", lockAtMostFor = "10m", lockAtLeastFor = "1m")
  public void EWayBillExpiryAlert() {
    UserContext.setSystemUser();
    if (SCHEDULE_ENABLE) {
      DateTime currentTime = DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("IST")));
      pilotAppEWayBillService.EWayBillsExpiryAlerts(currentTime);
    }
  }

}
