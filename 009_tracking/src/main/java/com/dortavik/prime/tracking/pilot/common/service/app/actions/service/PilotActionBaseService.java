package com.dortavik.prime.tracking.pilot.common.service.app.actions.service;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActionDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppFeatureDto;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.app.actions.dto.ActionBaseDto;

/**
 * One contract per app action: P is the request DTO and R the response DTO, both ActionBaseDto
 * subtypes. The Boolean results are wrappers and may be null.
 */
public interface PilotActionBaseService<P extends ActionBaseDto, R extends ActionBaseDto> {

	/**
	 *
	 * This method should only have constraints related to eligibility of this feature post DC
	 * Any constraints related to activity or trip will go to checkCurrentActionEligibility
	 */
	Boolean isActionEnabled(PilotAppFeatureDto featureDto);

	/**
	 * Resolves the following action for this plan and activity; language selects the
	 * SupportedLanguage used.
	 */
	PilotAppActionDTO getNextAction(PilotActivityPlan activityPlan, PilotActivity activity, SupportedLanguage language);

	/**
	 * This method should be used to save, fetch and calculate data for this action
	 * These calculated data will be used in frontend to display
	 */
	R getActionData(P actionBaseDto);

	/**
	 * This method should return true if the current action is eligible as per activity and success checkpoint
	 */
	Boolean checkCurrentActionEligibility(Boolean isSuccessCheckpointSuccessful, Long activityId);
}
