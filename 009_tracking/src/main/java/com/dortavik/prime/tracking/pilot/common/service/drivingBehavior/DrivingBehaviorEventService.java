/*
 * Declares intake of incoming driving-behaviour messages, and lookup of the stored events that
 * belong to given pilot activity ids.
 */
package com.dortavik.prime.tracking.pilot.common.service.drivingBehavior;

import com.dortavik.athena.utility.dto.DrivingBehaviourDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DrivingBehaviorEvent;

import java.util.List;

public interface DrivingBehaviorEventService {

  void onEventRecieve(DrivingBehaviourDto drivingBehaviorEvent);
  List<DrivingBehaviorEvent> getByPilotActivityIdIn(List<Long> activityIds);

}
