/*
 * Pairs each supported language with a short code and finds a language from its code by scanning
 * the constants in order.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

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

    /**
     * "ta" yields TAMIL; an unmatched code returns null, and a null code throws
     * NullPointerException since equals is called on it.
     */
    public static SupportedLanguage getLanguageByCode(String langCode) {
        SupportedLanguage langSelected = null;
        for (SupportedLanguage lang : SupportedLanguage.values()) {
            if (langCode.equals(lang.getLangCode())) {
                langSelected = lang;
                break;
            }
        }
        return langSelected;
    }

    public String getLangCode() {
        return this.langCode;
    }
}
