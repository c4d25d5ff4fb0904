/*
 * Declares the scorecard operations: one KPI's value, its bar chart, its line chart or its query
 * data for a pilot or hub, rank updates and lookups, trending scores, and the PSEs under a
 * manager.
 */
package com.dortavik.prime.tracking.pilot.common.service.scorecard;

import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ChartDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.MetricsDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.PseOverallScoresDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.RankDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.TrendingScoresDto;
import com.dortavik.prime.tracking.pilot.common.enums.scorecard.MetricName;

import java.util.List;

import org.joda.time.DateTime;

public interface PseScorecardMetricsService {
  /**
   * Most calls pick the KPI through a MetricName.
   */
  MetricsDto getMetricsValueForPse(String hub, Long toDate, Long fromDate, Long pilotId,
      MetricName metricName);

  ChartDto getChartDtoForKPI(String hub, Long toDate, Long fromDate, Long pilotId,
      MetricName metricName);

  ChartDto getLineChartDataForKPI(String hub, Long pilot, MetricName metricName);

  /**
   * Takes a DateTime, unlike the Long dates used by the other methods.
   */
  void updateRanks(DateTime dateTime);

  /**
   * The int queryType selects which query's data is returned.
   */
  List<Object> getJsonDataForQuery(int queryType, Long fromDate, Long toDate,
      String hubCode, MetricName metricName, Long pilot);

  RankDto getRankDtoForUser(final Long userId);

  TrendingScoresDto getTrendingScores(String hubCode);

  List<PseOverallScoresDto> getManagingPSEs(String managerId, String managerType,
      String hubCode, Long startTime, Long endTime);
}
