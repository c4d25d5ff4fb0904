/*
 * Declares upkeep of extended activity records: updates keyed by an activity, an activity id or a
 * time window, deletion, creation of an update event, and a bulk lookup by activity ids.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityExtended;

import java.util.List;

import org.joda.time.DateTime;

public interface ActivityExtendedService {

    /**
     * deleted is boxed, so null may be passed alongside the new activity.
     */
    void update(PilotActivity newActivity, Boolean deleted);

    void handle(Long activityId);

    void update(Long activityId);

    void update(DateTime fromTime, DateTime toTime);

    void deleteExtendedActivity(PilotActivity activity);

    void createActivityExtendUpdateEvent(Long activityId);

    /**
     * isDelete is boxed, and both an id and an activity are passed.
     */
    void updateExtendedActivityOnActivityDeleteOrUpdate(Long activityId, PilotActivity pilotActivity,
                                                        Boolean isDelete);

    List<PilotActivityExtended> getExtendedActivityByActivityIdIn(List<Long> activityIds);
}
