/*
 * Builds dashboard rows of pilot actions per vehicle-node tracking id. Each row lists the pilots
 * whose activity starts at that tracking id, with their route of nodes and a computed action
 * state. It also lists the pilots whose activity ends there as arriving pilots. The hub and
 * tracking-id entry points gather activities with their plans and share
 * createPilotAvailabilityActionsListFromActivitiesAndPlans, while getPilotsStartingAndEndingAt
 * builds its rows through populateActionsLookUpDTO; both paths use getPilotActionProfileDto,
 * fetchNodeListFromActivityPlan and setProfileActionStateWithActivity. Each call builds its own
 * maps keyed by pilot id and activity id, so no state is kept between calls.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.constants.DutyConstant;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotActionsLookupDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotActionsProfileDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotActionState;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActionsDashboardService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.util.StringUtilsPrime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotActionsDashboardServiceImpl implements PilotActionsDashboardService {

  private static final Logger log = LoggerFactory.getLogger(PilotActionsDashboardServiceImpl.class);

  @Autowired
  HubService hubService;
  @Autowired
  ActivityService activityService;
  @Autowired
  ActivityPlanService activityPlanService;
  @Autowired
  DutyService dutyService;
  @Autowired
  private PrimeNodeService primeNodeService;
  @Autowired
  private UserService userService;

  @Override
  public List<PilotActionsLookupDto> getPilotAvailabilityActionsListForLocation(String hubCode) {
    // Resolves the hub code to its id and fetches the activities whose start hub is this hub. No
    // tracking ids are passed for padding, so rows come only from the keys the pilot lookup
    // yields.
    Long startHub = hubService.findByHubCode(hubCode).getId();
    // fetch pilot Activities
    List<PilotActivity> pilotActivities = activityService.getAllAllocatedPilotsByStartHubId(startHub);
    // get the corresponding activity plans
    List<Long> pilotActivityIds = pilotActivities.stream().map(x -> x.getId())
      .collect(Collectors.toList());
    // Map activity id to its plans
    Map<Long, List<PilotActivityPlan>> associatedActivityPlans = activityPlanService
      .getActivityIdToPlanMap(pilotActivityIds, Boolean.FALSE);
    return createPilotAvailabilityActionsListFromActivitiesAndPlans(new ArrayList<>(),
      pilotActivities, associatedActivityPlans);
  }

  /**
   * trackingIds lists the ids that must get a row even when no pilot starts there. pilotActivities
   * and associatedActivityPlans must cover the same activities, because each associated pilot's
   * plans are looked up through its activity id.
   */
  private List<PilotActionsLookupDto> createPilotAvailabilityActionsListFromActivitiesAndPlans(
    List<Long> trackingIds,
    List<PilotActivity> pilotActivities, Map<Long, List<PilotActivityPlan>> associatedActivityPlans) {
    /**
     * Populate the lookup dto
     */
    // Map pilot id to its own activity
    Map<Long, PilotActivity> pilotIdToActivityMap = new HashMap<>();
    // Keyed by pilot id, so if one pilot has several activities the last one in the list wins and
    // is the one used for that pilot's nodes and state.
    pilotActivities
      .forEach(pilotActivity -> pilotIdToActivityMap.put(pilotActivity.getPilotId(), pilotActivity));

    // Getting all start activity plans
    List<PilotActivityPlan> startActivityPlans = new ArrayList<>();
    associatedActivityPlans.forEach((k, v) -> {
      v.forEach(plan -> {
        // A node sequence of 0 marks the starting stop of an activity's plan. Only these plans are
        // passed to createPilotLookupDto, so pilots are grouped by the tracking id where they
        // start.
        if (plan.getNodeSequence() == 0) {
          startActivityPlans.add(plan);
        }
      });
    });
    // Creating pilotLookUpDto - map of tracking id to pilots
    Map<Long, List<BasicPilotInfoDTO>> pilotLookupDto = activityPlanService
      .createPilotLookupDto(pilotActivities, startActivityPlans);

    // Add empty pilots to the list if no pilots are associated
    for (Long trackingId : trackingIds) {
      // Padding rows: a requested tracking id with no starting pilot gets an empty list so it
      // still appears in the result. For example, if ids 11 and 12 are requested and pilots start
      // only at 11, there are two rows, and the row for 12 has no associated pilots.
      if (!pilotLookupDto.keySet().contains(trackingId)) {
        pilotLookupDto.put(trackingId, new ArrayList<>());
      }
    }

    List<PilotActionsLookupDto> pilotActionsLookupDtos = new ArrayList<>();
    /**
     * Populate arriving pilots
     */
    List<Long> vehicleNodeTrackingIds = new ArrayList<>(pilotLookupDto.keySet());
    // Plans whose sequence is the maximum for their activity mark where that activity ends, so the
    // pilots found here are the ones arriving at each tracking id.
    List<PilotActivityPlan> incomingActivityPlans = activityPlanService
      .getActivityPlansForTrackingIdAndSeqIsMaxSeq(vehicleNodeTrackingIds);
    Set<Long> closingActivityIds = incomingActivityPlans.stream().
      map(x -> x.getPilotActivityId()).collect(Collectors.toSet());
    List<PilotActivity> closingPilotActivities = activityService
      .getByIdList(new ArrayList<>(closingActivityIds));
    Map<Long, List<BasicPilotInfoDTO>> incomingPilotLookupDto = activityPlanService
      .createPilotLookupDto(closingPilotActivities, incomingActivityPlans);
    // One row per key of pilotLookupDto; the row order follows the iteration order of the map
    // returned by createPilotLookupDto, not the requested order.
    pilotLookupDto.forEach((k, v) -> {
      PilotActionsLookupDto temp = new PilotActionsLookupDto();
      v.forEach(associatedPilot -> {
        PilotActionsProfileDto pilotActionProfileDto = getPilotActionProfileDto(
          associatedActivityPlans, pilotIdToActivityMap, associatedPilot);
        temp.addAssociatedPilots(pilotActionProfileDto);
      });
      temp.setVehicleNodeTrackingId(k);

      // Arriving pilots on this path carry only their basic info; unlike populateActionsLookUpDTO,
      // no nodes or action state are computed for them.
      if(incomingPilotLookupDto.get(k) !=null) {
        incomingPilotLookupDto.get(k).forEach(incomingPilots -> {
          temp.addArrivingPilots(new PilotActionsProfileDto(incomingPilots));
        });
      }
      pilotActionsLookupDtos.add(temp);

    });
    return pilotActionsLookupDtos;
  }

  /**
   * Finds the pilot's activity by pilot id, takes that activity's plans as the node route, then
   * computes the action state. The pilot must have an entry in pilotIdToActivityMap, and its
   * activity must have an entry in the plan map.
   */
  private PilotActionsProfileDto getPilotActionProfileDto(
    Map<Long, List<PilotActivityPlan>> associatedActivityPlans,
    Map<Long, PilotActivity> pilotIdToActivityMap, BasicPilotInfoDTO associatedPilot) {
    PilotActionsProfileDto tempActionProfile = new PilotActionsProfileDto(associatedPilot);
    // Add nodes
    List<PilotActivityPlan> associatedPilotActivityPlans = associatedActivityPlans
      .get(pilotIdToActivityMap.get(associatedPilot.getId()).getId());
    List<NodeDto> pilotNodes = fetchNodeListFromActivityPlan(associatedPilotActivityPlans);
    tempActionProfile.setNodes(pilotNodes);
    setProfileActionStateWithActivity(tempActionProfile,
      pilotIdToActivityMap.get(associatedPilot.getId()));
    return tempActionProfile;
  }

  /**
   * Converts plans to nodes in list order, one NodeDto per plan. The display name is fetched per
   * plan from primeNodeService, so a route of n stops costs n lookups.
   */
  private List<NodeDto> fetchNodeListFromActivityPlan(
    List<PilotActivityPlan> pilotActivityPlans) {
    List<NodeDto> pilotNodes = new ArrayList<>();
    pilotActivityPlans.forEach(assocPlan -> {
      NodeDto tempNode = new NodeDto();
      tempNode.setDisplayName(primeNodeService
        .getDisplayStringFromTypeAndId(assocPlan.getNodeType(), assocPlan.getNodeId()));
      tempNode.setNodeType(assocPlan.getNodeType());
      tempNode.setNodeId(assocPlan.getNodeId());
      pilotNodes.add(tempNode);
    });
    return pilotNodes;
  }

  /**
   * Starts from plans with stop sequence 0 for the given tracking ids, so only pilots starting at
   * those ids are associated. The requested ids are passed on so that ids with no starting pilot
   * still get an empty row.
   */
  @Override
  public List<PilotActionsLookupDto> getPilotAvailabilityActionsForTrackingId(List<Long> trackingIds) {
    // fetch corresponding starting pilot activity plans for the tracking ids
    List<PilotActivityPlan> currentActivityPlans =
      activityPlanService.getActivityPlansForTrackingIdListAndStopSeq0(trackingIds);
    List<PilotActionsLookupDto> retVal = new ArrayList<>();
    // With no starting plan at all, an empty list is returned rather than an empty row per id.
    if (CollectionUtils.isEmpty(currentActivityPlans)) {
      log.info("no starting activity for tracking ids: {}", trackingIds.toString());
      return retVal;
    }
    // fetch  pilot activities associated with the activity plans
    List<Long> activityIdList = currentActivityPlans.stream().map(x -> x.getPilotActivityId())
      .collect(Collectors.toList());

    // Map activity id to its plans
    Map<Long, List<PilotActivityPlan>> associatedActivityPlans = activityPlanService
      .getActivityIdToPlanMap(activityIdList, Boolean.FALSE);
    List<PilotActivity> currentActivities = activityService.getByIdList(activityIdList);
    return createPilotAvailabilityActionsListFromActivitiesAndPlans(trackingIds, currentActivities,
      associatedActivityPlans);
  }

  /**
   * Fills state, actionability and reporting time of a profile from the pilot's duty and activity.
   * The defaults are "On time", ARRIVED and not actionable. These stay if no duty is found, in
   * which case the method returns early and no reporting time is set.
   */
  private void setProfileActionStateWithActivity(PilotActionsProfileDto pilotActionsProfileDto,
    PilotActivity pilotActivity) {
    PilotDuty pilotDuty = null;
    pilotActionsProfileDto.setPilotState("On time");
    pilotActionsProfileDto.setPilotActionState(PilotActionState.ARRIVED);
    pilotActionsProfileDto.setIsActionable(false);
    // Starts as the current time, so cases that set no other time (the default branch, or a
    // missing timestamp) report now.
    Long pilotReportingTime = new DateTime().getMillis();
    List<PilotDuty> pilotDutyList = dutyService
      .getPilotDutiesById(Collections.singletonList(pilotActivity.getPilotDutyId()));
    if(CollectionUtils.isEmpty(pilotDutyList)) {
      log.error("No duty found for {}", pilotActivity.toString());
      return;
    }
    pilotDuty = pilotDutyList.get(0);

    pilotActionsProfileDto.setDutyId(pilotDuty.getId());
    DateTime currentTime = new DateTime();
    // Switches on the profile's current state; any state not listed keeps the defaults.
    switch (pilotActionsProfileDto.getCurrentState()) {
      case PENDING:
        DateTime reportingTimeStamp = pilotDuty.getExpectedReportTimestamp();
        if (reportingTimeStamp != null) {
          // acceptance is due one hour before the expected reporting time
          pilotReportingTime = reportingTimeStamp.getMillis() - 3600000L;
          Long millisPastAccept = currentTime.getMillis() - pilotReportingTime;
          if (millisPastAccept > 0L) {
            pilotActionsProfileDto.setPilotActionState(PilotActionState.NOT_ACCEPTED);
            pilotActionsProfileDto.setIsActionable(true);
            pilotActionsProfileDto.setPilotState(
                StringUtilsPrime.getDurationStringFromMillis(millisPastAccept, null) + " min not accepted");
          } else {
            pilotActionsProfileDto.setPilotActionState(PilotActionState.ALLOCATED);
          }
        }
        break;
      case ACCEPTED:
      case RUNNING_ON_TRIP:
        DateTime activityStartTimeStamp = pilotActivity.getExpectedStartTimestamp();
        dutyService.findOne(pilotActivity.getPilotDutyId());
        if (activityStartTimeStamp != null) {
          // Check-in is due one duty reporting buffer before the activity's expected start. Past
          // that moment the pilot is LATE and actionable, otherwise ACCEPTED; with a null start
          // timestamp the defaults stay.
          pilotReportingTime = activityStartTimeStamp.getMillis() - DutyConstant.getDutyReportingBuffer(false);
          Long millisPastReport = currentTime.getMillis() - pilotReportingTime;
          if (millisPastReport > 0L) {
            pilotActionsProfileDto.setPilotActionState(PilotActionState.LATE);
            pilotActionsProfileDto.setIsActionable(true);
            pilotActionsProfileDto.setPilotState(
                StringUtilsPrime.getDurationStringFromMillis(millisPastReport, null) + " min delay PS check in");
          } else {
            pilotActionsProfileDto.setPilotActionState(PilotActionState.ACCEPTED);
          }
        }
        break;
      case AT_PITSTOP:
        DateTime pitstopStartTimeStamp = pilotActivity.getExpectedStartTimestamp();
        if (pitstopStartTimeStamp != null) {
          // A pilot at a pitstop is shown as ARRIVED, with the activity's expected start as
          // reporting time when it is known.
          pilotReportingTime = pitstopStartTimeStamp.getMillis();
        }
        pilotActionsProfileDto.setPilotActionState(PilotActionState.ARRIVED);
        break;
      default:
        break;
    }
    pilotActionsProfileDto.setPilotReportingTime(new DateTime(pilotReportingTime));
  }

  @Override
  public List<PilotActionsLookupDto> getPilotsStartingAndEndingAt(Long
    vehicleNodeTrackingId) {
    // Set when the ending plans had to come from inactive plans. It is then forwarded to
    // getActivityIdToPlanMap, so plans are loaded with the same inactive flag.
    boolean hasCheckedInactiveActivityPlan = false;
    List<PilotActivityPlan> currentActivityPlans = activityPlanService
      .getActivityPlansForTrackingIdListAndStopSeq0(Arrays.asList(vehicleNodeTrackingId));
    // If there are no active activity plans for this tracking id then look for an inactive activity plan
    // which is in progress since there can be an inactive activity plan corresponding to end node's activity
    List<PilotActivityPlan> endingActivityPlans = activityPlanService
      .getActivityPlansForTrackingIdAndSeqIsMaxSeq(Arrays.asList(vehicleNodeTrackingId));
    // Used only when no active ending plan exists, because an in-progress activity can end here
    // through a plan that is no longer active.
    if (CollectionUtils.isEmpty(endingActivityPlans)) {
      hasCheckedInactiveActivityPlan = true;
      endingActivityPlans = activityPlanService
        .getActivityPlansForTrackingIdAndInProgressActivitiesAndSeqIsMaxSeqAndIsActiveIsFalse
          (Arrays.asList(vehicleNodeTrackingId));
    }

    // An empty list is returned only when nothing starts and nothing ends at this id; otherwise at
    // least one row is built.
    if (CollectionUtils.isEmpty(currentActivityPlans) && CollectionUtils
        .isEmpty(endingActivityPlans)) {
      log.info("No active pilot activities found for tracking id {}", vehicleNodeTrackingId);
      return new ArrayList<>();
    }
    List<PilotActionsLookupDto> resultSet = new ArrayList<>();
    List<Long> activityIdList = new ArrayList<>();
    for(PilotActivityPlan pap: currentActivityPlans) {
      activityIdList.add(pap.getPilotActivityId());
    }
    // Ending activities are added too, so their activities and plans are loaded below;
    // populateActionsLookUpDTO needs them to build arriving pilots' profiles.
    for(PilotActivityPlan pap: endingActivityPlans) {
      activityIdList.add(pap.getPilotActivityId());
    }
    log.info("activity list size {}", activityIdList.size());
    Map<Long, List<PilotActivityPlan>> pilotActivityIdToActivityPlanMap = activityPlanService
        .getActivityIdToPlanMap(activityIdList, hasCheckedInactiveActivityPlan);
    List<PilotActivity> allActivities = activityService.getByIdList(activityIdList);
    resultSet = populateActionsLookUpDTO(vehicleNodeTrackingId, allActivities,
        pilotActivityIdToActivityPlanMap, currentActivityPlans, endingActivityPlans);
    return resultSet;
  }

  @Override
  public UserDto getPilotInfo(Long vehicleNodeTrackingId) {
    // Takes any activity for this tracking id whose driving-pilot flag is TRUE; a null flag counts
    // as not driving. The method returns null when no driving pilot is found, otherwise that
    // pilot's user details.
    List<PilotActivity> activities = activityService.getTrackingIdToPilotActivityMap(Arrays.asList(vehicleNodeTrackingId))
        .getOrDefault(vehicleNodeTrackingId, new ArrayList<>());
    Long pilotId = activities.stream()
        .filter(a -> Boolean.TRUE.equals(a.getDrivingPilot()))
        .map(PilotActivity::getPilotId)
        .findAny().orElse(null);
    if(null != pilotId) {
      return userService.getUserDto(pilotId);
    }
    return null;
  }

  @Override
  public List<Long> getVntIdForDutiesInChangeover(Long nodeId, NodeType nodeType) {
    // Returns the tracking ids of duties not yet closed at the given node.
    return dutyService.getVntIdsForNotClosedDutiesAtNode(nodeId, nodeType);
  }

  /**
   * Unlike createPilotAvailabilityActionsListFromActivitiesAndPlans, this gives arriving pilots
   * full profiles with nodes and action state. They are found through the same pilot-id and
   * activity-id maps, so allActivities must include the ending activities.
   */
  private List<PilotActionsLookupDto> populateActionsLookUpDTO(Long vehicleNodeTrackingId,
      List<PilotActivity> allActivities,
      Map<Long, List<PilotActivityPlan>> pilotActivityIdToActivityPlanMap,
      List<PilotActivityPlan> currentActivityPlans,
      List<PilotActivityPlan> endingActivityPlans) {
    // Map pilot id to its own activity
    Map<Long, PilotActivity> pilotIdToActivityMap = new HashMap<>();
    allActivities
      .forEach(pilotActivity -> {
        PilotActivity activity =  pilotIdToActivityMap.put(pilotActivity.getPilotId(), pilotActivity);
      });
    Map<Long, List<BasicPilotInfoDTO>> pilotLookupDto = activityPlanService
      .createPilotLookupDto(allActivities, currentActivityPlans);
    List<PilotActionsLookupDto> pilotActionsLookupDtos = new ArrayList<>();
    // adding processing for incoming pilots
    Set<Long> closingActivityIds = endingActivityPlans.stream().
        map(x -> x.getPilotActivityId()).collect(Collectors.toSet());
    List<PilotActivity> closingPilotActivities = activityService
        .getByIdList(new ArrayList<>(closingActivityIds));
    Map<Long, List<BasicPilotInfoDTO>> incomingPilotLookupDto = activityPlanService
        .createPilotLookupDto(closingPilotActivities, endingActivityPlans);
    // No pilot starts here, so a single row for the requested tracking id is returned, with an
    // empty associated list and any arriving pilots.
    if (CollectionUtils.isEmpty(pilotLookupDto)) {
      PilotActionsLookupDto temp = new PilotActionsLookupDto();
      temp.setVehicleNodeTrackingId(vehicleNodeTrackingId);
      temp.setAssociatedPilots(new ArrayList<>());
      if (incomingPilotLookupDto.get(vehicleNodeTrackingId) != null) {
        incomingPilotLookupDto.get(vehicleNodeTrackingId).forEach(incomingPilots -> {
          List<PilotActivityPlan> arrivingPilotActivityPlans = pilotActivityIdToActivityPlanMap
              .get(pilotIdToActivityMap.get(incomingPilots.getId()).getId());
          List<NodeDto> pilotNodes = fetchNodeListFromActivityPlan(arrivingPilotActivityPlans);
          PilotActionsProfileDto tmp = new PilotActionsProfileDto(incomingPilots);
          tmp.setNodes(pilotNodes);
          setProfileActionStateWithActivity(tmp, pilotIdToActivityMap.get(incomingPilots.getId()));
          temp.addArrivingPilots(tmp);
        });
      }
      pilotActionsLookupDtos.add(temp);
    }
    else {
      // Otherwise there is one row per tracking id with starting pilots. Arriving pilots are
      // attached only to rows whose tracking id is a key here, so arrivals show only for ids that
      // also have starting pilots.
      pilotLookupDto.forEach((k, v) -> {
        PilotActionsLookupDto temp = new PilotActionsLookupDto();
        v.forEach(associatedPilot -> {
          PilotActionsProfileDto pilotActionProfileDto = getPilotActionProfileDto(
              pilotActivityIdToActivityPlanMap, pilotIdToActivityMap, associatedPilot);
          temp.addAssociatedPilots(pilotActionProfileDto);
        });
        temp.setVehicleNodeTrackingId(k);
        if (incomingPilotLookupDto.get(k) != null) {
          incomingPilotLookupDto.get(k).forEach(incomingPilots -> {
            List<PilotActivityPlan> arrivingPilotActivityPlans = pilotActivityIdToActivityPlanMap
                .get(pilotIdToActivityMap.get(incomingPilots.getId()).getId());
            PilotActionsProfileDto tmp = new PilotActionsProfileDto(incomingPilots);
            List<NodeDto> pilotNodes = fetchNodeListFromActivityPlan(arrivingPilotActivityPlans);
            tmp.setNodes(pilotNodes);
            setProfileActionStateWithActivity(tmp, pilotIdToActivityMap.get(incomingPilots.getId()));
            temp.addArrivingPilots(tmp);
          });
        }
        pilotActionsLookupDtos.add(temp);
      });
    }
    return pilotActionsLookupDtos;
  }

}
