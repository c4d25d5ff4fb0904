/*
 * Rates pilots on speed volatility, using per-activity one-second analysis records, and lists
 * those records for one pilot. computeAndStoreRating collects the ids of all activities in the
 * window and fetches their analysis records keyed by pilot id. For each pilot it sums the
 * acceleration and deceleration counts over 0.5 and the total data points, then stores those sums
 * and the record count under three keys. computePilotRatingDetails pairs each of one pilot's
 * activities with its analysis record and builds a VolatilityRatingDetailsDto for each activity
 * that has a record.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.ratings;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.VolatilityRatingDetailsDto;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VolatilityRatingsComputerService extends BaseRatingsComputerService {

	@Autowired
	ActivityService activityService;

	@Autowired
	PilotActivityOneSecDataAnaService pilotActivityOneSecDataAnaService;

	private static final Logger log = LoggerFactory.getLogger(VolatilityRatingsComputerService.class);

	@Override
	public void computeAndStoreRating(DateTime startTime, DateTime endTime, Long date) {
		parameterName = "volatility";
		List<User> userList = userService.findByRole(2);
		// Only these activity ids are passed to the analysis lookup, so records for activities
		// outside the window are never read.
		List<Long> pilotsActivityIds = activityService.activityIdsTakenByPilotsOnThatDate(startTime, endTime);
		activityService.activitiesTakenByPilotsOnThatDate(startTime, endTime);
		log.info("Start time is: {} and end time is {}", startTime, endTime);
		// The returned map is keyed by pilot id, which is why it is looked up with the user's id
		// below.
		Map<Long, List<PilotActivityOneSecDataAna>> pilotIdToPilotActivityOneSecDataAnaMap = pilotActivityOneSecDataAnaService
				.findOneSecDataAnaFromTimestampToTimestampAndActivityIdsIn(pilotsActivityIds);
		for (User u : userList) {
			// Reset for each user. It counts analysis records found for the pilot, not activities
			// from the window that lack one.
			int activityCount = 0;
			String employeeCode = u.getEmpCode();
			List<PilotActivityOneSecDataAna> pilotActivityOneSecDataAnaList = pilotIdToPilotActivityOneSecDataAnaMap
					.get(u.getId());
			double cumulativeVolatilityGreaterThanPointFiveCount = 0;
			double cumulativeActivityDataPointsCount = 0;
			// A pilot with no records still gets "0" and "0.0" written, so every user listed has
			// all three keys for the date.
			if (pilotActivityOneSecDataAnaList != null) {
				for (PilotActivityOneSecDataAna currentPilotActivityOneSecDataAna : pilotActivityOneSecDataAnaList) {
					++activityCount;
					// Acceleration and deceleration counts are added together. Records with 12 + 8
					// over 400 points and 6 + 4 over 600 points give cumulative 30 over 1000, with
					// an activity count of 2.
					double currentVolatilityGreaterThanPointFiveCount = currentPilotActivityOneSecDataAna
							.getAccSpeedVolatilityCountPointFive()
							+ currentPilotActivityOneSecDataAna.getDeSpeedVolatilityCountPointFive();
					double currentActivityDataPointsCount = currentPilotActivityOneSecDataAna.getTotalDataPoint();
					cumulativeVolatilityGreaterThanPointFiveCount += currentVolatilityGreaterThanPointFiveCount;
					cumulativeActivityDataPointsCount += currentActivityDataPointsCount;
				}
			}
			// Keys are "volatilityactivity_count", "volatility" and "volatilityweighing-metric".
			// The count is written through Integer.toString, so it has no decimal part ("2"),
			// while the sums do ("30.0").
			pilotPerformanceRedisRepository.storeParameterRating(parameterName + "activity_count", employeeCode, date,
					Integer.toString(activityCount));
			pilotPerformanceRedisRepository.storeParameterRating(parameterName, employeeCode, date,
					Double.toString(cumulativeVolatilityGreaterThanPointFiveCount));
			pilotPerformanceRedisRepository.storeParameterRating(parameterName + "weighing-metric", employeeCode, date,
					Double.toString(cumulativeActivityDataPointsCount));
		}

	}

	@Override
	public List<BaseRatingDetailsDto> computePilotRatingDetails(String empCode, Long fromDate, Long toDate) {
		
		List<BaseRatingDetailsDto> volatilityRatingDetailsDtos = new ArrayList<>();
		Long pilotId = userService.findByEmpCode(empCode).getId();
		List<PilotActivity> pilotsActivities = activityService.activitiesTakenByPilotOnThatDate(pilotId, new DateTime(fromDate), new DateTime(toDate));
		List<Long> pilotActivityIds = pilotsActivities.stream().map(PilotActivity::getId).collect(Collectors.toList());
		// Collectors.toMap throws IllegalStateException on a duplicate activity id.
		Map<Long, PilotActivity> pilotActivityIdToActivityMap = pilotsActivities.stream().collect(Collectors.toMap(x-> x.getId(), x-> x));
		List<PilotActivityOneSecDataAna> pilotActivityOneSecDataAnas = pilotActivityOneSecDataAnaService.findOneSecDataAnaFromTimestampToTimestampAndActivityIdsInForSinglePilot(pilotActivityIds);
		// Keys are converted with longValue so they match the Long activity ids above. Two
		// analysis records for the same activity would make toMap throw.
		Map<Long, PilotActivityOneSecDataAna> pilotActivityIdToAcivitiyOneSecDataAnaMap = pilotActivityOneSecDataAnas.stream().collect(Collectors.toMap(x-> x.getPilotActivityId().longValue(), x-> x));
		// Iterating the id list keeps the rows in the order the activities were returned.
		for(Long pilotActivityId: pilotActivityIds) {
			PilotActivity currentPilotActivity = pilotActivityIdToActivityMap.get(pilotActivityId);
			PilotActivityOneSecDataAna currentPilotActivityOneSecDataAna = pilotActivityIdToAcivitiyOneSecDataAnaMap.get(pilotActivityId);
			// Activities without an analysis record are skipped, so the result can be shorter than
			// the pilot's activity list.
			if (currentPilotActivityOneSecDataAna == null) {
				continue;
			}
			// The vehicle number comes from the activity, while the vehicle type and all
			// volatility counts come from the analysis record.
			VolatilityRatingDetailsDto volatilityRatingDetailsDto = VolatilityRatingDetailsDto.builder()
					.activityId(pilotActivityId)
					.pilotDutyId(currentPilotActivity.getPilotDutyId())
					.pilotTripId(currentPilotActivity.getPilotTripId())
					.vehicleNumber(currentPilotActivity.getVehicleNumber())
					.vehicleType(currentPilotActivityOneSecDataAna.getVehicleType())
					.accGreaterThanPointFive(currentPilotActivityOneSecDataAna.getAccSpeedVolatilityCountPointFive())
					.decGreaterThanPointFive(currentPilotActivityOneSecDataAna.getDeSpeedVolatilityCountPointFive())
					.totalDataPoints(currentPilotActivityOneSecDataAna.getTotalDataPoint())
					.empCode(empCode)
					.build();
			volatilityRatingDetailsDtos.add(volatilityRatingDetailsDto);
			
		}
		return volatilityRatingDetailsDtos;
	}

}
