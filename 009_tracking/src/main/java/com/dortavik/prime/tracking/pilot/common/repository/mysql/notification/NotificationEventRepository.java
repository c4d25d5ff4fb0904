/*
 * Selects notification events for listing and scheduling. Each method is a Spring Data derived
 * query: its name fixes the filters, and the arguments bind in declared order. Every method except
 * the last also takes isComplete and isActive flags, which are matched by equality, so callers
 * must pass both.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.notification;

import com.dortavik.prime.tracking.pilot.common.enums.notification.ConditionalScheduleType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationEventType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationGroupType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationEvents;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;

public interface NotificationEventRepository extends JpaRepository<NotificationEvents, Long> {

  List<NotificationEvents> findByEventUserTypeInAndIsCompleteAndIsActive(
      List<NotificationGroupType> groupTypes, Boolean isComplete, Boolean isActive);

  /**
   * Adds an event type filter to the query above; a row must satisfy all three In lists and both
   * flags.
   */
  List<NotificationEvents> findByEventTypeInAndEventUserTypeInAndIsCompleteAndIsActive(
      List<NotificationEventType> eventTypes, List<NotificationGroupType> groupTypes,
      Boolean isComplete, Boolean isActive);

  /**
   * Arguments bind by position, so the first DateTime (named endTimestamp) bounds startTimestamp
   * and the second bounds endTimestamp. An event is kept when its window overlaps the given range:
   * for a range of 10:00–12:00, an event running 11:00–13:00 matches because 11:00 < 12:00 and
   * 13:00 > 10:00. Both comparisons are strict, so an event ending exactly at 10:00 is left out.
   */
  List<NotificationEvents> findByEventTypeInAndEventUserTypeInAndConditionalScheduleTypeInAndStartTimestampLessThanAndEndTimestampGreaterThanAndIsCompleteAndIsActive(
      List<NotificationEventType> eventTypes, List<NotificationGroupType> groupTypes,
      List<ConditionalScheduleType> scheduleTypes, DateTime endTimestamp, DateTime startTimestamp,
      Boolean isComplete, Boolean isActive);

  /**
   * Keeps events whose nextExecutionAt is strictly earlier than the given time.
   */
  List<NotificationEvents> findByEventTypeInAndEventUserTypeInAndNextExecutionAtLessThanAndIsCompleteAndIsActive(
      List<NotificationEventType> eventTypes, List<NotificationGroupType> groupTypes,
      DateTime before, Boolean isComplete, Boolean isActive);
  
  /**
   * Returns at most 20 events, newest created first, all created strictly before the given time by
   * anyone other than createdByNot. Passing the oldest createdTimestamp from one call fetches the
   * next older batch.
   */
  List<NotificationEvents> findTop20ByCreatedByNotAndCreatedTimestampBeforeOrderByCreatedTimestampDesc(
      Long createdByNot, DateTime createdTimestamp);
}
