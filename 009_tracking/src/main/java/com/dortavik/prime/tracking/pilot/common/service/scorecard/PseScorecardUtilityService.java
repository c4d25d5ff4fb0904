/*
 * Declares scorecard helpers: weightage text, score-to-band mapping against KPI slabs, and
 * Object-to-Long conversion.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard;

import com.dortavik.prime.tracking.pilot.common.enums.scorecard.PerformanceBand;

import java.util.List;

public interface PseScorecardUtilityService {
   String getWeightageDisplay(Double weightageValue);

   PerformanceBand getPerformanceBand(Double percentageScore, List<Double> kpiSlabs);

   Long castObjectToLong(Object value);
}
