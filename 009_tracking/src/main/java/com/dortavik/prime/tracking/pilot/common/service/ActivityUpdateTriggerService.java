/*
 * Declares three update triggers that take a duty, user or activity context and return void, so
 * any effect they have happens through the implementation rather than a result.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

import java.util.List;
import java.util.Map;

public interface ActivityUpdateTriggerService {

  void triggerCashUpdateForAllocationChange(Long dutyId, List<BasicPilotInfoDTO> pilotDetails);

  void triggerUpdateOnPilotReset(Long dutyId, Long userId, List<Long> pilotTrackingIds);

  /**
   * Receives the activities, their plans and a pilotIdToCacheObject map together, so the work can
   * run on data the caller has already loaded.
   */
  void postActivityUpdation(List<PilotActivity> pilotActivities,
      List<PilotActivityPlan> activityPlans, Map<Long, PilotCacheObject> pilotIdToCacheObject);


}
