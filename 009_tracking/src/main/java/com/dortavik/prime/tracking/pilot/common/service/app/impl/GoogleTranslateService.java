/*
 * Static helpers that translate text through the Google Cloud Translate client. Every call builds
 * a new client with fixed retry settings and 60-second connect and read timeouts. translateTextTo
 * skips the remote call when the source and target languages match, and on any exception it
 * returns the input text. translateFromEnTo wraps it with English fixed as the source.
 * translateText passes no language options and, unlike the other two, lets exceptions reach its
 * caller.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.google.cloud.RetryParams;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;

import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleTranslateService {

    private static final Logger log = LoggerFactory.getLogger(GoogleTranslateService.class);

    /**
     * Sends the text with no source or target option and logs both the source and the result. The
     * PrintStream argument is not read.
     */
    public static String translateText(String text, PrintStream out) {
        Translate translate1 = createTranslateService();
        Translation translation1 = translate1.translate(text);
        log.info("Source Text:\n\t{}\n", text);
        log.info("Translated Text:\n\t{}\n", translation1.getTranslatedText());
        return translation1.getTranslatedText();
    }

    public static Translate createTranslateService() {
        TranslateOptions options = TranslateOptions.newBuilder().setRetryParams(retryParams())
                .setConnectTimeout(60000).setReadTimeout(60000)
                .setApiKey("YOUR_API_KEY").build();
        return options.getService();
    }

    /**
     * Allows up to 3 attempts, starting with a 250 ms delay that may grow to at most 30 s, all
     * within a 120 s total retry window.
     */
    private static RetryParams retryParams() {
        return RetryParams.newBuilder().setRetryMaxAttempts(3).setMaxRetryDelayMillis(30000)
                .setTotalRetryPeriodMillis(120000).setInitialRetryDelayMillis(250).build();
    }


    public static String translateTextTo(String text, String fromLanguage, String toLanguage) {
        try {
            // A null fromLanguage throws NullPointerException here, which the catch below absorbs,
            // so the caller gets the original text back.
            if (fromLanguage.equals(toLanguage)) {
                return text;
            }
            Translate translate = createTranslateService();
            Translate.TranslateOption sourceLang = Translate.TranslateOption.sourceLanguage(fromLanguage);
            Translate.TranslateOption targetLang = Translate.TranslateOption.targetLanguage(toLanguage);
            Translation translation = translate.translate(text, sourceLang, targetLang);
            log.info("Source Text:\n\tLang: {}, Text: {}\n", fromLanguage, text);
            log.info("TranslatedText:\n\tLang: {}, Text: {}\n", toLanguage, translation.getTranslatedText());
            return translation.getTranslatedText();
        } catch (Exception ex) {
            log.error("Error {}", ex);
        }
        // Reached only after a caught failure, so a failed translation looks like the untranslated
        // input.
        return text;
    }

    public static String translateFromEnTo(String text, String toLanguage) {
        // A target of "en" returns at once without building a client. A null toLanguage throws
        // here, outside the try, so that NullPointerException reaches the caller.
        if (toLanguage.equals("en")) {
            return text;
        }
        try {
            return GoogleTranslateService.translateTextTo(text, "en", toLanguage);
        } catch (Exception ex) {
            log.error("Exception {}", ex);
        }
        return text;
    }

}
