/*
 * Records driver handovers in double-driver activities as switch rows: one call closes the
 * previous driver's stint and opens a new one for the current driver at the same timestamp.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotDoubleDutySwitch;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotDoubleDutySwitchRepository;
import com.dortavik.prime.tracking.pilot.common.service.PilotActivityDoubleDriverService;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Service to perform actions related to double driver pilot activity
 */

@Service
public class PilotActivityDoubleDriverServiceImpl implements PilotActivityDoubleDriverService {

  @Autowired
  PilotDoubleDutySwitchRepository pilotDoubleDutySwitchRepository;

  /**
   * Records the driving switch from the previous driving activity to the current one
   */
  @Override
  public void switchOver(PilotActivity previousDrivingActivity, PilotActivity currentDrivingActivity,
      DateTime timestamp) {

    // A missing timestamp means the switch happens now. The same value ends the old stint and
    // starts the new one, so the two stints meet with no gap.
    if(null == timestamp) {
      timestamp = new DateTime();
    }

    List<PilotDoubleDutySwitch> activitySwitchList = pilotDoubleDutySwitchRepository.
        findByActivityId(previousDrivingActivity.getId());

    // On the first switch away from this activity, its stint is created afterwards, starting at
    // the activity's actual start. Otherwise the last row returned by the repository is taken as
    // the open stint and closed.
    if(CollectionUtils.isEmpty(activitySwitchList) ) {
      PilotDoubleDutySwitch dd = new PilotDoubleDutySwitch();
      dd.setActivityId(previousDrivingActivity.getId());
      dd.setPilotId(previousDrivingActivity.getPilotId());
      dd.setStartTimestamp(previousDrivingActivity.getActualStartTimestamp());
      dd.setEndTimestamp(timestamp);
      pilotDoubleDutySwitchRepository.save(dd);
    }
    else {
      PilotDoubleDutySwitch dd = activitySwitchList.get(activitySwitchList.size() -1);
      dd.setEndTimestamp(timestamp);
      pilotDoubleDutySwitchRepository.save(dd);
    }

    // save info for current driving pilot
    PilotDoubleDutySwitch dd = new PilotDoubleDutySwitch();
    dd.setActivityId(currentDrivingActivity.getId());
    dd.setPilotId(currentDrivingActivity.getPilotId());
    dd.setStartTimestamp(timestamp);
    pilotDoubleDutySwitchRepository.save(dd);
  }
}
