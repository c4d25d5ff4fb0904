/*
 * Copies notification events between the stored entity and its DTO in both directions. The DTO
 * direction is a plain field copy. The entity direction either starts a new entity or, when the
 * DTO carries an id, loads the stored event through NotificationEventService and overwrites its
 * fields, so saving the result updates that event. Both directions share one field list, so a
 * field added to one side has to be added to the other as well.
 */
package com.dortavik.prime.tracking.pilot.common.converter.notification;

import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationEventDto;
import com.dortavik.prime.tracking.pilot.common.enums.notification.NotificationGroupType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationEvents;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationEventService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationGroupService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationTemplateService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NotificationEventConverter {

  @Autowired
  NotificationGroupService notificationGroupService;

  @Autowired
  NotificationTemplateService notificationTemplateService;

  @Autowired
  NotificationEventService notificationEventService;

  /**
   * The event user type is not copied into the DTO, and on the way back it is always forced to
   * PILOT, so it cannot round-trip through the DTO.
   */
  public NotificationEventDto convert(NotificationEvents notificationEvents) {
    NotificationEventDto notificationEventDto = new NotificationEventDto();
    notificationEventDto.setId(notificationEvents.getId());
    notificationEventDto.setEventType(notificationEvents.getEventType());
    notificationEventDto.setSchedule(notificationEvents.getSchedule());
    notificationEventDto.setAllowedOccurances(notificationEvents.getAllowedOccurrences());
    notificationEventDto.setConditionalScheduleType(notificationEvents.getConditionalScheduleType());
    notificationEventDto.setStartTimestamp(notificationEvents.getStartTimestamp());
    notificationEventDto.setEndTimestamp(notificationEvents.getEndTimestamp());
    notificationEventDto.setSenderReferenceId(notificationEvents.getSenderReferenceId());
    notificationEventDto.setSenderReferenceName(notificationEvents.getSenderReferenceName());
    notificationEventDto.setIsComplete(notificationEvents.getIsComplete());
    notificationEventDto.setGroupId(notificationEvents.getGroupId());
    notificationEventDto
        .setNotificationTemplateId(notificationEvents.getNotificationTemplateId());
    notificationEventDto.setCreatedBy(notificationEvents.getCreatedBy());
    notificationEventDto.setLastUpdatedBy(notificationEvents.getLastUpdatedBy());
    return notificationEventDto;
  }

  /**
   * The DTO id is used only to choose the entity to update and is never copied onto it; without an
   * id the returned entity keeps whatever id a new NotificationEvents has.
   */
  public NotificationEvents convertToNotificationEvent(NotificationEventDto notificationEventDto,
      Boolean isComplete) {
    NotificationEvents notificationEvents = new NotificationEvents();
    if (notificationEventDto.getId() != null) {
      notificationEvents =
          notificationEventService.getNotificationEvent(notificationEventDto.getId());
    }
    // Every DTO field is copied as it stands, null included, so a partial DTO passes nulls for the
    // fields it leaves empty and those replace the values loaded from storage.
    notificationEvents.setEventType(notificationEventDto.getEventType());
    notificationEvents.setEventUserType(NotificationGroupType.PILOT);
    notificationEvents.setSchedule(notificationEventDto.getSchedule());
    notificationEvents.setAllowedOccurrences(notificationEventDto.getAllowedOccurances());
    notificationEvents.setConditionalScheduleType(
        notificationEventDto.getConditionalScheduleType());
    notificationEvents.setStartTimestamp(notificationEventDto.getStartTimestamp());
    notificationEvents.setEndTimestamp(notificationEventDto.getEndTimestamp());
    // isComplete comes from the argument rather than the DTO, so a caller can mark an event
    // complete or pending whatever the client sent.
    notificationEvents.setIsComplete(isComplete);
    notificationEvents
        .setNotificationTemplateId(notificationEventDto.getNotificationTemplateId());
    notificationEvents.setGroupId(notificationEventDto.getGroupId());
    notificationEvents.setCreatedBy(notificationEventDto.getCreatedBy());
    notificationEvents.setLastUpdatedBy(notificationEventDto.getLastUpdatedBy());
    notificationEvents.setSenderReferenceId(notificationEventDto.getSenderReferenceId());
    notificationEvents.setSenderReferenceName(notificationEventDto.getSenderReferenceName());
    return notificationEvents;
  }

  /**
   * Keeps the DTO's own isComplete, so a DTO with isComplete false gives an entity with isComplete
   * false.
   */
  public NotificationEvents convertToNotificationEvent(NotificationEventDto notificationEventDto) {
    return convertToNotificationEvent(notificationEventDto, notificationEventDto.getIsComplete());
  }

  public List<NotificationEventDto> convert(List<NotificationEvents> notificationEvents) {
    return notificationEvents.stream().map(x -> convert(x)).collect(Collectors.toList());
  }
}
