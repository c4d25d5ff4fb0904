/*
 * Extends the common translation service with reads of translations by string key and language,
 * singly, in batches or as a key-to-text map. It also declares writes from single values, DTO
 * lists, a language map or an uploaded file.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.TranslationDto;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Translation;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface TranslationService extends com.dortavik.prime.tracking.common.service.TranslationService {

	public List<Translation> getTranslations(List<String> stringKeys, String  language);
	public Translation getTranslation(String stringKey, String language);

	public Map<String, String> getTranslationMap(List<String> stringKeys, String  language);
	public Translation addTranslation(String stringKey, String language, String translatedString);
	public List<Translation> addTranslations(List<TranslationDto> translationDtos);

	/**
	 * This is the only method here that declares PrimeException, which callers must catch or
	 * rethrow.
	 */
	public void saveTranslations(Map<String, String> translationMap, String language) throws
      PrimeException;

	public Translation save(Translation translation);

	/**
	 * Takes no language argument, unlike the other lookups in this interface.
	 */
	public String getTranslatedString(String stringKey, Map<String, String> substitutionMap);

	List<Translation> addTranslations(MultipartFile file);
}
