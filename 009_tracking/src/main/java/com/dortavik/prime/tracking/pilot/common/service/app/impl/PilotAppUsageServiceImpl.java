/*
 * Computes app-usage figures for one pilot over a date range and returns them as a two-element
 * array: index 0 holds the trips the pilot marked through the app, and index 1 holds the total
 * trips considered. It loads the pilot's trips, then the history for all of them in one call, and
 * turns each trip's history into an ordered list of distinct activity ids. Next it fetches, in one
 * query, the pilot-app start, start-scan and end actions for all those activities and groups them
 * by activity. A trip counts as marked when its first activity has a start action and its last
 * activity has an end action.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActionService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUsageService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotAppUsageServiceImpl implements PilotAppUsageService {

    @Autowired
    ActivityService activityService;

    @Autowired
    ActivityPlanService activityPlanService;

    @Autowired
    PilotActionService pilotActionService;

    @Autowired
    PilotTripService pilotTripService;

    @Autowired
    PilotTripHistoryService pilotTripHistoryService;

    @Override
    public Integer[] getPilotAppUsage(long pilotId, DateTime start, DateTime end) {

        // Slot 0 is filled with the marked-trip count and slot 1 with the trip total just before
        // returning.
        Integer appUsuageMatrix[] = new Integer[2];

        List<PilotTrip> trips =
                pilotTripService.findTripsForPilotInDates(pilotId, start, end);

        // Trip ids are gathered so that history is fetched in a single batch call rather than one
        // call per trip.
        List<Long> tripIds = trips.stream().map(x -> x.getId()).collect(Collectors.toList());

        //Get all History for all trips at once
        Map<Long, List<PilotTripHistory>> tripHistoryMap =
                pilotTripHistoryService.getPilotHistoryFromPilotTripIdIn(tripIds);

        // Each trip id maps to its activity ids in the order they first appear in that trip's
        // history, so index 0 is the first activity and the last index is the final one.
        Map<Long, List<Long>> tripIdToActivityIdMap = new HashMap<>();

        // This set is the union of activity ids across all trips, used as the filter for the
        // single batched action query.
        Set<Long> allActivityIds = new HashSet<>();

        // Now based on history we maintain some internal map between activities and trips
        for (Long tripId : tripHistoryMap.keySet()) {
            List<PilotTripHistory> tripHistories = tripHistoryMap.get(tripId);

            List<Long> activitiesIds = new ArrayList<>();

            for (PilotTripHistory history : tripHistories) {
                // Histories without an activity are skipped and repeated ids are kept only at
                // their first position. For example, history activity ids 7, 7, 9, null, 12 become
                // [7, 9, 12].
                if (history.getActivityId() != null && !activitiesIds.contains(history.getActivityId())) {
                    activitiesIds.add(history.getActivityId());
                }
            }

            tripIdToActivityIdMap.put(tripId, activitiesIds);
            allActivityIds.addAll(activitiesIds);
        }

        // Only these three action types matter for scoring. Start and start-scan both count as
        // starting a trip, and end counts as finishing it.
        List<PilotDutyActionType> actionTypesForScoring =
                Arrays.asList(new PilotDutyActionType[] {PilotDutyActionType.ACTIVITY_START,
                        PilotDutyActionType.ACTIVITY_START_SCAN, PilotDutyActionType.ACTIVITY_END});

        // Past loading all the pilot actions at once, so that no need to fire these queries again
        List<PilotAction> pilotActions = pilotActionService.findByActivityIdInAndActionTypeIn(allActivityIds,
                actionTypesForScoring,
                Arrays.asList(new HistoryTriggerSource[] {HistoryTriggerSource.PILOT_APP}));

        // Map representation of all actions by activityId for easier lookup
        Map<Long, List<PilotAction>> activityIdPilotActionListMap = new HashMap<>();

        // Actions are grouped by their pilot activity id, creating a list the first time an id is
        // seen, so each activity's actions can be looked up directly in the loop below.
        pilotActions.forEach(
                pilotAction -> {
                    List<PilotAction> actions =
                            activityIdPilotActionListMap.get(pilotAction.getPilotActivityId());
                    if (null == actions) {
                        actions = new ArrayList<>();
                        activityIdPilotActionListMap.put(pilotAction.getPilotActivityId(), actions);
                    }
                    actions.add(pilotAction);
                });

        int tripsMarkedCount = 0;

        //Now we iterate again on trips history , and for every trip detect all actions take by pilot
        //We check first activity, must be started(scanned or started) then we check the last activity ,
        //must be ended. If both existence allow us to consider this as num of trips marked
        for (Long tripId : tripHistoryMap.keySet()) {

            List<Long> tripActivities = tripIdToActivityIdMap.get(tripId);

            // Trips whose history held no activity ids are skipped, but they are still counted in
            // the total at slot 1.
            if (CollectionUtils.isEmpty(tripActivities) || tripActivities.get(0) == null) {
                continue;
            }

            Long startActivity = tripActivities.get(0);
            // When a trip has one activity, the start and end activity are the same id, so that
            // single activity needs both a start-type and an end action to count.
            Long endActivity = tripActivities.get(tripActivities.size() - 1);

            List<PilotAction> startActivityActions = activityIdPilotActionListMap.get(startActivity);
            List<PilotAction> endActivityActions = activityIdPilotActionListMap.get(endActivity);

            // If either boundary activity has no pilot-app action of the scored types, the trip
            // cannot qualify, so it is skipped before the flag checks.
            if (CollectionUtils.isEmpty(startActivityActions) || CollectionUtils.isEmpty(endActivityActions)) {
                continue;
            }

            boolean started = false;
            // Any single start or start-scan action on the first activity is enough, and actions
            // on activities in between are never examined.
            for (PilotAction action : startActivityActions) {
                if (action.getActionType() == PilotDutyActionType.ACTIVITY_START
                        || action.getActionType() == PilotDutyActionType.ACTIVITY_START_SCAN) {
                    started = true;
                }
            }

            boolean ended = false;

            for (PilotAction action : endActivityActions) {
                if (action.getActionType() == PilotDutyActionType.ACTIVITY_END) {
                    ended = true;
                }
            }

            if (started == true && ended == true) {
                tripsMarkedCount++;
            }
        }

        appUsuageMatrix[0] = tripsMarkedCount;
        // The total is the number of trip ids that are keys in the history map, not the size of
        // the trip list loaded earlier.
        appUsuageMatrix[1] = tripHistoryMap.keySet().size();

        return appUsuageMatrix;
    }
}
