/*
 * Counts how many of each pilot's duties were reported on time, and lists per-duty reporting
 * details for one pilot. The daily run fetches all duties created in the window once, grouped by
 * pilot id. For every user with role 2 it then writes an on-time count and a total-duty count to
 * the inherited Redis repository under the date. The detail method reloads one pilot's duties and
 * builds one DTO per duty that has both report timestamps, resolving the reporting node's hub code
 * through a hub-id map.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.ratings;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.OnTimeReportingRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.ratings.BaseRatingsComputerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class LateReportingNotReportedRatingsComputerService extends BaseRatingsComputerService {

  @Autowired
  DutyService dutyService;

  @Autowired
  HubService hubService;

  @Override
  public void computeAndStoreRating(DateTime startTime, DateTime endTime, Long date) {
    // The key is written into the inherited field at the start of each run, and every store call
    // below reads it, including the "on-time-reportingweighing-metric" key built by plain
    // concatenation.
    super.parameterName = "on-time-reporting";
    List<User> userList = userService.findByRole(2);
    Map<Long, List<PilotDuty>> dutiesCreatedBetween =
        dutyService.getDutiesByCreatedTimestampBetween(startTime, endTime);
    for (User u : userList) {
      Long pilotId = u.getId();
      String employeeCode = u.getEmpCode();
      List<PilotDuty> dutiesCreatedForPilotOnThatDate = dutiesCreatedBetween.get(pilotId);
      // Counters stay 0 for a pilot missing from the map or with an empty list, so such pilots
      // still get "0.0" stored for both keys.
      double dutyCount = 0;
      double lateDutyCount = 0;
      double onTimeDutyCount = 0;
      if (!CollectionUtils.isEmpty(dutiesCreatedForPilotOnThatDate)) {
        for (PilotDuty currentDuty : dutiesCreatedForPilotOnThatDate) {
          // Duties lacking either timestamp are skipped entirely: they count neither as late nor
          // toward dutyCount.
          if (currentDuty.getActualReportTimestamp() == null || currentDuty.getExpectedReportTimestamp() == null) {
            continue;
          }
          double howMuchLate = currentDuty.getActualReportTimestamp().getMillis() -
                  currentDuty.getExpectedReportTimestamp().getMillis();
          // Late means at least 30 minutes (1,800,000 ms) after the expected time. For example,
          // expected 10:00 and actual 10:30 gives exactly 1,800,000 and counts as late, while
          // early reports give a negative value and count as on time.
          if (howMuchLate >= 30 * 60 * 1000) {
            lateDutyCount++;
          }
          dutyCount++;
        }
        onTimeDutyCount = dutyCount - lateDutyCount;
      }
      // The on-time count is the rating and dutyCount is its weighing metric; with 5 counted
      // duties of which 2 were late, "3.0" and "5.0" are stored.
      pilotPerformanceRedisRepository
          .storeParameterRating(parameterName, employeeCode, date, Double.toString(onTimeDutyCount));
      pilotPerformanceRedisRepository.storeParameterRating(parameterName + "weighing-metric", employeeCode, date, Double.toString
            (dutyCount));
    }

  }

  @Override
  public List<BaseRatingDetailsDto> computePilotRatingDetails(String empCode, Long fromDate, Long toDate) {
    List<BaseRatingDetailsDto> onTimeReportingRatingDetailsDtos = new ArrayList<>();
    Long pilotId = userService.findByEmpCode(empCode).getId();
    List<PilotDuty> pilotDuties = dutyService
        .getDutiesByPilotIdAndCreatedTimestampBetween(pilotId, new DateTime(fromDate), new DateTime(toDate));
    Map<Long, Hub> hubIdToHubMap = hubService.getHubMapByHubId();
    for (PilotDuty currentPilotDuty : pilotDuties) {
      if (currentPilotDuty.getActualReportTimestamp() == null || currentPilotDuty
          .getExpectedReportTimestamp() == null) {
        continue;
      }
      double late = currentPilotDuty.getActualReportTimestamp().getMillis() - currentPilotDuty
          .getExpectedReportTimestamp().getMillis();
      // Minutes late as a fraction, e.g. 45 min 30 s gives 45.5; here a duty is on time unless
      // lateMins exceeds 30, so exactly 30.0 is reported as on time.
      double lateMins = late / (1000 * 60);

      OnTimeReportingRatingDetailsDto onTimeReportingRatingDetailsDto = OnTimeReportingRatingDetailsDto
              .builder()
              .pilotDutyId(currentPilotDuty.getId())
              .reportingNodeCode(hubIdToHubMap.get(currentPilotDuty.getReportingNodeId()).getCode())
              .dutySentTime(currentPilotDuty.getCreatedTimestamp())
              .reportingConfirmedTimestamp(currentPilotDuty.getReportingConfirmedTimestamp())
              .expectedReportTimestamp(currentPilotDuty.getExpectedReportTimestamp())
              .actualReportTimestamp(currentPilotDuty.getActualReportTimestamp())
              .actualCompletionTimestamp(currentPilotDuty.getActualCompletionTimestamp())
              .lateMins(lateMins)
              .onTimeReported(!((lateMins) > 30))
              .empCode(empCode)
              .build();
      onTimeReportingRatingDetailsDtos.add(onTimeReportingRatingDetailsDto);
    }
    return onTimeReportingRatingDetailsDtos;
  }
}
