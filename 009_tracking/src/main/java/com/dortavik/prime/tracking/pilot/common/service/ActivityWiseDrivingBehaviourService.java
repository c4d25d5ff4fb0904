/*
 * Declares reads of ActivityWiseDrivingBehaviour records by activity ids, with or without a pilot
 * id, two void methods taking ids, and a method combining records into one score.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.ActivityWiseDrivingBehaviour;

import java.util.List;

public interface ActivityWiseDrivingBehaviourService {

  List<ActivityWiseDrivingBehaviour> getByPilotIdAndActivityIds(Long pilotId,
      List<Long> activityIds);

  List<ActivityWiseDrivingBehaviour> getByActivityIds(List<Long> activityIds);

  void saveActivityWiseDrivingBehaviourForActivity(Long pilotId, Long activityId);

  void generateActivityWiseDrivingBehaviourForActivities(List<Long> pilotActivityIds);

  /**
   * Returns a boxed Float, so a null result would throw NullPointerException if unboxed to float.
   */
  Float computeCumulativeScore(List<ActivityWiseDrivingBehaviour> activityWiseDrivingBehaviours);


}
