/*
 * Rates pilots on unscheduled stoppages using stoppage data fetched over HTTP from the vehicle
 * service, and returns per-pilot stoppage details from the same service. computeAndStoreRating
 * makes one GET to "/internal/vehicle/unsreport" for the whole window. It groups the returned
 * alerts by pilot id and sums each pilot's stoppage minutes. It writes that total, plus the
 * pilot's activity count as the weighing metric, to pilotPerformanceRedisRepository.
 * computePilotRatingDetails makes a GET to "/internal/vehicle/unsreport-for-pilot" for one pilot
 * and copies the rows it returns.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.ratings;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.StoppageAlertPerformanceDto;
import com.dortavik.prime.tracking.pilot.common.dto.UnscheduledStoppagesRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ratings.BaseRatingsComputerService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class UnscheduledStoppagesRatingsComputerService extends BaseRatingsComputerService {

	/**
	 * Base URL of the vehicle service, read from the vehicle.internalurl property. Paths beginning
	 * with "/" are appended to it directly.
	 */
	@Value("${vehicle.internalurl}")
	public String VEHICLE_BASE_URL;

	/**
	 * The same template serves both calls. A failed request or an error status makes exchange
	 * throw, so nothing is stored for any pilot in that run.
	 */
	@Autowired
	@Qualifier("restTemplate_with_10s_timeout")
	private RestTemplate restTemplate;

	@Autowired
	ActivityService activityService;

	private static final Logger log = LoggerFactory.getLogger(UnscheduledStoppagesRatingsComputerService.class);

	@Override
	public void computeAndStoreRating(DateTime startTime, DateTime endTime, Long date) {
		parameterName = "unscheduled-stoppages";
		List<User> pilots = userService.findByRole(2);
		String internalControllerUrl = VEHICLE_BASE_URL + "/internal/vehicle/unsreport";
		// Start and end are sent as epoch milliseconds in the query string.
		String trackingUrl = internalControllerUrl + "?startTime=" + startTime.getMillis();
		trackingUrl += "&endTime=" + endTime.getMillis();
		// The anonymous ParameterizedTypeReference keeps the generic element type, so the JSON
		// array is read as a list of StoppageAlertPerformanceDto rather than raw maps.
		ResponseEntity<List<StoppageAlertPerformanceDto>> stoppageAlertPerformanceDtosResp = restTemplate.exchange(
				trackingUrl, HttpMethod.GET, null, new ParameterizedTypeReference<List<StoppageAlertPerformanceDto>>() {
				});
		List<StoppageAlertPerformanceDto> stoppageAlertPerformanceDtos = stoppageAlertPerformanceDtosResp.getBody();
		// groupingBy rejects a null key, so every alert must carry a pilot id.
		Map<BigInteger, List<StoppageAlertPerformanceDto>> stoppageAlertsByPilotId = stoppageAlertPerformanceDtos.stream().collect(Collectors.groupingBy(StoppageAlertPerformanceDto::getPilotId));
		Map<Long, List<PilotActivity>> pilotIdToActivityMap = activityService.activitiesTakenByPilotsOnThatDate(startTime, endTime);
		for (User pilot: pilots) {
			Long pilotId = pilot.getId();
			String employeeCode = pilot.getEmpCode();
			// The map is keyed by BigInteger, so the Long id is converted first. A Long key would
			// never equal a BigInteger key.
			List<StoppageAlertPerformanceDto> stoppageAlertsForCurrentPilot = stoppageAlertsByPilotId.get(BigInteger.valueOf(pilotId));
			double totalStoppageTime = 0, tripCount = 0;
			if (!CollectionUtils.isEmpty(stoppageAlertsForCurrentPilot)) {
				// Durations are summed across all of the pilot's alerts. Alerts of 300,000 ms and
				// 150,000 ms give 5.0 + 2.5 = 7.5 minutes.
				for (StoppageAlertPerformanceDto stoppageAlert: stoppageAlertsForCurrentPilot) {
					// stoppage duration in minutes
					totalStoppageTime = totalStoppageTime + (((stoppageAlert.getStoppageEndTime().doubleValue()) - (stoppageAlert.getStoppageStartTime().doubleValue()))/(1000 * 60));

				}
			}
			// The weighing metric is the number of activities the pilot had in the window. A pilot
			// with no activities gets 0.
			if (!CollectionUtils.isEmpty(pilotIdToActivityMap.get(pilotId))) {
				tripCount = pilotIdToActivityMap.get(pilotId).size();
			}
			// Stored as Double.toString, for example "7.5" under "unscheduled-stoppages" and "3.0"
			// under "unscheduled-stoppagesweighing-metric".
			pilotPerformanceRedisRepository.storeParameterRating(parameterName, employeeCode, date, Double.toString(totalStoppageTime));
			pilotPerformanceRedisRepository.storeParameterRating(parameterName + "weighing-metric", employeeCode, date, Double.toString(tripCount));
		}
	}

	@Override
	public List<BaseRatingDetailsDto> computePilotRatingDetails(String empCode, Long fromDate, Long toDate) {

		List<BaseRatingDetailsDto> unscheduledStoppagesRatingDetailsDtos = new ArrayList<>();
		Long pilotId = userService.findByEmpCode(empCode).getId();
		String internalControllerUrl = VEHICLE_BASE_URL + "/internal/vehicle/unsreport-for-pilot";
		// fromDate and toDate are passed as raw epoch milliseconds, with the pilot's internal id
		// rather than the employee code.
		String trackingUrl = internalControllerUrl + "?startTime=" + fromDate;
		trackingUrl += "&endTime=" + toDate;
		trackingUrl += "&pilotId=" + pilotId;
		ResponseEntity<List<UnscheduledStoppagesRatingDetailsDto>> unscheduledStoppagesRatingDetailsDtosResponse = 
				restTemplate.exchange(trackingUrl, HttpMethod.GET, null, new ParameterizedTypeReference<List<UnscheduledStoppagesRatingDetailsDto>>() {});
		List<UnscheduledStoppagesRatingDetailsDto> unsDetails = unscheduledStoppagesRatingDetailsDtosResponse.getBody();
		// A null response body yields an empty list instead of null.
		if(unsDetails != null) {
			// Each row is added unchanged, since UnscheduledStoppagesRatingDetailsDto is accepted
			// as a BaseRatingDetailsDto.
			for (UnscheduledStoppagesRatingDetailsDto unsDetail: unsDetails) {
				unscheduledStoppagesRatingDetailsDtos.add(unsDetail);
			}
		}
		return unscheduledStoppagesRatingDetailsDtos;
	}

}
