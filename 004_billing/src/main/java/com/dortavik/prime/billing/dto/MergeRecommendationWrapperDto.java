/*
 * Pairs two trip-book merge recommendations, one time-sorted and one sorted by time and vehicle,
 * so both can be returned together.
 */
package com.dortavik.prime.billing.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MergeRecommendationWrapperDto {

  private TripBookMergeRecommendationDto timeSortedDto;
  private TripBookMergeRecommendationDto timeAndVehicleSortedDto;
}
