/*
 * Declares a rating lookup by pilot id and trip id, and a rating submission. Both can throw
 * PrimeException and InvalidAccessTokenException.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.RatingDetailDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.RatingSubmitDTO;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;

public interface PilotRatingService {
	public RatingDetailDTO getRatingDetail(Long pilotId,Long tripId) throws PrimeException, InvalidAccessTokenException;
	
	/**
	 * Boxed Boolean return, so the result may be null.
	 */
	public Boolean ratePilot(RatingSubmitDTO ratingRequest) throws PrimeException, InvalidAccessTokenException;
}
