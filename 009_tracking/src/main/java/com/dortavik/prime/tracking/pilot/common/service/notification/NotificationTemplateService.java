/*
 * Declares reading notification templates by id, either as a DTO or as an entity, fetching the
 * active ones among a list of ids, and saving a template.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification;

import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationTemplateDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationTemplate;

import java.util.List;

public interface NotificationTemplateService {

    NotificationTemplateDto getNotificationTemplateDto(Long templateId);

    NotificationTemplate getNotificationTemplate(Long templateId);

    List<NotificationTemplate> getActiveNotificationTemplates(List<Long> templateIds);

    NotificationTemplate saveNotificationTemplate(NotificationTemplate notificationTemplate);
}
