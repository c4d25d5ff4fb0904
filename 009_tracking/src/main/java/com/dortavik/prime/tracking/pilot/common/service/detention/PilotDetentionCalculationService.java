/*
 * Declares detention-allowance generation for a list of pilot employment ids. It also declares a
 * helper that returns the sorted activity plans of one trip, chosen from all trips of that
 * employment id and all plans of those activities.
 */
package com.dortavik.prime.tracking.pilot.common.service.detention;

import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDetentionAllowance;

import java.util.List;

public interface PilotDetentionCalculationService {

  List<PilotPayoutDetentionAllowance> generateDetentionAllowanceForPilotTripIds(
      List<Long> pilotEmploymentIds);


  List<PilotActivityPlan> getSortedActivityPlansOfPilot(PilotActivity trip,
      List<PilotActivity> allTripsOfPilotEmploymentId,
      List<PilotActivityPlan> allActivityPlansOfActivities);
}
