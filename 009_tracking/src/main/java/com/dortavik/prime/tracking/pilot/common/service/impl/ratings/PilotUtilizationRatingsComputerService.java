package com.dortavik.prime.tracking.pilot.common.service.impl.ratings;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.PilotUtilizationRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotDojDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.ratings.BaseRatingsComputerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Computes four daily utilization parameters per pilot: client-warehouse trip count, other trip
 * count, role-weighted distance, and date of joining in epoch millis.
 */
@Service
public class PilotUtilizationRatingsComputerService extends BaseRatingsComputerService {

  private static final Logger log =
      LoggerFactory.getLogger(PilotUtilizationRatingsComputerService.class);

  @Autowired PilotTripService pilotTripService;

  @Autowired ActivityService activityService;

  @Autowired ActivityPlanService activityPlanService;

  @Autowired DriverErpService driverErpService;

  @Autowired HubService hubService;

  @Override
  public void computeAndStoreRating(DateTime startTime, DateTime endTime, Long date) {

    // Names 1 to 4 hold, in store order: CWH trip count, pitstop trip count, weighted distance and
    // date of joining.
    String parameterName1 = "pilot-utilization1";
    String parameterName2 = "pilot-utilization2";
    String parameterName3 = "pilot-utilization3";
    String parameterName4 = "pilot-utilization4";

    // users with role 2 (pilots)
    List<User> userList = userService.findByRole(2);

    // takes a start and end time and gives the map of pilotId -> List of trips
    Map<Long, List<PilotTrip>> pilotTripMap =
        pilotTripService.tripsTakenByPilotsOnThatDateWithMileageNotNull(startTime, endTime);

    // List of all trips taken by pilot in that day
    List<Long> tripIds =
        pilotTripMap
            .values()
            .stream()
            .flatMap(Collection::stream)
            .map(PilotTrip::getId)
            .collect(Collectors.toList());

    // map of tripId -> List of activities in trips
    Map<Long, List<PilotActivity>> pilotActivityMap =
        activityService.activitiesWithGivenTripIds(tripIds);

    List<Long> activityIds =
        pilotActivityMap
            .values()
            .stream()
            .flatMap(Collection::stream)
            .map(PilotActivity::getId)
            .collect(Collectors.toList());

    // map of activity -> list of plans in that activity
    Map<Long, List<PilotActivityPlan>> pilotActivityPlansMap =
        activityPlanService.activityPlansWithGivenActivityIds(activityIds);

    // Joining dates are fetched once for all pilots. getDojForPilot accepts a null map.
    Map<Long, PilotDojDto> userDojs =
        driverErpService.getDateOfJoining(userList.stream().map(User::getId).collect(Collectors.toList()));

    for (User u : userList) {
      Long pilotId = u.getId();
      String employeeCode = u.getEmpCode();
      List<PilotTrip> tripsList = pilotTripMap.get(pilotId);

      double distance = 0;
      int countCwhTrips = 0;
      int countPitstopTrips = 0;

      // Pilots with no trips still get all four values stored: "0.0", "0.0", "0.0" and their
      // joining date.
      if (!CollectionUtils.isEmpty(tripsList)) {
        // for each trip finding corresponding activities , each activity contains a plan with
        // pilotRole
        for (PilotTrip currentTrip : tripsList) {

          List<PilotActivity> pilotActivities = pilotActivityMap.get(currentTrip.getId());

          // A trip adds no distance and no trip count when it has no activities or its first
          // activity has no plan.
          if (!CollectionUtils.isEmpty(pilotActivities)) {
            // it is assumed that the activity in a trip does not have different roles
            // only one role for both the pilots is assumed
            if (!CollectionUtils.isEmpty(pilotActivityPlansMap.get(pilotActivities.get(0).getId()))) {
              // The role comes only from the first plan of the first activity. Other activities
              // and plans in the trip are not consulted.
              PilotRole pilotRole =
                  pilotActivityPlansMap
                      .get(pilotActivities.get(0).getId())
                      .get(0)
                      .getPilotRole(); // first key to find activity then to find
              // activityPlan

              if (pilotRole == PilotRole.DOUBLE_DRIVER) {
                // A double-driver trip's distance is split between the two pilots, so a 300 km
                // trip adds 150. Roles other than DOUBLE_DRIVER and PRIMARY add no distance, but
                // the trip is still counted below.
                distance += (currentTrip.getDistance() / 2d);
              } else if (pilotRole == PilotRole.PRIMARY) {
                distance += currentTrip.getDistance();
              }

              // A trip touching a client warehouse at either end counts as a CWH trip. Every other
              // trip counts as a pitstop trip, whatever its node types.
              if (currentTrip.getStartNodeType().equals(NodeType.CLIENT_WAREHOUSE)
                  || currentTrip.getEndNodeType().equals(NodeType.CLIENT_WAREHOUSE)) {
                countCwhTrips++;
              } else {
                countPitstopTrips++;
              }
            }
          }
        }
      }

      pilotPerformanceRedisRepository.storeParameterRating(
          parameterName1, employeeCode, date, Double.toString(countCwhTrips));

      pilotPerformanceRedisRepository.storeParameterRating(
          parameterName2, employeeCode, date, Double.toString(countPitstopTrips));

      pilotPerformanceRedisRepository.storeParameterRating(
          parameterName3, employeeCode, date, Double.toString(distance));

      // This value uses Long.toString, so it is an integer string of epoch millis. The other three
      // values are double strings.
      pilotPerformanceRedisRepository.storeParameterRating(
          parameterName4, employeeCode, date, Long.toString(getDojForPilot(userDojs, pilotId)));
    }
  }

  /**
   * Returns 0 when the map, the pilot's entry or its date is null, so "0" is stored rather than
   * nothing.
   */
  private long getDojForPilot(Map<Long, PilotDojDto> userDojs, Long pilotId) {
    if (userDojs == null) {
      return 0;
    }
    if (userDojs.get(pilotId) == null) {
      return 0;
    }
    if (userDojs.get(pilotId).getDoj() == null) {
      return 0;
    }
    return userDojs.get(pilotId).getDoj().getMillis();
  }

  /**
   * Builds one detail row per trip of the pilot in the range. Role and weighted distance follow
   * the same first-activity, first-plan rule as computeAndStoreRating.
   */
  @Override
  public List<BaseRatingDetailsDto> computePilotRatingDetails(
      String empCode, Long fromDate, Long toDate) {

    List<BaseRatingDetailsDto> pilotUtilizationRatingDetailsDtos = new ArrayList<>();

    // Find pilotId from empCode
    Long pilotId = userService.findByEmpCode(empCode).getId();

    // Finds list of trips of a pilot between two dates.
    List<PilotTrip> pilotTrips =
        pilotTripService.tripsTakenBySinglePilotDuringThatDateRangeWithMileageNotNull(
            pilotId, new DateTime(fromDate), new DateTime(toDate));

    // Extract out just the pilotTripIds from the above objects of trips.
    List<Long> tripIds =
        pilotTrips.stream().map(PilotTrip::getId).collect(Collectors.toList());

    // Find list of activities with tripIds
    Map<Long, List<PilotActivity>> pilotActivityMap =
        activityService.activitiesWithGivenTripIds(tripIds);

    // Extract out just the pilotActivityIds from the above map of trips to activities.
    List<Long> activityIds =
        pilotActivityMap
            .values()
            .stream()
            .flatMap(Collection::stream)
            .map(PilotActivity::getId)
            .collect(Collectors.toList());

    // map of activity -> list of plans in that activity
    Map<Long, List<PilotActivityPlan>> pilotActivityPlansMap =
        activityPlanService.activityPlansWithGivenActivityIds(activityIds);

    // Map between hubId -> Hub
    Map<Long, Hub> hubIdToHubMap = hubService.getHubMapByHubId();

    for (PilotTrip currentTrip : pilotTrips) {
      // Stays 0, with pilotRole null, when the trip has no activity or plan. A role other than the
      // two below sets pilotRole but leaves this at 0.
      Double weightedDistance = 0D;
      PilotRole pilotRole = null;

      List<PilotActivity> pilotActivities = pilotActivityMap.get(currentTrip.getId());

      if (!CollectionUtils.isEmpty(pilotActivities)) {
        // it is assumed that the activity in a trip does not have different roles
        // only one role for both the pilots is assumed
        if (!CollectionUtils.isEmpty(pilotActivityPlansMap.get(pilotActivities.get(0).getId()))) {
          pilotRole =
              pilotActivityPlansMap
                  .get(pilotActivities.get(0).getId())
                  .get(0)
                  .getPilotRole(); // first key to find activity then to find
          // activityPlan

          if (pilotRole == PilotRole.DOUBLE_DRIVER) {
            weightedDistance = (currentTrip.getDistance() / 2d);
          } else if (pilotRole == PilotRole.PRIMARY) {
            weightedDistance = currentTrip.getDistance();
          }
        }
      }

      String startNode = null;
      String endNode = null;

      // If the node of a trip is PITSTOP, then the hub code is taken from the hubId -> Hub map.
      // Otherwise the node id itself is used as a string.
      if (currentTrip.getStartNodeType().equals(NodeType.PITSTOP)) {
        // Every PITSTOP node id must be a key in the hub map, because getCode is called on the
        // lookup result directly.
        startNode = hubIdToHubMap.get(currentTrip.getStartNodeId()).getCode();
      } else {
        startNode = currentTrip.getStartNodeId().toString();
      }

      if (currentTrip.getEndNodeType().equals(NodeType.PITSTOP)) {
        endNode = hubIdToHubMap.get(currentTrip.getEndNodeId()).getCode();
      } else {
        endNode = currentTrip.getEndNodeId().toString();
      }

      BaseRatingDetailsDto pilotUtilizationRatingDetailsDto =
          PilotUtilizationRatingDetailsDto.builder()
              .pilotDutyId(currentTrip.getPilotDutyId())
              .pilotTripId(currentTrip.getId())
              .vehicleNumber(currentTrip.getVehicleNumber())
              .startNode(startNode)
              .startNodeType(currentTrip.getStartNodeType())
              .endNode(endNode)
              .endNodeType(currentTrip.getEndNodeType())
              .tripStartTimestamp(currentTrip.getActualStartTime())
              .tripEndTimestamp(currentTrip.getActualCompletionTime())
              .pilotRole(pilotRole)
              .distanceCoveredInTrip(currentTrip.getDistance())
              .weightedDistance(weightedDistance)
              .empCode(empCode)
              .build();

      // Add all above builds of Dto into a list and return that list
      pilotUtilizationRatingDetailsDtos.add(pilotUtilizationRatingDetailsDto);
    }

    // Rows follow the order of trips returned by the trip service.
    return pilotUtilizationRatingDetailsDtos;
  }
}
