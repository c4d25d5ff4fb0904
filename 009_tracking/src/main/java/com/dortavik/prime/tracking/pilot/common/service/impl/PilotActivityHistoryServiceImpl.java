/*
 * Turns a node-in or node-out event for a pilot into duty actions on that pilot's planned or
 * in-progress activity. The public entry validates the event and loads the active user, then
 * routes it by whether the pilot is primary and which data client sent it. Relay pilots are
 * matched by the activity's start or end node. Primary pilots are matched through activity plans
 * found by vehicle node tracking id, and the action is picked in parseGpsTriggers. Recorded
 * actions go through DutyActionService, and the GPS path then refreshes the pilot pool cache.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeEventType;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.DataClientConstants;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotActivityTriggerDto;
import com.dortavik.prime.tracking.pilot.common.enums.HistoryTriggerSource;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ChronosService;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActivityHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotActivityHistoryServiceImpl implements PilotActivityHistoryService {

    private static final Logger log = LoggerFactory.getLogger(PilotActivityHistoryServiceImpl.class);

    @Autowired
    ActivityService activityService;

    @Autowired
    ActivityPlanService activityPlanService;

    @Autowired
    DutyService dutyService;

    @Autowired
    private DutyActionService dutyActionService;

    @Autowired
    private ChronosService chronosService;

    /**
     * Refreshed for the pilot at the end of every parseGpsTriggers call, whether or not an action
     * was recorded.
     */
    @Autowired
    private PilotPoolCacheService pilotPoolCacheService;

    @Autowired
    private UserService userService;

    @Override
    public void parseVehicleActivityHistoryTrigger(PilotActivityTriggerDto triggersDto) throws Exception {
        log.info("parseVehicleActivityHistoryTrigger called with {}", triggersDto.toString());
        // Requires node type, event type, pilot id and a timestamp strictly before the current
        // time, so an event stamped now or later fails the timestamp check.
        validateActivityTriggerDto(triggersDto);
        // True only for NODE_OUT or NODE_IN; any other type reaches parseGpsTriggers with the flag
        // off, and only the cache refresh happens there.
        boolean enableVehicleTriggers = isVehicleTriggerEnabled(triggersDto.getNodeEventType());
        // Only an active user is looked up, so an inactive pilot ends here with a PrimeException,
        // the same as an unknown one.
        User user = userService.findByIdAndIsActive(triggersDto.getPilotId());
        if (user == null) {
            throw new PrimeException("User is null with pilotId " + triggersDto.getPilotId());
        }
        // This check must stay ahead of the relay branch so that "DORTAVIK" events for a non-primary
        // pilot are dropped even if that client is also in the secondary list.
        if (!user.getIsPrimaryPilot() && "DORTAVIK".equals(triggersDto.getDataClient())) {
            log.info("Vehicle GPS events cannot be consumed by relay pilot");
        } else if (!user.getIsPrimaryPilot() && DataClientConstants.SECONDARY_PILOT_SENSORS_CLIENT_LIST.contains(triggersDto.getDataClient())) {
            processTriggerForRelayPilot(triggersDto);
        } else if (user.getIsPrimaryPilot() && DataClientConstants.PRIMARY_PILOT_SENSOR_CLIENT_LIST.contains(triggersDto.getDataClient()) &&
                triggersDto.getVehicleNodeTrackingId() != null) {
            processTriggerForPrimaryPilot(triggersDto, enableVehicleTriggers);
        }
    }

    private void validateActivityTriggerDto(PilotActivityTriggerDto triggersDto) {
        Validator.of(triggersDto, true)
                .validate(Function.identity(), p -> p.getNodeType() != null, "Node Type cannot be null")
                .validate(Function.identity(), p -> p.getNodeEventType() != null, "Node Event Type cannot be null")
                .validate(Function.identity(), p -> p.getEventTimestamp() != null && p.getEventTimestamp().isBefore(DateTime.now()), "Not Processing the null/future events")
                .validate(Function.identity(), p -> p.getPilotId() != null, "Pilot Id cannot be null")
                .get();
    }


    private void processTriggerForRelayPilot(PilotActivityTriggerDto triggersDto) throws InvalidActionException {
        log.info("Processing Trigger For relay pilotId {} for nodeId {}", triggersDto.getPilotId(), triggersDto.getNodeId());
        // Unlike the primary path, a relay event of any type other than node in or node out throws
        // at the end of this chain.
        if (NodeEventType.NODE_IN.equals(triggersDto.getNodeEventType())) {
            // Arriving at a node ends the in-progress activity whose end node is this node; with
            // no such activity nothing is recorded.
            PilotActivity activity = activityService.getActivityByPilotIdAndStatusAndEndNodeIdAndEndNodeType(
                    triggersDto.getPilotId(), ActivityStatus.IN_PROGRESS, triggersDto.getNodeId(), triggersDto.getNodeType());
            if (activity != null) {
                log.info("Pilot activityEnd event found for relay pilotId {} with id {}", triggersDto.getPilotId(), activity.getId());
                PilotActivityPlan plan = activityPlanService.getMaxSequencePlanForActivityId(activity.getId());
                // The end action is stamped with the current time rather than the event time, and
                // takes its tracking id from the plan with the highest sequence, which is the last
                // leg.
                dutyActionService.updatePilotActionFromSystem(activity.getPilotDutyId(),
                        activity.getId(), plan.getVehicleNodeTrackingId(), PilotDutyActionType.ACTIVITY_END, DateTime.now(),
                        HistoryTriggerSource.PSE, activity.getEndNodeId(), activity.getEndNodeType(), Boolean.FALSE,
                        Constants.SYSTEM_USER, "", String.format("Activity end by %s", triggersDto.getDataClient()));
                // The auto check-in is created only after the end action and uses the event's own
                // timestamp at the arrival node.
                dutyService.createPilotAutoCheckInEvent(triggersDto.getPilotId(), new NodeDto(Long.valueOf(triggersDto.getNodeId()),
                        triggersDto.getNodeType()), triggersDto.getEventTimestamp());
            }
        } else if (NodeEventType.NODE_OUT.equals(triggersDto.getNodeEventType())) {
            // Leaving a node starts the planned activity whose start node is this node.
            PilotActivity activity = activityService.getActivityByPilotIdAndStatusAndStartNodeIdAndStartNodeType(
                    triggersDto.getPilotId(), ActivityStatus.PLANNED, triggersDto.getNodeId(), triggersDto.getNodeType());
            if (activity != null) {
                log.info("Pilot activityStart found for relay pilotId {} with id {}", triggersDto.getPilotId(), activity.getId());
                List<PilotActivityPlan> activityPlans = activityPlanService.findAllActivePlanByPilotActivityId(activity.getId());
                // An activity with no active plans gives no tracking id for the start action, so
                // the event is dropped.
                if (CollectionUtils.isEmpty(activityPlans)) {
                    log.info("No active plans for activityId {}", activity.getId());
                    return;
                }
                // The first active plan in the returned order supplies the tracking id for the
                // start action.
                PilotActivityPlan startPlan = activityPlans.get(0);
                dutyActionService.updatePilotActionFromSystem(activity.getPilotDutyId(),
                        activity.getId(), startPlan.getVehicleNodeTrackingId(), PilotDutyActionType.ACTIVITY_START,
                        DateTime.now(), HistoryTriggerSource.PSE, activity.getStartNodeId(), activity.getStartNodeType(),
                        true, Constants.SYSTEM_USER, "", String.format("Activity start by %s", triggersDto.getDataClient()));
            }
        } else {
            throw new PrimeException("Allowed event types are node_in or node_out, but event type entered was " + triggersDto.getNodeEventType());
        }
    }

    private void processTriggerForPrimaryPilot(PilotActivityTriggerDto triggersDto, Boolean enableVehicleTriggers) throws InvalidActionException {
        log.info("Processing Trigger For Primary pilotId {} for nodeId {}", triggersDto.getPilotId(), triggersDto.getNodeId());
        // Plans are fetched by tracking id and event type, so the query decides which legs are
        // candidates for this event.
        List<PilotActivityPlan> activityPlans = activityPlanService.
                getActivityPlansForTrackingIdBasedOnNodeEvent(triggersDto.getVehicleNodeTrackingId(),
                        triggersDto.getNodeEventType());
        // Keys plans by activity id; toMap throws IllegalStateException if two returned plans
        // share an activity id, so each plan must belong to a different activity.
        Map<Long, PilotActivityPlan> activityPlanMap = activityPlans.stream()
                .collect(Collectors.toMap(x -> x.getPilotActivityId(), x -> x));
        if (CollectionUtils.isEmpty(activityPlans)) {
            log.info("found no activity against {}", triggersDto.getVehicleNodeTrackingId());
        } else {
            log.info("fetched activityPlan {}", activityPlans);
            // Collects the distinct activity ids in first-seen order for a single batch lookup.
            List<Long> activityIds = new ArrayList<>();
            for (PilotActivityPlan pilotActivityPlan : activityPlans) {
                if (!activityIds.contains(pilotActivityPlan.getPilotActivityId())) {
                    activityIds.add(pilotActivityPlan.getPilotActivityId());
                }
            }
            List<PilotActivity> pilotActivityList = activityService.getByIdList(activityIds);
            log.info("pilot activity list {}", pilotActivityList);
            for (PilotActivity pilotActivity : pilotActivityList) {
                // Only active activities that belong to the triggering pilot are processed, so a
                // plan on the tracking id held by another pilot's activity is skipped.
                if (pilotActivity.getIsActive() && pilotActivity.getPilotId().equals(triggersDto.getPilotId())) {
                    // Each activity gets the plan keyed by its own id and the event's timestamp,
                    // not the current time.
                    parseGpsTriggers(pilotActivity, activityPlanMap.get(pilotActivity.getId()),
                            triggersDto.getNodeEventType(), enableVehicleTriggers, HistoryTriggerSource.PSE,
                            triggersDto.getNodeId(), triggersDto.getNodeType(),
                            triggersDto.getVehicleNodeTrackingId(), triggersDto.getEventTimestamp());
                }
            }
        }
    }

    private boolean isVehicleTriggerEnabled(NodeEventType eventType) {
        return (eventType == NodeEventType.NODE_OUT || eventType == NodeEventType.NODE_IN);
    }

    /**
     * Chooses the duty action from the event direction, the activity status and the plan's
     * position in the sequence, then records it with the given source and event time.
     */
    public void parseGpsTriggers(PilotActivity activity, PilotActivityPlan planAssociated, NodeEventType eventType, boolean enableTrigger,
            HistoryTriggerSource triggerSource, Long nodeId, NodeType nodeType, Long vehicleNodeTrackingId, DateTime eventTime) throws
            InvalidActionException {
        // Leaving a node only counts while the activity is still planned: sequence 0 is the first
        // node, so it starts the activity, while leaving sequence 2 records ACTIVITY_PLAN_LEFT.
        if (eventType == NodeEventType.NODE_OUT && enableTrigger && activity.getActivityStatus() == ActivityStatus.PLANNED) {
            PilotDutyActionType actionType =PilotDutyActionType.ACTIVITY_PLAN_LEFT;
            if (planAssociated.getNodeSequence() == 0) {
                actionType = PilotDutyActionType.ACTIVITY_START;
            }
            dutyActionService.updatePilotActionFromSystem(activity.getPilotDutyId(), activity.getId(),
                    vehicleNodeTrackingId, actionType, eventTime,
                    triggerSource, nodeId, nodeType, true,
                    Constants.SYSTEM_USER, "", "Processing GPS Trigger");
        } else if (eventType == NodeEventType.NODE_IN && enableTrigger
                && activity.getActivityStatus() == ActivityStatus.IN_PROGRESS) {
            PilotDutyActionType actionType = PilotDutyActionType.ACTIVITY_PLAN_REACHED;
            if (planAssociated.getNodeSequence().equals(planAssociated.getMaxSequence())) {
                actionType = PilotDutyActionType.ACTIVITY_END;
            }
            dutyActionService.updatePilotActionFromSystem(activity.getPilotDutyId(), activity.getId(),
                    vehicleNodeTrackingId, actionType, eventTime,
                    triggerSource, nodeId, nodeType, true, Constants.SYSTEM_USER, "",
                    "Processing GPS Trigger");
        }
        // Runs even when neither branch matched, so the pilot's pool entry is refreshed for every
        // activity passed in.
        pilotPoolCacheService.update(activity.getPilotId());
    }

}
