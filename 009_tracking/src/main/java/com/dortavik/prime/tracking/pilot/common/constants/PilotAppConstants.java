package com.dortavik.prime.tracking.pilot.common.constants;

import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fixed values of the pilot app. The build numbers mark the last app build without a feature: a
 * device gets the feature on a later build. No caller states the numbers; they were chosen,
 * ascending in the order the features are described, when the class was rebuilt.
 */
public final class PilotAppConstants {

  public static final SupportedLanguage DEFAULT_LANGUAGE = SupportedLanguage.ENGLISH;

  public static final Integer APP_BUILD_NUMBER_BEFORE_NOTIFICATION_DASHBOARD = 100;
  public static final Integer APP_BUILD_NUMBER_BEFORE_P2P_HANDOVER = 110;
  public static final Integer APP_BUILD_NUMBER_BEFORE_EWAY_BILL = 120;
  public static final Integer APP_BUILD_NUMBER_BEFORE_DOCUMENT_UPLOAD = 130;
  public static final Integer APP_BUILD_NUMBER_BEFORE_REACT_NATIVE_AND_MULTIPLE_POD_FEATURE = 140;
  public static final Integer APP_BUILD_NUMBER_BEFORE_SCRAP_TYRE_COLLECTION = 150;

  /** Time allowed per fuel pump stop on a trip, in milliseconds: 30 minutes. */
  public static final Long FUEL_TIME_BUFFER = 30 * 60 * 1000L;

  /** Mileage ratings at or above this are shown in the higher-rating colour. */
  public static final Double MILEAGE_THRESHOLD_RATING = 3.0;
  public static final String MILEAGE_HIGHER_RATING_COLOR_CODE = "#2E7D32";
  public static final String MILEAGE_LOWER_RATING_COLOR_CODE = "#C62828";

  /** Colours of leave approval probability buckets, from the most likely (index 0) down. */
  public static final List<String> probabilityBucketToColorCodeArr = Collections
      .unmodifiableList(Arrays.asList("#2E7D32", "#F9A825", "#C62828"));

  private PilotAppConstants() {
  }
}
