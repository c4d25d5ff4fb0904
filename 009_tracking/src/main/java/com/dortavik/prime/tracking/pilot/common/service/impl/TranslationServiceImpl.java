/*
 * Stores and looks up per-language translations of text, keyed in the repository by the String
 * hash code of the source text plus a language code. Results come back singly, in bulk, or as a
 * text-to-translation map. Different texts can share a hash, so every lookup that must return one
 * row narrows the hash matches by exact text comparison. All writes go through addTranslation,
 * which lowercases the source text, so stored text and hash keys are lowercase. The bulk,
 * map-saving and spreadsheet-upload paths all funnel into it, and the spreadsheet path first turns
 * each sheet row into one request per language column.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.dto.TranslationDto;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Translation;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.TranslationRepository;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.util.ObjectUtils;
import com.dortavik.prime.tracking.pilot.common.util.excel.ExcelUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class TranslationServiceImpl implements TranslationService {

  private static final Logger log = LoggerFactory.getLogger(TranslationServiceImpl.class);

  @Autowired TranslationRepository translationRepository;
  /**
   * Header of the spreadsheet column that holds the source text; every other column header in a
   * row must be a supported language abbreviation.
   */
  private static final String BASE_TEXT = "text";

  /**
   * Hash key stored with each translation: String.hashCode, so "abc" gives 96354, and a null
   * string maps to 0 instead of failing. Callers lowercase first where they need case-insensitive
   * matching.
   */
  private Integer getHash(String s) {
    if (ObjectUtils.isNotNull(s)) {
      return s.hashCode();
    }
    return 0;
  }

  /**
   * Resolves hash collisions by returning the first row whose stored text equals the given text
   * exactly, case included. Returns null when text is null, the list is empty or nothing matches.
   */
  private Translation getAbsoluteTranslation(List<Translation> translations, String text) {
    if (ObjectUtils.isNotNull(text) && !ObjectUtils.isEmpty(translations)) {
      for (Translation translation : translations) {
        if (text.equals(translation.getText())) {
          return translation;
        }
      }
    }
    return null;
  }

  @Override
  public List<Translation> getTranslations(List<String> fromTextList, String language) {

    // Hashes the lowercase form of each input, matching how addTranslation stores keys; rows for
    // colliding texts may come back and are not filtered by text here.
    List<Integer> hashkeys =
        fromTextList.stream().map(x -> getHash(x.toLowerCase())).collect(Collectors.toList());

    return translationRepository.findByHashkeyInAndLanguageAndIsActiveTrue(hashkeys, language);
  }

  @Override
  public Translation getTranslation(String fromText, String language) {

    // Hashes fromText as given, without lowercasing, so a match needs the stored lowercase form,
    // which is what addTranslation passes in.
    List<Translation> translationList =
        translationRepository.findByHashkeyAndLanguageAndIsActiveTrue(getHash(fromText), language);

    return getAbsoluteTranslation(translationList, fromText);
  }

  @Override
  public Map<String, String> getTranslationMap(List<String> fromTextList, String language) {

    // Keys of the returned map are the caller's original strings, not the lowercased ones. Texts
    // with no translation are simply absent, and an empty or null input list gives an empty map.
    HashMap<String, String> hashMap = new HashMap<>();

    if (!CollectionUtils.isEmpty(fromTextList)) {
      List<Translation> translations = getTranslations(fromTextList, language);

      if (!CollectionUtils.isEmpty(translations)) {
        // Groups the fetched rows by hash so each input text only scans the rows sharing its hash.
        HashMap<Integer, List<Translation>> translationMap = new HashMap<>();
        translations.forEach(
            translation -> {
              if (translationMap.containsKey(translation.getHashkey())) {
                translationMap.get(translation.getHashkey()).add(translation);
              } else {
                List<Translation> translationList = new ArrayList<>();
                translationList.add(translation);
                translationMap.put(translation.getHashkey(), translationList);
              }
            });

        for (String fromText : fromTextList) {
          translations = translationMap.get(getHash(fromText.toLowerCase()));
          if (!CollectionUtils.isEmpty(translations)) {
            // Compares against the lowercase text because stored text is lowercase, so a colliding
            // row with different text is never picked.
            Translation t = getAbsoluteTranslation(translations, fromText.toLowerCase());
            if (ObjectUtils.isNotNull(t)) {
              hashMap.put(fromText, t.getTranslation());
            }
          }
        }
      }
    }
    return hashMap;
  }

  @Override
  public Translation addTranslation(String fromText, String toText, String language) {
    // Lowercasing before both lookup and save keeps stored text and hash consistent with the
    // lowercase hashing the read methods use.
    fromText = fromText.toLowerCase();
    Translation translation = getTranslation(fromText, language);
    if (ObjectUtils.isNull(translation)) {
      translation =
          Translation.builder()
              .language(language)
              .hashkey(getHash(fromText))
              .text(fromText)
              .translation(toText)
              .build();
      return save(translation);
    } else if (!translation.getTranslation().equals(toText)) {
      translation.setTranslation(toText);
      return save(translation);
    }

    // Null here means the stored translation already equals toText and nothing was written.
    return null;
  }

  @Override
  public List<Translation> addTranslations(List<TranslationDto> translationDtos) {
    List<Translation> addedTranslations = new ArrayList<>();
    for (TranslationDto dto : translationDtos) {
      // Entries with any null field are skipped silently; only rows actually created or changed
      // end up in the returned list.
      if (null != dto.getFromText() && null != dto.getToText() && null != dto.getLanguage()) {
        Translation t = addTranslation(dto.getFromText(), dto.getToText(), dto.getLanguage());
        if (t != null) addedTranslations.add(t);
      }
    }
    return addedTranslations;
  }

  @Override
  public void saveTranslations(Map<String, String> translatedStrings, String language)
      throws PrimeException {
    // An empty map or empty language makes this a no-op. More than five entries are rejected
    // before any entry is written.
    if (!CollectionUtils.isEmpty(translatedStrings) && !StringUtils.isEmpty(language)) {
      if (translatedStrings.size() > 5) {
        throw new PrimeException("This method can't be used for saving more than 5 translations");
      } else {
        for (Map.Entry<String, String> entry : translatedStrings.entrySet()) {
          addTranslation(entry.getKey(), entry.getValue(), language);
        }
      }
    }
  }

  @Override
  public Translation save(Translation translation) {
    return translationRepository.save(translation);
  }

  @Override
  public String getTranslatedString(String fromText, Map<String, String> translatedTextMap) {
    // Falls back to returning fromText itself when the map is null, the text is null or the text
    // has no entry, so untranslated text passes through unchanged.
    if (ObjectUtils.isNotNull(translatedTextMap)
        && ObjectUtils.isNotNull(fromText)
        && translatedTextMap.containsKey(fromText)) {
      return translatedTextMap.get(fromText);
    }
    return fromText;
  }

  @Override
  public List<Translation> addTranslations(MultipartFile file) {
    List<Translation> retVal = new ArrayList<>();

    List<TranslationDto> translationDtos = getTranslationDtosFromFile(file);

    log.info("translation dtos size {}", translationDtos.size());

    // Applies the parsed rows through addTranslations, so unchanged or incomplete entries are left
    // out of the result.
    if (!CollectionUtils.isEmpty(translationDtos)) {
      retVal.addAll(addTranslations(translationDtos));
    }

    return retVal;
  }

  private List<TranslationDto> getTranslationDtosFromFile(MultipartFile file) {

    List<TranslationDto> retVal = new ArrayList<>();

    // Reads the upload as an .xlsx workbook, and try-with-resources closes both the stream and the
    // workbook. An IOException is only logged, so an unreadable file yields an empty or partial
    // list instead of an exception.
    try (InputStream inputStream = file.getInputStream();
        Workbook workbook = new XSSFWorkbook(inputStream)) {
      // Only the first sheet is read.
      Sheet sheet = workbook.getSheetAt(0);
      List<HashMap<String, String>> dataList = ExcelUtils.getData(sheet);
      List<String> allSupportedLanguages = SupportedLanguage.getAllSupportedLanguagesAbbr();
      // Each row yields one dto per language column, all sharing the row's text value as source
      // text; a row with a text column and two supported-language columns gives two dtos.
      for (int i = 0; i < dataList.size(); i++) {
        log.info("processing data row {}", i + 1);
        HashMap<String, String> row = dataList.get(i);
        String baseString = row.get(BASE_TEXT);
        try {
          for (Map.Entry<String, String> entry : row.entrySet()) {
            if (BASE_TEXT.equals(entry.getKey())) {
              continue;
            } else if (allSupportedLanguages.contains(entry.getKey())
                && !StringUtils.isEmpty(baseString)) {
              TranslationDto dto =
                  new TranslationDto(baseString, entry.getKey(), entry.getValue());
              retVal.add(dto);
            } else {
              // An unknown column, or a missing or empty base text, abandons the rest of this row;
              // dtos already added from earlier columns of the same row stay in the list.
              throw new PrimeException("language not supported or base text is not valid!!");
            }
          }
        } catch (PrimeException e) {
          // The error is logged with the 1-based row number and processing continues with the next
          // row.
          log.error(
              "skipping generation of translation dto : row num {}, data {}, error {}",
              i + 1,
              row,
              e.getMessage());
        }
      }
    } catch (IOException e) {
      log.error("error while reading from file {}", e.getMessage());
    }
    return retVal;
  }
}
