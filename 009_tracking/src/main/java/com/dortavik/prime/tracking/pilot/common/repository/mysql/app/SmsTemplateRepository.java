/*
 * Spring Data repository for SMS templates, looked up by language.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.SmsTemplate;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SmsTemplateRepository extends JpaRepository<SmsTemplate, Long> {

  /**
   * Matches the language value exactly and does not filter on any active flag.
   */
  List<SmsTemplate> findByLanguage(String language);
}
