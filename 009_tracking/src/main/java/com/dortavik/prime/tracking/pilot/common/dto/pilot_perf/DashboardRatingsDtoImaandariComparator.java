/*
 * Sorts dashboard ratings ascending by imaandari, parsing the strings as doubles on every
 * comparison; null or non-numeric values throw.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import java.util.Comparator;

public class DashboardRatingsDtoImaandariComparator implements Comparator<DashboardRatingsDto> {

  @Override
  public int compare(DashboardRatingsDto t1, DashboardRatingsDto t2) {
    return Double.compare(Double.parseDouble(t1.getImaandari()), Double.parseDouble(t2.getImaandari()));
  }
}
