package com.dortavik.prime.tracking.pilot.common.service.scorecard;

import com.dortavik.prime.tracking.pilot.common.dto.scorecard.ChartDto;
import com.dortavik.prime.tracking.pilot.common.dto.scorecard.UserSessionDto;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.List;

/**
 * This interface defines an abstract model to calculate values of various KPIs being tracked
 * in PSE Scorecard. Each KPI service implements these functions.
 */

public interface PseScorecardAbstractModelService
{
  /**
   * This function will return value of KPI for a pilot.
   *
   * @param pilotId selected pilot
   * @param toDate to compute KPI value till date
   * @param fromDate to compute KPI value from date
   * @param hubCode hub of the pilot
   * @param userSessionDtoList user session data
   * @return Pair(score,summary)
   */
  Pair<Double, String> getValueForPse(Long pilotId, Long toDate, Long fromDate, String hubCode,
      List<UserSessionDto> userSessionDtoList);

  /**
   * This function will return KPI value for a hub
   *
   * @param hubCode selected hub
   * @param toDate to compute KPI value till date
   * @param fromDate to compute KPI value from date
   * @param pilotId selected PSE for KPI values
   * @param userSessionDtoList user session data
   * @return Pair(score,summary)
   */
  Pair<Double, String> getValueForHub(String hubCode, Long toDate, Long fromDate, Long pilotId,
      List<UserSessionDto> userSessionDtoList);


  /**
   * This function returns chart data to display on PSE scorecard for a selected KPI
   *
   * @param pilotId selected PSE for KPI values
   * @param toDate to get details till date
   * @param fromDate get details from date
   * @param hubCode hub of the pilot
   * @param userSessionDtoList user session data
   * @return ChartDto
   */
  ChartDto getBarChartData(Long pilotId, Long toDate, Long fromDate, String hubCode,
      List<UserSessionDto> userSessionDtoList);

  /**
   * This function returns chart data to display on PSE scorecard for a selected KPI
   *
   * @param hubCode selected hub
   * @param toDate to get details till date
   * @param fromDate get details from date
   * @return ChartDto
   */
  ChartDto getBarChartData(String hubCode, Long toDate, Long fromDate);

  /**
   * Accepts an array of score values.
   */
  String getScoreDisplay(Double... scores);

  /**
   * Display name of the KPI.
   */
  String getDisplayName();

  /**
   * Weightage value of the KPI for the given hub.
   */
  Double getWeightageValue(String hubCode);

  /**
   * Text display of the weightage.
   */
  String getWeightageText();

  /**
   * Threshold values according to which the KPI performance is colour coded.
   */
  List<Double> getPerformanceCategories();

  /**
   * Turns a list of threshold values, such as those from getPerformanceCategories, into display
   * strings. Implementations decide the exact format.
   */
  List<String> formatPerformanceCategories(List<Double> performanceCategories);

  /**
   * Returns a list of strings for the KPI. Every service reached through
   * PseScorecardServiceFactory must implement it.
   */
  List<String> getExceptions();


  /**
   * Get JsonData for a particular Query
   * @param queryType
   * @param fromDate
   * @param toDate
   * @param hubCode
   * @param pilot
   * @param userSessionDtoList
   * @return Object
   */

  List<Object> getJsonDataForPseQuery(int queryType, Long fromDate, Long toDate,
      String hubCode, Long pilot, List<UserSessionDto> userSessionDtoList);

}
