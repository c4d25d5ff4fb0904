package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotTripMetricsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.VehiclePilotMappingDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.activity.PilotActivityRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.PilotActivityCustomRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.ListConversionUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class ActivityServiceImpl implements ActivityService {

  @Autowired public PilotActivityRepository pilotActivityRepository;
  @Autowired public ActivityPlanService activityPlanService;
  @Autowired
  HopPolylineService hopPolylineService;
  @Autowired
  private DutyService dutyService;
  @Autowired
  private VehicleTrackingTriggerService vehicleTrackingTriggerService;
  @Autowired
  private PilotActivityCustomRepository pilotActivityCustomRepository;
  @Autowired
  private PilotPoolCacheService pilotPoolCacheService;

  @Override
  public PilotTripMetricsDto calculatePilotMetricsFromActivityForSameVehicleWithoutChangeover(PilotActivity currActivity, Boolean durationDesired,
      Boolean distanceDesired, Map<Long, VehicleNodeTrackingDto> trackingIdToDtoMap,
      Map<PilotActivity, List<PilotActivityPlan>> relevantActivityIdToPlanMap) {

    Long drivingDurationInMillis = 0L;
    Long drivingDistanceInMetres = 0L;
    PilotActivityPlan prevPlan = null;
    PilotActivityPlan nextPlan = null;

    for (Entry<PilotActivity, List<PilotActivityPlan>> entry : relevantActivityIdToPlanMap
        .entrySet()) {

      List<PilotActivityPlan> plans = entry.getValue();

      if (CollectionUtils.isEmpty(plans)) {
        continue;
      }

      // This sorts the caller's plan lists in place by node sequence. Hops are only meaningful in
      // that order.
      plans.sort(Comparator.comparing(PilotActivityPlan::getNodeSequence));

      for (PilotActivityPlan p : plans) {

        if (p.getNodeType().equals(NodeType.FUEL_PUMP)) {
          continue;
        }

        nextPlan = p;

        // prevPlan is never reset between map entries, so a hop can run from the last plan of one
        // activity to the first plan of the next. Consecutive plans at the same node ID and type
        // add nothing. Fuel-pump plans are skipped, so the hop runs from the stop before the pump
        // to the stop after it.
        if (prevPlan != null && (!prevPlan.getNodeId().equals(nextPlan.getNodeId()) ||
            !prevPlan.getNodeType().equals(nextPlan.getNodeType()))) {
          VehicleNodeTrackingDto prevDto = trackingIdToDtoMap.get(prevPlan.getVehicleNodeTrackingId());
          VehicleNodeTrackingDto nextDto = trackingIdToDtoMap.get(nextPlan.getVehicleNodeTrackingId());
          // A hop whose tracking record is missing at either end adds nothing to distance or
          // duration.
          if (prevDto != null && nextDto != null) {

            HopPolylineDto hopPolylineDto = hopPolylineService.getHopPolyline(
                prevDto.getNode(), nextDto.getNode(), Boolean.FALSE);
            if(Boolean.TRUE.equals(distanceDesired)){
              if(hopPolylineDto != null) {
                drivingDistanceInMetres = drivingDistanceInMetres + hopPolylineDto.getDistanceInMeters();
              } else{
                // When no polyline is known, each hop counts as a flat 250000 m. For example, two
                // such hops add 500000 m.
                drivingDistanceInMetres = drivingDistanceInMetres + 250000L;//250km
              }
            }
            if(Boolean.TRUE.equals(durationDesired)){
              if(hopPolylineDto != null) {
                drivingDurationInMillis = drivingDurationInMillis + hopPolylineDto.getDeltaMillis(
                    "TYPE_22");
              } else{
                // End time prefers the tracked actual-in time and falls back to the plan's own
                // actual-in time. Start time does the same with the actual-out times.
                DateTime endTime = (nextDto != null) ? (nextDto.getActualInTimestamp() != null) ? nextDto.getActualInTimestamp() : nextPlan.getActualInTimestamp() : nextPlan.getActualInTimestamp();
                DateTime startTime = (prevDto != null)?(prevDto.getActualOutTimestamp() != null) ? prevDto.getActualOutTimestamp() : prevPlan.getActualOutTimestamp(): prevPlan.getActualOutTimestamp();
                // Only a positive gap is added. Missing or reversed timestamps contribute zero
                // rather than a negative duration.
                if(startTime!=null && endTime!= null && endTime.isAfter(startTime)) {
                  drivingDurationInMillis = drivingDurationInMillis + (endTime.getMillis() - startTime.getMillis());
                }
              }
            }
          }
        }
        prevPlan = nextPlan;
      }
    }
    log.info("pilotMetrics activity: {}, drivingDurationInMillis {}, drivingDistanceInMetres {}",
        currActivity, drivingDurationInMillis, drivingDistanceInMetres);

    return new PilotTripMetricsDto(drivingDurationInMillis, drivingDistanceInMetres);
  }

  @Override
  public PilotTripMetricsDto calculatePilotMetricsFromActivityForSameVehicleWithoutChangeover(PilotActivity currActivity, Boolean... options) {
    // The first option controls duration and the second controls distance. Any option not passed
    // defaults to true.
    Boolean durationDesired = true;
    Boolean distanceDesired = true;
    if(options != null && options.length > 0){
      durationDesired = options[0];
      if(options.length > 1){
        distanceDesired = options[1];
      }
    }
    // A null activity, or both metrics switched off, gives an empty metrics object without loading
    // anything.
    if(currActivity != null && (distanceDesired || durationDesired)) {
      Set<Long> trackingIdList = new HashSet<>();
      Map<PilotActivity, List<PilotActivityPlan>> relevantActivityToPlanMap = this.fetchRelevantActivityToPlanMapForMetricCalculation(currActivity);
      relevantActivityToPlanMap.forEach((x, y) -> trackingIdList.addAll(
          y.stream().map(PilotActivityPlan::getVehicleNodeTrackingId).collect(Collectors.toList())));
      List<VehicleNodeTrackingDto> trackingDtoList = vehicleTrackingTriggerService.getVehicleTrackingInfo(new ArrayList<>(trackingIdList));
      // Collectors.toMap throws on duplicate keys, so each tracking ID must come back at most
      // once.
      Map<Long, VehicleNodeTrackingDto> trackingIdToDtoMap = trackingDtoList.stream().collect(Collectors.toMap(VehicleNodeTrackingDto::getId, x->x));
      return calculatePilotMetricsFromActivityForSameVehicleWithoutChangeover(currActivity, durationDesired, distanceDesired, trackingIdToDtoMap, relevantActivityToPlanMap);
    } else{
      return new PilotTripMetricsDto();
    }

  }

  @Override
  public PilotTripMetricsDto calculatePilotMetricsOptimized(PilotActivity currActivity, List<PilotActivity> activities) {
    List<PilotActivity> relevantActivities;
    // An activity without a vehicle number is measured alone. Otherwise every given activity on
    // the same vehicle is included, ordered by ID.
    if(currActivity.getVehicleNumber() == null){
      relevantActivities = Collections.singletonList(currActivity);
    }else {
      relevantActivities = activities.stream()
          .filter(x -> x.getVehicleNumber() != null && x.getVehicleNumber().equals(currActivity.getVehicleNumber()))
          .sorted(Comparator.comparing(PilotActivity::getId)).collect(Collectors.toList());
    }
    Long drivingDistance = 0L;
    Long drivingDuration = 0L;
    for(PilotActivity pilotActivity: relevantActivities){
      HopPolylineDto hopPolylineDto = hopPolylineService.getHopPolyline(
          pilotActivity.getStartNode(), pilotActivity.getEndNode(), Boolean.FALSE);
      if(hopPolylineDto!=null){
        drivingDistance = drivingDistance + hopPolylineDto.getDistanceInMeters();
        drivingDuration = drivingDuration + hopPolylineDto.getDeltaMillis("TYPE_22");
      }else{
        // Without a polyline, each activity adds 250000 m. Its duration comes from actual times,
        // falling back to expected times for whichever end is missing.
        drivingDistance = drivingDistance + 250000L;//250km
        DateTime endTime = (pilotActivity.getActualCompletionTime() == null) ? pilotActivity.getExpectedCompletionTimestamp() : pilotActivity.getActualCompletionTime();
        DateTime startTime = (pilotActivity.getActualStartTimestamp() == null) ? pilotActivity.getExpectedStartTimestamp() : pilotActivity.getActualStartTimestamp();
        drivingDuration = drivingDuration + endTime.getMillis() - startTime.getMillis();
      }
    }
    return new PilotTripMetricsDto(drivingDuration, drivingDistance);
  }

  @Override
  public Map<PilotActivity, List<PilotActivityPlan>> fetchRelevantActivityToPlanMapForMetricCalculation(
      PilotActivity queryActivity, Map<PilotActivity, List<PilotActivityPlan>> inputActivityToPlanMap) {
    Map<PilotActivity, List<PilotActivityPlan>> relevantActivityToPlanMap = new HashMap<>();
    Map<Long, List<PilotActivityPlan>> activityIdToPlanListMap = new HashMap<>();
    inputActivityToPlanMap.forEach((x, y) -> activityIdToPlanListMap.put(x.getId(), y));

    // A pitstop-to-pitstop activity is measured on its own plans alone. It is left out entirely if
    // it has no plans.
    if(queryActivity.getStartNodeType().equals(NodeType.PITSTOP) && queryActivity.getEndNodeType().equals(NodeType.PITSTOP)) {
      List<PilotActivityPlan> currActivityPlanList = activityIdToPlanListMap.get(queryActivity.getId());
      if(!CollectionUtils.isEmpty(currActivityPlanList)) {
        relevantActivityToPlanMap.put(queryActivity, currActivityPlanList);
      }
    } else {
      List<PilotActivity> activityList = new ArrayList<>(inputActivityToPlanMap.keySet());
      List<PilotActivity> relevantActivities = findConnectedActivitiesOnSameVehicleFromPitstopToPitstop(queryActivity, activityList);
      // Collectors.toMap rejects null values, so every related activity must have a plan list in
      // the input map.
      relevantActivityToPlanMap.putAll(relevantActivities.stream().collect(Collectors.toMap(x->x, x->activityIdToPlanListMap.get(x.getId()))));
    }
    return relevantActivityToPlanMap;
  }

  @Override
  public Map<PilotActivity, List<PilotActivityPlan>> fetchRelevantActivityToPlanMapForMetricCalculation(
      PilotActivity currActivity) {
    List<PilotActivity> activityList = getPilotActivitiesByDuty(currActivity.getPilotDutyId());
    // Activity IDs within a duty must be unique, or toMap throws.
    Map<Long, PilotActivity> activityIdToActivityMap = activityList
        .stream().collect(Collectors.toMap(PilotActivity::getId, Function.identity()));
    Map<Long, List<PilotActivityPlan>> activityIdToPlanListMap = activityPlanService.getActivityIdToPlanMap(activityList.stream().map(PilotActivity::getId).collect(
        Collectors.toList()), Boolean.FALSE);
    Map<PilotActivity, List<PilotActivityPlan>> retVal = new HashMap<>();
    // Activities that have no plans get no entry here, so they take no part in the metrics.
    activityIdToPlanListMap.forEach((x, y) -> retVal.put(activityIdToActivityMap.get(x), y));

    return fetchRelevantActivityToPlanMapForMetricCalculation(currActivity, retVal);
  }

  private List<PilotActivity> findConnectedActivitiesOnSameVehicleFromPitstopToPitstop(PilotActivity currActivity, List<PilotActivity> inputActivityList) {
    // Only activities of the same duty are considered. Within the duty, only those on the same
    // vehicle are kept.
    List<PilotActivity> activityList = inputActivityList.stream().
        filter(x -> x.getPilotDutyId().equals(currActivity.getPilotDutyId())).collect(Collectors.toList());
    List<PilotActivity> retVal = new ArrayList<>();

    if(currActivity.getVehicleNumber()!= null) {
      retVal.addAll(activityList.stream().filter(x -> currActivity.getVehicleNumber().equals(x.getVehicleNumber())).collect(Collectors.toList()));
    }
    // With no vehicle number or no match, the result falls back to the current activity alone, so
    // it is never empty.
    if(CollectionUtils.isEmpty(retVal)){
      retVal.add(currActivity);
    }
    return retVal;
  }

  @Override
  public List<PilotActivity> getActivityIdsWithoutProperPlan() {
    return pilotActivityRepository.findActivitiesWithoutProperPlan();
  }

  @Override
  public List<Long> getPilotIdsWithActivityStatusInAndPilotIdAndDutyIdInAndStartNodeId(List<String> pilotToLastDutyIds,
      List<ActivityStatus> activityStatusList, Long hubId) {
    // An empty ID or status list returns an empty result without querying.
    if (CollectionUtils.isEmpty(pilotToLastDutyIds) || CollectionUtils.isEmpty(activityStatusList))
      return new ArrayList<>();
    // Each "pilotId-dutyId" entry becomes a tuple literal, e.g. "12-345" becomes "(12,345)". Every
    // hyphen in the entry is replaced.
    List<String> pilotIdToLatestDutyId = pilotToLastDutyIds.stream().map(x-> "(" + x.replace('-',',') + ")").collect(Collectors.toList());
    return ListConversionUtils.convertBigIntegerToLong(pilotActivityCustomRepository
        .findByPilotIdAndDutyIdInAndActivityStatusInAndStartNodeId(
            pilotIdToLatestDutyId,
            activityStatusList.stream().map(Enum::name).collect(Collectors.toList()),
            hubId));
  }
  
  @Override
  public PilotActivity getActivityByDutyIdAndStartNode(Long dutyId, NodeDto startNode) {
    return pilotActivityRepository
        .findTopByPilotDutyIdAndStartNodeIdAndStartNodeTypeAndIsActiveIsTrueOrderByCreatedTimestampDesc(
            dutyId, startNode.getNodeId(), startNode.getNodeType());
  }

  @Override
  public PilotActivity getFirstActivity(Long dutyId) {
    // This prefers the earliest activity that has actually started.
    PilotActivity firstActivity = pilotActivityRepository
        .findTop1ByPilotDutyIdAndIsActiveTrueAndActualStartTimestampIsNotNullOrderByActualStartTimestampAsc(dutyId);
    if (null == firstActivity) {
      // If none has started, it falls back to the first active activity in actual-start order,
      // whatever that order gives for null timestamps.
      firstActivity = pilotActivityRepository.findTop1ByPilotDutyIdAndIsActiveTrueOrderByActualStartTimestampAsc(dutyId);
    }
    return firstActivity;
  }

  @Override
  public List<PilotActivity> getLatestPilotActivityForDutiesAndStatus(List<Long> dutyIds, String status) {
    log.info("DutyId is "+dutyIds.toString());
    log.info(status);
    // An empty duty list returns an empty result without querying.
    if(CollectionUtils.isEmpty(dutyIds)){
      return new ArrayList<>();
    }
    else{
      return pilotActivityRepository.getLatestPilotActivityForDutiesAndStatus(dutyIds,status);
    }
  }

  @Override
  public VehiclePilotMappingDto getVehicleToPilotMap(List<Long> vehicleNodeTrackingIdList) {
    List<PilotActivityPlan> activityPlanList =
        activityPlanService.getActivityPlansForTrackingIdListAndStopSeq0(vehicleNodeTrackingIdList);
    List<Long> activityIdList =
        activityPlanList.stream().map(PilotActivityPlan::getPilotActivityId).collect(Collectors.toList());
    List<PilotActivity> activityList =
        pilotActivityRepository.findByIdInAndDrivingPilotIsTrueAndIsActiveIsTrue(activityIdList);
    Map<String, Long> vehicleToPilotMap = activityList.stream()
        .collect(Collectors.toMap(PilotActivity::getVehicleNumber, PilotActivity::getPilotId, (s1, s2) -> s1));

    return new VehiclePilotMappingDto(vehicleToPilotMap);
  }

  @Override
  public PilotActivity getActivityOfDutyStartedAfterTime(Long dutyId, DateTime startTime) {
    List<PilotActivity> completedActivities = pilotActivityRepository
        .findByPilotDutyIdAndActivityStatusAndIsActiveIsTrue(dutyId, ActivityStatus.COMPLETED);
    if(!CollectionUtils.isEmpty(completedActivities)){
      // Each completed activity is compared by its actual start, or by its expected start when the
      // actual one is absent. The first match in repository order is returned, or null.
      return completedActivities.stream().filter(x->(x.getActualStartTimestamp()!=null)?x.getActualStartTimestamp().isAfter(startTime):x.getExpectedStartTimestamp().isAfter(startTime)).findFirst().orElse(null);
    }
    return null;
  }

  @Override
  public List<PilotActivity> getLatestPilotActivityForDutiesAndActivityStatusAndEndingAtNodeTypeNotIn(
      List<Long> dutyIds, ActivityStatus activityStatus,
      NodeType endNodeType) {
    return pilotActivityRepository.getLatestPilotActivityForDutiesAndActivityStatusAndEndNodeTypeNotIn(
        dutyIds, activityStatus.toString(), endNodeType.toString());
  }

  @Override
  public boolean isPilotActivityInProgressOrPlannedForVehicleNumber(Long pilotId, String vehicleNumber) {
    // Only planned or in-progress activities on this vehicle for this pilot count.
    return pilotActivityRepository.countByActivityStatusInAndVehicleNumberAndPilotIdAndIsActiveTrue(
        Arrays.asList(ActivityStatus.IN_PROGRESS, ActivityStatus.PLANNED), vehicleNumber, pilotId) > 0;
  }

  // Returns true when the cached pilot state places the pilot at a node other than the given one
  private Boolean checkAppropriatePilotState(Long pilotId, Long nodeId, NodeType nodeType) {
    PilotCacheObject pilotStates = pilotPoolCacheService.get(pilotId, true);
    // The check applies only to pilots waiting at a node or running. Any other state, or missing
    // cache data, returns false and does not block extension.
    if (pilotStates != null && pilotStates.getPilotState() != null
        && pilotStates.getCurrentNodeDto() != null && pilotStates.getCurrentNodeDto().getNodeType() != null
        && (pilotStates.getPilotState() == PilotState.WAITING_AT_NODE || pilotStates.getPilotState() == PilotState.RUNNING)
        && (!pilotStates.getCurrentNodeDto().getNodeId().equals(nodeId) || pilotStates.getCurrentNodeDto().getNodeType() != nodeType)) {
      log.info("Not extending activity. Pilot {} state {} next available node {}:{}", pilotId, pilotStates.getPilotState(),
          pilotStates.getCurrentNodeDto().getNodeId(), pilotStates.getCurrentNodeDto().getNodeType());
      return true;
    }
    return false;
  }

  private Boolean isEligibleForExtension(PilotActivity activity) {
    // Any result other than -1 means another activity from this end node exists for the pilot,
    // which blocks extension.
    if (checkMultipleActivitiesFromHubForAPilot(activity.getPilotDutyId(),
        new NodeDto(activity.getEndNodeId(), activity.getEndNodeType()), activity.getPilotId())
        != -1) {
      log.info(
          "Pilot Activity {} not extended because of duplicate activity from the same node {}:{}",
          activity.getId(), activity.getEndNodeId(), activity.getEndNodeType());
      return false;
    }
    // Extension is also refused when the cached state puts the pilot at a different node.
    if (Boolean.TRUE.equals(
        checkAppropriatePilotState(activity.getPilotId(), activity.getEndNodeId(), activity.getEndNodeType()))) {
      log.info("Pilot Activity {} not extended because of inconsistent pilot state", activity.getId());
      return false;
    }
    return true;
  }

  @Override
  public int extendPilotActivities() {
    // Only pilots waiting at a client warehouse are considered for extension.
    List<PilotCacheObject> pilots = pilotPoolCacheService.getPilotsAtNodeTypeWithStatePredicate(NodeType.CLIENT_WAREHOUSE,
        PilotState.WAITING_AT_NODE);
    List<Long> pilotIds = pilots.stream().map(PilotCacheObject::getPilotId).collect(Collectors.toList());
    return extendPilotActivities(pilotIds);
  }

  @Override
  public int autoBeatExtendForVendorPilots() {
    Map<Long, PilotCacheObject> pilotCacheObjectMap = pilotPoolCacheService.get();
    // An empty or missing pilot cache means no extensions are made.
    if (CollectionUtils.isEmpty(pilotCacheObjectMap)) {
      log.info("pilot cache object map is empty");
      return 0;
    }
    // Only primary pilots take part in the vendor auto beat extension.
    List<PilotCacheObject> primaryPilots = pilotCacheObjectMap.values().stream().filter(PilotCacheObject::getIsPrimary).collect(
        Collectors.toList());
    return autoBeatExtendForVendorPilots(primaryPilots);
  }

  /**
   * Returns the number of duties whose in-progress activity was extended. Only each pilot's latest
   * in-progress duty is considered.
   */
  private int autoBeatExtendForVendorPilots(List<PilotCacheObject> pilotCacheObjects) {
    List<Long> pilotIds = pilotCacheObjects.stream().map(PilotCacheObject::getPilotId).collect(Collectors.toList());
    List<PilotDuty> ongoingPilotDuties = dutyService.getLatestDutyForPilotIdsAndDutyStates(pilotIds,
        Collections.singletonList(PilotDutyState.IN_PROGRESS));
    List<Long> pilotDutyIds = ongoingPilotDuties.stream().map(PilotDuty::getId).collect(Collectors.toList());
    int updates = 0;
    for (Long pilotDutyId : pilotDutyIds) {
      if (autoBeatExtendForPilotDuty(pilotDutyId)) {
        updates++;
      }
    }
    return updates;
  }

  /**
   * The lock is keyed on the duty ID, the first argument, with a 100-second timeout, so runs for
   * the same duty do not extend it concurrently.
   */
  @Override
  @Locks({@Lock(ns = LockNamespace.AUTO_BEAT_EXTEND, key = "#{#args[0]}", timeoutInSeconds = 100L)})
  public Boolean autoBeatExtendForPilotDuty(Long pilotDutyId) {
    // Only the duty's in-progress activity is a candidate. A duty without one counts as not
    // extended.
    PilotActivity inProgressPilotActivity = pilotActivityRepository.findTopByPilotDutyIdAndActivityStatusAndIsActiveIsTrue(pilotDutyId, ActivityStatus.IN_PROGRESS);
    if(inProgressPilotActivity == null) {
      log.info("No in-progress pilotActivity for pilotDutyId {}", pilotDutyId);
      return false;
    }
    return checkEligibilityAndExtendPilotActivity(inProgressPilotActivity);
  }
}
