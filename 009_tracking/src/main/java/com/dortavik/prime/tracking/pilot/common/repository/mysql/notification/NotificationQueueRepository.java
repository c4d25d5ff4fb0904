/*
 * Reads queued notifications belonging to one event or to several events.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.notification;

import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationQueue;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NotificationQueueRepository extends JpaRepository<NotificationQueue, Long> {
  public List<NotificationQueue> findByEventId(Long id);
  /**
   * Matches every row whose eventId is in the list, giving one combined list for all the events.
   */
  public List<NotificationQueue> findByEventIdIn(List<Long> eventId);
}
