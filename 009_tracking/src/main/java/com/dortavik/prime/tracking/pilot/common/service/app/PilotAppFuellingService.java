/*
 * Contract for fuelling in the pilot app. It reads fuelling info and tracking lists by vnt id, and
 * submits fuel data for an app version. It also reads fuel history and bill details, and handles
 * tracking requests.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.FuelSubmitDataDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.FuellingInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDutyDTO;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelBillDTO;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelHistoryResponseDTO;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelTrackingRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelTrackingResponseDto;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;

import java.util.List;

import org.springframework.http.ResponseEntity;

public interface PilotAppFuellingService {

	FuellingInfoDTO getFuellingInfoForVntId(Long vntId);

	/**
	 * Returns a duty DTO after the submit. It can fail with InvalidActionException as well as
	 * InvalidAccessTokenException.
	 */
	PilotAppDutyDTO submitFuellingInfo(FuelSubmitDataDTO fuelSubmitData, Integer appVersion)
			throws InvalidActionException, InvalidAccessTokenException;

  FuelTrackingResponseDto getFuelTrackingListForTrip(Long vntId);

	/**
	 * History is looked up by duty and vnt id together and returned in the requested language.
	 */
	List<FuelHistoryResponseDTO> getFuelTrackingListHistory(Long dutyId,String language, Long vntId);

	FuelBillDTO getFuelBillDetails(Long fuelBillId);

	/**
	 * Returns a ResponseEntity of Object, so the implementation decides both the HTTP status and
	 * the body shape.
	 */
	ResponseEntity<Object> processFuelTrackingRequests(FuelTrackingRequestDto fuelTrackingRequest);
}
