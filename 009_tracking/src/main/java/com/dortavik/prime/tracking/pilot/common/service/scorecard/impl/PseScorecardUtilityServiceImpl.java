/*
 * Formats a weightage as percentage text, maps a numeric value to a performance band using a list
 * of thresholds, and widens an Integer or a Long to a Long.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard.impl;

import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PerformanceBand;
import com.dortavik.prime.tracking.pilot.common.service.scorecard.PseScorecardUtilityService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PseScorecardUtilityServiceImpl implements PseScorecardUtilityService {
  private static final Logger log = LoggerFactory.getLogger(PseScorecardUtilityServiceImpl.class);

  @Override
  public String getWeightageDisplay(Double weightageValue) {
    return weightageValue.toString() + "%";
  }

  /**
   * The value is rounded first and must not be null. If categories[0] < categories[1], the
   * thresholds ascend and higher is better: with [0, 50, 80], 65 is above 50 and at most 80, so it
   * is MEDIUM. Otherwise lower is better: with [30, 10], 20 is below 30 and at least 10, so it is
   * MEDIUM, and anything under 10 is HIGH.
   */
  @Override
  public PerformanceBand getPerformanceBand(Double value, List<Double> categories) {
    Long roundedValue = Math.round(value);
    if (categories.get(0) < categories.get(1)) {
      if (roundedValue <= categories.get(1)) return PerformanceBand.LOW;
      else if (roundedValue <= categories.get(2)) return PerformanceBand.MEDIUM;
      else return PerformanceBand.HIGH;
    } else {
      if (roundedValue >= categories.get(0)) return PerformanceBand.LOW;
      else if (roundedValue >= categories.get(1)) return PerformanceBand.MEDIUM;
      else return PerformanceBand.HIGH;
    }
  }

  @Override
  public Long castObjectToLong(Object o) {
    try {
      Integer i = (Integer) o;
      return (long) i;
    } catch (ClassCastException e) {
      return (Long) o;
    }
  }
}
