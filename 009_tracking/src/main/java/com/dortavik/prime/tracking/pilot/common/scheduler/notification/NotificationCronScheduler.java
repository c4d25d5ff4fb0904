/*
 * Keeps an in-memory registry of cron jobs for notification events, keyed by event id, on a
 * dedicated Spring TaskScheduler. syncNotifications reads today's scheduled events, schedules a
 * NotificationEnqueuer for each id not yet registered, and cancels registered ids that are no
 * longer returned. Each enqueuer gets a reference to this scheduler so that, after dispatching, it
 * can drop its own event through removeNotification. reRunMissedNotifications separately fires
 * missed repeat and one-time events once, without registering them.
 */
package com.dortavik.prime.tracking.pilot.common.scheduler.notification;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.enums.notification.ConditionalScheduleType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationEventType;
import com.dortavik.prime.tracking.pilot.common.exception.notification.InvalidCronExpressionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationEvents;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationEventService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationQueueService;
import com.dortavik.prime.tracking.pilot.common.util.CronUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;

@Service
public class NotificationCronScheduler {

  private static final Logger log = LoggerFactory.getLogger(NotificationCronScheduler.class);

  @Autowired
  NotificationEventService notificationEventService;

  @Autowired
  NotificationQueueService notificationQueueService;

  @Autowired
  NotificationDispatcher notificationDispatcher;
  @Autowired
  @Qualifier("NotificationDashboardTaskScheduler")
  private TaskScheduler scheduler;

  /**
   * Starts false and no method here sets it, so init skips the missed-event rerun while it stays
   * false.
   */
  private Boolean SCHEDULE_ENABLE = false;

  /**
   * Maps an event id to the futures scheduled for it. syncNotifications treats an id as already
   * scheduled only when it has an entry here, so removing the entry lets the event be scheduled
   * again.
   */
  private ConcurrentHashMap<Long, List<ScheduledFuture<?>>> scheduledNotifications = new ConcurrentHashMap<>();

  public NotificationCronScheduler() {
  }

  @PostConstruct
  public void init() {
    if (SCHEDULE_ENABLE) {
      reRunMissedNotifications();
    }
  }

  /**
   * An unknown id is ignored. cancel(false) does not interrupt a run already in progress, which
   * lets an enqueuer call this from inside its own run.
   */
  public void removeNotification(Long notificationEventId) {
    if (scheduledNotifications.containsKey(notificationEventId)) {
      List<ScheduledFuture<?>> sfList = scheduledNotifications.get(notificationEventId);
      for (ScheduledFuture<?> sf : sfList) {
        sf.cancel(false);
      }
      scheduledNotifications.remove(notificationEventId);
    }
  }

  public void scheduleNotification(NotificationEvents notificationEvent)
      throws InvalidCronExpressionException {

    /*
    TODO - Handle case when notification event have not schedule, But have conditional schedule type.
     */
    if ((notificationEvent.getSchedule() != null) && (notificationEvent.getSchedule().trim().length() > 0)) {

      log.info("notification event id {} being scheduled", notificationEvent.getId());
      NotificationEnqueuer notificationEnqueuer = new NotificationEnqueuer(notificationEvent,  notificationDispatcher,
          this, notificationEventService);

      List<ScheduledFuture<?>> scheduledFutureList = new ArrayList<>();

      if ((notificationEvent.getSchedule() != null) && !notificationEvent.getSchedule().trim().equals("")) {
        // The trigger evaluates the converted expression in the IST zone from ChronosConstants, so
        // fire times follow that zone rather than the server's.
        String springCronExpression =
            CronUtils.getSpringCompatibleCronExpression(notificationEvent.getSchedule());

        log.info("#NotificationDashboard: scheduling notification: " + notificationEvent.getId());
        scheduledFutureList
            .add(scheduler.schedule(notificationEnqueuer, new CronTrigger(springCronExpression,
                ChronosConstants.IST.toTimeZone())));
      }

      // Reached only after the trigger is built, so an invalid expression leaves no entry and the
      // id is retried on the next sync.
      scheduledNotifications.put(notificationEvent.getId(), scheduledFutureList);
      // Only a SCHEDULED event with no stored next execution time gets one here: the first
      // upcoming fire time of its schedule.
      if (notificationEvent.getNextExecutionAt() == null
          && notificationEvent.getEventType() == NotificationEventType.SCHEDULED) {
        notificationEventService.setNextExecutionTime(notificationEvent, CronUtils
            .getNthNextExecutionTime(notificationEvent.getSchedule(), 1));
      }
    }
  }

  /**
   * Each matching event is submitted once, one second from now, and is not registered, so
   * removeAll and syncNotifications cannot cancel it. A failed submit is logged and the loop
   * continues.
   */
  public void reRunMissedNotifications() {

    List<NotificationEvents> scheduledNotifications = notificationEventService
        .getMissedScheduledNotificationEventsForCurrentDate();
    if (null != scheduledNotifications) {
      for (NotificationEvents notificationEvent : scheduledNotifications) {
        if (notificationEvent.getConditionalScheduleType() == ConditionalScheduleType.REPEAT
            || notificationEvent.getConditionalScheduleType() == ConditionalScheduleType.ONE_TIME) {
          NotificationEnqueuer notificationEnqueuer = new NotificationEnqueuer(notificationEvent,
              notificationDispatcher,
              this, notificationEventService);
          try {
            scheduler.schedule(notificationEnqueuer, DateTime.now().plusSeconds(1).toDate());
            log.info(
                "#NotificationDashboard: Re run missed notificationEvent success: " + notificationEvent
                    .getId());
          } catch (Exception e) {
            log.info(
                "#NotificationDashboard: Re run missed notificationEvent failed: " + notificationEvent
                    .getId());
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Example: with registry {1, 2} and today's list {2, 3}, the first pass schedules 3 and the
   * second removes 1, leaving {2, 3}. An exception from one event is printed and does not stop the
   * others.
   */
  public void syncNotifications(){

    List<NotificationEvents> notificationEventList = notificationEventService
        .getScheduledNotificationEventsForCurrentDate();

    Set<Long> newEventIds = new HashSet<>();

    for (NotificationEvents notificationEvent : notificationEventList) {
      try {
        newEventIds.add(notificationEvent.getId());
        if (null == scheduledNotifications.get(notificationEvent.getId())) {
          scheduleNotification(notificationEvent);
        }
      } catch (InvalidCronExpressionException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Removing entries while iterating the ConcurrentHashMap key set is allowed; its iterator is
    // weakly consistent and does not throw ConcurrentModificationException.
    for (Long notificationEventId : scheduledNotifications.keySet()) {
      if (!newEventIds.contains(notificationEventId)) {
        removeNotification(notificationEventId);
      }
    }

  }

  /**
   * Only registered cron jobs are cancelled; one-off reruns are not tracked here.
   */
  public void removeAll() {

    for (Long notificationEventId : scheduledNotifications.keySet()) {
      removeNotification(notificationEventId);
    }
  }

}
