/*
 * Queries the notification history for time windows, per-user feeds, per-trigger lookups and
 * counts. Each method is a Spring Data derived query whose name fixes its filters, with the
 * arguments bound in declared order.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationStatusType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationHistory;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;

public interface NotificationHistoryRepository
    extends JpaRepository<NotificationHistory, Long> {

  /**
   * Both bounds are exclusive, so rows sent exactly at after or before are left out.
   */
  public List<NotificationHistory> findBySentTimestampGreaterThanAndSentTimestampLessThan(
      DateTime after, DateTime before);

  /**
   * Returns a user's ten newest rows sent strictly before the given time whose status is in the
   * list. Passing the oldest sentTimestamp from one page fetches the next older ten.
   */
  public List<NotificationHistory> findTop10ByUserIdAndSentTimestampLessThanAndNotificationStatusInOrderBySentTimestampDesc(
      Long userId, DateTime before, List<NotificationStatusType> statusTypes);

  /**
   * Has no ordering, so when several rows match, any one may come back; returns null when none do.
   */
  public NotificationHistory findTop1ByNotificationTriggerIdAndUserId(
      Long triggerId, Long userId);

  /**
   * Counts a user's rows whose status is outside the given list.
   */
  public Integer countByUserIdAndNotificationStatusNotIn(
      Long userId, List<NotificationStatusType> statusTypes);

  public Integer countByNotificationTriggerIdAndLiked(Long trigerId, Boolean liked);

  /**
   * Counts rows across all the given triggers together, so per-trigger totals are not available
   * from this call.
   */
  public Integer countByNotificationTriggerIdInAndNotificationStatusIn(
      List<Long> triggerIds, List<NotificationStatusType> statusTypes);

  public List<NotificationHistory> findByNotificationTriggerIdIn(List<Long> triggerIds);

  /**
   * Between is inclusive at both ends, unlike the strict bounds used at the top, and trigger ids
   * must be strictly greater than the third argument.
   */
  List<NotificationHistory> findBySentTimestampBetweenAndNotificationTriggerIdGreaterThan(DateTime startTimestamp, DateTime endTimestamp, Long notificationTriggerId);

  List<NotificationHistory> findByOpenedTimestampBetweenAndNotificationTriggerIdGreaterThan(DateTime startTimestamp, DateTime endTimestamp, Long notificationTriggerId);

  /**
   * Limits the exclusive sent-time window of the first query to a single user.
   */
  public List<NotificationHistory> findByUserIdAndSentTimestampGreaterThanAndSentTimestampLessThan(Long userId, DateTime startTimestamp, DateTime endTimestamp);
}
