package com.dortavik.prime.tracking.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.Translation;

import java.util.List;
import java.util.Map;

/**
 * The TranslationService as its tracking.common callers use it. com.dortavik.prime.tracking.pilot.common.service.TranslationService
 * extends it, so the one implementation serves both.
 */
public interface TranslationService {
  public Translation getTranslation(String stringKey, String language);
  public Map<String, String> getTranslationMap(List<String> stringKeys, String language);
  public String getTranslatedString(String stringKey, Map<String, String> substitutionMap);
}
