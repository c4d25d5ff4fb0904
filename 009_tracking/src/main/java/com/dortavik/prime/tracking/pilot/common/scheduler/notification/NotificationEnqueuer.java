/*
 * Runnable fired by the cron scheduler for one notification event: it dispatches the event, then
 * computes the next fire time and decides whether the event stays active. If the next time falls
 * outside the event's start and end window or its cron year limit, or the event is ONE_TIME, the
 * event is deactivated and its jobs are cancelled through the scheduler; the event is saved either
 * way.
 */
package com.dortavik.prime.tracking.pilot.common.scheduler.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.ConditionalScheduleType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationEvents;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationEventService;
import com.dortavik.prime.tracking.pilot.common.util.CronUtils;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class NotificationEnqueuer implements Runnable{

  private static final Logger log = LoggerFactory.getLogger(NotificationEnqueuer.class);

  private NotificationEvents notificationEvent;
  private NotificationDispatcher notificationDispatcher;
  private NotificationCronScheduler notificationCronScheduler;
  private NotificationEventService notificationEventService;

  @Override
  public void run() {

    try{

      if (null != notificationEvent && null != notificationDispatcher){

        log.info("Running in NotificationEnqueuer eventId {}", notificationEvent.getId());

        notificationDispatcher.dispatch(notificationEvent);

        // Without a scheduler reference the event is dispatched, but its next time and active flag
        // are neither updated nor saved.
        if (null != notificationCronScheduler){

          String springCronExpression = CronUtils
              .getSpringCompatibleCronExpression(notificationEvent.getSchedule());
          DateTime nextExecutionTime = CronUtils
              .getNthNextExecutionTime(springCronExpression, 1);
          notificationEvent.setNextExecutionAt(nextExecutionTime);
          // A null next time skips the window checks, so then only a ONE_TIME event is
          // deactivated. Example: with an end timestamp of 18:00 today and a next fire at 09:00
          // tomorrow, the isAfter check deactivates the event.
          if (null != nextExecutionTime && (nextExecutionTime.isBefore(notificationEvent.getStartTimestamp())
              || nextExecutionTime.isAfter(notificationEvent.getEndTimestamp())
              || nextExecutionTime
              .isAfter(CronUtils.getCronYearLimit(notificationEvent.getSchedule())))
              || notificationEvent.getConditionalScheduleType() == ConditionalScheduleType.ONE_TIME) {
            notificationEvent.setIsActive(false);
            // Cancels without interrupting, so this run still saves the inactive event.
            notificationCronScheduler.removeNotification(notificationEvent.getId());
          }

          notificationEventService.saveNotificationEvent(notificationEvent);
        }

      }

    }catch (Exception e){
      // Failures are only logged and printed and never reach the scheduler.
      log.info("#NotificationDashboard: Notification Trigger failed: " + notificationEvent.getId() + ", Time: " + DateTime.now().getMillis());
      e.printStackTrace();
    }
  }
}
