/*
 * Measures overspeeding per pilot per day from one-second analysis records, and lists per-activity
 * overspeeding details for one pilot. The daily run gathers the ids of activities in the window
 * and loads their analysis records grouped by pilot id. For every user with role 2 it splits
 * incidents and data points into two vehicle classes chosen by isSmall and stores five values
 * under the date. Smaller types count points above the eighty threshold, the rest points above
 * seventy. The detail method joins one pilot's activities to their analysis records by activity
 * id.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.ratings;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.OverspeedingRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotActivityOneSecDataAna;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActivityOneSecDataAnaService;
import com.dortavik.prime.tracking.pilot.common.service.ratings.BaseRatingsComputerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class OverspeedingRatingsComputerService extends BaseRatingsComputerService {

  @Autowired
  ActivityService activityService;

  @Autowired
  PilotActivityOneSecDataAnaService pilotActivityOneSecDataAnaService;

  @Override
  public void computeAndStoreRating(DateTime startTime, DateTime endTime, Long date) {

    // Two key roots are used: the inherited field for the small-vehicle class and a local name for
    // the rest, and every store below derives from one of them.
    super.parameterName = "overspeeding_22";
    String parameterName1 = "overspeeding_32";

    List<User> userList = userService.findByRole(2);

    // Only these ids are passed on; the analysis service returns records grouped by pilot id for
    // the loop below.
    List<Long> pilotsActivityIds = activityService
        .activityIdsTakenByPilotsOnThatDate(startTime,
            endTime);

    activityService
        .activitiesTakenByPilotsOnThatDate(startTime, endTime);

    Map<Long, List<PilotActivityOneSecDataAna>> pilotIdToPilotActivityOneSecDataAnaMap =
        pilotActivityOneSecDataAnaService
            .findOneSecDataAnaFromTimestampToTimestampAndActivityIdsIn(pilotsActivityIds);

    for (User u : userList) {
      Long pilotId = u.getId();
      int activityCount = 0;
      String employeeCode = u.getEmpCode();
      List<PilotActivityOneSecDataAna> pilotActivityOneSecDataAnaList = pilotIdToPilotActivityOneSecDataAnaMap
          .get(pilotId);
      double cumulativeSpeedGreaterThanMaxLimitCount22 = 0.0;
      double cumulativeSpeedGreaterThanMaxLimitCount32 = 0.0;
      double cumulativeActivityDataPointsCount22 = 0.0;
      double cumulativeActivityDataPointsCount32 = 0.0;
      if (!CollectionUtils.isEmpty(pilotActivityOneSecDataAnaList)) {
        for (PilotActivityOneSecDataAna currentPilotActivityOneSecDataAna : pilotActivityOneSecDataAnaList) {

          // Each analysis record counts as one activity whatever its vehicle class, and a pilot
          // without records stores activity_count as "0", since Integer.toString is used there.
          activityCount++;

          double currentSpeedGreaterThanMaxLimitCount22 = 0.0;
          double currentSpeedGreaterThanMaxLimitCount32 = 0.0;
          double currentActivityDataPointsCount22 = 0.0;
          double currentActivityDataPointsCount32 = 0.0;

          // Exactly one class receives each record. Small types add their eighty-count incidents
          // and data points to the 22 totals, and all others add their seventy-count incidents and
          // data points to the 32 totals. A null incident count adds 0, but its data points still
          // count.
          if (isSmall(currentPilotActivityOneSecDataAna.getVehicleType())) {
            currentSpeedGreaterThanMaxLimitCount22 =
                currentPilotActivityOneSecDataAna.getOverspeedingIncidentCountEighty() == null ?
                    0.0 :
                    currentPilotActivityOneSecDataAna.getOverspeedingIncidentCountEighty()
                        .doubleValue();
            currentActivityDataPointsCount22 = currentPilotActivityOneSecDataAna.getTotalDataPoint();
          } else {
            currentSpeedGreaterThanMaxLimitCount32 = currentPilotActivityOneSecDataAna
                .getOverspeedingIncidentCountSeventy() == null ?
                0.0 :
                currentPilotActivityOneSecDataAna.getOverspeedingIncidentCountSeventy().doubleValue();
            currentActivityDataPointsCount32 = currentPilotActivityOneSecDataAna.getTotalDataPoint();
          }

          cumulativeSpeedGreaterThanMaxLimitCount32 += currentSpeedGreaterThanMaxLimitCount32;
          cumulativeSpeedGreaterThanMaxLimitCount22 += currentSpeedGreaterThanMaxLimitCount22;
          cumulativeActivityDataPointsCount22 += currentActivityDataPointsCount22;
          cumulativeActivityDataPointsCount32 += currentActivityDataPointsCount32;

        }
      }
      // Example: a TYPE_24 record with 5 eighty-count incidents over 1000 points plus a TYPE_32
      // record with 3 seventy-count incidents over 2000 points stores activity_count "2",
      // overspeeding_22 "5.0" with weighing metric "1000.0", and overspeeding_32 "3.0" with
      // weighing metric "2000.0".
      pilotPerformanceRedisRepository.storeParameterRating(parameterName + "activity_count",
          employeeCode, date, Integer.toString(activityCount));
      pilotPerformanceRedisRepository.storeParameterRating(parameterName, employeeCode, date,
          Double.toString(cumulativeSpeedGreaterThanMaxLimitCount22));
      pilotPerformanceRedisRepository
          .storeParameterRating(parameterName + "weighing-metric", employeeCode, date,
              Double.toString(cumulativeActivityDataPointsCount22));

      pilotPerformanceRedisRepository.storeParameterRating(parameterName1, employeeCode, date,
          Double.toString(cumulativeSpeedGreaterThanMaxLimitCount32));
      pilotPerformanceRedisRepository
          .storeParameterRating(parameterName1 + "weighing-metric", employeeCode, date,
              Double.toString(cumulativeActivityDataPointsCount32));
    }
  }

  @Override
  public List<BaseRatingDetailsDto> computePilotRatingDetails(String empCode,
                                                              Long fromDate,
                                                              Long toDate) {
    List<BaseRatingDetailsDto> overspeedingRatingDetailsDtos = new ArrayList<>();
    Long pilotId = userService.findByEmpCode(empCode).getId();
    List<PilotActivity> pilotsActivities = activityService
        .activitiesTakenByPilotOnThatDate(pilotId, new DateTime(fromDate), new DateTime(toDate));
    List<Long> pilotActivityIds = pilotsActivities.stream().map(PilotActivity::getId)
        .collect(Collectors.toList());
    // Collectors.toMap throws IllegalStateException on a duplicate key, so each activity id must
    // appear once in the activity list.
    Map<Long, PilotActivity> pilotActivityIdToActivityMap =
        pilotsActivities.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
    List<PilotActivityOneSecDataAna> pilotActivityOneSecDataAnas =
        pilotActivityOneSecDataAnaService
            .findOneSecDataAnaFromTimestampToTimestampAndActivityIdsInForSinglePilot(
                pilotActivityIds);
    // Keyed by the record's activity id so each activity can find its record below; two records
    // for the same activity would make toMap throw.
    Map<Long, PilotActivityOneSecDataAna> pilotActivityIdToAcivitiyOneSecDataAnaMap =
        pilotActivityOneSecDataAnas.stream()
            .collect(Collectors.toMap(x -> x.getPilotActivityId().longValue(), x -> x));
    // Iterating the id list keeps the order in which activities were returned, and activities
    // without an analysis record are left out of the result.
    for (Long pilotActivityId : pilotActivityIds) {
      PilotActivity currentPilotActivity = pilotActivityIdToActivityMap.get(pilotActivityId);
      PilotActivityOneSecDataAna currentPilotActivityOneSecDataAna =
          pilotActivityIdToAcivitiyOneSecDataAnaMap.get(pilotActivityId);
      if (currentPilotActivityOneSecDataAna == null) {
        continue;
      }
      OverspeedingRatingDetailsDto overspeedingRatingDetailsDto =
          OverspeedingRatingDetailsDto
              .builder()
              .activityId(pilotActivityId)
              .pilotDutyId(currentPilotActivity.getPilotDutyId())
              .pilotTripId(currentPilotActivity.getPilotTripId())
              .vehicleNumber(currentPilotActivity.getVehicleNumber())
              .vehicleType(currentPilotActivityOneSecDataAna.getVehicleType())
              .speedGreaterThan70Points(
                  currentPilotActivityOneSecDataAna.getOverspeedingIncidentCountSeventy())
              .speedGreaterThan80Points(
                  currentPilotActivityOneSecDataAna.getOverspeedingIncidentCountEighty())
              .totalDataPoints(currentPilotActivityOneSecDataAna.getTotalDataPoint())
              .distance(currentPilotActivityOneSecDataAna.getDistanceCovered())
              .empCode(empCode)
              .build();
      overspeedingRatingDetailsDtos.add(overspeedingRatingDetailsDto);
    }
    return overspeedingRatingDetailsDtos;
  }

  /**
   * Exact, case-sensitive match against four type names; any other value, including "TYPE_32",
   * goes to the seventy-threshold class.
   */
  private boolean isSmall(String vehicleType) {
    return (vehicleType.equals("TYPE_22") || vehicleType.equals("TYPE_24") || vehicleType
        .equals("TYPE_22_REEFER") || vehicleType.equals("TYPE_24_REEFER"));
  }

}
