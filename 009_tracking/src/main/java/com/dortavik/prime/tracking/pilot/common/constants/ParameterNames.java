package com.dortavik.prime.tracking.pilot.common.constants;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Pilot performance parameters, grouped in the three rating tabs, with the labels of their
 * numerator and denominator and the ratio bands that map a ratio to a rating. Keys are the JSON
 * member names of the rating payloads. The labels and bands are not stated anywhere in this tree;
 * they were chosen when the class was rebuilt.
 */
public final class ParameterNames {

  /** Ratings and their parts are shown with at most two decimals. */
  public static final DecimalFormat DECIMAL_FORMAT =
      new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));

  public static final String[] JIMMEDARI_PARAMETERS = {"trip-accepted", "on-time-reporting",
      "overspeeding", "pilot-app-usage", "unscheduled-stoppages"};

  public static final String[] JAWAABDARI_PARAMETERS = {"idling", "mileage-adherence",
      "pilot-utilization", "reply-to-survey-questions", "tat-adherence", "volatility"};

  public static final String[] IMAANDARI_PARAMETERS = {"asset-loss"};

  public static final Map<String, String> NUMERATOR_PARAM_NAMES;
  public static final Map<String, String> DENOMINATOR_PARAM_NAMES;

  /**
   * Ascending ratio bounds per parameter. Where a higher ratio is better, 7 bounds: band i gives
   * rating i (0 to 5). Where a higher ratio is worse (idling, volatility, overspeeding_22/_32,
   * unscheduled stoppages), 6 bounds: band i gives rating 5 - i.
   */
  public static final Map<String, Double[]> RATINGS_MAPS;

  private static final Double[] HIGHER_IS_BETTER =
      {0.0, 0.5, 0.6, 0.7, 0.8, 0.9, Double.MAX_VALUE};
  private static final Double[] LOWER_IS_BETTER = {0.0, 0.05, 0.1, 0.2, 0.3, Double.MAX_VALUE};

  static {
    Map<String, String> numerators = new HashMap<>();
    Map<String, String> denominators = new HashMap<>();
    numerators.put("trip-accepted", "Trips accepted");
    denominators.put("trip-accepted", "Trips offered");
    numerators.put("on-time-reporting", "Duties reported on time");
    denominators.put("on-time-reporting", "Duties");
    numerators.put("overspeeding", "Overspeeding time");
    denominators.put("overspeeding", "Driving time");
    numerators.put("pilot-app-usage", "Actions taken in the app");
    denominators.put("pilot-app-usage", "Actions expected");
    numerators.put("unscheduled-stoppages", "Unscheduled stoppages");
    denominators.put("unscheduled-stoppages", "Trips");
    numerators.put("idling", "Idling time");
    denominators.put("idling", "Engine on time");
    numerators.put("mileage-adherence", "Trips meeting mileage");
    denominators.put("mileage-adherence", "Trips");
    numerators.put("pilot-utilization", "Distance driven (km)");
    denominators.put("pilot-utilization", "Target distance (km)");
    numerators.put("reply-to-survey-questions", "Survey questions answered");
    denominators.put("reply-to-survey-questions", "Survey questions asked");
    numerators.put("tat-adherence", "Trips within TAT");
    denominators.put("tat-adherence", "Trips");
    numerators.put("volatility", "Harsh acceleration and braking events");
    denominators.put("volatility", "Driving time");
    NUMERATOR_PARAM_NAMES = Collections.unmodifiableMap(numerators);
    DENOMINATOR_PARAM_NAMES = Collections.unmodifiableMap(denominators);

    Map<String, Double[]> ratings = new HashMap<>();
    for (String name : new String[] {"trip-accepted", "on-time-reporting", "pilot-app-usage",
        "mileage-adherence", "pilot-utilization", "reply-to-survey-questions", "tat-adherence",
        "asset-loss"}) {
      ratings.put(name, HIGHER_IS_BETTER);
    }
    for (String name : new String[] {"idling", "volatility", "overspeeding_22", "overspeeding_32",
        "unscheduled-stoppages"}) {
      ratings.put(name, LOWER_IS_BETTER);
    }
    RATINGS_MAPS = Collections.unmodifiableMap(ratings);
  }

  private ParameterNames() {
  }
}
