/*
 * Computes the "trip-accepted" rating: for every user with role 2 it counts duties created in the
 * window, subtracts those the pilot did not accept, and stores the accepted count with the total
 * as a weighing metric. A duty counts as not accepted when its deletion reason is one of six fixed
 * strings, or when any allocation change log for it has the reason "PILOT_DID_NOT_CONFIRM|BREACH".
 * computePilotRatingDetails applies the same test to one pilot's duties and builds a detail row
 * per duty with timestamps, reporting hub code, earliest activity start and a reason text. Both
 * methods load duties, logs and hubs in bulk maps before looping.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.ratings;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.DutyAcceptedRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.PilotAllocationChangeLog;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotAllocationChangeLogService;
import com.dortavik.prime.tracking.pilot.common.service.ratings.BaseRatingsComputerService;

import java.util.ArrayList;
import java.util.Collection;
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
public class DutyNotAcceptedRatingsComputerService extends BaseRatingsComputerService {

    private final static Logger log = LoggerFactory.getLogger(DutyNotAcceptedRatingsComputerService.class);

    @Autowired
    HubService hubService;

    @Autowired
    DutyService dutyService;

    @Autowired
    ActivityService activityService;

    @Autowired
    PilotAllocationChangeLogService pilotAllocationChangeLogService;

    @Override
    public void computeAndStoreRating(DateTime startTime, DateTime endTime , Long date) {

        // Sets the inherited parameterName field, which becomes the store key prefix below; it
        // must be assigned before the storeParameterRating calls.
        parameterName = "trip-accepted";
        // Every user returned for role 2 gets both values written, including pilots with no duties
        // in the window, who get "0.0" and "0.0".
        List<User> userList = userService.findByRole(2);
        Map<Long, List<PilotDuty>> dutiesCreatedBetween = dutyService.getDutiesByCreatedTimestampBetween(startTime, endTime);
        // Duty ids across all pilots, so allocation logs are fetched in one query and then looked
        // up by duty id inside the loop.
        List<Long> dutyIdList = dutiesCreatedBetween.values().stream().flatMap(Collection::stream).map(PilotDuty::getId).collect(Collectors.toList());
        Map<Long, List<PilotAllocationChangeLog>> pilotDutyIdToPilotAllocationChangeLogMap = pilotAllocationChangeLogService.getAllocationLogsForDutyIds(dutyIdList);
        for(User u:userList) {
            int dutyNotAcceptedCount = 0;
            Long pilotId = u.getId();
            String employeeCode = u.getEmpCode();
            List<PilotDuty> dutiesForPilot = dutiesCreatedBetween.get(pilotId);
            if(dutiesForPilot != null) {
                for (Iterator<PilotDuty> it = dutiesForPilot.iterator(); (it.hasNext()); ) {
                    PilotDuty currentPilotDuty = it.next();
                    // Comparison is exact and case-sensitive against six fixed strings. A duty
                    // matching here is counted once, and its allocation logs are not checked.
                    if (currentPilotDuty.getDeletionReason() != null && (currentPilotDuty.getDeletionReason().equals("NOT_REPORTED")
                            ||currentPilotDuty.getDeletionReason().equals("Pilot Indiscipline ( Refused/Not reported/Absent)")
                            ||currentPilotDuty.getDeletionReason().equals("Pilot indiscipline (absent/refused/not reported)")
                            ||currentPilotDuty.getDeletionReason().equals("PILOT_DID_NOT_CONFIRM")
                            ||currentPilotDuty.getDeletionReason().equals("REPORTING_TIME_IN_LEAVE")
                            ||currentPilotDuty.getDeletionReason().equals("PILOT_INDICIPLINE|null"))) {
                        dutyNotAcceptedCount = dutyNotAcceptedCount + 1;
                    }
                    else {
                        // A duty with no matching deletion reason can still count as not accepted
                        // through a breach entry in its allocation logs.
                        List<PilotAllocationChangeLog> currentPacls = pilotDutyIdToPilotAllocationChangeLogMap.get(currentPilotDuty.getId());
                        if(currentPacls != null) {
                            for (Iterator<PilotAllocationChangeLog> it1 = currentPacls.iterator(); (it1.hasNext()); ) {
                                PilotAllocationChangeLog currentPacl = it1.next();
                                if (currentPacl.getReason() != null && currentPacl.getReason().equals("PILOT_DID_NOT_CONFIRM|BREACH")) {
                                    dutyNotAcceptedCount = dutyNotAcceptedCount + 1;
                                    // The break keeps a duty with several breach logs from
                                    // counting more than once, so dutyNotAcceptedCount never
                                    // exceeds the duty count and the stored accepted count is
                                    // never negative.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Example: 5 duties, one with "NOT_REPORTED" and one with two breach logs, gives a
            // not-accepted count of 2, so "3.0" is stored as the rating and "5.0" as the weighing
            // metric.
            int dutyCount = dutiesCreatedBetween.get(pilotId) == null ? 0 : dutiesCreatedBetween.get(pilotId).size();
            double dutyAcceptedCount = dutyCount - dutyNotAcceptedCount;
            pilotPerformanceRedisRepository.storeParameterRating(parameterName, employeeCode, date, Double.toString(dutyAcceptedCount));
            // The suffix is appended with no separator, giving the key
            // "trip-acceptedweighing-metric".
            pilotPerformanceRedisRepository.storeParameterRating(parameterName + "weighing-metric", employeeCode, date, Double.toString(dutyCount));
        }

    }


    @Override
    public List<BaseRatingDetailsDto> computePilotRatingDetails(String empCode, Long fromDate, Long toDate) {
        List<BaseRatingDetailsDto> dutyAcceptedRatingDetailsDtos = new ArrayList<>();
        Long pilotId = userService.findByEmpCode(empCode).getId();
        // fromDate and toDate are epoch milliseconds, turned into DateTime bounds for the
        // created-timestamp query.
        List<PilotDuty> pilotDuties = dutyService.getDutiesForPilotByCreatedTimestampBetween(pilotId, new DateTime(fromDate), new DateTime(toDate));
        List<Long> pilotDutyIds = pilotDuties.stream().map(PilotDuty::getId).collect(Collectors.toList());
        Map<Long,List<PilotActivity>> pilotDutyIdToActivitiesMap = activityService.getActivitiesForDutyIdsIn(pilotDutyIds);
        Map<Long, List<PilotAllocationChangeLog>> pilotDutyIdToPilotAllocationChangeLogMap = pilotAllocationChangeLogService.getAllocationLogsForDutyIds(pilotDutyIds);
        Map<Long, Hub> hubIdToHubMap = hubService.getHubMapByHubId();
        for (Iterator<PilotDuty> it = pilotDuties.iterator(); (it.hasNext()); ) {
            PilotDuty currentPilotDuty = it.next();
            // Starts empty. A duty with no started activity reports null as its first activity
            // start.
            DateTime minStartTimeStamp = null;
            // Finds the earliest non-null actual start among the duty's activities; activities
            // that never started are ignored.
            if(!CollectionUtils.isEmpty(pilotDutyIdToActivitiesMap.get(currentPilotDuty.getId()))) {
                for (PilotActivity pilotActivity : pilotDutyIdToActivitiesMap.get(currentPilotDuty.getId())) {
                    if (pilotActivity.getActualStartTimestamp() != null && (minStartTimeStamp == null || pilotActivity.getActualStartTimestamp().isBefore(minStartTimeStamp))) {
                        minStartTimeStamp = pilotActivity.getActualStartTimestamp();
                    }
                }
            }
            List<PilotAllocationChangeLog> currentPacls = pilotDutyIdToPilotAllocationChangeLogMap.get(currentPilotDuty.getId());
            // Same acceptance test as the rating, but there is no break and the log check runs
            // even after a deletion reason already set false; either way the result is the same
            // boolean.
            Boolean dutyAccepted = true;
            if (currentPilotDuty.getDeletionReason() != null && (currentPilotDuty.getDeletionReason().equals("NOT_REPORTED")
                    ||currentPilotDuty.getDeletionReason().equals("Pilot Indiscipline ( Refused/Not reported/Absent)")
                    ||currentPilotDuty.getDeletionReason().equals("Pilot indiscipline (absent/refused/not reported)")
                    ||currentPilotDuty.getDeletionReason().equals("PILOT_DID_NOT_CONFIRM")
                    ||currentPilotDuty.getDeletionReason().equals("REPORTING_TIME_IN_LEAVE")
                    ||currentPilotDuty.getDeletionReason().equals("PILOT_INDICIPLINE|null"))) {
                dutyAccepted = false;
            }
            if(currentPacls != null) {
                for (Iterator<PilotAllocationChangeLog> it1 = currentPacls.iterator(); (it1.hasNext()); ) {
                    PilotAllocationChangeLog currentPacl = it1.next();
                    if (currentPacl.getReason() != null && currentPacl.getReason().equals("PILOT_DID_NOT_CONFIRM|BREACH")) {
                        dutyAccepted = false;
                    }
                }
            }
            // The reason text is the deletion reason when present. Otherwise it joins every log
            // reason with ", ", breach or not; a null log reason is appended as the text "null".
            // For example, logs "A" and "B" give "A, B". It stays empty when there are neither a
            // deletion reason nor logs.
            String deletionReason = "";
            if (currentPilotDuty.getDeletionReason() != null) {
                deletionReason = currentPilotDuty.getDeletionReason();
            }
            else if(currentPacls != null) {
                for (Iterator<PilotAllocationChangeLog> it1 = currentPacls.iterator(); (it1.hasNext()); ) {
                    PilotAllocationChangeLog currentPacl = it1.next();
                    if(!deletionReason.equals("")) {
                        deletionReason = deletionReason + ", ";
                    }
                    deletionReason = deletionReason + currentPacl.getReason();
                }
            }
            DutyAcceptedRatingDetailsDto dutyAcceptedRatingDetailsDto = DutyAcceptedRatingDetailsDto.builder()
                    .pilotDutyId(currentPilotDuty.getId())
                    .reportingNodeCode(hubIdToHubMap.get(currentPilotDuty.getReportingNodeId()).getCode())
                    .dutyAccepted(dutyAccepted)
                    .dutySentTime(currentPilotDuty.getCreatedTimestamp())
                    .reportingConfirmedTimestamp(currentPilotDuty.getReportingConfirmedTimestamp())
                    .expectedReportTimestamp(currentPilotDuty.getExpectedReportTimestamp())
                    .actualReportTimestamp(currentPilotDuty.getActualReportTimestamp())
                    .actualCompletionTimestamp(currentPilotDuty.getActualCompletionTimestamp())
                    .firstActivityStartTimestamp(minStartTimeStamp)
                    .deletionReason(deletionReason)
                    .empCode(empCode)
                    .build();
            dutyAcceptedRatingDetailsDtos.add(dutyAcceptedRatingDetailsDto);
        }

        // One row per duty returned for the window, in the order the duty service gave them.
        return dutyAcceptedRatingDetailsDtos;
    }

}
