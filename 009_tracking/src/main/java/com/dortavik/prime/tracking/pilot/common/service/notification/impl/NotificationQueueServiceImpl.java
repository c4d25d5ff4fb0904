/*
 * Turns notification events into persisted queue rows stamped with the current time, and reads
 * those rows back either one at a time by id or as lists of ids belonging to one or several
 * events. The enqueue method writes through the repository and hands back the saved entity. The
 * lookups only read and share nothing but the injected repository, so they can be called in any
 * order.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationEvents;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationQueue;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.notification.NotificationQueueRepository;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationQueueService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationQueueServiceImpl implements NotificationQueueService {

  @Autowired
  NotificationQueueRepository notificationQueueRepository;


  @Override
  public NotificationQueue enqueueNotification(NotificationEvents notificationEvent) {
    // Copies the event's id, group and template onto a new row, so one queue entry points back to
    // the event it came from; the saved instance returned by the repository is the one to use
    // afterwards, since Spring Data save may return a different object.
    NotificationQueue notification = new NotificationQueue();
    notification.setEventId(notificationEvent.getId());
    notification.setGroupId(notificationEvent.getGroupId());
    notification.setNotificationTemplateId(notificationEvent.getNotificationTemplateId());
    notification.setCreatedTimestamp(DateTime.now());
    return notificationQueueRepository.save(notification);
  }

  @Override
  public NotificationQueue getNotification(Long notificationTriggerId) {
    Optional<NotificationQueue> optionalNotificationQueue = notificationQueueRepository
        .findById(notificationTriggerId);
    // An unknown id gives null rather than an empty Optional, so callers must check for null.
    return optionalNotificationQueue.isPresent() ? optionalNotificationQueue.get() : null;
  }

  @Override
  public List<Long> getNotificationTriggerList(Long notificationEventId) {
    List<NotificationQueue> notificationQueueList = notificationQueueRepository
        .findByEventId(notificationEventId);
    // Reduces the event's queue rows to their ids; an event with nothing queued yields an empty
    // list.
    return notificationQueueList.stream()
        .map(x -> x.getId())
        .collect(Collectors.toList());
  }

  @Override
  public List<Long> findNotificationQueueIdsForEventIdsIn(List<Long> notificationEventIds) {
    List<NotificationQueue> notificationQueues = notificationQueueRepository
        .findByEventIdIn(notificationEventIds);
    // Same result shape as getNotificationTriggerList but for several events at once, with ids in
    // the order the repository returns the rows.
    List<Long> notificationQueueIds = new ArrayList<>();
    for (NotificationQueue notificationQueue : notificationQueues) {
      notificationQueueIds.add(notificationQueue.getId());

    }
    return notificationQueueIds;
  }
}
