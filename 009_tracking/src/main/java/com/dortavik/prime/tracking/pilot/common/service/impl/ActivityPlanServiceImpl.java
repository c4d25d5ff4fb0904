/*
 * Manages pilot activity plans: each plan row links one pilot activity to one stop on its route,
 * with the node, its position (nodeSequence, 0 at the start up to maxSequence), a pilot role and,
 * when known, a vehicle node tracking id. Many methods are thin repository queries. The larger
 * ones join plans with activities, duties, users and the pilot and vehicle pool caches to report
 * which pilots leave from, or arrive at, a given tracking. Plans are created in one batch per
 * activity with consecutive sequences. deletePlans does not remove rows; it only marks them
 * inactive, and most lookups here read only active rows.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeEventType;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.ActivityPlanDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotFeedbackDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.DrivingPilotsInfo;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotLookupDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilotManagement.PilotTripDto;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.node.NodeStatus;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.PilotAllocationChangeLog;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityPlanRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAllocationChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripRelationService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.VehicleCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehiclePoolCacheService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring singleton whose only fields are injected collaborators, so calls share no per-request
 * state; every method works on its arguments and on what the repository and services return.
 */
@Slf4j
@Service
public class ActivityPlanServiceImpl implements ActivityPlanService {

    @Autowired
    PilotActivityPlanRepository pilotActivityPlanRepository;

    @Autowired
    ActivityService activityService;

    @Autowired
    UserService userService;

    @Autowired
    DutyService dutyService;

    @Autowired
    HubService hubService;

    @Autowired
    PrimeNodeService primeNodeService;

    @Autowired
    PilotPoolCacheService pilotPoolCacheService;

    @Autowired
    PilotAllocationChangeLogService pilotAllocationChangeLogService;

    @Autowired
    PilotRestService pilotRestService;

    @Autowired
    private VehiclePoolCacheService vehiclePoolCacheService;

    @Autowired
    private PilotTripRelationService pilotTripRelationService;

    /**
     * Active plans of one activity in route order, so index 0 is its start stop when that plan is
     * still active.
     */
    @Override
    public List<PilotActivityPlan> findAllActivePlanByPilotActivityId(Long activityId) {
        return pilotActivityPlanRepository.findByPilotActivityIdAndIsActiveOrderByNodeSequence(activityId, true);
    }

    /**
     * Active plans for several activities in one query; the result is not sorted here.
     */
    @Override
    public List<PilotActivityPlan> findAllActivePlanByPilotActivityIdIn(List<Long> activityIds) {
        return pilotActivityPlanRepository.findByPilotActivityIdInAndIsActiveIsTrue(activityIds);
    }

    /**
     * Every active plan that references the given tracking, from any activity, in node-sequence
     * order.
     */
    @Override
    public List<PilotActivityPlan> findAllActivePlanByVnt(Long vehicleNodeTrackingId) {
        return pilotActivityPlanRepository.findByVehicleNodeTrackingIdAndIsActiveIsTrueOrderByNodeSequence(vehicleNodeTrackingId);
    }

    /**
     * Unlike the other activity lookups, this includes inactive plans, so it returns the whole
     * plan history of the activity in sequence order.
     */
    @Override
    public List<PilotActivityPlan> findAllPlanByPilotActivityId(Long activityId) {
        return pilotActivityPlanRepository.findByPilotActivityIdOrderByNodeSequence(activityId);
    }

    /**
     * Active plans in reverse route order, so the first element is the activity's last active
     * stop.
     */
    @Override
    public List<PilotActivityPlan> findAllByPilotActivityIdOrderByNodeSequenceDesc(Long activityId) {
        return pilotActivityPlanRepository.findByPilotActivityIdAndIsActiveTrueOrderByNodeSequenceDesc(activityId);
    }

    /**
     * An outgoing plan is an active plan at one of the trackings that is not the last active plan
     * of its own activity, i.e. the pilot still continues from that stop. Example: an activity
     * with active plans at trackings A, B and C (sequences 0 to 2) is outgoing for A and B but not
     * for C. An activity with a single active plan counts as outgoing.
     */
    private List<PilotActivityPlan> getOutgoingPlansForTrackingId(List<Long> vehicleNodeTrackingId) {
        List<PilotActivityPlan> retList = new ArrayList<>();
        // Null or empty input returns an empty, mutable list and skips the repository.
        if (vehicleNodeTrackingId == null || vehicleNodeTrackingId.isEmpty()) {
            return retList;
        }
        // Plans may repeat an activity id when that activity has plans on several of the requested
        // trackings; the grouping below handles duplicates naturally.
        List<PilotActivityPlan> plans = pilotActivityPlanRepository
                .findByVehicleNodeTrackingIdInAndIsActiveIsTrue(vehicleNodeTrackingId);
        if (plans == null || plans.isEmpty()) {
            return retList;
        } else {
            List<Long> activityIds = plans.stream().map(x -> x.getPilotActivityId()).collect(
                    Collectors.toList());
            // Loads each activity's complete active plan list, not only the plans on the requested
            // trackings, so the last stop can be found.
            Map<Long, List<PilotActivityPlan>> activityIdToAllPlansMap = getActivityIdToPlanMap(activityIds, false);

            // A plan whose activity has no active plans in the second read (for example, one
            // deactivated in between) is dropped.
            for (PilotActivityPlan tPlan : plans) {
                List<PilotActivityPlan> activityPlans = activityIdToAllPlansMap.get(tPlan.getPilotActivityId());
                if (activityPlans == null || activityPlans.isEmpty()) {
                    continue;
                }
                // Sorting uses the plans' natural ordering and changes the list inside the local
                // map in place; the last element is then taken as the activity's final stop.
                Collections.sort(activityPlans);
                if (activityPlans.size() == 1) {
                    retList.add(tPlan);
                } else {
                    // Compared by plan id rather than by tracking id, so only this exact plan row
                    // is excluded when it is the final one.
                    if (!activityPlans.get(activityPlans.size() - 1).getId().equals(tPlan.getId())) {
                        retList.add(tPlan);
                    }
                }
            }
            return retList;
        }
    }

    /**
     * Returns null, not an empty list, when the input is null, empty, holds only nulls, or no
     * outgoing plans exist; callers must check for null.
     */
    @Override
    public List<PilotLookupDto> lookupOutgoingPilots(List<Long> vehicleNodeTrackingId) {
        if (CollectionUtils.isEmpty(vehicleNodeTrackingId)) {
            return null;
        }
        // Null ids are removed before querying so they never reach the IN query; if only nulls
        // remain, the null result follows.
        vehicleNodeTrackingId = vehicleNodeTrackingId.stream().filter(x -> x != null).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(vehicleNodeTrackingId)) {
            return null;
        }
        List<PilotActivityPlan> outgoingActivityPlans = getOutgoingPlansForTrackingId(vehicleNodeTrackingId);
        if (CollectionUtils.isEmpty(outgoingActivityPlans)) {
            return null;
        }

        List<Long> pilotActivityIdList = outgoingActivityPlans.stream().map(plan -> plan.getPilotActivityId())
                .collect(Collectors.toList());

        // Vehicle numbers are read from the activities; activities without a vehicle number are
        // skipped and simply add no double-driver information.
        List<PilotActivity> pilotActivities = activityService.getByIdList(pilotActivityIdList);
        List<String> vehicleNumbers = pilotActivities.stream().map(PilotActivity::getVehicleNumber)
                .filter(Objects::nonNull).collect(Collectors.toList());
        // The vehicle cache returns every ordered tracking of each vehicle, so the map below may
        // also hold tracking ids that were not asked for; they are ignored when building results.
        Map<String, VehicleCacheObject> vehicleCacheObjectMap = vehiclePoolCacheService.get(vehicleNumbers, true);
        // A tracking needs a double driver when its required pilot count is exactly 2. If the same
        // tracking id appears under more than one vehicle, the first value seen is kept instead of
        // throwing.
        Map<Long, Boolean> vntIdToDoubleDriverRequiredMap = vehicleCacheObjectMap.values().stream()
                .map(VehicleCacheObject::getOrderedTrackingsV2)
                .flatMap(java.util.Collection::stream)
                .collect(
                        Collectors.toMap(TrackingDto::getId, e -> e.getRequiredPilotCount() == 2, (first, second) -> first));

        // Groups pilot info by tracking id; each tracking with at least one outgoing plan that has
        // a tracking id gets an entry, possibly with an empty pilot list.
        Map<Long, List<BasicPilotInfoDTO>> associatedPilots = createPilotLookupDto(pilotActivities,
                outgoingActivityPlans);

        List<PilotLookupDto> retValue = new ArrayList<>();
        // Trackings absent from the vehicle data default to not requiring a double driver.
        associatedPilots.forEach((k, v) -> {
            PilotLookupDto pilotLookupDto = new PilotLookupDto(k, v);
            pilotLookupDto.setIsDoubleDriverRequired(vntIdToDoubleDriverRequiredMap.getOrDefault(k, false));
            retValue.add(pilotLookupDto);
        });

        return retValue;
    }

    /**
     * Builds, per tracking id, the pilots whose plans are in outgoingActivityPlans, each with
     * derived duty state, current node, driving flag, auto-allocation flag, next available time
     * and frozen flag. All supporting data is loaded in batch before the loop, so the loop makes
     * no repository calls except the rest-time and frozen checks. Node display names are filled in
     * a second pass with one batched lookup.
     */
    @Override
    public Map<Long, List<BasicPilotInfoDTO>> createPilotLookupDto(List<PilotActivity> pilotActivities,
            List<PilotActivityPlan> outgoingActivityPlans) {
        List<Long> pilotDutyIdList = pilotActivities.stream().map(activity -> activity.getPilotDutyId())
                .collect(Collectors.toList());
        // Duties are fetched by the ids the activities reference; a plan whose duty is missing
        // fails inside the loop and is logged, not thrown.
        List<PilotDuty> pilotDutyList = dutyService.getPilotDutiesById(pilotDutyIdList);

        List<Long> pilotUserIdList = pilotActivities.stream().map(activity -> activity.getPilotId())
                .collect(Collectors.toList());

        // Users are loaded even when inactive so a pilot deactivated after allocation still shows
        // details. toMap has no merge function, so duplicate user ids from the service would throw
        // IllegalStateException.
        Map<Long, User> pilotUserMap = userService.findByIdInIgnoreActiveFlag(pilotUserIdList).stream().collect(
                Collectors.toMap(x -> x.getId(), x -> x));
        // Cached live pilot states, keyed by pilot user id; pilots without a cache entry are
        // skipped in the loop below.
        Map<Long, PilotCacheObject> pilotStatesMap = pilotPoolCacheService.get(pilotUserIdList, true);

        Map<Long, PilotDuty> pilotDutyMap = pilotDutyList.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
        Map<Long, PilotActivity> pilotActivityMap = pilotActivities.stream()
                .collect(Collectors.toMap(x -> x.getId(), x -> x));

        // Per-duty activity lists and RESET change logs feed the rest-time calculation; a duty
        // without entries passes null for that argument.
        Map<Long, List<PilotActivity>> dutyIdToActivitiesMap = activityService.getDutyIdToActivityListMap(pilotDutyIdList);
        Map<Long, List<PilotAllocationChangeLog>> dutyIdToResetMap = pilotAllocationChangeLogService
                .getLogsForDutyIdInAndActionType(pilotDutyIdList, ActivityAction.RESET);

        // Shared between both passes: the first pass fills pilot lists per tracking, the second
        // sets display names on the NodeDto objects those lists hold.
        Map<Long, List<BasicPilotInfoDTO>> trackingIdToReturnDto = new HashMap<>();
        // Collects (nodeId, nodeType) of each pilot's current node so display strings can be
        // resolved in one call instead of one per pilot.
        List<Pair<Long, NodeType>> pairList = new ArrayList<>();
        // Each plan is processed in its own try block, so one bad row (missing activity, duty or
        // node) logs an error and the rest still produce results.
        outgoingActivityPlans.forEach(pap -> {
            try {
                // Plans without a tracking id have no key to group under and are dropped.
                if (null == pap.getVehicleNodeTrackingId()) {
                    return;
                }
                // The list for the tracking is registered before any lookup that may fail or
                // return early, which is why a tracking can appear with an empty pilot list.
                List<BasicPilotInfoDTO> pilotLookupDto = trackingIdToReturnDto.get(pap.getVehicleNodeTrackingId());
                if (null == pilotLookupDto) {
                    pilotLookupDto = new ArrayList<>();
                    trackingIdToReturnDto.put(pap.getVehicleNodeTrackingId(), pilotLookupDto);
                }
                // The activity map is built from the given activities, so a plan whose activity is
                // not in pilotActivities yields null here and a NullPointerException that the
                // catch logs.
                PilotActivity pa = pilotActivityMap.get(pap.getPilotActivityId());
                PilotDuty pd = pilotDutyMap.get(pa.getPilotDutyId());
                User pilotUser = pilotUserMap.get(pd.getPilotId());
                PilotCacheObject pilotStates = pilotStatesMap.get(pd.getPilotId());
                // Without a cached state there is no current node, so the pilot is left out rather
                // than shown with partial data.
                if (null == pilotStates) {
                    log.info("NULL PILOT STATE userId {}", pd.getPilotId());
                    return;
                }
                BasicPilotInfoDTO pilotInfoDto = new BasicPilotInfoDTO();
                pilotInfoDto.updateFromUser(pilotUser);
                pilotInfoDto.setPilotRole(pap.getPilotRole());
                // The waiting flag passed to the state derivation is true only when the cached
                // state is WAITING_AT_NODE or VEHICLE_ASSIGNED; the duty state, activity status
                // and duty confirmation supply the rest.
                pilotInfoDto.setCurrentState(
                        PilotDutyState.getPilotDerivedState(pd.getDutyState(),
                                pilotStates == null ?
                                        Boolean.FALSE : pilotStates.getPilotState().equals(PilotState.WAITING_AT_NODE) || pilotStates.getPilotState().equals(PilotState.VEHICLE_ASSIGNED),
                                pa.getActivityStatus(), pd.getIsConfirmed()));
                // A null current node makes the pair creation throw, which the catch block logs,
                // skipping this pilot.
                NodeDto currentNode = pilotStates.getCurrentNodeDto();
                pairList.add(Pair.of(currentNode.getNodeId(), currentNode.getNodeType()));
                pilotInfoDto.setCurrentNode(currentNode);
                pilotInfoDto.setDrivingPilot(pilotActivityMap.get(pap.getPilotActivityId()).getDrivingPilot());
                // Marked auto-allocated only when the activity's createdBy is exactly 1; a null
                // creator gives false.
                pilotInfoDto.setAutoAllocated(null != pilotActivityMap.get(pap.getPilotActivityId())
                        && null != pilotActivityMap.get(pap.getPilotActivityId()).getCreatedBy()
                        && pilotActivityMap.get(pap.getPilotActivityId()).getCreatedBy().equals(1L));
                // Next available time is computed from the duty's activities, its RESET logs and
                // the cached state, all loaded in batch earlier.
                pilotInfoDto.setNextAvailableTimeStamp(pilotRestService
                        .getAvailableTimeAtCurrentNode(dutyIdToActivitiesMap.get(pd.getId()), pd,
                                dutyIdToResetMap.get(pd.getId()), pilotStates));

                    // Frozen status is checked per activity here, so it costs one service call per
                    // plan.
                    pilotInfoDto.setIsFrozenPilot(activityService.isPilotActivityFrozen(pa,null));

                // Deduplicates by pilot id within a tracking: if a pilot has two outgoing plans on
                // the same tracking, only the first DTO is kept.
                boolean hasPilot = pilotLookupDto.stream()
                        .anyMatch(x -> x.getId().equals(pilotInfoDto.getId()));
                if (!hasPilot) {
                    pilotLookupDto.add(pilotInfoDto);
                }

            } catch (Exception e) {
                // The plan id is logged with the exception so the failing row can be traced;
                // processing continues with the next plan.
                log.error("pap error {}", pap.getId(), e);
            }
        });

        // Display strings come back keyed by the Pair's toString form, which is why the lookup
        // below rebuilds the same Pair and calls toString.
        Map<String, String> displayStringMap = primeNodeService.getDisplayStringMapFromTypeAndId(pairList);

        // Iterates plans rather than map keys, so a tracking with several plans gets its names set
        // more than once with the same values; pilots whose node has no display string get a null
        // display name.
        outgoingActivityPlans.forEach(pap -> {
            if (trackingIdToReturnDto.containsKey(pap.getVehicleNodeTrackingId())) {
                List<BasicPilotInfoDTO> pilotInfoDTOS = trackingIdToReturnDto.get(pap.getVehicleNodeTrackingId());
                pilotInfoDTOS.forEach(pilotInfoDTO -> {
                    NodeDto currentNode = pilotInfoDTO.getCurrentNode();
                    currentNode.setDisplayName(
                            displayStringMap.get(Pair.of(currentNode.getNodeId(), currentNode.getNodeType()).toString()));
                });
            }
        });

        return trackingIdToReturnDto;
    }

    /**
     * Groups the active plans on each tracking into trips: plans on the same tracking with the
     * same nodeSequence are treated as pilots travelling together. Example: on tracking 10,
     * activities 1 and 2 at sequence 0 and activity 3 at sequence 2 give two PilotTripDto, one
     * listing pilots of 1 and 2 with activity 1's route, one with pilot 3 and activity 3's route.
     */
    @Override
    public Map<Long, List<PilotTripDto>> getPilotTripDto(List<Long> vehicleNodeTrackingIdList) {
        List<PilotActivityPlan> activityPlanList = getActivityPlansForTrackingIdIn(vehicleNodeTrackingIdList);
        Map<Long, List<PilotTripDto>> tripDtoMap = new HashMap<>();
        Map<Long, List<Integer>> trackingIdNodeSequenceMap = new HashMap<>();
        Map<Long, List<PilotActivityPlan>> trackingIdActivityPlanListMap = new HashMap<>();

        // The user map is requested with a null id list and is then looked up by each activity's
        // pilot id.
        Map<Long, User> userMap = userService.getUserMap(null);
        Set<Long> activityIds = new HashSet<>();

        // Builds two per-tracking maps in one pass: the distinct node sequences in first-seen
        // order, and all plans on that tracking.
        for (PilotActivityPlan plan : activityPlanList) {
            activityIds.add(plan.getPilotActivityId());

            List<Integer> nodeSequences = trackingIdNodeSequenceMap.get(plan.getVehicleNodeTrackingId());
            List<PilotActivityPlan> planList = trackingIdActivityPlanListMap.get(plan.getVehicleNodeTrackingId());
            // CollectionUtils.isEmpty also treats a missing key as empty, so a new list is created
            // the first time a tracking is seen and the same list is reused afterwards.
            if (CollectionUtils.isEmpty(nodeSequences)) {
                nodeSequences = new ArrayList<>();
            }
            if (CollectionUtils.isEmpty(planList)) {
                planList = new ArrayList<>();
            }
            // Keeps sequences distinct so each group produces exactly one trip entry.
            if (!nodeSequences.contains(plan.getNodeSequence())) {
                nodeSequences.add(plan.getNodeSequence());
            }
            trackingIdNodeSequenceMap.put(plan.getVehicleNodeTrackingId(), nodeSequences);
            planList.add(plan);
            trackingIdActivityPlanListMap.put(plan.getVehicleNodeTrackingId(), planList);
        }

        // Activities and their full active plan lists are loaded once for every activity seen, to
        // supply pilot info and route details.
        List<PilotActivity> activityList = activityService.getByIdList(new ArrayList<>(activityIds));
        // Active plans in sequence order, so index 0 below is the activity's start plan, whose
        // role is reported for the pilot.
        Map<Long, List<PilotActivityPlan>> activityIdToPlanListMap = getActivityIdToPlanMap(new ArrayList<>(activityIds),
                false);
        Map<Long, PilotActivity> activityMap = activityList.stream()
                .collect(Collectors.toMap(x -> x.getId(), x -> x));

        // Outer order follows HashMap iteration over trackings; inner order follows the order in
        // which sequences were first met.
        for (Map.Entry<Long, List<Integer>> entry : trackingIdNodeSequenceMap.entrySet()) {
            for (Integer nodeSequence : entry.getValue()) {
                List<PilotActivityPlan> plans = trackingIdActivityPlanListMap.get(entry.getKey());
                // Collects the plans at this tracking and sequence; their activities form the
                // co-pilot group of one trip.
                List<PilotActivityPlan> planWithSameNodeSequence = new ArrayList<>();
                plans.forEach(pilotActivityPlan -> {
                    if (pilotActivityPlan.getNodeSequence().equals(nodeSequence)) {
                        planWithSameNodeSequence.add(pilotActivityPlan);
                    }
                });

                // The group always has at least one member, because each sequence came from a plan
                // on this tracking, so get(0) below is defined.
                List<Long> coPilotActivityIds = planWithSameNodeSequence.stream()
                        .map(pilotActivityPlan -> pilotActivityPlan.getPilotActivityId())
                        .collect(Collectors.toList());

                List<BasicPilotInfoDTO> pilotList = new ArrayList<>();
                for (Long activityId : coPilotActivityIds) {
                    PilotActivity activity = activityMap.get(activityId);
                    // A pilot missing from the user map is passed as null to the DTO constructor;
                    // an activity that is missing or has no active plans makes this line throw.
                    BasicPilotInfoDTO infoDTO = new BasicPilotInfoDTO(userMap.get(activity.getPilotId()),
                            activityIdToPlanListMap.get(activityId).get(0).getPilotRole(), activity.getDrivingPilot());
                    pilotList.add(infoDTO);
                }

                // Reuses the tracking's trip list across sequences so all groups accumulate under
                // one key.
                List<PilotTripDto> tripDtos = tripDtoMap.get(entry.getKey());
                if (CollectionUtils.isEmpty(tripDtos)) {
                    tripDtos = new ArrayList<>();
                }
                PilotTripDto tmpPilotTripDto = new PilotTripDto();
                tmpPilotTripDto.setPilotList(pilotList);
                // The route shown for the trip is taken from the first co-pilot's activity only.
                // PITSTOP nodes are labelled with the hub code from hubService, one lookup per
                // stop; every other node shows its node type name.
                tmpPilotTripDto.setActivityPlanList(activityIdToPlanListMap.get(coPilotActivityIds.get(0)).stream()
                        .map(activityPlan -> new ActivityPlanDto(activityPlan,
                                activityPlan.getNodeType().equals(NodeType.PITSTOP) ?
                                        hubService.findByHubId(activityPlan.getNodeId()).getCode() :
                                        activityPlan.getNodeType().name()))
                        .collect(Collectors.toList()));
                tripDtos.add(tmpPilotTripDto);
                tripDtoMap.put(entry.getKey(), tripDtos);
            }
        }

        return tripDtoMap;
    }

    /**
     * Sequence 0 is each activity's start, so these are the active plans of activities that begin
     * at this tracking.
     */
    @Override
    public List<PilotActivityPlan> getActivityPlansForTrackingIdAndStopSeq0(Long vehicleNodeTrackingId) {
        List<PilotActivityPlan> plans = pilotActivityPlanRepository
                .findByVehicleNodeTrackingIdInAndNodeSequenceAndIsActiveIsTrue(Collections.singletonList(vehicleNodeTrackingId), 0);
        return plans;
    }

    /**
     * Batch form of the start-plan lookup for several trackings in one query.
     */
    @Override
    public List<PilotActivityPlan> getActivityPlansForTrackingIdListAndStopSeq0(List<Long> vehicleNodeTrackingIds) {
        List<PilotActivityPlan> plans = pilotActivityPlanRepository
                .findByVehicleNodeTrackingIdInAndNodeSequenceAndIsActiveIsTrue(vehicleNodeTrackingIds, 0);
        return plans;
    }

    /**
     * Plans at the last stop of their activity on the given trackings, i.e. activities ending
     * there; empty input returns an empty list without querying.
     */
    @Override
    public List<PilotActivityPlan> getActivityPlansForTrackingIdAndSeqIsMaxSeq(List<Long> vehicleNodeTrackingIds) {
        if (CollectionUtils.isEmpty(vehicleNodeTrackingIds)) {
            return new ArrayList<>();
        }
        List<PilotActivityPlan> plans = pilotActivityPlanRepository
                .findByVehicleNodeTrackingIdAndNodeSequenceIsMaxSeqAndIsActiveIsTrue(vehicleNodeTrackingIds);
        return plans;
    }

    /**
     * Active plans on the given trackings except those at nodeSeq; with 0 this gives every plan
     * that is not an activity's start, meaning pilots arriving at or passing through the tracking.
     */
    @Override
    public List<PilotActivityPlan> getActivityPlansForTrackingsAndSeqNotEqualTo(List<Long> vntIds, Integer nodeSeq) {
        if (CollectionUtils.isEmpty(vntIds)) {
            return new ArrayList<>();
        }
        return pilotActivityPlanRepository
                .findByVehicleNodeTrackingIdInAndIsActiveTrueAndNodeSequenceNot(vntIds, nodeSeq);
    }

    /**
     * ignoreActiveCheck false returns only active plans, each list in node-sequence order; true
     * returns all plans in repository order. groupingBy keeps the query order inside each list. A
     * null flag throws NullPointerException on unboxing.
     */
    @Override
    public Map<Long, List<PilotActivityPlan>> getActivityIdToPlanMap(Collection<Long> pilotActivityIds,
            Boolean ignoreActiveCheck) {
        List<PilotActivityPlan> plans = null;
        if (!ignoreActiveCheck) {
            plans = pilotActivityPlanRepository.findByPilotActivityIdInAndIsActiveIsTrueOrderByNodeSequence(pilotActivityIds);
        } else {
            plans = pilotActivityPlanRepository
                    .findByPilotActivityIdIn(pilotActivityIds);
        }

        // Activities without matching plans are simply absent from the map rather than mapped to
        // empty lists.
        return plans.stream().collect(Collectors.groupingBy(PilotActivityPlan::getPilotActivityId));
    }

    /**
     * Null or empty input returns an empty map without touching the repository; otherwise it
     * delegates with the active-only check.
     */
    @Override
    public Map<Long, List<PilotActivityPlan>> getActivityIdToPlanMapByActivities(
            Collection<PilotActivity> pilotActivities) {
        if (pilotActivities == null || pilotActivities.isEmpty()) {
            return new HashMap<>();
        }
        List<Long> activityIdList = pilotActivities.stream().map(x -> x.getId()).collect(Collectors.toList());
        return getActivityIdToPlanMap(activityIdList, false);
    }

    /**
     * Uses each activity's start plan (sequence 0). Collectors.toMap has no merge function, so two
     * active start plans for one activity throw IllegalStateException.
     */
    @Override
    public Map<Long, PilotActivityPlan> getActivityIdToStartPlanMap(List<Long> activityIdList) {
        List<PilotActivityPlan> plans = getStartTrackingIdsForActivityIds(activityIdList);
        return plans.stream().collect(Collectors.toMap(x -> x.getPilotActivityId(), x -> x));
    }

    /**
     * Same start plans as above, reduced to the role; the same duplicate-key rule applies, and a
     * plan with a null role makes toMap throw NullPointerException.
     */
    @Override
    public Map<Long, PilotRole> getActivityIdToPilotRoleMap(List<Long> activityIdList) {
        List<PilotActivityPlan> plans = getStartTrackingIdsForActivityIds(activityIdList);
        return plans.stream().collect(Collectors.toMap(x -> x.getPilotActivityId(), x -> x.getPilotRole()));
    }

    /**
     * Soft delete: each still-active plan is marked inactive and stamped with the responsible user
     * and current time, then saved one row at a time. Plans already inactive are left untouched,
     * so repeated calls do not change their audit fields.
     */
    @Override
    public void deletePlans(List<PilotActivityPlan> plansToDelete, Long userIdResponsibleForChange) {
        for (PilotActivityPlan pap : plansToDelete) {
            if (pap.getIsActive()) {
                pap.setIsActive(false);
                pap.setLastUpdatedBy(userIdResponsibleForChange);
                pap.setLastUpdatedTimestamp(DateTime.now());
                pilotActivityPlanRepository.save(pap);
            }
        }
    }

    /**
     * Saves a single plan as given, after logging its contents.
     */
    @Override
    public void updatePlans(PilotActivityPlan plansToUpdate) {
        log.info("updating plan for {} ", plansToUpdate.toString());
        pilotActivityPlanRepository.save(plansToUpdate);
    }

    /**
     * Saves the given plans in one batch with no checks.
     */
    @Override
    public void updatePlans(List<PilotActivityPlan> plansToUpdate) {
        pilotActivityPlanRepository.saveAll(plansToUpdate);
    }

    /**
     * NODE_IN and NODE_OUT each use their own repository query; any other event type, including
     * null, gets every active plan on the tracking in sequence order.
     */
    @Override
    public List<PilotActivityPlan> getActivityPlansForTrackingIdBasedOnNodeEvent(Long vehicleNodeTrackingId,
            NodeEventType nodeEventType) {
        if (nodeEventType == NodeEventType.NODE_IN) {
            return pilotActivityPlanRepository
                    .findByVehicleNodeTrackingIdAndNodeSequenceNotAndIsActiveIsTrueOrderByNodeSequence(vehicleNodeTrackingId);
        } else if (nodeEventType == NodeEventType.NODE_OUT) {
            return pilotActivityPlanRepository
                    .findByVehicleNodeTrackingIdAndNodeSequenceNotMaxSequenceAndIsActiveIsTrueOrderByNodeSequence(
                            vehicleNodeTrackingId);
        }
        return pilotActivityPlanRepository.findByVehicleNodeTrackingIdAndIsActiveIsTrueOrderByNodeSequence(vehicleNodeTrackingId);
    }

    @Override
    public List<PilotActivityPlan> getActivityPlansForTrackingIdAndNodeSequenceNotMaxSequence(Long vehicleNodeTrackingId) {
        return pilotActivityPlanRepository
                .findByVehicleNodeTrackingIdAndNodeSequenceNotMaxSequenceAndIsActiveIsTrueOrderByNodeSequence(vehicleNodeTrackingId);
    }

    /**
     * At most one active plan is returned for an activity on a tracking; if several exist, the
     * repository's top-1 rule decides which.
     */
    @Override
    public PilotActivityPlan getActivityPlanByActivityIdAndTrackingId(Long activityId, Long vehicleNodeTrackingId) {
        return pilotActivityPlanRepository
                .findTopByPilotActivityIdAndVehicleNodeTrackingIdAndIsActiveIsTrue(activityId, vehicleNodeTrackingId);
    }

    /**
     * Plain active-plan lookup for several trackings; the debug message is built by string
     * concatenation even when debug logging is off.
     */
    @Override
    public List<PilotActivityPlan> getActivityPlansForTrackingIdIn(Collection<Long> vehicleNodeTrackingIdList) {
        log.debug("Looking up activity plans for vehicle node tracking ids: " + vehicleNodeTrackingIdList);
        return pilotActivityPlanRepository
                .findByVehicleNodeTrackingIdInAndIsActiveIsTrue(vehicleNodeTrackingIdList);
    }

    /**
     * Returns the saved entities from saveAll, which callers should use in place of the inputs.
     */
    @Override
    public List<PilotActivityPlan> save(List<PilotActivityPlan> activityPlanList) {
        return pilotActivityPlanRepository.saveAll(activityPlanList);
    }

    /**
     * A null tracking id returns an empty list instead of querying.
     */
    @Override
    public List<PilotActivityPlan> getActivityPlanByTrackingIdAndNodeSequence(Long vehicleNodeTrackingId,
            Integer nodeSequence) {
        if (null == vehicleNodeTrackingId) {
            return new ArrayList<>();
        }
        return pilotActivityPlanRepository.
                findByVehicleNodeTrackingIdAndIsActiveIsTrueAndNodeSequence(vehicleNodeTrackingId, nodeSequence);
    }

    /**
     * Start plans (sequence 0) for the given activities; empty input returns an empty list and
     * skips the query.
     */
    @Override
    public List<PilotActivityPlan> getStartTrackingIdsForActivityIds(List<Long> activityIds) {
        if (CollectionUtils.isEmpty(activityIds)) {
            return new ArrayList<>();
        }
        return pilotActivityPlanRepository
                .findByPilotActivityIdInAndNodeSequenceIsZeroAndIsActiveIsTrue(activityIds);
    }

    /**
     * Plans at the max sequence, i.e. the final stop of each activity; no empty-input guard here.
     */
    @Override
    public List<PilotActivityPlan> getEndTrackingIdsForActivityIds(List<Long> activityIds) {
        return pilotActivityPlanRepository.findByPilotActivityIdInAndNodeSequenceIsMaxSeqAndIsActiveIsTrue(activityIds);
    }

    /**
     * Unlike the other queries this one looks at inactive plans at the last stop of activities
     * that are still in progress.
     */
    @Override
    public List<PilotActivityPlan> getActivityPlansForTrackingIdAndInProgressActivitiesAndSeqIsMaxSeqAndIsActiveIsFalse(
            List<Long> trackingIds) {
        return pilotActivityPlanRepository
                .findActivityPlansForTrackingIdAndInProgressActivitiesAndSeqIsMaxSeqAndIsActiveIsFalse(trackingIds);
    }

    /**
     * Includes inactive plans, since the caller passes activities already deleted; the result is
     * in sequence order per query.
     */
    @Override
    public List<Long> getNodeTrackingIdsForActivityIds(List<Long> activityIdsDeleted) {
        List<PilotActivityPlan> activityPlanList = pilotActivityPlanRepository
                .findByPilotActivityIdInOrderByNodeSequence(activityIdsDeleted);
        if (CollectionUtils.isEmpty(activityPlanList)) {
            return new ArrayList<>();
        }
        // The list can hold duplicates and nulls, because node-based plans are created without a
        // tracking id.
        return activityPlanList.stream().map(x -> x.getVehicleNodeTrackingId()).collect(Collectors.toList());
    }

    /**
     * Single-tracking form: only plans at the activity's last stop count, so it returns pilots
     * whose activity ends at this tracking.
     */
    @Override
    public List<Long> getIncomingPilots(Long vehicleNodeTrackingId) {
        if (vehicleNodeTrackingId == null) {
            return new ArrayList<>();
        }
        // The single id is wrapped in a list because the repository query accepts a list.
        List<PilotActivityPlan> plans = getActivityPlansForTrackingIdAndSeqIsMaxSeq(
                Arrays.asList(new Long[]{vehicleNodeTrackingId}));
        if (CollectionUtils.isEmpty(plans)) {
            return new ArrayList<>();
        }

        List<PilotActivity> activities = activityService.getActivitiesForPlans(plans);
        if (CollectionUtils.isEmpty(activities)) {
            return new ArrayList<>();
        }

        return activities.stream().map(x -> x.getPilotId()).collect(Collectors.toList());
    }

    /**
     * Multi-tracking form uses a wider rule than the single-id version: any plan not at sequence 0
     * counts, so pilots passing through a tracking are included too. Trackings without such pilots
     * are absent from the result.
     */
    @Override
    public Map<Long, List<Long>> getIncomingPilots(List<Long> vntIds) {
        if (CollectionUtils.isEmpty(vntIds)) {
            return new HashMap<>();
        }

        // Sequence 0 is excluded because a pilot starting at a tracking is leaving from it, not
        // arriving.
        List<PilotActivityPlan> plans = getActivityPlansForTrackingsAndSeqNotEqualTo(vntIds, 0);
        if (CollectionUtils.isEmpty(plans)) {
            return new HashMap<>();
        }

        List<PilotActivity> activities = activityService.getActivitiesForPlans(plans);
        if (CollectionUtils.isEmpty(activities)) {
            return new HashMap<>();
        }

        Map<Long, List<PilotActivityPlan>> planMap = plans.stream().collect(
                Collectors.groupingBy(x -> x.getVehicleNodeTrackingId()));
        Map<Long, PilotActivity> activityMap = activities.stream()
                .collect(Collectors.toMap(x -> x.getId(), x -> x));

        Map<Long, List<Long>> retMap = new HashMap<>();

        // The result follows the input ids: if an id appears twice, its pilots are appended twice,
        // since the existing list is reused.
        vntIds.forEach(x -> {
            List<PilotActivityPlan> planList = planMap.get(x);
            if (CollectionUtils.isEmpty(planList)) {
                return;
            } else {
                for (PilotActivityPlan plan : planList) {
                    PilotActivity activity = activityMap.get(plan.getPilotActivityId());
                    if (null == activity) {
                        continue;
                    }
                    // A new list is created the first time a tracking gets a pilot; later pilots
                    // are appended to the same list.
                    List<Long> pilotList = retMap.get(x);
                    if (CollectionUtils.isEmpty(pilotList)) {
                        pilotList = new ArrayList<>();
                    }
                    pilotList.add(activity.getPilotId());
                    retMap.put(x, pilotList);
                }
            }
        });

        return retMap;
    }

    /**
     * Converts the pilot ids from getIncomingPilots into basic info DTOs, one service call per
     * tracking; trackings with no incoming pilots are absent.
     */
    @Override
   public Map<Long, List<BasicPilotInfoDTO>> getIncomingPilotsBasicInfo(List<Long> vntIds) {
        Map<Long, List<BasicPilotInfoDTO>> result = new HashMap<>();
        getIncomingPilots(vntIds).forEach((vntId, pilotIds) -> {
            result.put(vntId, pilotTripRelationService.getBasicPilotInfoDtos(pilotIds));
        });
        return result;
    }

    /**
     * Returns, per tracking, users of the pilots whose outgoing plans are on it. With
     * onlyDrivingPilots, only activities whose drivingPilot is exactly TRUE count, so null is
     * treated as false. A tracking that has outgoing plans but no matching users maps to an empty
     * list; trackings with no outgoing plans are absent.
     */
    @Override
    public Map<Long, List<UserDto>> getOutGoingPilots(List<Long> vntIdList, boolean onlyDrivingPilots) {

        Map<Long, List<UserDto>> retVal = new HashMap<>();
        log.info("Getting pilot details for {} pilots", vntIdList.toString());
        // The outgoing rule excludes plans at their activity's final stop, so pilots ending their
        // activity at the tracking are not reported.
        List<PilotActivityPlan> plans = getOutgoingPlansForTrackingId(vntIdList);
        log.info("Pilot plans received {}", plans.size());
        List<Long> activityIds = plans.stream().map(x -> x.getPilotActivityId()).collect(Collectors.toList());
        List<PilotActivity> activityList = activityService.getByIdList(activityIds);
        log.info("Pilot Activity received {}", activityList.stream().map(x -> x.getId()).collect(
                Collectors.toList()));
        Map<Long, PilotActivity> activityIdToActivityMap = activityList.stream()
                .collect(Collectors.toMap(x -> x.getId(), x -> x));
        Map<Long, User> userMap = userService
                .getUserMap(activityList.stream().map(x -> x.getPilotId()).collect(Collectors.toList()));
        Map<Long, List<PilotActivityPlan>> trackingIdPlanListMap = plans.stream()
                .collect(Collectors.groupingBy(x -> x.getVehicleNodeTrackingId()));
        log.debug("Users received {}", userMap.keySet().toString());
        // Grouping by tracking id gives one entry per tracking that had at least one outgoing
        // plan.
        trackingIdPlanListMap.forEach((x, y) -> {
            List<UserDto> pilotList = new ArrayList<>();
            y.forEach(z -> {
                                                Long activityId = z.getPilotActivityId();
                                                if (null != activityId
                                                        && activityIdToActivityMap.containsKey(activityId)
                                                        && userMap.containsKey(activityIdToActivityMap.get(activityId).getPilotId())) {
                                                        // Plans with no activity id, an activity not found,
                                                        // or a pilot not in the user map are skipped
                                                        // silently.
                                                        if (onlyDrivingPilots) {
                                                                if (Boolean.TRUE.equals(activityIdToActivityMap.get(activityId).getDrivingPilot())) {
                                                                        pilotList.add(new UserDto(userMap
                                                                                .get(activityIdToActivityMap.get(z.getPilotActivityId()).getPilotId())));
                                                                }
                                                        }else{
                                                                pilotList.add(new UserDto(userMap
                                                                        .get(activityIdToActivityMap.get(z.getPilotActivityId()).getPilotId())));
                                                        }
                                                }

                                        } );
                        // The list is stored even when empty, so callers can tell a tracking with
                        // plans but no eligible pilot from one without outgoing plans.
                        retVal.put(x, pilotList);
                    });

        log.info("Total outgoing pilots {}", retVal.size());
        return retVal;
    }

    /**
     * The active plan with the highest sequence, i.e. the activity's last active stop; ties are
     * resolved by the repository's top-1 rule.
     */
    @Override
    public PilotActivityPlan getMaxSequencePlanForActivityId(Long activityId) {
        return pilotActivityPlanRepository
                .findTopByPilotActivityIdAndIsActiveIsTrueOrderByNodeSequenceDesc(activityId);
    }

    /**
     * Maps each activity to its active plan at the given sequence; activities without one are
     * absent.
     */
    @Override
    public Map<Long, PilotActivityPlan> getActivityIdToPlanAndSeq(List<Long> activityIds, Integer sequence) {
        return pilotActivityPlanRepository.findByPilotActivityIdInAndIsActiveIsTrueAndNodeSequence(activityIds, sequence)
                .stream()
                .collect(Collectors.toMap(PilotActivityPlan::getPilotActivityId, Function.identity(), (p1, p2) -> {
                    log.warn("2 plans with same sequence exists for seq {}", sequence);
                    return p1;
                }));

    }

    /**
     * Groups active plans by activity; unlike getActivityIdToPlanMap the lists are in repository
     * order, not sorted by sequence.
     */
    @Override
    public Map<Long, List<PilotActivityPlan>> activityPlansWithGivenActivityIds(List<Long> activityIds) {
        List<PilotActivityPlan> pilotActivityPlans = pilotActivityPlanRepository
                .findByIsActiveTrueAndPilotActivityIdIn(activityIds);
        return pilotActivityPlans.stream().collect(Collectors.groupingBy(PilotActivityPlan::getPilotActivityId));
    }

    /**
     * Empty input returns an empty list before querying, so the repository never receives an empty
     * IN list.
     */
    @Override
    public List<PilotActivityPlan> getMaxSequencePlansForActivityIdIn(List<Long> activityIds) {
        if (CollectionUtils.isEmpty(activityIds)) {
            return new ArrayList<>();
        }
        return pilotActivityPlanRepository.getMaxSequencePlanForActivityIdIn(activityIds);
    }

    /**
     * Builds one feedback row per arriving plan (any plan not at sequence 0) on the given
     * trackings, with the activity's start and end node display names and the pilot's name,
     * employee code and contact. Rows are returned in input tracking order, and a duplicated input
     * id produces duplicate rows.
     */
    @Override
    public List<PilotFeedbackDto> getPilotInfoForFeedbackByVntIds(List<Long> vntIds) {
        List<PilotFeedbackDto> result = new ArrayList<>();

        if (CollectionUtils.isEmpty(vntIds)) {
            return new ArrayList<>();
        }

        // Start plans are excluded so only pilots who reached the tracking are offered for
        // feedback.
        List<PilotActivityPlan> plans = getActivityPlansForTrackingsAndSeqNotEqualTo(vntIds, 0);
        if (CollectionUtils.isEmpty(plans)) {
            return new ArrayList<>();
        }

        List<PilotActivity> activities = activityService.getActivitiesForPlans(plans);
        if (CollectionUtils.isEmpty(activities)) {
            return new ArrayList<>();
        }

        Map<Long, List<PilotActivityPlan>> planMap = plans.stream().collect(
                Collectors.groupingBy(x -> x.getVehicleNodeTrackingId()));
        Map<Long, PilotActivity> activityMap = activities.stream()
                .collect(Collectors.toMap(x -> x.getId(), x -> x));

        vntIds.forEach(x -> {
            List<PilotActivityPlan> planList = planMap.get(x);
            if (CollectionUtils.isEmpty(planList)) {
                return;
            } else {
                for (PilotActivityPlan plan : planList) {
                    PilotActivity activity = activityMap.get(plan.getPilotActivityId());
                    if (null == activity) {
                        continue;
                    }

                    // Each row also records its tracking id, so rows from several trackings can be
                    // told apart in the flat list.
                    PilotFeedbackDto dto1 = new PilotFeedbackDto();
                    dto1.setPilotid(activity.getPilotId());
                    // Start and end display strings are fetched per row, two service calls each,
                    // not in batch.
                    dto1.setStartPs(primeNodeService
                            .getDisplayStringFromTypeAndId(activity.getStartNodeType(), activity.getStartNodeId()));
                    dto1.setVntId(plan.getVehicleNodeTrackingId());
                    dto1.setEndPs(primeNodeService
                            .getDisplayStringFromTypeAndId(activity.getEndNodeType(), activity.getEndNodeId()));
                    result.add(dto1);
                }
            }
        });

        // Users are fetched in one call, including inactive ones, after all rows exist.
        Map<Long, User> userMap = userService
                .getUserMapIgnoreIsActive(result.stream().map(x -> x.getPilotid()).collect(Collectors.toList()));

        // Pilots not found in the user map keep null name, code and contact instead of dropping
        // the row.
        for (PilotFeedbackDto dto : result) {
            if (userMap.containsKey(dto.getPilotid())) {
                dto.setPilotName(userMap.get(dto.getPilotid()).getFirstName());
                dto.setPilotCode(userMap.get(dto.getPilotid()).getEmpCode());
                dto.setPilotContact(userMap.get(dto.getPilotid()).getContactNo());
            }
        }

        return result;
    }

    /**
     * Creates one plan per tracking, in list order, linked to the tracking and its node, all
     * starting as NOT_REACHED with the given role. Sequences run from 0, and every plan stores the
     * last index as maxSequence.
     */
    @Override
    public List<PilotActivityPlan> createPlansForActivityIdAndVnt(Long activityId, PilotRole pilotRole,
            List<TrackingDto> trackings) {
        List<PilotActivityPlan> plans = new ArrayList<>();
        // Example: three trackings give sequences 0, 1, 2 with maxSequence 2. An empty list gives
        // maxSequence -1 and saves nothing.
        int maxSequence = trackings.size() - 1;
        int currentSequence = 0;
        for (TrackingDto trackingDto : trackings) {
            plans.add(putPlanFromVntAndActivityId(activityId, trackingDto, currentSequence, maxSequence,
                    pilotRole));
            currentSequence++;
        }
        return save(plans);
    }

    /**
     * Node id and type come from the tracking's NodeDto, so a tracking without one makes this
     * throw before anything is saved.
     */
    private PilotActivityPlan putPlanFromVntAndActivityId(Long activityId, TrackingDto vnt,
            Integer sequence, Integer maxSequence, PilotRole pilotRole) {
        return PilotActivityPlan.builder()
                .pilotActivityId(activityId)
                .nodeId(vnt.getNodeDto().getNodeId())
                .nodeType(vnt.getNodeDto().getNodeType())
                .nodeSequence(sequence)
                .maxSequence(maxSequence)
                .nodeStatus(NodeStatus.NOT_REACHED)
                .vehicleNodeTrackingId(vnt.getId())
                .pilotRole(pilotRole)
                .build();
    }

    /**
     * Same numbering as the tracking-based version, but the plans get no tracking id; such plans
     * are skipped by lookups that group by tracking id.
     */
    @Override
    public List<PilotActivityPlan> createPlansForActivityIdAndNodes(Long activityId, PilotRole pilotRole,
            List<NodeDto> nodes) {
        List<PilotActivityPlan> plans = new ArrayList<>();
        int maxSequence = nodes.size() - 1;
        int currentSequence = 0;
        for (NodeDto nodeDto : nodes) {
            plans.add(buildPlanFromNodeAndActivityId(activityId, nodeDto, currentSequence, maxSequence,
                    pilotRole));
            currentSequence++;
        }
        return save(plans);
    }

    /**
     * Like the tracking-based builder minus vehicleNodeTrackingId, which is left unset.
     */
    private PilotActivityPlan buildPlanFromNodeAndActivityId(Long activityId, NodeDto node, Integer sequence,
            Integer maxSequence, PilotRole pilotRole) {
        return PilotActivityPlan.builder()
                .pilotActivityId(activityId)
                .nodeId(node.getNodeId())
                .nodeType(node.getNodeType())
                .nodeSequence(sequence)
                .maxSequence(maxSequence)
                .nodeStatus(NodeStatus.NOT_REACHED)
                .pilotRole(pilotRole)
                .build();
    }

    /**
     * Only a plan whose first plan by sequence is DOUBLE_DRIVER is considered. With no other TRIP
     * activity on the tracking, all its plans, inactive ones included, become PRIMARY; with
     * exactly one other, nothing changes. An activity with no plans makes get(0) throw
     * IndexOutOfBoundsException.
     */
    @Override
    public void updatePilotRoleOnActivityStart(PilotActivity pilotActivity,
            List<PilotActivity> activitiesOnTracking) {
        List<PilotActivityPlan> plans = this.findAllPlanByPilotActivityId(pilotActivity.getId());
        // Plans come from findAllPlanByPilotActivityId, which includes inactive rows, so index 0
        // is the lowest sequence overall.
        if (plans.get(0).getPilotRole().equals(PilotRole.DOUBLE_DRIVER)) {
            List<PilotActivity> tripActivitiesOnTracking = activitiesOnTracking.stream()
                    .filter(x -> x.getActivityType().equals(ActivityType.TRIP) && !x.getId()
                            .equals(pilotActivity.getId()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(tripActivitiesOnTracking)) {
                // No other trip activity on this tracking: the pilot becomes primary
                plans.forEach(x -> {
                    x.setPilotRole(PilotRole.PRIMARY);
                });
                this.save(plans);
            } else if (tripActivitiesOnTracking.size() > 1) {
                // More than one other trip activity is an inconsistent state; only logged
                log.error("Incorrect co pilot states for activity id {}",
                        pilotActivity.getId());
            }
        }
    }

    /**
     * Pilots of activities that start at this tracking, except those whose start plan has the
     * DRY_RUN role.
     */
    @Override
    public List<Long> getNonDryRunPilotIdsForVntId(Long vntId) {
        List<PilotActivityPlan> plans = getActivityPlansForTrackingIdAndStopSeq0(vntId);
        // A start plan with a null role makes this filter throw NullPointerException.
        List<Long> activityIds = plans.stream().filter(x -> !x.getPilotRole().equals(PilotRole.DRY_RUN))
                .map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList());
        List<PilotActivity> activities = activityService.getByIdList(activityIds);
        return activities.stream().map(PilotActivity::getPilotId).collect(Collectors.toList());
    }

    /**
     * Finds the driving pilot whose activity ends at this tracking (plan at max sequence). Returns
     * null when there is none; when several qualify, it logs an error and returns the first in the
     * order getActivitiesForPlans gives.
     */
    private Long incomingDrivingPilot(Long vntId) {

        // A null vntId is passed through to the repository inside a singleton list, with no guard
        // here.
        List<PilotActivityPlan> plans = getActivityPlansForTrackingIdAndSeqIsMaxSeq(Collections.singletonList(vntId));
        if (CollectionUtils.isEmpty(plans)) {
            return null;
        }
        List<PilotActivity> activities = activityService.getActivitiesForPlans(plans);
        // Only activities whose drivingPilot is exactly TRUE count; null is treated as not
        // driving.
        activities = activities.stream().filter(x -> Boolean.TRUE.equals(x.getDrivingPilot()))
                .collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(activities)) {
            // More than one driving pilot is logged but not rejected, so callers always get a
            // single id.
            if (activities.size() > 1) {
                log.error("There are more than 1 incoming pilot.");
            }
            return activities.get(0).getPilotId();
        }

        return null;
    }

    /**
     * Mirror of incomingDrivingPilot for pilots leaving this tracking, using the outgoing-plan
     * rule (not the activity's final stop).
     */
    private Long outgoingDrivingPilot(Long vntId) {
        List<PilotActivityPlan> plans = this.getOutgoingPlansForTrackingId(Collections.singletonList(vntId));
        if (CollectionUtils.isEmpty(plans))
            return null;
        List<PilotActivity> activities = activityService.getActivitiesForPlans(plans);
        activities = activities.stream().filter(x -> Boolean.TRUE.equals(x.getDrivingPilot())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(activities)) {
            if (activities.size() > 1) {
                log.error("There are more than 1 outgoing pilot.");
            }
            return activities.get(0).getPilotId();
        }
        return null;
    }

    /**
     * Same tracking used for both sides, giving who drives in and who drives out of this one
     * tracking.
     */
    @Override
    public DrivingPilotsInfo getDrivingPilotInfoForVnt(Long vntId) {
        return getDrivingPilotsInfo(vntId, vntId);
    }

    /**
     * Either side can be null when no driving pilot is found; the user service is called only for
     * ids that exist.
     */
    @Override
    public DrivingPilotsInfo getDrivingPilotsInfo(Long inVntId, Long outVntId) {
        Long incomingDrivingPilotId = incomingDrivingPilot(inVntId);
        Long outgoingDrivingPilotId = outgoingDrivingPilot(outVntId);

        UserDto incomingPilot = null, outgoingPilot = null;

        // Null checks avoid calling the user service with a null id.
        if(null != incomingDrivingPilotId)
            incomingPilot = userService.getUserDto(incomingDrivingPilotId);
        if(null != outgoingDrivingPilotId)
            outgoingPilot = userService.getUserDto(outgoingDrivingPilotId);

        // Incoming pilot is the first constructor argument and outgoing the second.
        return new DrivingPilotsInfo(incomingPilot, outgoingPilot);
    }

    /**
     * Activity ids are deduplicated first; start plans then go through toMap, which throws if an
     * activity has two active start plans.
     */
    @Override
    public Map<Long, PilotActivityPlan> getActivityIdToStartPlanMapByActivities(List<PilotActivity> activities) {
        return getActivityIdToStartPlanMap(
            activities.stream().map(PilotActivity::getId).distinct().collect(Collectors.toList()));
    }

    /**
     * Returns the first non-null tracking id among the activity's active start plans, or null when
     * there is none or the start plan has no tracking id.
     */
    @Override
    public Long getStartTrackingIdForActivityId(Long activityId) {
        return getStartTrackingIdsForActivityIds(Collections.singletonList(activityId)).stream()
            .map(PilotActivityPlan::getVehicleNodeTrackingId).filter(Objects::nonNull).findFirst()
            .orElse(null);
    }
}
