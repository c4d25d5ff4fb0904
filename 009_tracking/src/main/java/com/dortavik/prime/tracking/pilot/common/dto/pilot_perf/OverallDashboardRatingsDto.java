/*
 * Bundles one page of DashboardRatingsDto rows with aggregate jimmedari, jawaabdari, imaandari and
 * overall scores and paging counts.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class OverallDashboardRatingsDto {

  List<DashboardRatingsDto> dashboardRatingsDtoList;
  /**
   * Primitive doubles default to 0.0, so an unset score reads as zero.
   */
  double jimmedari;
  double jawaabdari;
  double imaandari;
  double overallRating;
  int totalPageCount;
  int pageNumber;
}
