/*
 * Contract for localized pilot app text. One method builds the text for a duty's top call; the
 * other builds text for a keyword, using values from a string map.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDutyDTO;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDisplayKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;

import java.util.Map;

public interface PilotAppDisplayTemplateService {

	String getDisplayStringForTopCall(Long dutyId, PilotAppDutyDTO pilotAppDutyDTO, SupportedLanguage language);

	String getDisplayString(PilotAppDisplayKeyword keyword, SupportedLanguage language,
			Map<String, String> keywordValueMap);
}
