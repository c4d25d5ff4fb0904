/*
 * Spring Data JPA repository for notification templates. Its default methods turn a type name and
 * SupportedLanguage values into the enum and strings that the derived queries expect.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.PilotAppNotificationType;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppNotificationTemplate;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Callers pass the notification type by constant name and the language as SupportedLanguage; the
 * template stores the type as the enum and the language as its string form.
 */
@Repository
public interface PilotAppNotificationTemplateRepository extends JpaRepository<PilotAppNotificationTemplate, Long> {

  /**
   * Languages are matched as strings, not as SupportedLanguage values.
   */
  List<PilotAppNotificationTemplate> findByNotificationTypeAndLanguageInAndIsActive(
      PilotAppNotificationType notificationType, List<String> languages, Boolean isActive);

  PilotAppNotificationTemplate findTop1ByNotificationTypeAndLanguageAndIsActive(
      PilotAppNotificationType notificationType, String language, Boolean isActive);

  /**
   * Converts each language with toString before querying; an unknown type name makes
   * PilotAppNotificationType.valueOf throw IllegalArgumentException before any query runs.
   */
  default List<PilotAppNotificationTemplate> findByNoticationTypeAndLanguageInAndIsActive(
      String notificationType, List<SupportedLanguage> languages, boolean isActive) {
    return findByNotificationTypeAndLanguageInAndIsActive(
        PilotAppNotificationType.valueOf(notificationType),
        languages.stream().map(SupportedLanguage::toString).collect(Collectors.toList()), isActive);
  }

  /**
   * Single-template form of the same conversion; language must not be null, since toString is
   * called on it.
   */
  default PilotAppNotificationTemplate findTop1ByNoticationTypeAndLanguageAndIsActive(
      String notificationType, SupportedLanguage language, Boolean isActive) {
    return findTop1ByNotificationTypeAndLanguageAndIsActive(
        PilotAppNotificationType.valueOf(notificationType), language.toString(), isActive);
  }

}
