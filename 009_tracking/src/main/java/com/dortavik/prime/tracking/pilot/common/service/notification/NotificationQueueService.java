/*
 * Declares putting a notification event on the queue, reading queue entries, and mapping queue ids
 * to trigger ids and event ids to queue ids.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification;

import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationEvents;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationQueue;

import java.util.List;

public interface NotificationQueueService {

    /**
     * Returns the NotificationQueue entry created for the given event.
     */
    NotificationQueue enqueueNotification(NotificationEvents notificationEvent);

    NotificationQueue getNotification(Long id);

    List<Long> getNotificationTriggerList(Long id);

    List<Long> findNotificationQueueIdsForEventIdsIn(List<Long> eventIds);
}
