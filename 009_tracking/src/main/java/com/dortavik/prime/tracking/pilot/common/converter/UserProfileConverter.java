/*
 * Builds the profile a pilot sees. convert(User) copies identity and contact fields, and
 * convert(UserProfileDto, PilotCacheObject) adds the pilot's cached state to a profile. The second
 * method turns the current and home nodes into display strings through PrimeNodeService. When the
 * pilot's latest duty is in progress, it also loads that duty's activities and RESET change logs.
 * PilotRestService uses them to compute the time shown for running or vehicle-assigned pilots,
 * while other states read timestamps straight from the cache object.
 */
package com.dortavik.prime.tracking.pilot.common.converter;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.UserProfileDto;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityAction;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.PilotAllocationChangeLog;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAllocationChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserProfileConverter {

  private static final Logger log = LoggerFactory.getLogger(UserProfileConverter.class);

  @Autowired
  PrimeNodeService primeNodeService;

  @Autowired
  DisplayPilotStateConverter displayPilotStateConverter;

  @Autowired
  DutyService dutyService;

  @Autowired
  ActivityService activityService;

  @Autowired
  PilotAllocationChangeLogService pilotAllocationChangeLogService;
  @Autowired
  PilotRestService pilotRestService;

  /**
   * A null user gives an empty profile, not null.
   */
  public UserProfileDto convert(User user) {
    UserProfileDto userProfileDto = new UserProfileDto();
    if (user == null) {
      return userProfileDto;
    }
    userProfileDto.setContactNo(user.getContactNo());
    userProfileDto.setFirstName(user.getFirstName());
    // The last name is dropped when the first name already contains it, ignoring case. Example:
    // first name "John Smith" with last name "smith" gives a null last name, so the surname is not
    // shown twice.
    if (null != user.getLastName() && null != user.getFirstName()
        && user.getFirstName().toLowerCase().contains(user.getLastName().toLowerCase())) {
      userProfileDto.setLastName(null);
    } else {
      userProfileDto.setLastName(user.getLastName());
    }
    userProfileDto.setEmpCode(user.getEmpCode());
    userProfileDto.setUserId(user.getId());
    userProfileDto.setParentHub(user.getCurrentLocation());

    return userProfileDto;
  }

  /**
   * A null profile is replaced by a new one; a null cache object returns the profile without cache
   * fields.
   */
  public UserProfileDto convert(UserProfileDto userProfileDto, PilotCacheObject pilotStates) {
    if (userProfileDto == null) {
      userProfileDto = new UserProfileDto();
    }
    if (pilotStates != null) {
      if (pilotStates.getCurrentNodeDto() != null) {
        userProfileDto.setCurrentHub(primeNodeService
            .getDisplayStringFromTypeAndId(pilotStates.getCurrentNodeDto().getNodeType(),
                pilotStates.getCurrentNodeDto().getNodeId()));
      }
      // The home node is always resolved as a PITSTOP, whatever its type. getHomeNode itself must
      // be non-null here.
      if (pilotStates.getHomeNode().getNodeId() != null) {
        userProfileDto.setParentHub(primeNodeService
            .getDisplayStringFromTypeAndId(NodeType.PITSTOP, pilotStates.getHomeNode().getNodeId()));
      }
      userProfileDto.setPilotState(displayPilotStateConverter.getState(pilotStates));
      userProfileDto.setOnBoardingType(pilotStates.getOnBoardingType());
      PilotDuty latestDuty = dutyService.getLatestDutyByUserId(pilotStates.getPilotId());
      // Both lists start empty, so the switch can stream them when no duty is in progress. In that
      // case the RUNNING and VEHICLE_ASSIGNED branches take their fallback.
      List<PilotActivity> pilotActivities = new ArrayList<>();
      List<PilotAllocationChangeLog> changeLogs = new ArrayList<>();
      if (latestDuty != null && latestDuty.getDutyState().equals(PilotDutyState.IN_PROGRESS)) {
        pilotActivities = activityService.getPilotActivitiesByDuty(latestDuty.getId());
        changeLogs = pilotAllocationChangeLogService
            .getLogsForDutyIdAndActionType(latestDuty.getId(), ActivityAction.RESET);
      }

      switch (pilotStates.getPilotState()) {

          case RUNNING:
              // A running pilot's arriving time is computed from the activities only when one of
              // them is IN_PROGRESS. Otherwise the mismatch is logged and the cached next
              // available timestamp is used.
              Optional<PilotActivity> inProgressActivity = pilotActivities.stream().filter(x -> x.getActivityStatus().equals(ActivityStatus.IN_PROGRESS)).findAny();
              if(inProgressActivity.isPresent()){
                  userProfileDto
                          .setArrivingInTimeStamp(pilotRestService
                                  .getAvailableTimeAtCurrentNode(pilotActivities, latestDuty, changeLogs, pilotStates));
              }
              else{
                  log.info("Incorrect pilot state: {}", pilotStates.getPilotId());
                  userProfileDto
                          .setArrivingInTimeStamp( pilotStates.getNextAvailableTimestamp());
              }
            break;
          case WAITING_AT_NODE:
            userProfileDto
                .setAvailableSinceTimeStamp(pilotStates.getNextAvailableTimestamp());
            break;
          case VEHICLE_ASSIGNED:
              // Only the presence of a PLANNED activity is checked here. The rest service still
              // receives the full activity list, not the lowest-id activity found.
              Optional<PilotActivity> plannedActivity = pilotActivities.stream().filter(x -> x.getActivityStatus().equals(ActivityStatus.PLANNED)).min(Comparator.comparing(PilotActivity::getId));
              if(plannedActivity.isPresent()){
                  userProfileDto
                          .setAvailableSinceTimeStamp(pilotRestService
                                  .getAvailableTimeAtCurrentNode(pilotActivities, latestDuty, changeLogs, pilotStates));
              }
              else{
                  log.info("Incorrect pilot state: {}", pilotStates.getPilotId());
                  userProfileDto
                          .setAvailableSinceTimeStamp( pilotStates.getNextAvailableTimestamp());
              }
            break;
          case DUTY_ACCEPTED:
          case DUTY_SENT:
            // For a sent or accepted duty, the next available time is the cache's initial NAT
            // rather than its current next available timestamp.
            userProfileDto.setNextAvailableTimeStamp(pilotStates.getInitialNAT());
            break;
          case LEAVE:
          case REST:
              // Leave and rest use the cached next available timestamp. Any state without a case
              // leaves all three timestamps unset.
              userProfileDto.setNextAvailableTimeStamp(pilotStates.getNextAvailableTimestamp());
          default:
            break;
      }
    }
    return userProfileDto;
  }

}
