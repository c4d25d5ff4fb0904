/*
 * Assembles a NotificationDto for a stored notification event by pairing the event's own DTO with
 * the group and template DTOs it refers to. The event fields come from NotificationEventConverter,
 * while the group and template are fetched through their services by the ids held on the event.
 * The list form applies the single form to each element in turn.
 */
package com.dortavik.prime.tracking.pilot.common.converter.notification;

import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationEventDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationGroupDto;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationTemplateDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationEvents;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationGroupService;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationTemplateService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NotificationConvertor {

  @Autowired
  NotificationGroupService notificationGroupService;

  @Autowired
  NotificationTemplateService notificationTemplateService;

  @Autowired
  NotificationEventConverter notificationEventConverter;

  /**
   * A null group id or template id skips that lookup, so that part of the result stays null
   * instead of failing; for example an event with a template id but no group id yields a DTO whose
   * group is null and whose template is filled.
   */
  public NotificationDto convert(NotificationEvents notificationEvents) {
    NotificationDto notificationDto = new NotificationDto();
    NotificationEventDto notificationEventDto = notificationEventConverter
        .convert(notificationEvents);
    NotificationGroupDto notificationGroupDto = null;
    NotificationTemplateDto notificationTemplateDto = null;
    if (notificationEvents.getGroupId() != null) {
      notificationGroupDto = notificationGroupService
          .getNotificationGroupDto(notificationEvents.getGroupId());
    }
    if (notificationEvents.getNotificationTemplateId() != null) {
      notificationTemplateDto = notificationTemplateService
          .getNotificationTemplateDto(notificationEvents.getNotificationTemplateId());
    }
    notificationDto.setNotificationGroup(notificationGroupDto);
    notificationDto.setNotificationEvent(notificationEventDto);
    notificationDto.setNotificationTemplate(notificationTemplateDto);
    return notificationDto;
  }

  /**
   * Each element costs up to two service lookups, so ten events make at most twenty; the result
   * keeps the input order.
   */
  public List<NotificationDto> convert(List<NotificationEvents> notificationEvents) {
    return notificationEvents.stream().map(x -> convert(x)).collect(Collectors.toList());
  }
}
