/*
 * Spring Data JPA repository that returns the active display templates for one keyword in one
 * supported language; the result is a list, so several templates may match.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDisplayKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppDisplayTemplate;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PilotAppDisplayTemplateRepository extends JpaRepository<PilotAppDisplayTemplate, Long> {

  List<PilotAppDisplayTemplate> findByKeywordAndLanguageAndIsActiveIsTrue(PilotAppDisplayKeyword keyword, SupportedLanguage language);

}
