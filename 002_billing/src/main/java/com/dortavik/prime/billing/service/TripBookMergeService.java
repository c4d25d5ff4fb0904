package com.dortavik.prime.billing.service;

import com.dortavik.prime.billing.dto.TripBookMergeRecommendationDto;

import java.util.List;
import java.util.Map;

import org.springframework.data.util.Pair;

/**
 * Merge and un-merge return Boolean, and the lookups take trip book id lists and return ids or
 * id-to-id maps.
 */
public interface TripBookMergeService {
  /*
   * API to merge trip books. Accepted the pairs of tripBookIds which should be merged.
   */
  Boolean mergeTripBooks(List<Pair<Long, Long>> tripBookPairs);

  /*
   * API to get the merge recommendations from the given tripBookIds.
   */
  TripBookMergeRecommendationDto getMergeRecommendations(List<Long> tripBookIds);

  /*
   * API to get the list of merged tripBookIds.
   */
  Map<Long, Long> getMergedTripBooks(List<Long> tripBookIds);

  /*
   * API to un-merge list of tripBookIds which were previously merged.
   */
  Boolean unMergeTripBooks(List<Long> tripBookIds);

  /*
   * API to get the list of tripBookIds with merged trips
   */
  List<Long> getTripBookIdsWithMergedTrips(List<Long> tripBookIds);

}
