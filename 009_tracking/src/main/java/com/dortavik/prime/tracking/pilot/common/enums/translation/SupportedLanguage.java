/*
 * Lists ten languages, each with a two-letter code, and converts between codes and constants.
 * getLanguageByCode scans values() in declaration order, and getAllSupportedLanguagesAbbr returns
 * the codes in that same order.
 */
package com.dortavik.prime.tracking.pilot.common.enums.translation;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum SupportedLanguage {
  ENGLISH("en"),
  HINDI("hi"),
  KANNAD("kn"),
  TAMIL("ta"),
  TELUGU("te"),
  MARATHI("mr"),
  BENGALI("bn"),
  GUJRATI("gu"),
  ORIYA("or"),
  ASSAMESE("as");

  private String langCode;

  SupportedLanguage(String langCode) {
    this.langCode = langCode;
  }

  public static SupportedLanguage getLanguageByCode(String langCode) {
    SupportedLanguage langSelected = null;
    for (SupportedLanguage lang : SupportedLanguage.values()) {
      // A null langCode throws NullPointerException here. An unknown code returns null, and
      // matching is case-sensitive, so "HI" finds nothing.
      if (langCode.equals(lang.getLangCode())) {
        langSelected = lang;
        break;
      }
    }
    return langSelected;
  }

  public static List<String> getAllSupportedLanguagesAbbr() {
    return Arrays.asList(SupportedLanguage.values()).stream()
        .map(x -> x.getLangCode())
        .collect(Collectors.toList());
  }

  public String getLangCode() {
    return this.langCode;
  }
}
