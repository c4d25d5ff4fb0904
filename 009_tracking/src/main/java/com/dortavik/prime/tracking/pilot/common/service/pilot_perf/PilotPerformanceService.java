package com.dortavik.prime.tracking.pilot.common.service.pilot_perf;

import com.google.gson.JsonObject;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.OverallDashboardRatingsDto;

import java.util.List;

/**
 * Pilot rating lookups by category and dashboard views. Paging is passed as a startPage/endPage
 * range, and dates and regions are plain strings.
 */
public interface PilotPerformanceService {
  /**
   * To get jimmedaari rating
   */
  JsonObject getJimmedariRatings(String startDate, Long startPage, Long endPage);

  /**
   * To get jawaabdari rating
   */
  JsonObject getJawaabdariRatings(String startDate, Long startPage, Long endPage);

  /**
   * To get imaandari rating
   */
  JsonObject getImaandariRatings(String startDate, Long startPage, Long endPage);

  /**
   * To get overall rating
   */
  JsonObject getOverallRatings(String startDate, Long startPage, Long endPage);

  /**
   * To get dashboard rating for particular region
   */
  OverallDashboardRatingsDto getDashBoardRating(String region, String vehicleNo, int month,
      Long startPage, Long endPage, String mobileNo, Boolean isScorePage);

  /**
   * To get the distance utilisation for the current month
   */
  Double getCurrentMonthDistanceUtil(String vehicleNo, Long startPage, Long endPage);

  /**
   * To get pilot's latest rating details based on various categories.
   */
  List<BaseRatingDetailsDto> getPilotRatingDetails(String mobileNo, String vehicleNo,
      Long startPage, Long endPage);
}
