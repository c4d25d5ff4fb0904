/*
 * Stands behind the "asset-loss" key in the factory but computes nothing: the daily store step
 * returns at once and the details query returns an empty list. No rating value is written for this
 * parameter.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.ratings;

import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.ratings.BaseRatingsComputerService;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AssetLossRatingsComputerService extends BaseRatingsComputerService {

    private final static Logger log = LoggerFactory.getLogger(AssetLossRatingsComputerService.class);

    @Autowired
    PilotTripService pilotTripService;

    @Autowired
    ActivityService activityService;

    @Autowired
    ActivityPlanService activityPlanService;

    @Override
    public void computeAndStoreRating(DateTime startTime, DateTime endTime , Long date) {
        // Returns without writing to the ratings store, whatever window or date it gets.
        return;
    }

    @Override
    public List<BaseRatingDetailsDto> computePilotRatingDetails(String empCode, Long fromDate, Long toDate) {
        // A new empty list on each call, never null, so callers can iterate the result without a
        // null check.
        List<BaseRatingDetailsDto> assetLossRatingDetailsDtos = new ArrayList<>();
        return assetLossRatingDetailsDtos;
    }
}
