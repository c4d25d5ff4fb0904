/*
 * Computes the "idling" rating per pilot for a window: it sums idle seconds from per-activity
 * analysis records and the activities' total duration in seconds, then stores both plus a record
 * count. Analysis records for all activity ids in the window come from one bulk call, grouped by
 * pilot id. The details method joins one pilot's activities with their analysis records by
 * activity id and reports idle minutes and duration in hours.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.ratings;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.IdlingRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotActivityOneSecDataAna;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActivityOneSecDataAnaService;
import com.dortavik.prime.tracking.pilot.common.service.ratings.BaseRatingsComputerService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class IdlingRatingsComputerService extends BaseRatingsComputerService {

    private final static Logger log = LoggerFactory.getLogger(IdlingRatingsComputerService.class);

    @Autowired
    ActivityService activityService;

    @Autowired
    PilotActivityOneSecDataAnaService pilotActivityOneSecDataAnaService;

    @Override
    public void computeAndStoreRating(DateTime startTime, DateTime endTime , Long date) {

        // Also the prefix of the other two keys, which become "idlingactivity_count" and
        // "idlingweighing-metric".
        parameterName = "idling";
        List<User> userList = userService.findByRole(2);
        List<Long> pilotsActivityIds = activityService.activityIdsTakenByPilotsOnThatDate(startTime, endTime);
        activityService.activitiesTakenByPilotsOnThatDate(startTime, endTime);
        // A single query for all pilots; the loop then looks up each pilot's records by pilot id.
        Map<Long, List<PilotActivityOneSecDataAna>> pilotIdToPilotActivityOneSecDataAnaMap = pilotActivityOneSecDataAnaService.findOneSecDataAnaFromTimestampToTimestampAndActivityIdsIn(pilotsActivityIds);
        for(User u:userList) {
            Long pilotId = u.getId();
            // Per-pilot accumulators are reset for each user, so pilots with no records store 0,
            // 0.0 and 0.0.
            int activityCount = 0;
            String employeeCode = u.getEmpCode();
            double cumulativeIdlingTimeSec = 0;
            double cumulativeActivitiesTimeSec = 0;
            List<PilotActivityOneSecDataAna> pilotActivityOneSecDataAnaList = pilotIdToPilotActivityOneSecDataAnaMap.get(pilotId);
            if(!CollectionUtils.isEmpty(pilotActivityOneSecDataAnaList)) {
                for (Iterator<PilotActivityOneSecDataAna> it = pilotActivityOneSecDataAnaList.iterator(); (it.hasNext()); ) {
                    PilotActivityOneSecDataAna currentPilotActivityOneSecDataAna = it.next();
                    // Counts every analysis record, including those whose idle time is the -1
                    // sentinel.
                    activityCount = activityCount + 1;
                    double currentIdlingTime = currentPilotActivityOneSecDataAna.getIdleTime() ;
                    // Start and end are subtracted as milliseconds and converted to seconds when
                    // added below; for example, 1,000,000 and 1,600,000 give 600 seconds.
                    double currentActivityTimeMillis = currentPilotActivityOneSecDataAna.getActEndTime() - currentPilotActivityOneSecDataAna.getActStartTime();
                    // -1 means no idle value: it is left out of the idle sum, but the activity's
                    // duration still counts toward the weighing metric.
                    if(currentIdlingTime != -1) {
                        cumulativeIdlingTimeSec += currentIdlingTime;
                    }
                    cumulativeActivitiesTimeSec += (currentActivityTimeMillis / 1000);
                }
            }
            pilotPerformanceRedisRepository.storeParameterRating(parameterName + "activity_count", employeeCode, date, Integer.toString(activityCount));
            // Example: records with idle 120 and -1 and durations of 600 s and 300 s store a count
            // of "2", idle "120.0" and weighing "900.0".
            pilotPerformanceRedisRepository.storeParameterRating(parameterName, employeeCode, date, Double.toString(cumulativeIdlingTimeSec));
            pilotPerformanceRedisRepository.storeParameterRating(parameterName + "weighing-metric", employeeCode, date, Double.toString(cumulativeActivitiesTimeSec));
        }

        return;
    }


    @Override
    public List<BaseRatingDetailsDto> computePilotRatingDetails(String empCode, Long fromDate, Long toDate) {
        List<BaseRatingDetailsDto> idlingRatingDetailsDtos = new ArrayList<>();
        Long pilotId = userService.findByEmpCode(empCode).getId();
        List<PilotActivity> pilotsActivities = activityService.activitiesTakenByPilotOnThatDate(pilotId, new DateTime(fromDate), new DateTime(toDate));
        List<Long> pilotActivityIds = pilotsActivities.stream().map(PilotActivity::getId).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException on duplicate keys, so activity ids must be
        // unique here.
        Map<Long,PilotActivity> pilotActivityIdToActivityMap = pilotsActivities.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
        List<PilotActivityOneSecDataAna> pilotActivityOneSecDataAnas = pilotActivityOneSecDataAnaService.findOneSecDataAnaFromTimestampToTimestampAndActivityIdsInForSinglePilot(pilotActivityIds);
        // Keyed by activity id; the same toMap rule means at most one analysis record per activity
        // is allowed.
        Map<Long, PilotActivityOneSecDataAna> pilotActivityIdToAcivitiyOneSecDataAnaMap = pilotActivityOneSecDataAnas.stream().collect(Collectors.toMap(x -> x.getPilotActivityId().longValue(), x -> x));
        // Walks activities in the order the activity service returned them.
        for (Long pilotActivityId : pilotActivityIds) {
            PilotActivity currentPilotActivity = pilotActivityIdToActivityMap.get(pilotActivityId);
            PilotActivityOneSecDataAna currentPilotActivityOneSecDataAna = pilotActivityIdToAcivitiyOneSecDataAnaMap.get(pilotActivityId);
            // Activities with no analysis record produce no detail row.
            if(currentPilotActivityOneSecDataAna == null) {
                continue;
            }
            // -1 when either timestamp is missing; otherwise milliseconds divided by 3,600,000, so
            // 5,400,000 ms gives 1.5 hours.
            Double activityDuration = -1D;
            if(currentPilotActivity.getActualStartTimestamp() != null && currentPilotActivity.getActualCompletionTime() != null) {
                activityDuration = (currentPilotActivity.getActualCompletionTime().getMillis() - currentPilotActivity.getActualStartTimestamp().getMillis())/3600000D;
            }
            IdlingRatingDetailsDto idlingRatingDetailsDto = IdlingRatingDetailsDto.builder()
                    .activityId(pilotActivityId)
                    .vehicleNumber(currentPilotActivity.getVehicleNumber())
                    .pilotDutyId(currentPilotActivity.getPilotDutyId())
                    .pilotTripId(currentPilotActivity.getPilotTripId())
                    .activityStartTimestamp(currentPilotActivity.getActualStartTimestamp())
                    .activityEndTimestamp(currentPilotActivity.getActualCompletionTime())
                    .idleTimeInMins(currentPilotActivityOneSecDataAna.getIdleTime() == null ? -1D : (currentPilotActivityOneSecDataAna.getIdleTime().doubleValue()/60D))
                    .activityDurationInHours(activityDuration)
                    .empCode(empCode)
                    .build();
            idlingRatingDetailsDtos.add(idlingRatingDetailsDto);
        }

        // Holds one row per activity that had an analysis record, and is empty when none did.
        return idlingRatingDetailsDtos;
    }

}
