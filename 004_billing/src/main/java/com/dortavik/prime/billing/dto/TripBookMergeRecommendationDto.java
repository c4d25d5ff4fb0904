/*
 * Mutable Lombok bean with builder grouping lists of dangling forward and return trip-book ids,
 * recommended merge pairs and lightweight trip-book details.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.prime.billing.dto.tripbook.TripBookLiteDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.springframework.data.util.Pair;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Getter
@Setter
public class TripBookMergeRecommendationDto {
  private List<Long> danglingForwardTripBooks;
  private List<Long> danglingReturnTripBooks;
  /**
   * Each entry is a Spring Data Pair holding two Long trip-book ids.
   */
  private List<Pair<Long, Long>> tripBookMergeRecommendedPair;
  private List<TripBookLiteDto> tripBooks;

}
