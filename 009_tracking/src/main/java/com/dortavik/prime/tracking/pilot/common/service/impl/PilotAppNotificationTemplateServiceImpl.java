/*
 * Picks a push-notification template for a notification type in a user's language, falls back to
 * the default language, and fills its placeholders. The user's language comes from the user
 * property service. One repository query then fetches the active templates for both the requested
 * and the default language, keyed by the language's string form, and the requested language wins
 * when present. Formatting replaces ${key} placeholders with values from the supplied map using
 * StrSubstitutor and returns null when neither language has a template.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppNotificationTemplate;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppUserProperty;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotAppNotificationTemplateRepository;
import com.dortavik.prime.tracking.pilot.common.service.PilotAppNotificationTemplateService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.text.StrSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PilotAppNotificationTemplateServiceImpl implements PilotAppNotificationTemplateService {

  private static final Logger log = LoggerFactory.getLogger(PilotAppNotificationTemplateServiceImpl.class);
  @Autowired
  PilotAppNotificationTemplateRepository pilotAppNotificationTemplateRepository;

  @Autowired
  PilotAppUserPropertyService pilotAppUserPropertyService;

  /**
   * The set holds the requested language plus the default, so when they are equal only one
   * language is queried. If neither has an active template, the map lookup yields null.
   */
  @Override
  public PilotAppNotificationTemplate getNotificationTemplateByTypeAndLanguage(PilotAppNotificationType pilotAppNotificationType, SupportedLanguage language) {
    Set<SupportedLanguage> languageSet = new HashSet<>();
    if(null != language) {
      languageSet.add(language);
    }
    languageSet.add(PilotAppConstants.DEFAULT_LANGUAGE);
    HashMap<String, PilotAppNotificationTemplate> languageTemplateMap = getNotificationTemplateByTypeAlongWithDefault(pilotAppNotificationType, new ArrayList<>(languageSet));
    // Keys are the language's toString value, so lookups must use that same form and not the enum
    // itself.
    if(null != language && languageTemplateMap.containsKey(language.toString())) {
      return languageTemplateMap.get(language.toString());
    } else {
      return languageTemplateMap.get(PilotAppConstants.DEFAULT_LANGUAGE.toString());
    }
  }

  /**
   * A user with no property record, or with no language set, gets the default-language template.
   */
  @Override
  public PilotAppNotificationTemplate getNotificationTemplateByTypeAndUserId(PilotAppNotificationType pilotAppNotificationType, Long userId) {
    PilotAppUserProperty pilotAppUserProperty = pilotAppUserPropertyService.getUserProperty(userId);
    if(null != pilotAppUserProperty && null != pilotAppUserProperty.getLanguage()) {
      return getNotificationTemplateByTypeAndLanguage(pilotAppNotificationType, pilotAppUserProperty.getLanguage());
    } else {
      return getNotificationTemplateByTypeAndLanguage(pilotAppNotificationType, PilotAppConstants.DEFAULT_LANGUAGE);
    }
  }

  /**
   * Placeholders with no matching key in valuesMap are left unchanged by StrSubstitutor. A missing
   * template yields null instead of an empty string.
   */
  @Override
  public String getNotificationFormattedString(PilotAppNotificationType pilotAppNotificationType, Long userId, Map<String, String> valuesMap) {
    PilotAppNotificationTemplate pilotAppNotificationTemplate = getNotificationTemplateByTypeAndUserId(pilotAppNotificationType, userId);
    StrSubstitutor sub = new StrSubstitutor(valuesMap);
    if(null != pilotAppNotificationTemplate) {
      return sub.replace(pilotAppNotificationTemplate.getPushNotificationTemplate());
    } else {
      return null;
    }
  }

  /**
   * The type is queried by its enum name and only active templates are returned. If two active
   * templates share a language, the later one in the repository's result replaces the earlier in
   * the map.
   */
  private HashMap<String, PilotAppNotificationTemplate> getNotificationTemplateByTypeAlongWithDefault(PilotAppNotificationType pilotAppNotificationType, List<SupportedLanguage> languageList) {
    List<PilotAppNotificationTemplate> pilotAppNotificationTemplateList = pilotAppNotificationTemplateRepository.findByNoticationTypeAndLanguageInAndIsActive(pilotAppNotificationType.name(), languageList, true);
    HashMap<String, PilotAppNotificationTemplate> languageTemplateMap = new HashMap<>();
    for(PilotAppNotificationTemplate notificationTemplate : pilotAppNotificationTemplateList) {
      languageTemplateMap.put(notificationTemplate.getLanguage().toString(), notificationTemplate);
    }
    return languageTemplateMap;
  }
}
