/*
 * Declares lookups of notification events (all, drafted, scheduled and missed for the current
 * date, and by id or creation time), along with saving, rescheduling and deleting them. Times are
 * Joda DateTime values.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification;

import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationEvents;

import java.util.List;

import org.joda.time.DateTime;

public interface NotificationEventService {

    List<NotificationEvents> getAllNotificationEvents();

    List<NotificationEvents> getAllDraftedNotificationEvents();

    List<NotificationEvents> getScheduledNotificationEventsForCurrentDate();

    List<NotificationEvents> getMissedScheduledNotificationEventsForCurrentDate();

    NotificationEvents getNotificationEvent(Long id);

    NotificationEvents saveNotificationEvent(NotificationEvents notificationEvents);

    /**
     * Takes the event and the new time, and returns a NotificationEvents.
     */
    NotificationEvents setNextExecutionTime(NotificationEvents notificationEvents, DateTime nextExecutionTime);

    boolean deleteNotification(Long notificationId);

    /**
     * Selects events by creation time relative to the given DateTime.
     */
    List<NotificationEvents> getNotificationCreatedBeforeTimestamp(DateTime date);
}
