/*
 * Reads notification templates by id, either as the stored entity or converted to a DTO, filters
 * an id list down to the active templates, and saves templates after logging them. Each method
 * goes straight to the repository, and only the DTO lookup also passes through the converter.
 */
package com.dortavik.prime.tracking.pilot.common.service.notification.impl;

import com.dortavik.prime.tracking.pilot.common.converter.notification.NotificationTemplateConverter;
import com.dortavik.prime.tracking.pilot.common.dto.notification.NotificationTemplateDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.notification.NotificationTemplate;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.notification.NotificationTemplateRepository;
import com.dortavik.prime.tracking.pilot.common.service.notification.NotificationTemplateService;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationTemplateServiceImpl implements NotificationTemplateService {

  private static final Logger log = LoggerFactory.getLogger(NotificationTemplateServiceImpl.class);


  @Autowired
  private NotificationTemplateRepository notificationTemplateRepository;

  @Autowired
  private NotificationTemplateConverter notificationTemplateConverter;

  @Override
  public NotificationTemplateDto getNotificationTemplateDto(Long notificationTemplateId) {
    // Conversion runs only when a row exists, because Optional.map skips empty values; if the
    // converter itself returns null, map also yields an empty Optional, so that case also ends as
    // null.
    Optional<NotificationTemplateDto> notificationTemplateOptional = notificationTemplateRepository
        .findById(notificationTemplateId)
        .map(x -> notificationTemplateConverter.convert(x));
    return notificationTemplateOptional.isPresent() ? notificationTemplateOptional.get() : null;
  }

  @Override
  public NotificationTemplate getNotificationTemplate(Long notificationTemplateId) {
    Optional<NotificationTemplate> notificationTemplateOptional = notificationTemplateRepository
        .findById(notificationTemplateId);
    // A missing template gives null, not an exception.
    return notificationTemplateOptional.isPresent() ? notificationTemplateOptional.get() : null;
  }

  @Override
  public List<NotificationTemplate> getActiveNotificationTemplates(
      List<Long> notificationTemplateIds) {
    // Ids that are unknown or whose template is not active simply drop out, so asking for three
    // ids where one is inactive returns two templates.
    return notificationTemplateRepository.findByIdInAndIsActiveIsTrue(notificationTemplateIds);
  }

  @Override
  public NotificationTemplate saveNotificationTemplate(NotificationTemplate notificationTemplate) {
    // Logs the entity through its toString before it is written, so the logged state is what was
    // handed in, not what the database assigns.
    log.info("notification template before save {}", notificationTemplate);
    return notificationTemplateRepository.save(notificationTemplate);
  }
}
