/*
 * Keeps one PilotCacheObject per pilot id, built from user, hub, duty, activity, leave, rest, ERP
 * and penalty lookups, and answers allocation queries by passing predicate objects to getList.
 * init rebuilds an entry for every user fetched with the pilot role and then clears cached keys
 * not among them. update holds a per-pilot lock, snapshots the old entry, rebuilds it through
 * super.update, and hands both values to processChange on the pool executor, which raises duty and
 * pilot-in events and records the change. getNonCachedObject builds an entry: getPilotState fixes
 * state and nodes from the latest duty, then getPilotResetNat may overwrite them and the
 * next-available time from the newest reset log.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.annotations.ParamLoggable;
import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.PilotAllocationChangeLog;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAllocationChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.PilotCacheChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.PilotPenaltyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.PilotStateService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PayoutConstant;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotStateInfo;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate.PilotWithPilotIdInAndActiveForAllocationPredicate;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate.PilotsAtNodeTypeWithStatePredicate;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate.PilotsAtNodeWithStateInPredicate;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate.PilotsAtNodeWithStatePredicate;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate.PilotsAvailableForNodeBeforePredicate;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate.PilotsWithHomeNodeAndStatePredicate;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate.PilotsWithHomeNodePredicate;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate.PilotsWithNatLessThanPredicate;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.predicate.PilotsWithStatePredicate;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.CacheHandler;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;

/**
 * Cached values are PilotCacheObject keyed by pilot id; super.update is CacheHandler's, and this
 * class adds locking and change processing around it.
 */
@Service
public class PilotPoolCacheServiceImpl extends CacheHandler<PilotCacheObject, Long> implements PilotPoolCacheService {

    private static final Logger log = LoggerFactory.getLogger(PilotPoolCacheServiceImpl.class);
    /**
     * Runs processChange off the caller's thread, so update returns before duty events, change
     * logs and the states table are written.
     */
    @Autowired
    @Qualifier("PoolCacheExecutor")
    public ExecutorService executorService;
    @Autowired
    private UserService userService;
    @Autowired
    private HubService hubService;
    @Autowired
    private PilotRestService pilotRestService;
    @Autowired
    private DutyService dutyService;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private LeaveService leaveService;
    @Autowired
    private PilotAllocationChangeLogService pilotAllocationChangeLogService;
    @Autowired
    private PilotStateService pilotStateService;
    @Autowired
    private PilotCacheChangeLogService pilotCacheChangeLogService;
    @Autowired
    private DriverErpService erpService;
    @Autowired
    private PrimePropertyService primePropertyService;
    @Autowired
    private PilotPenaltyService penaltyService;

    /**
     * Rebuilds entries one pilot at a time, so a full init costs a full set of lookups per pilot;
     * users fetched here but now inactive still end up with no entry, because getNonCachedObject
     * returns null for them.
     */
    @Override
    public void init() {
        StopWatch stopWatch = new StopWatch("init PilotPoolCacheService");
        stopWatch.start();
        List<User> pilots = userService.findByRole(UserRole.PILOT.getValue());
        int count = 0;
        for (User pilot : pilots) {
            // count++ is a post-increment, so the first pilot logs 0/N and the last logs N-1/N.
            log.info("pilot pool init id {} iterator {}/{}", pilot.getId(), count++, pilots.size());
            update(pilot.getId());
        }
        Set<Long> activePilotIds = pilots.stream().map(User::getId).collect(Collectors.toSet());
        // Read after the update loop, so it also holds keys written during this init; subtracting
        // the fetched ids leaves only pilots no longer returned by findByRole.
        Set<Long> existingPilotIds = keySet();
        Set<Long> inactivePilotIds = CommonUtils.minus(existingPilotIds, activePilotIds);
        inactivePilotIds.forEach(this::clear);
        stopWatch.stop();
        log.info(stopWatch.prettyPrint());
    }

    /**
     * Name of the cache store this handler works on; changing it points every read and write at a
     * different cache.
     */
    @Override
    public String getCacheKey() {
        return "pilotCacheMap";
    }

    /**
     * Returns null for a missing, inactive or non-pilot user and for any exception, so a failed
     * lookup turns into an absent entry rather than an error. Otherwise the home node is the hub
     * of the pilot's current location, typed PITSTOP.
     */
    @Override
    public PilotCacheObject getNonCachedObject(Long key) {
        try {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            DateTime executionTimestamp = DateTime.now();
            User pilot = userService.findById(key);
            if (null == pilot || !pilot.getIsActive() || !pilot.getRole()
                .equals(UserRole.PILOT.getValue())) {
                log.info("Pilot not available with id {}", key);
                // An active user whose role is not pilot gets no entry, but their duties are left
                // alone; only missing or inactive users have active duties deleted.
                if (pilot == null || !pilot.getIsActive()) {
                    dutyService.deleteActiveDuties(key);
                }
                return null;
            }

            // If no hub matches the location, hub.getId() throws and the catch returns null for
            // this pilot.
            Hub hub = hubService.findByHubCode(pilot.getCurrentLocation());
            NodeDto homeNode = new NodeDto(hub.getId(), NodeType.PITSTOP, pilot.getCurrentLocation());
            // Must run before getPilotResetNat, which overwrites current node, allocation node and
            // state on this same PilotStateInfo.
            PilotStateInfo pilotStateInfo = getPilotState(key, homeNode, executionTimestamp);
            DateTime nextAvailabilityTimestamp = pilotRestService.getNextAvailabilityTimestamp(key,
                executionTimestamp, homeNode);

            // Keeps the rest-service value unless an in-progress duty has a reset log whose node
            // has no newer activity; then the log's timestamp becomes the next-available time.
            nextAvailabilityTimestamp = getPilotResetNat(key, pilotStateInfo, nextAvailabilityTimestamp);

            // Uses currentNodeDto after any reset override, so initialNAT is worked out for the
            // reset node when one applies.
            DateTime availableTimeAtCurrentNode = pilotRestService
                .getAvailableTimeAtCurrentNode(key, executionTimestamp, homeNode,
                    pilotStateInfo.getCurrentNodeDto());

            // Timing covers only the state and availability lookups; the ERP and penalty calls
            // below are not included.
            stopWatch.stop();
            log.info("pilot info cache update id {} timeElapsed : {}", key,
                stopWatch.getTotalTimeMillis());
            // Asks at a fresh now rather than executionTimestamp, so this lookup can fall slightly
            // after the state snapshot.
            OnBoardingType onBoardingType = erpService
                .getOnBoardingType(pilot.getId(), DateTime.now());
            if (onBoardingType == null) {
                log.info("Getting onBoardingType as null for pilotId {}", pilot.getId());
                // If the default constant does not name an OnBoardingType, valueOf throws and the
                // outer catch returns null for the pilot.
                onBoardingType = OnBoardingType.valueOf(PayoutConstant.DEFAULT_ON_BOARDING_TYPE.stringValue());
            }
            boolean temp = onBoardingType.isTemp();
            // Stored as activePriorityRank in the entry; the id-and-active query filters on that
            // field.
            boolean activeForAllocation = getIsPilotActiveForAllocation(key);

            return PilotCacheObject.builder().pilotId(key).homeNode(homeNode)
                .nextAvailableTimestamp(nextAvailabilityTimestamp)
                .initialNAT(availableTimeAtCurrentNode)
                .pilotState(pilotStateInfo.getPilotState())
                .currentNodeDto(pilotStateInfo.getCurrentNodeDto())
                .allocationNodeDto(pilotStateInfo.getAllocationNodeDto())
                .onBoardingType(onBoardingType)
                .isTemp(temp)
                .activePriorityRank(activeForAllocation)
                .vendorCode(pilot.getVendorCode())
                .isPrimary(pilot.getIsPrimaryPilot())
                .build();
        } catch (Exception ex) {
            log.error("Failed to get getNonCachedObject for pilot key {}", key, ex);
            return null;
        }
    }

    /**
     * Counts NOT_REPORTED and NOT_CONFIRMED penalties created from ACTIVE_PILOTS_CHECK_DURATION
     * days ago until now, and reports active while the count is at most ACTIVE_PILOT_DUTY_DIFF.
     * With a threshold of 2, two penalties still give true and a third gives false. The two now()
     * calls can differ by a few milliseconds.
     */
    private boolean getIsPilotActiveForAllocation(Long pilotId) {
        return penaltyService.getByPilotIdAndPenaltyTypeInAndCreatedTimeBetween(DateTime.now()
                .minusDays(AllocationEnums.ACTIVE_PILOTS_CHECK_DURATION.integerValue()), DateTime.now(),
            Arrays.asList(PenaltyType.NOT_REPORTED, PenaltyType.NOT_CONFIRMED), pilotId).size()
            <= AllocationEnums.ACTIVE_PILOT_DUTY_DIFF.integerValue();
    }

    /**
     * The lock key is the first argument, so updates of one pilot are serialised while different
     * pilots proceed in parallel. oldObject has to be read before super.update replaces the cached
     * value, or processChange could never detect a transition.
     */
    @Override
    @Locks(
        { @Lock(ns = LockNamespace.PILOT_CACHE_UPDATE, key = "#{#args[0]}") })
    public PilotCacheObject update(Long pilotId) {
        PilotCacheObject oldObject = getCachedObject(pilotId);
        PilotCacheObject updatedObject = super.update(pilotId);
        // The returned Future is not kept, so an exception thrown inside processChange stays
        // captured in it and never reaches update's caller.
        executorService.submit(() -> processChange(pilotId, oldObject, updatedObject));
        return updatedObject;
    }

    /**
     * Compares the previous and new entries and derives three independent decisions: whether to
     * raise a duty-create event, a pilot-in event, and whether to log the change. Two nulls mean
     * nothing existed before or after, so nothing is done.
     */
    @ParamLoggable
    private void processChange(Long pilotId, PilotCacheObject oldObject,
        PilotCacheObject updatedObject) {
        log.info("Process change for pilot id {}, oldObject {}, updatedObject {}", pilotId,
            oldObject, updatedObject);
        if (oldObject == null && updatedObject == null) {
            return;
        }
        // Either side null counts as a change; otherwise PilotCacheObject.equals decides, so any
        // differing field triggers a log write.
        boolean updateLog =
            oldObject == null || updatedObject == null || !oldObject.equals(updatedObject);
        // True for a first entry, since updatedObject cannot also be null after the early return.
        // For an existing pilot it needs a new next-available time and a REST or LEAVE state: NAT
        // moving from 10:00 to 12:00 while resting raises an event at 12:00 minus
        // REPORT_TIME_IN_MILLIS. A removed pilot (updatedObject null) gives false.
        boolean createDutyEvent = oldObject == null ? Boolean.TRUE
            : updatedObject != null && !oldObject.getNextAvailableTimestamp()
                .equals(updatedObject.getNextAvailableTimestamp())
                && (PilotState.REST.equals(updatedObject.getPilotState()) || PilotState.LEAVE
                .equals(updatedObject.getPilotState()));

        // True only on entering WAITING_AT_NODE, either as a new entry or from any other state;
        // staying in WAITING_AT_NODE across updates raises no repeat event.
        boolean createPilotInEvent =
            updatedObject != null && PilotState.WAITING_AT_NODE.equals(updatedObject.getPilotState())
                ? (oldObject == null || !PilotState.WAITING_AT_NODE
                .equals(oldObject.getPilotState())) : Boolean.FALSE;

        if (createDutyEvent) {
            dutyService.createDutyCreateEvent(updatedObject.getPilotId(),
                updatedObject.getNextAvailableTimestamp()
                    .minus(AllocationEnums.REPORT_TIME_IN_MILLIS.longValue()));
        }

        if (createPilotInEvent) {
            // Coming straight from VEHICLE_ASSIGNED delays the event by
            // PILOT_IN_EVENT_DELAY_IN_MILLIS; every other entry into waiting fires at now.
            DateTime inEventTime =
                (oldObject != null && PilotState.VEHICLE_ASSIGNED.equals(oldObject.getPilotState()))
                    ? DateTime.now()
                    .plus(AllocationEnums.PILOT_IN_EVENT_DELAY_IN_MILLIS.longValue()) : DateTime.now();
            dutyService.createPilotInEvent(pilotId, updatedObject.getAllocationNodeDto(),
                inEventTime);
        }

        // When the pilot was removed, updatedObject is null and both services are handed null for
        // this pilot id.
        if (updateLog) {
            pilotCacheChangeLogService.saveChange(pilotId, updatedObject);
            pilotStateService.updatePilotStatesTable(pilotId, updatedObject);
        }

    }

    /**
     * Applies only when the latest duty is IN_PROGRESS and has RESET logs, and uses the newest log
     * by creation time. With no activity starting at the log's new node, or only one created
     * before the log, both nodes become that node and the log time becomes the NAT. A newer
     * PLANNED activity there moves the current node and sets VEHICLE_ASSIGNED but keeps the given
     * NAT. Any other newer activity leaves everything unchanged.
     */
    private DateTime getPilotResetNat(Long pilotId, PilotStateInfo pilotStateInfo,
        DateTime nextAvailableTime) {
        PilotDuty pilotDuty = dutyService.getLatestDutyByUserId(pilotId);
        if (pilotDuty != null && pilotDuty.getDutyState().equals(PilotDutyState.IN_PROGRESS)) {
            List<PilotAllocationChangeLog> resetLogs =
                pilotAllocationChangeLogService.getLogsForDutyIdAndActionType(pilotDuty.getId(),
                    ActivityAction.RESET);
            if (!CollectionUtils.isEmpty(resetLogs)) {
                Optional<PilotAllocationChangeLog> endLog = resetLogs.stream()
                    .max(Comparator.comparing(AbstractEntity::getCreatedTimestamp));
                // The list is non-empty here, so max yields a value unless the chosen log itself
                // is null.
                if (endLog.isPresent()) {
                    PilotActivity pilotActivity = activityService
                        .getActivityByDutyIdAndStartNode(pilotDuty.getId(),
                            endLog.get().getNewNode());
                    if (pilotActivity == null || pilotActivity.getCreatedTimestamp()
                        .isBefore(endLog.get().getCreatedTimestamp())) {
                        // Return log time as NAT if no latest activity present for the end log or activity is older than log time.
                        pilotStateInfo.setCurrentNodeDto(endLog.get().getNewNode());
                        pilotStateInfo.setAllocationNodeDto(endLog.get().getNewNode());
                        return endLog.get().getCreatedTimestamp();
                    } else if (pilotActivity.getActivityStatus().equals(ActivityStatus.PLANNED)) {
                        pilotStateInfo.setCurrentNodeDto(endLog.get().getNewNode());
                        pilotStateInfo.setPilotState(PilotState.VEHICLE_ASSIGNED);

                    }
                }
            }
        }
        return nextAvailableTime;
    }

    /**
     * No duty or a COMPLETED one gives REST at the home node. A PLANNED duty gives DUTY_SENT
     * before reporting is confirmed and DUTY_ACCEPTED after, with the pilot at home and the
     * allocation node taken from the duty's activities, or home when there are none. IN_PROGRESS
     * returns early, so leave is never applied to it. Any other duty state keeps REST with both
     * nodes null unless the pilot is on leave.
     */
    private PilotStateInfo getPilotState(Long pilotId, NodeDto homeNodeDto,
        DateTime executionTimestamp) {

        PilotState pilotState = PilotState.REST;
        NodeDto currentNodeDto = null;
        NodeDto allocationNodeDto = null;

        // Looked up before the duty even though it only matters when the state stays REST.
        boolean onLeave = leaveService.isPilotOnLeave(executionTimestamp, pilotId);
        PilotDuty pilotDuty = dutyService.getLatestDutyByUserId(pilotId);

        if (null != pilotDuty && !pilotDuty.getDutyState().equals(PilotDutyState.COMPLETED)) {
            if (pilotDuty.getDutyState().equals(PilotDutyState.PLANNED) && null == pilotDuty
                .getReportingConfirmedTimestamp()) {
                pilotState = PilotState.DUTY_SENT;
                currentNodeDto = homeNodeDto;
                List<PilotActivity> pilotActivitiesByDuty =
                    activityService.getPilotActivitiesByDuty(pilotDuty.getId());
                if (CollectionUtils.isEmpty(pilotActivitiesByDuty)) {
                    allocationNodeDto = homeNodeDto;
                } else {
                    allocationNodeDto = getAllocationNodeFromActivities(pilotActivitiesByDuty);
                }
            } else if (pilotDuty.getDutyState().equals(PilotDutyState.PLANNED) && null != pilotDuty
                .getReportingConfirmedTimestamp()) {
                pilotState = PilotState.DUTY_ACCEPTED;
                currentNodeDto = homeNodeDto;
                List<PilotActivity> pilotActivitiesByDuty =
                    activityService.getPilotActivitiesByDuty(pilotDuty.getId());
                if (CollectionUtils.isEmpty(pilotActivitiesByDuty)) {
                    allocationNodeDto = homeNodeDto;
                } else {
                    allocationNodeDto = getAllocationNodeFromActivities(pilotActivitiesByDuty);
                }
            } else if (pilotDuty.getDutyState().equals(PilotDutyState.IN_PROGRESS)) {
                return getPilotStateInfoForInProgressDuty(pilotDuty, homeNodeDto);
            }
        } else {
            currentNodeDto = homeNodeDto;
            allocationNodeDto = homeNodeDto;
        }

        // Leave overrides only REST; a pilot with a sent or accepted duty keeps that state while
        // on leave.
        if (onLeave && (PilotState.REST.equals(pilotState))) {
            pilotState = PilotState.LEAVE;
            currentNodeDto = homeNodeDto;
            allocationNodeDto = homeNodeDto;
        }
        return PilotStateInfo.builder().pilotState(pilotState).currentNodeDto(currentNodeDto)
            .allocationNodeDto(allocationNodeDto).build();
    }

    /**
     * No activities means the pilot has reported and waits at the duty's reporting node. Otherwise
     * an IN_PROGRESS activity gives RUNNING toward its end node; else the current node is the end
     * of the latest completed activity, else the start of the lowest-id planned one, else home.
     * For example, with B→C completed and C→D planned, allocation is D and current is C, so
     * VEHICLE_ASSIGNED; with only B→C completed both are C, so WAITING_AT_NODE.
     */
    private PilotStateInfo getPilotStateInfoForInProgressDuty(PilotDuty pilotDuty,
        NodeDto homeNode) {
        List<PilotActivity> pilotActivities =
            activityService.getPilotActivitiesByDuty(pilotDuty.getId());
        if (CollectionUtils.isEmpty(pilotActivities)) {
            return PilotStateInfo.builder().pilotState(PilotState.WAITING_AT_NODE)
                .currentNodeDto(pilotDuty.getReportingNode())
                .allocationNodeDto(pilotDuty.getReportingNode()).build();
        }
        // Sorts the list returned by the activity service in place, highest id first.
        pilotActivities.sort(Comparator.comparing(PilotActivity::getId).reversed());

        PilotState pilotState;
        NodeDto currentNodeDto = homeNode;
        NodeDto allocationNodeDto = getAllocationNodeFromActivities(pilotActivities);
        Boolean roundTripAssigned = Boolean.FALSE;

        Optional<PilotActivity> inProgressActivity = pilotActivities.stream()
            .filter(x -> x.getActivityStatus().equals(ActivityStatus.IN_PROGRESS)).findAny();
        if (inProgressActivity.isPresent()) {
            pilotState = PilotState.RUNNING;
            currentNodeDto = inProgressActivity.get().getEndNode();
        } else {
            Optional<PilotActivity> completedActivity = pilotActivities.stream()
                .filter(x -> x.getActivityStatus().equals(ActivityStatus.COMPLETED))
                .max(Comparator.comparing(PilotActivity::getActualCompletionTime));
            if (completedActivity.isPresent()) {
                currentNodeDto = completedActivity.get().getEndNode();
            } else {
                Optional<PilotActivity> firstPlannedActivity = pilotActivities.stream()
                    .filter(x -> x.getActivityStatus().equals(ActivityStatus.PLANNED))
                    .min(Comparator.comparing(PilotActivity::getId));
                if (firstPlannedActivity.isPresent()) {
                    currentNodeDto = firstPlannedActivity.get().getStartNode();
                    // Planned work starting where it will end, e.g. X→Y then Y→X, puts current and
                    // allocation on the same node but still counts as an assignment, not waiting.
                    if (allocationNodeDto.equals(currentNodeDto)) {
                        roundTripAssigned = Boolean.TRUE;
                    }
                }
            }

            if (currentNodeDto.equals(allocationNodeDto) && !roundTripAssigned) {
                pilotState = PilotState.WAITING_AT_NODE;
            } else {
                pilotState = PilotState.VEHICLE_ASSIGNED;
            }
        }
        return PilotStateInfo.builder().pilotState(pilotState).currentNodeDto(currentNodeDto)
            .allocationNodeDto(allocationNodeDto).build();
    }

    /**
     * Needs a non-empty list and re-sorts the caller's list in place. If anything is planned, it
     * returns the end node of the highest-id activity of any status; else an in-progress
     * activity's end node; else the end node of the most recently completed activity. The last
     * sort compares actualCompletionTime, so activities reaching it need that value set.
     */
    private NodeDto getAllocationNodeFromActivities(List<PilotActivity> pilotActivities) {
        List<PilotActivity> plannedActivities = pilotActivities.stream()
            .filter(x -> x.getActivityStatus().equals(ActivityStatus.PLANNED))
            .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(plannedActivities)) {
            pilotActivities.sort(Comparator.comparing(PilotActivity::getId).reversed());
            return pilotActivities.get(0).getEndNode();
        }
        Optional<PilotActivity> inProgressActivity = pilotActivities.stream()
            .filter(x -> x.getActivityStatus().equals(ActivityStatus.IN_PROGRESS)).findAny();
        if (inProgressActivity.isPresent()) {
            return inProgressActivity.get().getEndNode();
        }
        pilotActivities.sort(Comparator.comparing(PilotActivity::getActualCompletionTime).reversed());
        return pilotActivities.get(0).getEndNode();
    }

    /**
     * Each query below wraps its arguments in a predicate object and passes it to getList, so the
     * filtering rules live in the predicate classes.
     */
    @Override
    public List<PilotCacheObject> getPilotsAvailableForNodeBefore(NodeDto nodeDto,
        DateTime endTimestamp) {
        return getList(new PilotsAvailableForNodeBeforePredicate(nodeDto, endTimestamp));
    }

    @Override
    public List<PilotCacheObject> getPilotsAtNodeWithState(NodeDto node, PilotState pilotState) {
        return getList(new PilotsAtNodeWithStatePredicate(node, pilotState));
    }

    /**
     * If the predicate query throws, falls back to scanning all cached values in memory: matching
     * state, current node of the given type, and current node equal to the allocation node.
     */
    @Override
    public List<PilotCacheObject> getPilotsAtNodeTypeWithStatePredicate(NodeType nodeType,
        PilotState pilotState) {
        try {
            return getList(new PilotsAtNodeTypeWithStatePredicate(nodeType, pilotState));
        } catch (Exception e) {
            return get().values().stream().filter(
                    p -> (pilotState.equals(p.getPilotState()) && nodeType.equals(p.getCurrentNodeDto().getNodeType())
                        && p.getCurrentNodeDto().equals(p.getAllocationNodeDto())))
                .collect(Collectors.toList());
        }

    }

    @Override
    public List<PilotCacheObject> getPilotsAtNodeWithStateIn(NodeDto node,
        List<PilotState> pilotStates) {
        return getList(new PilotsAtNodeWithStateInPredicate(node, pilotStates));
    }

    @Override
    public List<PilotCacheObject> getPilotsWithState(PilotState pilotState) {
        return getList(new PilotsWithStatePredicate(pilotState));
    }

    @Override
    public List<PilotCacheObject> getPilotsWithHomeNode(NodeDto node) {
        return getList(new PilotsWithHomeNodePredicate(node));
    }

    @Override
    public List<PilotCacheObject> getPilotsWithHomeNodeAndState(NodeDto node,
        PilotState pilotState) {
        return getList(new PilotsWithHomeNodeAndStatePredicate(node, pilotState));
    }

    /**
     * Not part of the interface's overrides. Its fallback also scans the whole cache in memory,
     * comparing activePriorityRank with activeForAllocation, so a null activeForAllocation matches
     * no entry there.
     */
    public List<PilotCacheObject> getPilotsByIdInAndIsActiveForAllocationWithPredicate(List<Long> pilotIds,
        Boolean activeForAllocation) {
        try {
            return getList(new PilotWithPilotIdInAndActiveForAllocationPredicate(pilotIds, activeForAllocation));
        } catch (Exception e) {
            log.error("Exception occurred during predicate pilot allocation predicate {}", e);
            return get().values().stream().filter(p -> pilotIds.contains(p.getPilotId())
                    && Boolean.valueOf(p.getActivePriorityRank()).equals(activeForAllocation))
                    .collect(Collectors.toList());
        }

    }

    /**
     * Deprecated but still working: it delegates to getList with the close-window predicate like
     * the other queries.
     */
    @Override
    @Deprecated
    public List<PilotCacheObject> getPilotsWithNATLessThan(DateTime closeWindow) {
        return getList(new PilotsWithNatLessThanPredicate(closeWindow));
    }

}
