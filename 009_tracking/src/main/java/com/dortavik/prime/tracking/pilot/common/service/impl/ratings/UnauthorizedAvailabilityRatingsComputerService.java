/*
 * Spring rating-computer bean for unauthorized availability whose computeAndStoreRating writes
 * nothing for any range. Its computePilotRatingDetails returns null rather than a list, so callers
 * iterating the result must check for null first.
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
public class UnauthorizedAvailabilityRatingsComputerService extends BaseRatingsComputerService {

	private static final Logger log = LoggerFactory.getLogger(UnauthorizedAvailabilityRatingsComputerService.class);

	@Override
	public void computeAndStoreRating(DateTime startTime, DateTime endTime, Long date) {

	}

	@Override
	public List<BaseRatingDetailsDto> computePilotRatingDetails(String empCode, Long fromDate, Long toDate) {
		return null;
	}

}
