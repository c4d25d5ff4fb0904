/*
 * Contract for pilot app duty screens. It builds the top duty view for an app version, records
 * resource actions and serves info content. It also stores and reads a pilot's scrap tyre answer.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.MileageUstaadInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDutyDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppResourceDto;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;

public interface PilotAppDutyService {
	PilotAppDutyDTO getTopDuty(PilotDuty duty, Integer version) throws InvalidAccessTokenException;

	PilotAppResourceDto updateResourceAction(PilotAppResourceDto resourceDto)
			throws InvalidAccessTokenException;

	MileageUstaadInfoDto getHowToBecomeMileageUstaadInfo() throws InvalidAccessTokenException;

	/**
	 * Takes no pilot id, while scrapTyreSubmittedResponse does, and declares
	 * InvalidAccessTokenException like the other calls here.
	 */
	void submitScrapTyreResponse(boolean choiceWhetherScrapSubmitted)
			throws InvalidAccessTokenException;

	Boolean scrapTyreSubmittedResponse(long pilotId);
}
