/*
 * Checks a finished allocation of pilots to trips and throws MatchingValidationException when the
 * allocation breaks one of two rules. validateMatching first works out each trip's start time,
 * which is the later of its ETD and its latest pilot NAT. It also builds an index from each pilot
 * to its trip, then passes both, with the allowed pairs, to validateFIFO and then
 * validatePriority. The FIFO check fails when two pilots could have traded trips but the
 * earlier-available pilot got the later-starting trip. The priority check fails when a delayed
 * trip could start sooner by taking an eligible pilot from a later trip of equal or lower
 * priority.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.impl;

import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.PilotDetail;
import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.TrackingDetail;
import com.dortavik.prime.tracking.pilot.common.exception.MatchingValidationException;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.MatchingResponse;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.MatchingValidationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MatchingValidationServiceImpl implements MatchingValidationService {

  private static final Logger log = LoggerFactory.getLogger(MatchingValidationServiceImpl.class);

  /**
   * Each check throws on the first violation it finds, so a valid matching returns normally and
   * nothing is returned.
   */
  @Override
  public void validateMatching(MatchingResponse matchingResponse, Map<Long, Set<Long>> allowedPilotIdVntIdPairs) {
    Map<TrackingDetail, List<PilotDetail>> matching = matchingResponse.getTrackingDetailToPilotDetailsMap();
    Map<Long, DateTime> trackingIdStartTimeMap = getTrackingIdStartTimeMap(matching);
    Map<Long, Long> pilotIdToAllocatedVntIdMap = getPilotIdToAllocatedVntIdMap(matching);
    List<PilotDetail> pilotDetails =
        matching.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    validateFIFO(pilotDetails, trackingIdStartTimeMap, pilotIdToAllocatedVntIdMap, allowedPilotIdVntIdPairs);
    List<TrackingDetail> trackingDetails = new ArrayList<>(matching.keySet());
    validatePriority(trackingDetails, trackingIdStartTimeMap, allowedPilotIdVntIdPairs, matching);
  }

  private Map<Long, DateTime> getTrackingIdStartTimeMap(Map<TrackingDetail, List<PilotDetail>> matching) {
    Map<Long, DateTime> trackingIdStartTimeMap = new HashMap<>();
    matching.forEach((key, value) -> {
      // Example: an ETD of 10:00 with pilot NATs of 10:10 and 10:30 gives a start of 10:30. A trip
      // with no pilots starts at its ETD.
      OptionalLong maxPilotNat = value.stream().mapToLong(x -> x.getNat().getMillis()).max();
      DateTime maxStartTime = key.getEtd();
      if (maxPilotNat.isPresent())
        maxStartTime = new DateTime(Math.max(maxStartTime.getMillis(), maxPilotNat.getAsLong()));
      trackingIdStartTimeMap.put(key.getVntId(), maxStartTime);
    });
    return trackingIdStartTimeMap;
  }

  /**
   * validateFIFO uses this index to find the start time of each pilot's trip through vntToTimeMap.
   */
  private Map<Long, Long> getPilotIdToAllocatedVntIdMap(Map<TrackingDetail, List<PilotDetail>> matching) {
    Map<Long, Long> pilotIdToVntIdMap = new HashMap<>();
    matching.forEach((key, value) -> {
      value.forEach(pilotDetail -> {
        pilotIdToVntIdMap.put(pilotDetail.getId(), key.getVntId());
      });
    });
    return pilotIdToVntIdMap;
  }

  /**
   * Compares every pilot against every other pilot, so the cost grows with the square of the pilot
   * count. Each allocated pilot id is looked up in allowedPairs.
   */
  private void validateFIFO(List<PilotDetail> pilots, Map<Long, DateTime> vntToTimeMap,
      Map<Long, Long> pilotToVntMap, Map<Long, Set<Long>> allowedPairs) {
    pilots.forEach(pilotDetail -> {
      // A violating x became available before pilotDetail, yet x's trip starts later, and each
      // pilot may take the other's trip, so swapping them would be allowed.
      Optional<PilotDetail> fifoFail = pilots.stream().filter(
          x -> x.getNat().isBefore(pilotDetail.getNat()) && vntToTimeMap.get(pilotToVntMap.get(x.getId()))
              .isAfter(vntToTimeMap.get(pilotToVntMap.get(pilotDetail.getId())))
              && allowedPairs.get(x.getId()).contains(pilotToVntMap.get(pilotDetail.getId()))
              && allowedPairs.get(pilotDetail.getId()).contains(pilotToVntMap.get(x.getId())))
          .findAny();
      if (fifoFail.isPresent())
        throw new MatchingValidationException("FIFO FAIL");
    });
  }

  private void validatePriority(List<TrackingDetail> trackingDetails, Map<Long, DateTime> vntToTimeMap,
      Map<Long, Set<Long>> allowedPairs, Map<TrackingDetail, List<PilotDetail>> matching) {
    trackingDetails.forEach(trackingDetail -> {
      // A start equal to the ETD means no pilot delayed the trip, so there is nothing to gain.
      // This also ensures the trip has a pilot for the remove(0) below.
      if (trackingDetail.getEtd().equals(vntToTimeMap.get(trackingDetail.getVntId())))
        return;
      // Donor trips have a priority value equal to or greater than this trip's and a strictly
      // later ETD, which leaves out the trip itself.
      List<TrackingDetail> lowerPriorityTrackings =
          trackingDetails.stream()
              .filter(x -> (x.getPriority().intValue() > trackingDetail.getPriority().intValue() || x.getPriority()
                  .equals(trackingDetail.getPriority())) && x.getEtd().isAfter(trackingDetail.getEtd()))
              .collect(Collectors.toList());
      lowerPriorityTrackings.forEach(lowerPriority -> {
        List<PilotDetail> allocatedPilots = matching.get(lowerPriority);
        // Sorts the list held in the matching in place, earliest NAT first, so the chosen pilot is
        // the earliest-available one allowed on this trip.
        allocatedPilots.sort(Comparator.comparing(PilotDetail::getNat));
        // Stays null when no pilot on the donor trip may take this trip, and that donor is then
        // skipped.
        PilotDetail firstEligiblePilot = null;
        for (PilotDetail allocatedPilot : allocatedPilots) {
          if (allowedPairs.get(allocatedPilot.getId()).contains(trackingDetail.getVntId())) {
            firstEligiblePilot = allocatedPilot;
            break;
          }
        }
        if (firstEligiblePilot != null) {
          // Swap the latest pilot for the eligible one on a copy to get the hypothetical start time
          List<PilotDetail> currentPilots = new ArrayList<>(matching.get(trackingDetail));
          currentPilots.sort(Comparator.comparing(PilotDetail::getNat).reversed());
          // After the descending sort, index 0 holds the latest-NAT pilot, which is the pilot that
          // sets the current start time.
          currentPilots.remove(0);
          currentPilots.add(firstEligiblePilot);
          currentPilots.sort(Comparator.comparing(PilotDetail::getNat).reversed());
          DateTime startTime = trackingDetail.getEtd();
          // Example: ETD 10:00, pilots with NATs of 10:30 and 10:10, and a donor pilot with NAT
          // 10:05. Dropping 10:30 and adding 10:05 gives a start of 10:10, which is earlier than
          // 10:30, so the check fails.
          startTime = new DateTime(Math.max(startTime.getMillis(), currentPilots.get(0).getNat().getMillis()));
          if (startTime.isBefore(vntToTimeMap.get(trackingDetail.getVntId())))
            throw new MatchingValidationException("PRIORITY FAIL");
        }
      });
    });
  }
}
