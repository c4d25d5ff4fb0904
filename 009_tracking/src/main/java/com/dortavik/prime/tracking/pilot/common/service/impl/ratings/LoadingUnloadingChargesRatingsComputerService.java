/*
 * Ratings computer for loading and unloading charges whose daily run stores nothing and whose
 * detail method returns null.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.ratings;

import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.service.ratings.BaseRatingsComputerService;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.stereotype.Service;

@Service
public class LoadingUnloadingChargesRatingsComputerService extends BaseRatingsComputerService {

  @Override
  public void computeAndStoreRating(DateTime startTime, DateTime endTime, Long date) {
  }

  @Override
  public List<BaseRatingDetailsDto> computePilotRatingDetails(String empCode, Long fromDate,
                                                              Long toDate) {
    // Callers receive null, not an empty list, so they must check before iterating.
    return null;
  }
}
