/*
 * Stands behind the "excess-non-toll-expense" key in the factory; storing writes nothing, and the
 * details query returns null instead of a list, so callers must handle null.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.ratings;

import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.service.ratings.BaseRatingsComputerService;

import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ExcessNonTollExpenseRatingsComputerService extends BaseRatingsComputerService {

    private final static Logger log = LoggerFactory.getLogger(ExcessNonTollExpenseRatingsComputerService.class);

    @Override
    public void computeAndStoreRating(DateTime startTime, DateTime endTime , Long date) {
        return;
    }

    @Override
    public List<BaseRatingDetailsDto> computePilotRatingDetails(String empCode, Long fromDate, Long toDate) {
        // Null rather than an empty list, unlike the asset-loss computer.
        return null;
    }

}
