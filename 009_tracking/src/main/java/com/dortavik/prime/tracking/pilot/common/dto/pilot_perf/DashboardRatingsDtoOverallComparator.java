/*
 * Sorts dashboard ratings ascending by overall rating, parsing the strings as doubles per
 * comparison; null or non-numeric values throw.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import java.util.Comparator;

public class DashboardRatingsDtoOverallComparator implements Comparator<DashboardRatingsDto> {

  @Override
  public int compare(DashboardRatingsDto t1, DashboardRatingsDto t2) {
    return Double.compare(Double.parseDouble(t1.getOverallRating()), Double.parseDouble(t2.getOverallRating()));
  }
}
