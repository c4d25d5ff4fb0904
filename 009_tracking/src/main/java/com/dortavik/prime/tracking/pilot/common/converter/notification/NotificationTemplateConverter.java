/*
 * Maps notification templates between entity and DTO field by field, with three renamings: the
 * entity's title and content appear on the DTO as notificationTitle and notificationContent, and
 * metaData as metadata. Converting to an entity updates the stored template when the DTO carries
 * an id, loaded through NotificationTemplateService, and otherwise fills a new one.
 */
package com.dortavik.prime.tracking.pilot.common.converter.notification;

import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationTemplateDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationTemplate;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationTemplateService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NotificationTemplateConverter {

  @Autowired
  NotificationTemplateService notificationTemplateService;

  /**
   * Only the listed fields are copied, so anything else held on the entity does not reach the DTO.
   */
  public NotificationTemplateDto convert(NotificationTemplate notificationTemplate) {
    NotificationTemplateDto notificationTemplateDto = new NotificationTemplateDto();
    notificationTemplateDto.setId(notificationTemplate.getId());
    notificationTemplateDto.setCampaignName(notificationTemplate.getCampaignName());
    notificationTemplateDto.setNotificationTitle(notificationTemplate.getTitle());
    notificationTemplateDto.setNotificationContent(notificationTemplate.getContent());
    notificationTemplateDto.setNotificationType(notificationTemplate.getNotificationType());
    notificationTemplateDto.setNotificationAction(notificationTemplate.getNotificationAction());
    notificationTemplateDto.setMetadata(notificationTemplate.getMetaData());
    notificationTemplateDto.setImageUrl(notificationTemplate.getImageUrl());
    notificationTemplateDto.setWebpageUrl(notificationTemplate.getWebpageUrl());
    notificationTemplateDto.setCreatedBy(notificationTemplate.getCreatedBy());
    notificationTemplateDto.setLastUpdatedBy(notificationTemplate.getLastUpdatedBy());
    return notificationTemplateDto;
  }

  /**
   * Every DTO field, null included, is written onto the entity, so an update must send the whole
   * template; for example a DTO with an id and a null imageUrl sets the stored template's image
   * URL to null.
   */
  public NotificationTemplate convertToNotificationTemplate(NotificationTemplateDto notificationTemplateDto) {
    NotificationTemplate notificationTemplate = new NotificationTemplate();
    // The id is never copied across; it only selects which stored template gets updated.
    if (notificationTemplateDto.getId() != null) {
      notificationTemplate =
          notificationTemplateService.getNotificationTemplate(notificationTemplateDto.getId());
    }
    notificationTemplate.setCampaignName(notificationTemplateDto.getCampaignName());
    notificationTemplate.setTitle(notificationTemplateDto.getNotificationTitle());
    notificationTemplate.setContent(notificationTemplateDto.getNotificationContent());
    notificationTemplate.setImageUrl(notificationTemplateDto.getImageUrl());
    notificationTemplate.setWebpageUrl(notificationTemplateDto.getWebpageUrl());
    notificationTemplate.setNotificationType(notificationTemplateDto.getNotificationType());
    notificationTemplate.setNotificationAction(notificationTemplateDto.getNotificationAction());
    notificationTemplate.setMetaData(notificationTemplateDto.getMetadata());
    notificationTemplate.setCreatedBy(notificationTemplateDto.getCreatedBy());
    notificationTemplate.setLastUpdatedBy(notificationTemplateDto.getLastUpdatedBy());
    return notificationTemplate;
  }

  /**
   * Keeps the input order, and an empty list gives an empty list.
   */
  public List<NotificationTemplateDto> convert(List<NotificationTemplate> notificationTemplates) {
    return notificationTemplates.stream().map(x -> convert(x)).collect(Collectors.toList());
  }
}
