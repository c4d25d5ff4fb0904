/*
 * Orders dashboard ratings ascending by jawaabdari, reparsing each string as a double per
 * comparison; null or non-numeric input throws.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import java.util.Comparator;

public class DashboardRatingsDtoJawaabdariComparator implements Comparator<DashboardRatingsDto> {

  @Override
  public int compare(DashboardRatingsDto t1, DashboardRatingsDto t2) {
    return Double.compare(Double.parseDouble(t1.getJawaabdari()), Double.parseDouble(t2.getJawaabdari()));
  }
}
