/*
 * Chooses which pilots may drive a vehicle's next tracking leg in the allocation simulation and
 * checks whether a single pilot is eligible for it. getEligiblePilots has pilotService split the
 * away and home pools into pitstop-waiting (less or more wait), running-on-trip, home on-duty and
 * home off-duty groups, then visits those groups in a fixed priority order until enough pilots are
 * found. For each group, findEligiblePilotsFromList sorts the group and adds pilots that pass
 * isPilotEligibleForAssignment, which checks timing, location and leave, and records a reason when
 * a pilot fails. A matching section-wise preference switches the order so home pilots are tried
 * first. getEligibilityScore and calculateEligibilityScore compute a separate weighted score for
 * each pilot.
 */
package com.dortavik.prime.tracking.pilot.common.service.simulation.algo.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.pojo.EnumReference;
import com.dortavik.prime.tracking.pilot.common.constants.DutyConstant;
import com.dortavik.prime.tracking.pilot.common.dto.PilotStateDTO;
import com.dortavik.prime.tracking.pilot.common.dto.VehicleNodeTrackingDTO;
import com.dortavik.prime.tracking.pilot.common.dto.sectionWisePreference.SectionDto;
import com.dortavik.prime.tracking.pilot.common.dto.simulation.RequiredPilots;
import com.dortavik.prime.tracking.pilot.common.enums.PilotInEligibleReason;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DummyPilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.autoAllocation.SectionWisePilotPreference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.PilotSelectionService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.SimulatorSortService;
import com.dortavik.prime.tracking.pilot.common.service.simulation.algo.SimulatorVehicleNodeTrackingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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
public class PilotSelectionServiceImpl implements PilotSelectionService {

  private static final Logger
      log =
      LoggerFactory.getLogger(PilotSelectionServiceImpl.class);

  /**
   * Orders a candidate group by allocated-till time, and sorts the leftover more-wait pitstop
   * pilots before they are handed back.
   */
  @Autowired
  SimulatorSortService sortService;
  /**
   * Splits the incoming away and home lists into the groups that the priority order walks through.
   */
  @Autowired
  SimulatorPilotServiceImpl pilotService;
  /**
   * Resolves the source node of a tracking for the location check.
   */
  @Autowired
  SimulatorVehicleNodeTrackingService simulatorVehicleNodeTrackingService;

  /**
   * Returns up to numPilotsRequired pilots, kept in the order they were found. In the normal order
   * it can also append the more-wait pitstop pilots to the caller's dryRunPreferredPilots.
   */
  @Override
  public List<PilotStateDTO> getEligiblePilots(List<PilotStateDTO> awayPilots,
                                               List<PilotStateDTO> homePilots,
                                               List<PilotStateDTO> dryRunPreferredPilots,
                                               RequiredPilots requiredPilotsDetails,
                                               VehicleNodeTrackingDTO tracking,
                                               VehicleNodeTrackingDTO nextTracking,
                                               DateTime referenceTime,
                                               Map<SectionDto, List<SectionWisePilotPreference>> sectionWisePilotPreferenceMap,
                                               Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap,
                                               Boolean starving) {

    // A preference is looked up only when a next leg exists, keyed by the section from the current
    // node to the next node.
    SectionDto key = null;
    List<SectionWisePilotPreference> preferenceList = null;
    boolean changeNormalPreference = false;
    if (nextTracking != null) {
      key = new SectionDto(tracking.getNode(), nextTracking.getNode());
      preferenceList = sectionWisePilotPreferenceMap.get(key);
      if (!CollectionUtils.isEmpty(preferenceList)) {
        for (SectionWisePilotPreference p : preferenceList) {
          // A preference applies only when its client code, preferred node id and preferred node
          // type all match this tracking's client and current node. A tracking with a null client
          // code never matches.
          if (tracking.getClientCode() != null &&
              p.getClientCode().equals(tracking.getClientCode()) &&
              p.getPreferredNodeId().equals(tracking.getNode().getNodeId()) &&
              p.getPreferredNodeType().equals(tracking.getNode().getNodeType())) {
            changeNormalPreference = true;
            break;
          }
        }
      }
    }
    // Zero required returns an empty list before any splitting, so dryRunPreferredPilots is left
    // unchanged.
    int numPilotsRequired = requiredPilotsDetails.getNumPilotsRequired();
    List<PilotStateDTO> pilotsFound = new ArrayList<>();
    if (numPilotsRequired == 0) {
      return pilotsFound;
    }

    // When the ETD is near, running-on-trip pilots are skipped in both orders. For example, with a
    // reference time of 10:00, an ETD of 12:15 is near and an ETD of 13:00 is not.
    Boolean etdInNearWindow = isEtdOfVehicleInNearWindow(tracking.getEtd(), referenceTime);
    // Preferencess -> 1. Pilot Awaiting On Pitstop Duty Less Wait Time(Allocated Pilots)
    // 2. Pilot Running On Trip Duty (Allocated Pilots)
    // 3. Pilot Home On Duty ( Non Allocated Pilots )
    // 4. Pilot Home Off Duty ( Non Allocated Pilots )
    // 5. Pilot Awaiting On Pitstop Duty More Wait Time(Allocated Pilots)
    List<PilotStateDTO> awayOnPitstopPilots = new ArrayList<>();
    List<PilotStateDTO> awayRunningOnTripPilots = new ArrayList<>();
    pilotService.splitAwayPilotsIntoOnPitstopAndRunningOnTripDuty(awayOnPitstopPilots,
        awayRunningOnTripPilots, awayPilots);

    List<PilotStateDTO> awayOnPitstopPilotsMoreWait = new ArrayList<>();
    List<PilotStateDTO> awayOnPitstopPilotsLessWait = new ArrayList<>();
    // The pitstop pilots are split by wait time relative to this tracking; the more-wait group
    // comes first in the argument list.
    pilotService.splitAwayPilotsIntoOnPitstopWaitTimeBasis(awayOnPitstopPilotsMoreWait,
        awayOnPitstopPilotsLessWait, awayOnPitstopPilots, tracking);

    List<PilotStateDTO> homeOnDutyPilots = new ArrayList<>();
    List<PilotStateDTO> homeOffDutyPilots = new ArrayList<>();
    // The off-duty list comes first here, so the argument order matters.
    pilotService.splitHomePilotsIntoOnAndOffDuty(homeOffDutyPilots, homeOnDutyPilots, homePilots);
    // Away pilots are considered only when the next leg ends at a pitstop.
    Boolean isNextTrackingPitstop =
        nextTracking != null && nextTracking.getNode().getNodeType().equals(NodeType.PITSTOP);
    // Preference order is home on-duty, then home off-duty, then, for a pitstop next leg,
    // more-wait pitstop, less-wait pitstop and running-on-trip. Away groups pass starving as
    // false, so they are always sorted by allocated-till time.
    if (changeNormalPreference) {
      if (pilotsFound.size() != numPilotsRequired && !CollectionUtils.isEmpty(homeOnDutyPilots)) {
        findEligiblePilotsFromList(homeOnDutyPilots, numPilotsRequired - pilotsFound.size(),
            pilotsFound, tracking, referenceTime, dummyPilotActivityMap, starving,
            tracking.isPlacementDryRun());
      }
      if (pilotsFound.size() != numPilotsRequired && !CollectionUtils.isEmpty(homeOffDutyPilots)) {
        findEligiblePilotsFromList(homeOffDutyPilots, numPilotsRequired - pilotsFound.size(),
            pilotsFound, tracking, referenceTime, dummyPilotActivityMap, starving,
            tracking.isPlacementDryRun());
      }
      if (isNextTrackingPitstop) {
        if (pilotsFound.size() != numPilotsRequired && !CollectionUtils
            .isEmpty(awayOnPitstopPilotsMoreWait)) {
          findEligiblePilotsFromList(awayOnPitstopPilotsMoreWait,
              numPilotsRequired - pilotsFound.size(), pilotsFound, tracking, referenceTime,
              dummyPilotActivityMap, false, tracking.isPlacementDryRun());
        }
        if (pilotsFound.size() != numPilotsRequired && !CollectionUtils
            .isEmpty(awayOnPitstopPilotsLessWait)) {
          findEligiblePilotsFromList(awayOnPitstopPilotsLessWait,
              numPilotsRequired - pilotsFound.size(), pilotsFound, tracking, referenceTime,
              dummyPilotActivityMap, false, tracking.isPlacementDryRun());
        }
        if (pilotsFound.size() != numPilotsRequired && !etdInNearWindow && !CollectionUtils
            .isEmpty(awayRunningOnTripPilots)) {
          findEligiblePilotsFromList(awayRunningOnTripPilots,
              numPilotsRequired - pilotsFound.size(), pilotsFound, tracking, referenceTime,
              dummyPilotActivityMap, false, tracking.isPlacementDryRun());
        }
      }

    } else {
      // Start with Away Pilots Driving & Waiting
      if (isNextTrackingPitstop) {
        // Normal order starts with less-wait pitstop pilots and asks for the full count, because
        // nothing has been found yet.
        if (!CollectionUtils.isEmpty(awayOnPitstopPilotsLessWait)) {
          findEligiblePilotsFromList(awayOnPitstopPilotsLessWait, numPilotsRequired, pilotsFound,
              tracking, referenceTime, dummyPilotActivityMap, false, tracking.isPlacementDryRun());
        }
        // Running-on-trip pilots are tried only when the ETD is outside the near window.
        if (pilotsFound.size() != numPilotsRequired && isNextTrackingPitstop && !etdInNearWindow
            && !CollectionUtils.isEmpty(awayRunningOnTripPilots)) {
          findEligiblePilotsFromList(awayRunningOnTripPilots, numPilotsRequired - pilotsFound.size(),
              pilotsFound, tracking, referenceTime, dummyPilotActivityMap, false,
              tracking.isPlacementDryRun());
        }

      }
      // Then Pick Up Pilots Home On Duty & Home Off Duty
      if (pilotsFound.size() != numPilotsRequired && !CollectionUtils.isEmpty(homeOnDutyPilots)) {
        // Home groups use the caller's starving flag, so they may be ranked by activity count
        // instead of allocated-till time.
        findEligiblePilotsFromList(homeOnDutyPilots, numPilotsRequired - pilotsFound.size(),
            pilotsFound, tracking, referenceTime, dummyPilotActivityMap, starving,
            tracking.isPlacementDryRun());
      }
      if (pilotsFound.size() != numPilotsRequired && !CollectionUtils.isEmpty(homeOffDutyPilots)) {
        findEligiblePilotsFromList(homeOffDutyPilots, numPilotsRequired - pilotsFound.size(),
            pilotsFound, tracking, referenceTime, dummyPilotActivityMap, starving,
            tracking.isPlacementDryRun());
      }
      // Add remaining pilots in dry run pilots list
      if (!CollectionUtils.isEmpty(awayOnPitstopPilotsMoreWait)) {
        // More-wait pitstop pilots are never searched in the normal order. They are sorted and
        // appended to the caller's list whether or not enough pilots were found, and whether or
        // not the next leg is a pitstop.
        awayOnPitstopPilotsMoreWait = sortService.sortPilotsByAllocatedTillTime(awayOnPitstopPilotsMoreWait);
        dryRunPreferredPilots.addAll(awayOnPitstopPilotsMoreWait);
      }
    }

    log.info("PREFERENCE CHANGE FOR TRACKING {}, pilots {}, ids {}", tracking.toString(),
        pilotsFound.toString(), pilotsFound.stream().map(x -> x.getId()).collect(Collectors.toList()));
    return pilotsFound;
  }

  /**
   * Sorts the list in place, most activities first. The count is the number of entries in each
   * pilot's list in dummyPilotActivityMap, and a pilot missing from the map counts as 0. Example:
   * A with 3 activities comes before B with none; at equal counts, the pilot with the earlier
   * allocated-till time comes first.
   */
  private void sortHomePilotsOnNumDrivingTripsDesc(List<PilotStateDTO> pilotStateDTOS,
                                                   Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap) {
    Map<Long, Long> pilotIdToNumDrivingTripCount = new HashMap<>();
    // Counts are built from every entry in the map, not only from pilots in the list being sorted.
    for (Map.Entry<Long, List<DummyPilotActivity>> entry : dummyPilotActivityMap.entrySet()) {
      List<DummyPilotActivity> dummyPilotActivities = new ArrayList<>();
      dummyPilotActivities = entry.getValue();
      Long tripCount = 0L;
      for(DummyPilotActivity activity : dummyPilotActivities){
          tripCount++;
      }
      pilotIdToNumDrivingTripCount.put(entry.getKey(), tripCount);
    }
    Collections.sort(pilotStateDTOS, new Comparator<PilotStateDTO>() {
      @Override
      public int compare(PilotStateDTO p1, PilotStateDTO p2) {
        // pilot is ranked according to driving trips ( sort desc)
        Long t1 = 0L;
        Long t2 = 0L;
        if (pilotIdToNumDrivingTripCount.get(p1.getId()) != null) {
          t1 = pilotIdToNumDrivingTripCount.get(p1.getId());
        }
        if (pilotIdToNumDrivingTripCount.get(p2.getId()) != null) {
          t2 = pilotIdToNumDrivingTripCount.get(p2.getId());
        }
        if (t1 < t2) {
          return 1;
        } else if (t1 > t2) {
          return -1;
        } else {
          // incase if there is a tie then select pilot with lower allocated till time
          if (p1.getAllocatedTillTime().getMillis() < p2.getAllocatedTillTime().getMillis()) {
            return -1;
          } else if (p1.getAllocatedTillTime().getMillis() == p2.getAllocatedTillTime().getMillis()) {
            return 0;
          } else {
            return 1;
          }
        }
      }
    });
  }

  /**
   * Scores away pilots first, then home pilots, and skips a list that is null or empty. Keys
   * depend on the equality of PilotStateDTO.
   */
  public Map<PilotStateDTO, Double> getEligibilityScore(List<PilotStateDTO> awayPilots,
      List<PilotStateDTO> homePilots, VehicleNodeTrackingDTO tracking) {
    Map<PilotStateDTO, Double> pilotScore = new HashMap<>();
    if (!CollectionUtils.isEmpty(awayPilots)) {
      awayPilots.forEach(x -> pilotScore.put(x, calculateEligibilityScore(x, tracking)));
    }
    if (!CollectionUtils.isEmpty(homePilots)) {
      homePilots.forEach(x -> pilotScore.put(x, calculateEligibilityScore(x, tracking)));
    }

    return pilotScore;
  }

  /**
   * f1 is 1 when the pilot's parent node equals the next tracking's node. f2 is the number of
   * hours from the pilot's allocated-till time to the ETD. Since f3 is fixed at 1, the third term
   * is zero and the score is 1000 + 10*f2 or 100 + 10*f2. Example: a pilot free 3 hours before the
   * ETD scores 1030 with a matching parent node and 130 without. The tracking must have a next
   * tracking.
   */
  public Double calculateEligibilityScore(PilotStateDTO pilot, VehicleNodeTrackingDTO tracking) {
    int f1 = pilot.getParentNode().equals(tracking.getNextTracking().getNode()) ? 1 : 0;
    Double f2 = (tracking.getEtd().getMillis() - pilot.getAllocatedTillTime().getMillis()) / (3600 * 1000.0);
    int f3 = 1;
    int c1 = 1000, c2 = 10, c3 = 100;
    Double score = (f1 * (c1 + f2 * c2)) + ((1 - f1) * f3 * (c3 + f2 * c2)) +
        ((1 - f1) * (1 - f3) * f2 * c2);
    return score;
  }

  // near window: ETD within two and a half hours of the reference time
  private Boolean isEtdOfVehicleInNearWindow(DateTime etd, DateTime referenceTime) {
    // The comparison is strict, so an ETD exactly 2.5 hours after the reference time is not near.
    if (etd.getMillis() < referenceTime.getMillis() + 7200000L + 1800000L) {
      return true;
    }
    return false;
  }

  /**
   * Adds at most numPilotsRequired eligible pilots to pilotsFound, in sorted order. On the
   * starving path the caller's list is reordered in place; otherwise the sorted result replaces
   * the local reference.
   */
  private void findEligiblePilotsFromList(List<PilotStateDTO> pilots, int numPilotsRequired,
                                          List<PilotStateDTO> pilotsFound, VehicleNodeTrackingDTO tracking,
                                          DateTime referenceTime, Map<Long, List<DummyPilotActivity>> dummyPilotActivityMap,
                                          boolean starving, boolean isPlacementDryRun) {
    if (CollectionUtils.isEmpty(pilots)) {
      return;
    }

    if (starving == false) {
      pilots = sortService.sortPilotsByAllocatedTillTime(pilots);
    } else {
      sortHomePilotsOnNumDrivingTripsDesc(pilots, dummyPilotActivityMap);
    }

    List<PilotStateDTO> listOfPilots = new ArrayList<>();
    listOfPilots.addAll(pilots);

    int countOfPilotsFoundInThisCycle = 0;

    for (PilotStateDTO pilot : listOfPilots) {
      // Each check gets a fresh reason holder that is then dropped, obeys the constraints and has
      // auto PS hold off.
      if (isPilotEligibleForAssignment(tracking, pilot, referenceTime, isPlacementDryRun,
          new EnumReference(PilotInEligibleReason.UNKNOWN), true, Boolean.FALSE)) {
        pilotsFound.add(pilot);
        countOfPilotsFoundInThisCycle++;
        // The count covers only this call, which is why callers pass the remaining shortfall
        // rather than the total.
        if (countOfPilotsFoundInThisCycle == numPilotsRequired) {
          break;
        }
      }
    }
  }

  // checks whether the pilot can be assigned to the tracking; the reason is set on failure
  @Override
  public boolean isPilotEligibleForAssignment(VehicleNodeTrackingDTO tracking, PilotStateDTO pilot,
                                              DateTime referenceTime, boolean isPlacementDryRun, EnumReference<PilotInEligibleReason> inEligibleReason,
                                              boolean shouldConstraintBeObeyed, Boolean autoPSHold) {

    // Checks run in order: time horizon, buffers, rest notice, location, ETD window, leave. The
    // first failure returns false. availableTime starts at the allocated-till time and is shifted
    // by buffers before the ETD comparison.
    Long availableTime = pilot.getAllocatedTillTime().getMillis();

    // pilot busy for more than twelve and a half hours from the reference time
    if (availableTime
        > referenceTime.getMillis() + 1800000L + 43200000L) {
      // This early exit sets no reason, so the holder keeps whatever value it had.
      return false;
    }

    // Rest and leave pilots get the duty reporting buffer, and all other pilots get the away
    // pre-inspection buffer. Both come from DutyConstant and depend on the dry-run flag.
    if (shouldConstraintBeObeyed) {
      if (pilot.getPilotState().equals(PilotState.REST) ||
          pilot.getPilotState().equals(PilotState.LEAVE)) {
        availableTime += 0L;
        availableTime += DutyConstant.getDutyReportingBuffer(isPlacementDryRun);
      } else {
        availableTime += DutyConstant.getPreInspectionBufferForAwayPilot(isPlacementDryRun);
      }
    }

    // if auto PS hold is turned on then pilot needs to ready 15 minutes prior to assignment's ETD
    if (autoPSHold == true && !pilot.getAllocatedTillNode().equals(pilot.getParentNode())) {
      // This lets a pilot whose allocation ends away from the parent node finish up to 15 minutes
      // later than otherwise allowed.
      availableTime -= 900000L;
    }

    // A rest or leave pilot needs the ETD to be at least reference + 2.5h + reporting buffer. With
    // a reference time of 10:00, that means the ETD must be no earlier than 12:30 plus the buffer.
    if (shouldConstraintBeObeyed
        && (pilot.getPilotState().equals(PilotState.REST) || pilot.getPilotState()
        .equals(PilotState.LEAVE))) {
      // one hour to acknowledge the duty
      Long dutyAckBuffer = 3600000L;
      Long reportingTimeBuffer = DutyConstant.getDutyReportingBuffer(isPlacementDryRun);

      if (tracking.getEtd().getMillis() - dutyAckBuffer - reportingTimeBuffer
          < referenceTime.getMillis() + 1800000L + 3600000L) {
        log.info(
            "[AUTO_ALLOCATION] Timestamp: {}, [PILOT_ELIGIBILITY] Tracking Id: {}, Pilot Id: {}, Ineligible Reason: {}, PilotStates: {}",
            referenceTime, tracking.getId(), pilot.getId(),
            PilotInEligibleReason.PILOT_ON_REST_INSUFFICIENT_TIME.name(), pilot.toString());
        //Pilot Home will take dutyReportingBuffer amount of time to ack and report to ETD
        inEligibleReason.setVal(PilotInEligibleReason.PILOT_ON_REST_INSUFFICIENT_TIME);
        return false;
      }
    }
    // tracking source nodes
    NodeDto sourceNode = simulatorVehicleNodeTrackingService.getNodeDtoFromTrackingDto(tracking);
    // The pilot must end the current allocation at the tracking's source node, compared by node
    // type and node id.
    if (!isPilotAllocatedTillSourceHub(sourceNode, pilot)) {
      log.info(
          "[AUTO_ALLOCATION] Timestamp: {}, [PILOT_ELIGIBILITY] Tracking Id: {}, Pilot Id: {}, Ineligible Reason: {}, pilot states: {}",
          referenceTime, tracking.getId(), pilot.getId(),
          PilotInEligibleReason.PILOT_ALLOCATED_TILL_NODE_NOT_EQUAL_TO_SOURCE_NODE.name(), pilot.toString());
      // Pilot should be present at source node
      inEligibleReason
          .setVal(PilotInEligibleReason.PILOT_ALLOCATED_TILL_NODE_NOT_EQUAL_TO_SOURCE_NODE);
      return false;
    }
    // ETD in available Time
    if (shouldConstraintBeObeyed &&
        (availableTime >= tracking.getEtd().getMillis() + 1800000L
            || availableTime <= tracking.getEtd().getMillis() - Long.MAX_VALUE)) {
      // A pilot passes while the buffered availableTime is less than 30 minutes past the ETD.
      // Example: with an ETD of 14:00, 14:29 passes and 14:30 fails.
      log.info(
          "[AUTO_ALLOCATION] Timestamp: {}, [PILOT_ELIGIBILITY] Tracking Id: {}, Pilot Id: {}, Ineligible Reason: {}, pilot states: {}",
          referenceTime, tracking.getId(), pilot.getId(),
          PilotInEligibleReason.PILOT_AVAILABLE_TIME_MORE_THAN_VEHICLE_ETD.name(), pilot.toString());
      inEligibleReason.setVal(PilotInEligibleReason.PILOT_AVAILABLE_TIME_MORE_THAN_VEHICLE_ETD);
      return false;
    }

    // Leaves are checked only for rest or leave pilots, and any one overlapping leave rejects the
    // pilot.
    if (!CollectionUtils.isEmpty(pilot.getLeaves()) &&
        (pilot.getPilotState().equals(PilotState.REST) || pilot.getPilotState()
            .equals(PilotState.LEAVE))) {

      List<PilotLeave> leaves = pilot.getLeaves();
      for (PilotLeave pilotLeave : leaves) {
        boolean isPilotInLeave = pilotLeaveOverlapsWithReportTime(pilotLeave, tracking,
            shouldConstraintBeObeyed, pilot);
        if (isPilotInLeave) {
          log.info(
              "[AUTO_ALLOCATION] Timestamp: {}, [PILOT_ELIGIBILITY] Tracking Id: {}, Pilot Id: {}, Ineligible Reason: {}, pilot states: {}",
              referenceTime, tracking.getId(), pilot.getId(),
              PilotInEligibleReason.PILOT_LEAVE_OVERLAPPING_WITH_REPORT_TIME.name(), pilot.toString());
          inEligibleReason.setVal(PilotInEligibleReason.PILOT_LEAVE_OVERLAPPING_WITH_REPORT_TIME);
          return false;
        }
      }
    }

    log.info(
        "[AUTO_ALLOCATION] Timestamp: {}, [PILOT_ELIGIBILITY] Tracking Id: {}, Pilot Id: {}, Ineligible Reason: PILOT_ELIGIBLE, pilot states: {}",
        referenceTime, tracking.getId(), pilot.getId(), pilot.toString());

    return true;
  }

  /**
   * Compares node type and id field by field, not the NodeDto objects themselves.
   */
  private boolean isPilotAllocatedTillSourceHub(NodeDto sourceNodeDto, PilotStateDTO pilot) {
    NodeDto allocatedTillNode = pilot.getAllocatedTillNode();
    if (allocatedTillNode.getNodeType().equals(sourceNodeDto.getNodeType())
        && allocatedTillNode.getNodeId().equals(sourceNodeDto.getNodeId())) {
      return true;
    }
    return false;
  }

  /**
   * With constraints obeyed, the report time is the ETD minus the reporting buffer. Otherwise it
   * is based on wall-clock now, not the simulation reference time.
   */
  private boolean pilotLeaveOverlapsWithReportTime(
      PilotLeave pilotLeave, VehicleNodeTrackingDTO trackingDTO,
      Boolean shouldConstraintBeObeyed, PilotStateDTO pilot) {
    Boolean isPlacementDryRun = trackingDTO.isPlacementDryRun();
    DateTime etd = trackingDTO.getEtd();
    DateTime reportTime;
    if (shouldConstraintBeObeyed) {
      reportTime =
          etd.minus(DutyConstant.getDutyReportingBuffer(isPlacementDryRun));
    } else {
      // two hours from now, or later if the pilot is allocated beyond that
      reportTime = new DateTime(Math.max(DateTime.now().getMillis() + 3600000L + 3600000L,
          pilot.getAllocatedTillTime().getMillis()));
    }
    // Both bounds are inclusive. For a leave from 08:00 to 18:00, a report time of 18:00 overlaps
    // and 18:01 does not.
    if (reportTime.isBefore(pilotLeave.getStartTimestamp().getMillis())
        || reportTime.isAfter(pilotLeave.getEndTimestamp().getMillis())) {
      return false;
    }
    return true;
  }

}
