/*
 * Contract for the activity side of a pilot duty. It picks the latest activity from a list the
 * caller supplies, and builds the activity and plan DTOs shown in the app. It also lists co-pilots
 * and their activities, and answers per-duty questions such as whether an action was done or which
 * detention type applies.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActivityDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppActivityPlanDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDutyDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.TripPilotDTO;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;

import java.util.List;
import java.util.Map;

public interface PilotAppActivityService {

	/**
	 * Works like getLatestActivityByDutyId but also takes a pilot id. Both take the candidate
	 * activities as an argument instead of loading them.
	 */
	PilotActivity getLatestActivityForPilotByDutyId(Long dutyId,
			List<PilotActivity> pilotActivityForDuty,Long pilotId);

	PilotActivity getLatestActivityByDutyId(Long dutyId, List<PilotActivity> pilotActivities);

	List<PilotAppActivityDTO> getActivities(PilotDuty pilotDuty,
			PilotAppDutyDTO pilotAppDutyDTO, Integer version, SupportedLanguage language, Boolean fromProceed);

	/**
	 * pilotActivityMap is a raw Map. Its key and value types are fixed only by the implementation
	 * and its callers, so the compiler checks neither.
	 */
	List<PilotAppActivityPlanDTO> getPlan(List<PilotActivityPlan> pilotActivityPlans, Map pilotActivityMap);

	List<PilotActivity> getCoPilotActivities(Long dutyId);

	List<TripPilotDTO> getCoPilots(List<PilotActivityPlan> pilotActivityPlans);

	boolean isActivityEligibleToShow(PilotActivity pilotActivity);

	DetentionType getDetentionTypeFromActionVnt(Long vntId);

	Boolean hasDoneAction(Long pilotDutyId, PilotDutyActionType actionType);

	/**
	 * This function is responsible to get the Cwh Phone numbers list for the given Cwh Id.
	 */
	List<String> getPilotAppCwhPhoneNumbers(Long cwhId);
}
