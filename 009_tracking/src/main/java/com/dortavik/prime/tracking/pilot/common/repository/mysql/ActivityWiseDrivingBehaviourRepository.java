/*
 * Spring Data repository that reads ActivityWiseDrivingBehaviour rows for a list of activity ids,
 * optionally narrowed to one pilot. The queries are derived from the method names. Both finders
 * skip rows whose isActive is not true.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.ActivityWiseDrivingBehaviour;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ActivityWiseDrivingBehaviourRepository extends JpaRepository<ActivityWiseDrivingBehaviour, Long> {

  List<ActivityWiseDrivingBehaviour> findByActivityIdInAndIsActiveIsTrue(List<Long> activityIds);

  List<ActivityWiseDrivingBehaviour> findByPilotIdAndActivityIdInAndIsActiveIsTrue(Long pilotId, List<Long> activityIds);

}
