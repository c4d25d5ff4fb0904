/*
 * Spring Data repository for active DrivingBehaviorEvent rows. It reads them for a list of
 * activities, or for one activity filtered by behaviour, event status and a Joda DateTime window.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.prime.tracking.pilot.common.enums.app.DrivingEventStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DrivingBehaviorEvent;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface DrivingBehaviorEventRepo extends JpaRepository<DrivingBehaviorEvent, Long> {

  /**
   * Between is inclusive at both ends, so an event stamped exactly at the window start or end is
   * returned.
   */
  List<DrivingBehaviorEvent> findByActivityIdAndDrivingBehaviorAndEventStatusAndEventTimestampBetweenAndIsActiveIsTrue(Long activityId, DrivingBehavior drivingBehavior, DrivingEventStatus eventStatus, DateTime eventTimestampStart, DateTime eventTimestampEnd);

  List<DrivingBehaviorEvent> findByActivityIdInAndIsActiveIsTrue(List<Long> activityIds);

}
