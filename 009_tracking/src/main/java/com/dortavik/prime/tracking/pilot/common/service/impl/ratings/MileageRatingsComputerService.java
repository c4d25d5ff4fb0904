/*
 * Aggregates per-pilot trip mileage ratings for a day and lists per-trip mileage details for one
 * pilot. The daily run loads trips in the window once, keyed by pilot id. For every user with role
 * 2 it sums mileage ratings and trip counts, overall and split into three vehicle-type buckets,
 * and writes eight values to the inherited Redis repository under the date. The detail method
 * loads one pilot's trips for a millisecond range and maps each to a DTO, naming pitstop nodes by
 * hub code.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl.ratings;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot_perf.MileageRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.ratings.BaseRatingsComputerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MileageRatingsComputerService extends BaseRatingsComputerService {

  @Autowired
  PilotTripService pilotTripService;

  @Autowired
  HubService hubService;

  @Override
  public void computeAndStoreRating(DateTime startTime, DateTime endTime, Long date) {

    // Set on the inherited field before the loop because every key below is derived from it by
    // appending suffixes.
    super.parameterName = "mileage-adherence";

    List<User> userList = userService.findByRole(2);

    Map<Long, List<PilotTrip>> pilotTripMap = pilotTripService
        .tripsTakenByPilotsOnThatDateWithMileageNotNull(startTime, endTime);

    for (User u : userList) {
      Long pilotId = u.getId();
      String employeeCode = u.getEmpCode();
      double cumulativeRating = 0;
      double cumulativeRating22 = 0;
      double cumulativeRating32 = 0;
      double cumulativeRating24 = 0;
      int tripCount = 0;
      int tripCount22 = 0;
      int tripCount24 = 0;
      int tripCount32 = 0;
      // A pilot with no entry in the map skips the loop and gets all eight values stored as "0.0".
      if (pilotTripMap.get(pilotId) != null) {
        for (PilotTrip pilotTrip : pilotTripMap.get(pilotId)) {
          // A null rating adds 0 to the sum, but the trip is still counted, so it weighs in the
          // trip count with a zero rating.
          double currentDutyRating =
              pilotTrip.getMileageRating() == null ? 0 : pilotTrip.getMileageRating().doubleValue();
          cumulativeRating += currentDutyRating;
          // Buckets use substring matching, so "TYPE_22_REEFER" lands in the 22 bucket, and a type
          // containing none of the three markers adds only to the overall sum and count. The
          // checks are independent, so a type string containing two markers is counted in both.
          if (pilotTrip.getVehicleType().contains("TYPE_22")) {
            cumulativeRating22 += currentDutyRating;
            tripCount22 += 1;
          }
          if (pilotTrip.getVehicleType().contains("TYPE_24")) {
            cumulativeRating24 += currentDutyRating;
            tripCount24 += 1;
          }
          if (pilotTrip.getVehicleType().contains("TYPE_32")) {
            cumulativeRating32 += currentDutyRating;
            tripCount32 += 1;
          }
          tripCount += 1;
        }
      }
      // Counts are ints converted through Double, so 3 trips are stored as "3.0", matching the
      // format of the sums. The overall pair uses the bare parameter name and
      // "mileage-adherenceweighing-metric".
      pilotPerformanceRedisRepository.storeParameterRating(parameterName, employeeCode, date,
          new Double(cumulativeRating).toString());
      pilotPerformanceRedisRepository
          .storeParameterRating(parameterName + "weighing-metric", employeeCode, date,
              new Double(tripCount).toString());
      // Suffix "1" holds the 22 bucket, "2" the 24 bucket and "3" the 32 bucket, each with a
      // matching weighing-metric key ending in the same digit.
      pilotPerformanceRedisRepository.storeParameterRating(parameterName + "1", employeeCode, date,
          new Double(cumulativeRating22).toString());
      pilotPerformanceRedisRepository
          .storeParameterRating(parameterName + "weighing-metric" + "1", employeeCode, date,
              new Double(tripCount22).toString());
      pilotPerformanceRedisRepository.storeParameterRating(parameterName + "2", employeeCode, date,
          new Double(cumulativeRating24).toString());
      pilotPerformanceRedisRepository
          .storeParameterRating(parameterName + "weighing-metric" + "2", employeeCode, date,
              new Double(tripCount24).toString());
      pilotPerformanceRedisRepository.storeParameterRating(parameterName + "3", employeeCode, date,
          new Double(cumulativeRating32).toString());
      pilotPerformanceRedisRepository
          .storeParameterRating(parameterName + "weighing-metric" + "3", employeeCode, date,
              new Double(tripCount32).toString());
    }
  }


  @Override
  public List<BaseRatingDetailsDto> computePilotRatingDetails(String empCode,
                                                              Long fromDate,
                                                              Long toDate) {
    List<BaseRatingDetailsDto> mileageRatingDetailsDtos = new ArrayList<>();

    Long pilotId = userService.findByEmpCode(empCode).getId();
    List<PilotTrip> pilotTrips = pilotTripService
        .tripsTakenBySinglePilotDuringThatDateRangeWithMileageNotNull(pilotId,
            new DateTime(fromDate), new DateTime(toDate));
    Map<Long, Hub> hubIdToHubMap = hubService.getHubMapByHubId();
    for (PilotTrip currentPilotTrip : pilotTrips) {
      String startNode = null;
      String endNode = null;
      // Pitstop nodes are shown by the code of the hub whose id is the node id; any other node
      // type falls back to the raw id, e.g. node id 17 becomes "17".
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
      MileageRatingDetailsDto mileageRatingDetailsDto = MileageRatingDetailsDto
          .builder()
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
          .actualMileage(currentPilotTrip.getActualMileage())
          .mileageRating(currentPilotTrip.getMileageRating())
          .empCode(empCode)
          .build();
      mileageRatingDetailsDtos.add(mileageRatingDetailsDto);

    }
    return mileageRatingDetailsDtos;
  }
}
