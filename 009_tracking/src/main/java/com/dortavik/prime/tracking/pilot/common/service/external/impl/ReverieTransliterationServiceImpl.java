/*
 * Transliterates a list of English address strings into one of eight target languages by calling a
 * remote transliteration HTTP API. A two-letter code is first looked up in an in-memory table to
 * get the API's language name. The list is then posted with the key and app-id headers through the
 * shared RestTemplate. Each input string is mapped to its first output candidate. Unknown
 * languages, empty input, empty replies and any exception all give null rather than an error.
 */
package com.dortavik.prime.tracking.pilot.common.service.external.impl;

import com.dortavik.prime.tracking.pilot.common.dto.external.ReverieTransliterationApiResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.ReverieTransliterationDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.ReverieTransliterationRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.external.UserPhoneDataDto;
import com.dortavik.prime.tracking.pilot.common.service.external.ReverieTransliterationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class ReverieTransliterationServiceImpl implements ReverieTransliterationService {

  private static final Logger log = LoggerFactory.getLogger
      (ReverieTransliterationServiceImpl.class);
  @Value("${reverie.transliteration.url}")
  private String REVERIE_BASE_URL;
  @Value("${reverie.api.key}")
  private String REVERIE_API_KEY;
  @Value("${reverie.app.id}")
  private String REVERIE_APP_ID;
  @Autowired
  @Qualifier("restTemplate_with_10s_timeout")
  RestTemplate restTemplate;

  /**
   * Built once when the instance is constructed and only read afterwards, so lookups need no
   * locking.
   */
  private final Map<String, String> dortavikReverieLanguageSymbolMapping = this
      .createDortavikReverieLanguageSymbolMapping();

  /**
   * Keys are the caller's two-letter codes and values are the names the API expects. A code not
   * listed here, such as "fr", makes the lookup return null, and the request is never sent.
   */
  private Map<String, String> createDortavikReverieLanguageSymbolMapping() {

    Map<String, String> languageSymbolMapping = new HashMap<String, String>();
    languageSymbolMapping.put("hi", "hindi");
    languageSymbolMapping.put("gu", "gujarati");
    languageSymbolMapping.put("kn", "kannada");
    languageSymbolMapping.put("te", "telugu");
    languageSymbolMapping.put("bn", "bengali");
    languageSymbolMapping.put("or", "odia");
    languageSymbolMapping.put("ta", "tamil");
    languageSymbolMapping.put("mr", "marathi");
    return languageSymbolMapping;

  }

  @Override
  public Map<String, String> getAddressTransliteration(List<String> addressList, String language) {

    String reverieLanguage = this.dortavikReverieLanguageSymbolMapping.get(language);
    // Both guards run before any network call, so an empty list or unsupported code costs nothing.
    if (CollectionUtils.isEmpty(addressList) || StringUtils.isEmpty(reverieLanguage)) {
      return null;
    }
    try {
      // Source and content language are fixed to english, so only the target varies. For "ta" the
      // URL ends in "&target_lang=tamil".
      String url =
          REVERIE_BASE_URL + "/transliteration/1.0?source_lang=english&content_lang=english"
              + "&domain=9&target_lang=" + reverieLanguage;
      MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
      headers.add("Content-Type", "application/json");
      headers.add("REV-API-KEY", REVERIE_API_KEY);
      headers.add("REV-APP-ID", REVERIE_APP_ID);
      headers.add("Cache-Control", "no-cache");
      ReverieTransliterationRequestDto requestBody =
          new ReverieTransliterationRequestDto(addressList);
      HttpEntity<UserPhoneDataDto> request = new HttpEntity(requestBody, headers);
      ReverieTransliterationApiResponseDto response = restTemplate
          .postForObject(url, request, ReverieTransliterationApiResponseDto.class);
      // A null body or an empty response list is treated the same as failure and yields null.
      if (null == response || CollectionUtils.isEmpty(response.getResponseList())) {
        return null;
      }
      List<ReverieTransliterationDto> transliterationList = response.getResponseList();
      if (CollectionUtils.isEmpty(transliterationList)) {
        return null;
      }
      Map<String, String> successfulTransliteration = new HashMap<>();
      // Entries whose output list is null or empty are skipped, so the result can be an empty map
      // rather than null when nothing was transliterated. If the same input string appears twice,
      // the later entry overwrites the earlier one.
      for (ReverieTransliterationDto reverieTransliterationDto : transliterationList) {
        if (!CollectionUtils.isEmpty(reverieTransliterationDto.getOutString())) {
          // Only the first candidate is kept. An output list of [a, b] for "MG Road" stores "MG
          // Road" -> a.
          successfulTransliteration
              .put(reverieTransliterationDto.getInString(), reverieTransliterationDto.getOutString()
                  .get(0));
        }
      }
      return successfulTransliteration;
    } catch (Exception e) {
      // Any exception, including HTTP and parsing errors, is logged at warn with the inputs and
      // then falls through to return null.
      log.warn("Error occurred while transliteration. AddressList {}, language {}, error {}",
          addressList, reverieLanguage, e);
    }
    return null;
  }
}
