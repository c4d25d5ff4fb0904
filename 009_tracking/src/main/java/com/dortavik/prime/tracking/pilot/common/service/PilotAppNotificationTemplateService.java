/*
 * Looks up pilot app notification templates by type and language or by type and user, and builds
 * the formatted text from a map of string values.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppNotificationTemplate;

import java.util.Map;

/**
 * The pilot app notification template service, implemented by PilotAppNotificationTemplateServiceImpl.
 */
public interface PilotAppNotificationTemplateService {
  PilotAppNotificationTemplate getNotificationTemplateByTypeAndLanguage(PilotAppNotificationType pilotAppNotificationType, SupportedLanguage language);
  /**
   * Takes a user id instead of a language, which leaves the choice of language to the
   * implementation.
   */
  PilotAppNotificationTemplate getNotificationTemplateByTypeAndUserId(PilotAppNotificationType pilotAppNotificationType, Long userId);
  String getNotificationFormattedString(PilotAppNotificationType pilotAppNotificationType, Long userId, Map<String, String> valuesMap);
}
