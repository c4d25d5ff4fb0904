package com.dortavik.prime.tracking.pilot.common.enums.app;

import com.dortavik.prime.tracking.pilot.common.enums.SupportedLanguage;
import java.text.DateFormatSymbols;
import java.util.Locale;

/** Months in calendar order; names are read from the JDK's locale data. */
public enum Month {
  JANUARY,
  FEBRUARY,
  MARCH,
  APRIL,
  MAY,
  JUNE,
  JULY,
  AUGUST,
  SEPTEMBER,
  OCTOBER,
  NOVEMBER,
  DECEMBER;

  /**
   * Full name of this month in the language named by a SupportedLanguage constant name (e.g.
   * "HINDI"); an unknown name throws IllegalArgumentException.
   */
  public String get(String languageName) {
    Locale locale = new Locale(SupportedLanguage.valueOf(languageName).getLangCode());
    return DateFormatSymbols.getInstance(locale).getMonths()[ordinal()];
  }
}
