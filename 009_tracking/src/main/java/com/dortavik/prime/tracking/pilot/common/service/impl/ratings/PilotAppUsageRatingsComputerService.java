package com.dortavik.prime.tracking.pilot.common.service.impl.ratings;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.PilotAppUsageRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActionService;
import com.dortavik.prime.tracking.pilot.common.service.ratings.BaseRatingsComputerService;

import java.util.ArrayList;
import java.util.Collection;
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

/**
 * Computes the "pilot-app-usage" parameter for each pilot. The rating is the number of activities
 * in the window that had both a start and an end action recorded in the app. The total activity
 * count is stored next to it as its weighing metric.
 */
@Service
public class PilotAppUsageRatingsComputerService extends BaseRatingsComputerService {

  private static final Logger log =
      LoggerFactory.getLogger(PilotAppUsageRatingsComputerService.class);

  @Autowired PilotActionService pilotActionService;

  @Autowired ActivityService activityService;

  @Autowired HubService hubService;

  @Override
  public void computeAndStoreRating(DateTime startTime, DateTime endTime, Long date) {

    // parameterName is an inherited field. It is set on every run, before any store call below
    // reads it.
    parameterName = "pilot-app-usage";

    // users with role 2 (pilots)
    List<User> userList = userService.findByRole(2);

    // takes a start and end time and gives all the activities taken by the pilots
    Map<Long, List<PilotActivity>> pilotActivityMap =
        activityService.activitiesTakenByPilotsOnThatDate(startTime, endTime);

    // List of all pilotActivityId which are taken by pilots in that date
    List<Long> pilotActivityIdList =
        pilotActivityMap
            .values()
            .stream()
            .flatMap(Collection::stream)
            .map(PilotActivity::getId)
            .collect(Collectors.toList());

    // map of pilotId -> List of values of app usage based on pilotActivityIds
    Map<Long, List<PilotAction>> pilotAppUsageActionDtoPilotId =
        pilotActionService.findPilotAppUsageMapByPilotIdForActivityIdIn(pilotActivityIdList);

    // Every pilot gets both values written, even with no activities in the window. Such a pilot
    // gets "0.0" and "0.0".
    for (User u : userList) {
      Long pilotId = u.getId();
      String employeeCode = u.getEmpCode();
      // This is null when the pilot has no app-usage actions. The isEmpty check below treats null
      // and empty alike.
      List<PilotAction> pilotAppUsageDtoList = pilotAppUsageActionDtoPilotId.get(pilotId);

      int appUsageCount = 0;
      int totalActivitiesCount = 0;

      if (!CollectionUtils.isEmpty(pilotAppUsageDtoList)) {

        // for each activities finding correct number of app usage
        Map<Long, List<PilotAction>> activityidToAppUsage =
            pilotAppUsageDtoList
                .stream()
                .collect(Collectors.groupingBy(PilotAction::getPilotActivityId));

        // Each entry is one activity. Action types are collapsed into a set first, so repeated
        // START or END actions still add at most one.
        for (Map.Entry<Long, List<PilotAction>> entry : activityidToAppUsage.entrySet()) {
          List<PilotAction> pilotActions = entry.getValue();

          Set<PilotDutyActionType> uniqueActions =
              pilotActions.stream().map(PilotAction::getActionType).collect(Collectors.toSet());

          // app counts as used only when both start and end were recorded for the activity
          if (uniqueActions.contains(PilotDutyActionType.ACTIVITY_END)
              && uniqueActions.contains(PilotDutyActionType.ACTIVITY_START)) {
            // Example: activity 7 with [START, END, END] and activity 8 with [START] give
            // appUsageCount 1.
            appUsageCount++;
          }
        }
      }

      // The denominator comes from the activity map, not the action map, so activities with no
      // actions still count. Example: 5 activities, 3 with both ends recorded, store "3.0" and
      // "5.0".
      List<PilotActivity> totalActivitiesList = pilotActivityMap.get(pilotId);

      if (!CollectionUtils.isEmpty(totalActivitiesList)) {
        totalActivitiesCount = totalActivitiesList.size();
      }

      // Counts are stored as double strings, so 3 becomes "3.0". The metric key is the parameter
      // name with "weighing-metric" appended directly: "pilot-app-usageweighing-metric".
      pilotPerformanceRedisRepository.storeParameterRating(
          parameterName, employeeCode, date, Double.toString(appUsageCount));

      pilotPerformanceRedisRepository.storeParameterRating(
          parameterName + "weighing-metric",
          employeeCode,
          date,
          Double.toString(totalActivitiesCount));
    }
  }

  /**
   * Builds one detail row per activity of the pilot between fromDate and toDate, both epoch
   * millis. Each row flags whether the app recorded both the start and the end.
   */
  @Override
  public List<BaseRatingDetailsDto> computePilotRatingDetails(
      String empCode, Long fromDate, Long toDate) {

    List<BaseRatingDetailsDto> pilotAppUsageRatingDetailsDtos = new ArrayList<>();

    // Find pilotId from empCode
    Long pilotId = userService.findByEmpCode(empCode).getId();

    // Finds list of activities of a pilot between two dates.
    List<PilotActivity> pilotsActivities =
        activityService.activitiesTakenByPilotOnThatDate(
            pilotId, new DateTime(fromDate), new DateTime(toDate));

    // Extract out just the pilotActivityIds from the above objects of activities.
    List<Long> pilotActivityIds =
        pilotsActivities.stream().map(PilotActivity::getId).collect(Collectors.toList());

    // Maps pilotActivityId -> PilotActivity object
    Map<Long, PilotActivity> pilotActivityIdToActivityMap =
        pilotsActivities
            .stream()
            .collect(
                Collectors.toMap(
                    x -> x.getId(),
                    x -> {
                      // Activity ids must be unique, because Collectors.toMap throws
                      // IllegalStateException on a repeated key.
                      return x;
                    }));

    // Finds pilotAction for the pilotActivityIds.
    List<PilotAction> pilotActions = pilotActionService.findPilotAppUsagesForActivityIdIn(pilotActivityIds);

    // Map between pilotActivityId -> List of Actions
    Map<Long, List<PilotAction>> pilotActivityIdToActionsMap =
        pilotActions.stream().collect(Collectors.groupingBy(PilotAction::getPilotActivityId));

    // Map between hubId -> Hub
    Map<Long, Hub> hubIdToHubMap = hubService.getHubMapByHubId();

    // Rows follow the order of the activity list from the activity service. The result is empty
    // when the pilot has no activities in the range.
    for (Long pilotActivityId : pilotActivityIds) {
      // Timestamps stay null when no matching action exists. pilotAppUsage is then false.
      DateTime activityEndTime = null;
      DateTime activityStartTime = null;
      Boolean activityEnded = false;
      Boolean activityStarted = false;

      // Retrieve activity for current pilotActivityId from the map of pilotActivityIdToActivityMap.
      PilotActivity currentPilotActivity = pilotActivityIdToActivityMap.get(pilotActivityId);

      // Retrieve all actions for current pilotActivityId from the map of pilotActivityIdToActionsMap.
      List<PilotAction> currentPilotActions = pilotActivityIdToActionsMap.get(pilotActivityId);

      // If actions exist, then, iterate through all of the actions found and find if activity
      // had a start and an end action. Consequently, set the time for the end action and
      // the start action.
      if (currentPilotActions != null) {
        // If an activity has several actions of the same type, the last one in list order sets the
        // timestamp.
        for (PilotAction singlePilotAction : currentPilotActions) {
          if (singlePilotAction.getActionType() == PilotDutyActionType.ACTIVITY_END) {
            activityEndTime = singlePilotAction.getTimestamp();
            activityEnded = true;
          }
          if (singlePilotAction.getActionType() == PilotDutyActionType.ACTIVITY_START) {
            activityStartTime = singlePilotAction.getTimestamp();
            activityStarted = true;
          }
        }
      }

      String startNode = null;
      String endNode = null;

      // If the node of an activity is PITSTOP, then the hub code is taken from the hubId -> Hub map.
      // Otherwise the node id itself is used as a string.
      if (currentPilotActivity.getStartNodeType().equals(NodeType.PITSTOP)) {
        // PITSTOP nodes are shown by hub code. Every PITSTOP node id is expected to be a key in
        // the hub map, because the result of get is dereferenced directly.
        startNode = hubIdToHubMap.get(currentPilotActivity.getStartNodeId()).getCode();
      } else {
        startNode = currentPilotActivity.getStartNodeId().toString();
      }

      if (currentPilotActivity.getEndNodeType().equals(NodeType.PITSTOP)) {
        endNode = hubIdToHubMap.get(currentPilotActivity.getEndNodeId()).getCode();
      } else {
        endNode = currentPilotActivity.getEndNodeId().toString();
      }

      PilotAppUsageRatingDetailsDto pilotAppUsageRatingDetailsDto =
          PilotAppUsageRatingDetailsDto.builder()
              .pilotActivityId(pilotActivityId)
              .pilotDutyId(currentPilotActivity.getPilotDutyId())
              .pilotTripId(currentPilotActivity.getPilotTripId())
              .startNode(startNode)
              .endNode(endNode)
              .startNodeType(currentPilotActivity.getStartNodeType())
              .endNodeType(currentPilotActivity.getEndNodeType())
              .activityStartTimestamp(activityStartTime)
              .activityEndTimestamp(activityEndTime)
              .pilotAppUsage(activityStarted && activityEnded)
              .empCode(empCode)
              .build();

      // Add all above builds of Dto into a list and return that list
      pilotAppUsageRatingDetailsDtos.add(pilotAppUsageRatingDetailsDto);
    }
    return pilotAppUsageRatingDetailsDtos;
  }
}
