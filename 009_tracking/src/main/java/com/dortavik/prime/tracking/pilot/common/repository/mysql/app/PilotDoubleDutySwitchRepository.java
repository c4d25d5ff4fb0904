/*
 * Spring Data JPA repository that lists the double-duty switch rows of an activity, with no
 * active-flag filter.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotDoubleDutySwitch;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PilotDoubleDutySwitchRepository extends JpaRepository<PilotDoubleDutySwitch, Long> {

  List<PilotDoubleDutySwitch> findByActivityId(Long activityId);

}
