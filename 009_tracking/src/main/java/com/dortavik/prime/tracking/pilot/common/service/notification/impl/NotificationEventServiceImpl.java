/*
 * Reads and updates notification events for the pilot user group, passing most reads through a
 * filter that keeps only events whose notification template the template service reports as
 * active. Query methods pick the repository finder by event type, schedule type, time window and
 * completion flags. getNotificationEvent and deleteNotification share the same single-event
 * lookup, so an event whose template is inactive or missing counts as not found. Writes go through
 * saveNotificationEvent, and deletion is a soft delete that clears the active flag.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification.impl;

import com.dortavik.prime.tracking.pilot.common.enums.notification.ConditionalScheduleType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationEventType;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationGroupType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationEvents;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationTemplate;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.notification.NotificationEventRepository;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationEventService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationTemplateService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class NotificationEventServiceImpl implements NotificationEventService {

  private static final Logger log = LoggerFactory
      .getLogger(NotificationEventServiceImpl.class);

  @Autowired
  NotificationEventRepository notificationEventRepository;

  @Autowired
  private NotificationTemplateService templateService;

  /**
   * Makes one batched template lookup for the whole list: template ids are collected, nulls
   * dropped and duplicates removed, then events are kept only if their id is in the returned
   * active set. Null or empty input is returned as is, and an event with no template id is always
   * dropped. Example: events with template ids 5, 5, null and 7, where only 7 is active, query [5,
   * 7] and return just the event with 7.
   */
  private List<NotificationEvents> filterEvents(List<NotificationEvents> events) {
    if (CollectionUtils.isEmpty(events)) {
      return events;
    }
    List<Long> templateIds = events.stream().map(NotificationEvents::getNotificationTemplateId)
        .filter(Objects::nonNull).distinct().collect(Collectors.toList());
    List<NotificationTemplate> templates = templateService.getActiveNotificationTemplates(
        templateIds);
    Set<Long> activeTemplateIds = templates.stream().map(NotificationTemplate::getId)
        .collect(Collectors.toSet());
    return events.stream().filter(
        e -> null != e.getNotificationTemplateId() &&
            activeTemplateIds.contains(e.getNotificationTemplateId()))
        .collect(Collectors.toList());
  }

  /**
   * Wraps one event in a list to reuse the batch filter, returning null when that event's template
   * is not active.
   */
  private NotificationEvents filterEvent(NotificationEvents event) {
    List<NotificationEvents> notificationEvents = filterEvents(Collections.singletonList(event));
    if (CollectionUtils.isEmpty(notificationEvents)) {
      return null;
    }
    return notificationEvents.get(0);
  }

  @Override
  public List<NotificationEvents> getAllNotificationEvents() {
    return filterEvents(notificationEventRepository
        .findByEventTypeInAndEventUserTypeInAndIsCompleteAndIsActive(
            Arrays.asList(NotificationEventType.SCHEDULED),
            Collections.singletonList(NotificationGroupType.PILOT), true, true));
  }

  @Override
  public List<NotificationEvents> getScheduledNotificationEventsForCurrentDate() {
    // Takes complete, active SCHEDULED pilot events of ONE_TIME or REPEAT schedule type whose
    // start is before now and whose end is after now; now is read twice, so the two bounds can
    // differ by a few milliseconds.
    return filterEvents(notificationEventRepository
        .findByEventTypeInAndEventUserTypeInAndConditionalScheduleTypeInAndStartTimestampLessThanAndEndTimestampGreaterThanAndIsCompleteAndIsActive(
            Arrays.asList(NotificationEventType.SCHEDULED),
            Collections.singletonList(NotificationGroupType.PILOT),
            Arrays.asList(ConditionalScheduleType.ONE_TIME, ConditionalScheduleType.REPEAT),
            DateTime.now(), DateTime.now(), true, true));
  }

  @Override
  public List<NotificationEvents> getMissedScheduledNotificationEventsForCurrentDate() {
    // Missed events are complete, active scheduled pilot events whose next execution time is
    // already in the past.
    return filterEvents(notificationEventRepository
        .findByEventTypeInAndEventUserTypeInAndNextExecutionAtLessThanAndIsCompleteAndIsActive(
            Arrays.asList(NotificationEventType.SCHEDULED),
            Collections.singletonList(NotificationGroupType.PILOT), DateTime.now(), true,
            true));
  }

  @Override
  public NotificationEvents getNotificationEvent(Long notificationEventId) {
    Optional<NotificationEvents> optionalNotificationEvents = notificationEventRepository
        .findById(notificationEventId);
    // Null when no row has the id, and also when the row exists but fails the active-template
    // filter.
    return optionalNotificationEvents.isPresent()
        ? filterEvent(optionalNotificationEvents.get()) : null;
  }

  @Override
  public NotificationEvents saveNotificationEvent(NotificationEvents notificationEvents) {
    return notificationEventRepository.save(notificationEvents);
  }

  @Override
  public NotificationEvents setNextExecutionTime(NotificationEvents notificationEvent,
      DateTime nextExecution) {
    // The new time is set on the passed object before saving, so the caller's instance is changed
    // even if the save fails.
    notificationEvent.setNextExecutionAt(nextExecution);
    return saveNotificationEvent(notificationEvent);
  }

  @Override
  public boolean deleteNotification(Long notificationEventId) {
    // The lookup goes through the template filter, so an event whose template is inactive returns
    // false and is left untouched.
    NotificationEvents notificationEvent = getNotificationEvent(notificationEventId);
    if (notificationEvent == null) {
      return false;
    }
    // Soft delete: the row stays and only the active flag is cleared, which keeps it out of the
    // queries here that require isActive to be true.
    notificationEvent.setIsActive(false);
    saveNotificationEvent(notificationEvent);
    return true;
  }

  @Override
  public List<NotificationEvents> getNotificationCreatedBeforeTimestamp(DateTime timestamp) {
    // Returns at most 20 events created before the timestamp by any creator other than 1, newest
    // first; the template filter runs after that limit, so fewer than 20 may come back.
    return filterEvents(notificationEventRepository
        .findTop20ByCreatedByNotAndCreatedTimestampBeforeOrderByCreatedTimestampDesc(1L,
            timestamp));
  }

  @Override
  public List<NotificationEvents> getAllDraftedNotificationEvents() {
    // Drafts are active pilot events not yet marked complete, of any event type.
    return filterEvents(notificationEventRepository
        .findByEventUserTypeInAndIsCompleteAndIsActive(
            Collections.singletonList(NotificationGroupType.PILOT), false,
            true));
  }

}
