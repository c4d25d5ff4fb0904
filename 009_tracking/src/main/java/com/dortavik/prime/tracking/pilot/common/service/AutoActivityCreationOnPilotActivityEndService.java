/*
 * Creates a follow-on pilot activity for a vehicle's next hop after an activity. Both public entry
 * points load the pilot and reject missing activities, empty plan lists and inactive pilots. They
 * then sort the plans, take the last one and fetch the vehicle's next trackings after that plan's
 * vehicle node tracking. An ActivityCreationDto goes to ActivityCreationService only when the
 * first upcoming tracking sits at the same node as that plan. Each guard that stops returns FALSE
 * with a log line, and creation failures are caught and also give FALSE.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.ActivityCreationDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.NextVehicleNodeTrackingsResponse;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.exception.PilotDutyException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class AutoActivityCreationOnPilotActivityEndService {

  private static final Logger
      log =
      LoggerFactory.getLogger(AutoActivityCreationOnPilotActivityEndService.class);

  @Autowired
  private VehicleTrackingTriggerService vehicleTrackingTriggerService;

  @Autowired
  private ActivityService pilotActivityService;

  @Autowired
  private ActivityPlanService pilotActivityPlanService;

  @Autowired
  private UserService userService;

  @Autowired
  private LoggingHelperService logService;

  @Autowired
  private ActivityCreationService activityCreationService;

  /**
   * Loads an activity and its plans by id and runs the normal next-hop flow on them; the Boolean
   * result is discarded.
   */
  public void testActivityCreation(Long activityId) {
    PilotActivity pa=pilotActivityService.getById(activityId);
    List<PilotActivityPlan> plans=pilotActivityPlanService.findAllPlanByPilotActivityId(activityId);
    createActivityForNextVehicleHop(pa, plans);
  }

  /**
   * Differs from createActivityForNextVehicleHop in that it does not skip pitstop plans or next
   * trackings whose ETD lies in the past.
   */
  public Boolean createBeatExtendActivityForNextVehicleHop(PilotActivity pilotActivity, List<PilotActivityPlan> activityPlans){
    UserContext.setSystemUser();
    User pilotUser = userService.findById(pilotActivity.getPilotId());
    if(!checkCreateActivityForNextVehicleHop(pilotActivity, activityPlans, pilotUser)){
      return Boolean.FALSE;
    }
    // Sorts the caller's list in place by PilotActivityPlan's natural ordering, so the last
    // element is the plan the next hop continues from; callers see their list reordered.
    Collections.sort(activityPlans);
    PilotActivityPlan activityPlan=activityPlans.get(activityPlans.size()-1);
    if (activityPlan.getVehicleNodeTrackingId() == null) {
            log.info("Not creating beat extend for pilot activity {}", pilotActivity.getId());
      return Boolean.FALSE;
    }

    // Next trackings are requested relative to the last plan's vehicle node tracking id; a null
    // response or empty list means there is no hop to extend into.
    NextVehicleNodeTrackingsResponse response = vehicleTrackingTriggerService
        .getNextVehicleTrackingsInOrder(activityPlan.getVehicleNodeTrackingId());
    if (response == null || CollectionUtils.isEmpty(response.getNextTrackings())) {
      log.info("Vehicle has no upcoming trips for vntid : {}",
          activityPlan.getVehicleNodeTrackingId());
      return Boolean.FALSE;
    }
    List<VehicleNodeTrackingDto> nextVehicleTrackings = response.getNextTrackings();
    VehicleNodeTrackingDto firstUpcomingVehicleTracking = nextVehicleTrackings.get(0);
    log.info("Vehicle node tracking dto is {}", firstUpcomingVehicleTracking);

    // TrackingDtos are reordered by stop sequence, while firstUpcomingVehicleTracking stays the
    // first element of the list as returned, so the continuity check and the request's vntId can
    // refer to different trackings when the two orders differ.
    List<TrackingDto> nextTrackingDtos =
        nextVehicleTrackings.stream()
            .map(TrackingDto::new)
            .sorted(Comparator.comparing(TrackingDto::getStopSequence)).collect(Collectors.toList());

    // An activity is created only when the vehicle's first upcoming stop has the same node type
    // and node id as the plan it continues from; the node types are enum constants compared by
    // identity.
    if (firstUpcomingVehicleTracking.getNodeType() == activityPlan.getNodeType()
        && firstUpcomingVehicleTracking.getNodeId().equals(activityPlan.getNodeId())) {
      return createPilotActivity(nextVehicleTrackings, nextTrackingDtos, activityPlan, pilotUser);
    } else {
      log.info("Vehicle Continum is broken. Will not create create pilot Activity automatically");
      return Boolean.FALSE;
    }
  }

  /**
   * Shared guard for both entry points: FALSE for a null activity, a null or empty plan list, a
   * missing pilot user, or one whose isActive flag is false; TRUE otherwise.
   */
  private Boolean checkCreateActivityForNextVehicleHop(
      PilotActivity completedActivity,
      List<PilotActivityPlan> activityPlans,
      User pilotUser) {
    UserContext.setSystemUser();
    if(completedActivity == null || CollectionUtils.isEmpty(activityPlans) ){
      log.info("No activity/activityPlans to extend");
      return Boolean.FALSE;
    }
    if(pilotUser == null || !pilotUser.getIsActive()){
      log.info("Cannot extend activity of an inactive pilot : {}", completedActivity.getPilotId());
      return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }

  public Boolean createActivityForNextVehicleHop(
      PilotActivity completedActivity,
      List<PilotActivityPlan> activityPlans) {
    UserContext.setSystemUser();
    // The user lookup is skipped for a null activity so that the guard below can reject it with
    // FALSE.
    User pilotUser = completedActivity == null ? null : userService.findById(completedActivity.getPilotId());
    if(!checkCreateActivityForNextVehicleHop(completedActivity, activityPlans, pilotUser)){
      return Boolean.FALSE;
    }
    log.info("On completing activity: {}", completedActivity.getId());

    Collections.sort(activityPlans);
    PilotActivityPlan lastPlan = activityPlans.get(activityPlans.size() - 1);
    // No next activity is made when the last plan has no vehicle node tracking to look ahead from,
    // or when its node is a pitstop.
    if (lastPlan.getVehicleNodeTrackingId() == null || lastPlan.getNodeType()==NodeType.PITSTOP) {
      log.info("Not creating next activity: {}", logService.getJson(lastPlan));
      return Boolean.FALSE;
    }
    NextVehicleNodeTrackingsResponse response = vehicleTrackingTriggerService
        .getNextVehicleTrackingsInOrder(lastPlan.getVehicleNodeTrackingId());
    if (response == null || CollectionUtils.isEmpty(response.getNextTrackings())) {
      log.info("Vehicle has no upcoming trips for vntid : {}",
          lastPlan.getVehicleNodeTrackingId());
      return Boolean.FALSE;
    }
    List<VehicleNodeTrackingDto> nextVehicleTrackings = response.getNextTrackings();
    log.debug("Next vehicle Trackings. {}", logService.getJson(nextVehicleTrackings));
    VehicleNodeTrackingDto firstUpcomingVehicleTracking = nextVehicleTrackings.get(0);

    // Skip when the next tracking's etd is more than a day in the past
    if(firstUpcomingVehicleTracking.getEtd().getMillis()
        < DateTime.now().getMillis()-1000*60*60*24){
      // Reached when the ETD is earlier than now minus 86,400,000 ms (1000*60*60*24, one day),
      // e.g. an ETD 30 hours ago; an ETD 20 hours ago passes on.
      log.info("Not creating next activity, etd not in past 3 days: {}", logService.getJson(lastPlan));
      return Boolean.FALSE;
    }

    List<TrackingDto> nextTrackingDtos =
        nextVehicleTrackings.stream()
            .map(TrackingDto::new)
            .sorted(Comparator.comparing(TrackingDto::getStopSequence)).collect(Collectors.toList());

    // Same node type and node id continuity check as in the beat-extend path.
    if (firstUpcomingVehicleTracking.getNodeType() == lastPlan.getNodeType()
        && firstUpcomingVehicleTracking.getNodeId().equals(lastPlan.getNodeId())) {
      return createPilotActivity(nextVehicleTrackings, nextTrackingDtos, lastPlan, pilotUser);
    } else {
      log.info("Vehicle Continum is broken. Will not create create pilot Activity automatically");
      return Boolean.FALSE;
    }
  }

  /**
   * Builds the request from all upcoming trackings in stop-sequence order, the first of them as
   * vntId, the vehicle number of the first tracking as returned by the trigger service, and the
   * last plan's pilot role; both lists are non-empty because each caller returns early on an empty
   * next-tracking list.
   */
  private Boolean createPilotActivity(List<VehicleNodeTrackingDto> nextVehicleTrackings,
      List<TrackingDto> nextTrackingDtos, PilotActivityPlan lastPlan, User pilotUser) {
    ActivityCreationDto creationDto = ActivityCreationDto.builder()
        .trackings(nextTrackingDtos)
        .creationReason("Auto activity extend")
        .vntId(nextTrackingDtos.get(0).getId())
        .vehicleNumber(nextVehicleTrackings.get(0).getVehicleNumber())
        .pilotRole(lastPlan.getPilotRole())
        .pilotId(pilotUser.getId())
        .build();
    // A PilotDutyException is logged as a warning with its message only, any other exception as an
    // error with its stack trace; both end in FALSE, so the caller cannot tell which happened.
    try {
      activityCreationService.createActivitiesForPilotAndVehicle(creationDto);
      return Boolean.TRUE;
    } catch (PilotDutyException pde) {
      log.warn(pde.getMessage());
    } catch (Exception e) {
      log.error("Exception occurred!", e);
    }

    return Boolean.FALSE;
  }
}
