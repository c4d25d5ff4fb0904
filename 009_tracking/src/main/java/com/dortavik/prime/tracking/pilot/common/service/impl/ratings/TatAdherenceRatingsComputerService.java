/*
 * Computes a time-performance (TAT adherence) rating for each pilot and stores it, and lists the
 * per-trip details behind that rating for a single pilot. computeAndStoreRating loads the users
 * from userService.findByRole(2) and their trips in the window, counts each pilot's trips flagged
 * as good time performance against all of that pilot's trips, and writes both numbers to
 * pilotPerformanceRedisRepository for the given date. computePilotRatingDetails turns one pilot's
 * trips over an epoch-millisecond range into TATRatingDetailsDto rows. It resolves pitstop
 * endpoints to hub codes and computes each trip's duration. Both methods rely on userService and
 * pilotPerformanceRedisRepository from BaseRatingsComputerService.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.ratings;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.TATRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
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

@Service
public class TatAdherenceRatingsComputerService extends BaseRatingsComputerService {

	@Autowired
	PilotTripService pilotTripService;
	
	@Autowired
	HubService hubService;

	private static final Logger log = LoggerFactory.getLogger(TatAdherenceRatingsComputerService.class);

	@Override
	public void computeAndStoreRating(DateTime startTime, DateTime endTime, Long date) {

		// parameterName is an inherited field, and it is set on each call before any key is
		// written, because the stored keys are built from it.
		parameterName = "tat-adherence";
		// Keys the users by id. Collectors.toMap throws IllegalStateException if two users share
		// an id.
		Map<Long, User> userMap = userService.findByRole(2).stream().collect(Collectors.toMap(x-> x.getId(), x-> x));
		Iterator<Long> userIdIterator = userMap.keySet().iterator();
		// Trips are grouped by pilot id. A pilot with no trips in the window has no entry, so the
		// lookup below returns null.
		Map<Long, List<PilotTrip>> pilotTripMap = pilotTripService.tripsTakenByPilotsOnThatDateWithTatRatingNotNull(startTime, endTime);
		while (userIdIterator.hasNext()) {
			Long pilotId = userIdIterator.next();
			String employeeCode = userMap.get(pilotId).getEmpCode();
			if (employeeCode.equals("EMP0/DR/X/0000")) {
				System.out.println("hi");
			}
			List<PilotTrip> tripsList = pilotTripMap.get(pilotId);
			double goodTimePerformanceTripsCount = 0;
			int tripCount = 0;
			// A null list leaves both counters at zero, so a pilot without trips still gets "0.0"
			// written for both keys.
			if (tripsList != null) {
				Iterator<PilotTrip> tripsIterator = tripsList.iterator();
				while (tripsIterator.hasNext()) {
					// A null or false flag is not counted as good, but the trip still counts
					// toward tripCount. For example, flags true, null and false give a good count
					// of 1 and a trip count of 3.
					Boolean currentDutyRating = tripsIterator.next().getTimePerformanceGood();
					if (currentDutyRating != null && currentDutyRating == true) {
						goodTimePerformanceTripsCount += 1;
					}
					tripCount++;
				}
			}
			// Both counts are written through Double, so 1 good trip out of 3 is stored as "1.0"
			// under "tat-adherence" and "3.0" under "tat-adherenceweighing-metric". The suffix is
			// appended with no separator.
			pilotPerformanceRedisRepository.storeParameterRating(parameterName, employeeCode, date,
					new Double(goodTimePerformanceTripsCount).toString());
			pilotPerformanceRedisRepository.storeParameterRating(parameterName + "weighing-metric", employeeCode, date,
					new Double(tripCount).toString());
		}

	}

	@Override
	public List<BaseRatingDetailsDto> computePilotRatingDetails(String empCode, Long fromDate, Long toDate) {
		
		List<BaseRatingDetailsDto> tatRatingDetailsDtos = new ArrayList<>();
		Long pilotId = userService.findByEmpCode(empCode).getId();
		// fromDate and toDate are epoch milliseconds, which DateTime converts directly.
		List<PilotTrip> pilotTrips = pilotTripService.tripsTakenBySinglePilotDuringThatDateRangeWithTatRatingNotNull(pilotId, new DateTime(fromDate), new DateTime(toDate));
		Map<Long, Hub> hubIdToHubMap = hubService.getHubMapByHubId();
		String startNode = null, endNode = null;
		for (PilotTrip currentPilotTrip: pilotTrips) {
			// A pitstop endpoint is shown by its hub code, so its hub id must be present in the
			// hub map. Any other node type is shown by its raw id as text.
			if (currentPilotTrip.getStartNodeType().equals(NodeType.PITSTOP)) {
				startNode = hubIdToHubMap.get(currentPilotTrip.getStartNodeId()).getCode();
			} else {
				startNode = currentPilotTrip.getStartNodeId().toString();
			}
			if (currentPilotTrip.getEndNodeType().equals(NodeType.PITSTOP)) {
				endNode = hubIdToHubMap.get(currentPilotTrip.getEndNodeId()).getCode();
			} else {
				endNode = currentPilotTrip.getEndNodeId().toString();
			}
			// tat is completion millis minus start millis, so both times must be set. For a start
			// at 10:00 and a completion at 11:30, it is 5,400,000.
			TATRatingDetailsDto tatRatingDetailsDto = TATRatingDetailsDto.builder()
					.pilotDutyId(currentPilotTrip.getPilotDutyId())
					.pilotTripId(currentPilotTrip.getId())
					.startNode(startNode)
					.startNodeType(currentPilotTrip.getStartNodeType())
					.endNode(endNode)
					.endNodeType(currentPilotTrip.getEndNodeType())
					.vehicleNumber(currentPilotTrip.getVehicleNumber())
					.vehicleType(currentPilotTrip.getVehicleType())
					.actualStartTime(currentPilotTrip.getActualStartTime())
					.actualCompletionTime(currentPilotTrip.getActualCompletionTime())
					.commodityNature(currentPilotTrip.getCommodityNature())
					.distance(currentPilotTrip.getDistance())
					.tatRating(currentPilotTrip.getTatRating())
					.timePerformanceGood(currentPilotTrip.getTimePerformanceGood())
					.tat(currentPilotTrip.getActualCompletionTime().getMillis() - currentPilotTrip.getActualStartTime().getMillis())
					.empCode(empCode)
					.build();
			tatRatingDetailsDtos.add(tatRatingDetailsDto);
		}
		
		return tatRatingDetailsDtos;
	}

}
