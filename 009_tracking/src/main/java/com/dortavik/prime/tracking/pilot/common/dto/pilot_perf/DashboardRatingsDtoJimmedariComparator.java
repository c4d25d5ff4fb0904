/*
 * Orders dashboard ratings ascending by jimmedari, parsing both strings as doubles each call; null
 * or non-numeric values throw.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import java.util.Comparator;

public class DashboardRatingsDtoJimmedariComparator implements Comparator<DashboardRatingsDto> {

  @Override
  public int compare(DashboardRatingsDto t1, DashboardRatingsDto t2) {
    return Double.compare(Double.parseDouble(t1.getJimmedari()), Double.parseDouble(t2.getJimmedari()));
  }
}
