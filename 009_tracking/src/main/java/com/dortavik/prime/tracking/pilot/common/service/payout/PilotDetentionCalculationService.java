/*
 * Contract for turning pilot trip ids into detention allowance records, and for ordering a pilot's
 * activity plans against one activity and its stop activities.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDetentionAllowance;

import java.util.List;

public interface PilotDetentionCalculationService {

    List<PilotPayoutDetentionAllowance> generateDetentionAllowanceForPilotTripIds(List<Long> pilotTripIds);
    /**
     * Returns the given plans in an order fixed by the implementation.
     */
    List<PilotActivityPlan> getSortedActivityPlansOfPilot(PilotActivity activity, List<PilotActivity> stopActivities, List<PilotActivityPlan> activityPlans);

}
