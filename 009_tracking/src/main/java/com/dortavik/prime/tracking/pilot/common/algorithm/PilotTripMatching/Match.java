/*
 * Assigns pilots to vehicle trackings and returns a map from pilot id to vehicle id. execute first
 * runs a greedy pass over trackings sorted by ETD. In that pass each tracking takes its required
 * number of pilots from its ordered buckets of allowed pilots, and each pilot is used at most
 * once. If that result breaks the priority checks, the destination nodes written onto the
 * trackings are cleared. A second greedy pass then runs in compareTrackings order, followed by
 * pairwise pilot swaps. Both passes sort the caller's TrackingDetail list and modify its objects
 * in place.
 */
package com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.springframework.util.CollectionUtils.isEmpty;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class Match {

  public static final String VNT_ID_PILOT_ID_KEY = "%d:%d";
  // Input
  private List<TrackingDetail> trackingDetails;
  private List<PilotDetail> pilotDetails;
  private Map<Long, Long> pilotIdToVntIdMap;
  /**
   * Per vehicle id, an ordered list of buckets pairing a home node with the pilot ids allowed from
   * it; bucket order decides which bucket selectPilot tries first.
   */
  private Map<Long, List<Pair<NodeDto, Set<Long>>>> allowedVntIdToPilotIdPairs;
  private Map<String, Double> costMap;

  /**
   * Minutes added to a vehicle's ETD to form the window in which a pilot's NAT or the vehicle's
   * departure still counts as on time; set to 30 in the constructor.
   */
  private int vehicleWaitDelta;
  /**
   * Node whose bucket is open to every tracking; a pilot drawn from it leaves the tracking's
   * assigned destination node unchanged.
   */
  private NodeDto allocationNode;

  private Match() {
  }

  public Match(
      List<PilotDetail> pilotDetails, List<TrackingDetail> trackingDetails,
      final Map<Long, List<Pair<NodeDto, Set<Long>>>> allowedVntIdToPilotIdPairs,
      NodeDto allocationNode) {
    // If either list is empty both become empty, so execute returns an empty map instead of
    // matching one side against nothing.
    if (isEmpty(pilotDetails) || isEmpty(trackingDetails)) {
      log.warn("pilotDetails or trackingDetails not provided");
      pilotDetails = new ArrayList<>();
      trackingDetails = new ArrayList<>();
    }
    this.pilotDetails = pilotDetails;
    this.trackingDetails = trackingDetails;
    this.allowedVntIdToPilotIdPairs =
        null == allowedVntIdToPilotIdPairs ? new HashMap<>() : allowedVntIdToPilotIdPairs;
    // Initialising output values
    this.pilotIdToVntIdMap = new HashMap<>();
    this.costMap = new HashMap<>();
    this.vehicleWaitDelta = 30;
    this.allocationNode = allocationNode;
  }

  public Map<String, Double> getCostMap() {
    return costMap;
  }

  /**
   * Overwrites the stored result on each call; a repeated call re-sorts the same lists and starts
   * from the destination nodes left on the trackings by the previous call.
   */
  public Map<Long, Long> execute() {
    pilotIdToVntIdMap =
        match(this.trackingDetails, this.pilotDetails);
    return pilotIdToVntIdMap;
  }

  private boolean isPriorityFollowed(
      Map<Long, Long> pilotIdToVntIdMap, List<TrackingDetail> trackingDetails,
      List<PilotDetail> pilotDetails
  ) {
    // Collectors.toMap throws IllegalStateException on a duplicate vehicle or pilot id, unlike the
    // merging map built in getPriorityMatch.
    Map<Long, TrackingDetail> vehicleInfoMap = trackingDetails.stream()
        .collect(Collectors.toMap(TrackingDetail::getVntId, Function.identity()));
    Map<Long, PilotDetail> pilotInfoMap = pilotDetails.stream()
        .collect(Collectors.toMap(PilotDetail::getId, Function.identity()));
    boolean isPriorityFollowed = true;
    Set<Long> assignedTrackingIds = new HashSet<>();
    // Checks every ordered pair of pilots on different vehicles and stops at the first failing
    // pair; pairs sharing a vehicle are skipped, while assignedTrackingIds still collects every
    // vehicle that received a pilot.
    for (Long pilotId1 : pilotIdToVntIdMap.keySet()) {
      Long vntId1 = pilotIdToVntIdMap.get(pilotId1);
      assignedTrackingIds.add(vntId1);
      for (Long pilotId2 : pilotIdToVntIdMap.keySet()) {
        Long vntId2 = pilotIdToVntIdMap.get(pilotId2);
        assignedTrackingIds.add(vntId2);
        if (vntId1.equals(vntId2) || pilotId1.equals(pilotId2)) {
          continue;
        }
        TrackingDetail trackingDetail1 = vehicleInfoMap.get(vntId1);
        TrackingDetail trackingDetail2 = vehicleInfoMap.get(vntId2);
        PilotDetail pilotDetail1 = pilotInfoMap.get(pilotId1);
        PilotDetail pilotDetail2 = pilotInfoMap.get(pilotId2);
        // A vehicle cannot leave before its ETD or before its pilot's NAT, so the later of the two
        // is its effective departure.
        Long departure1 =
            Math.max(trackingDetail1.getEtd().getMillis(), pilotDetail1.getNat().getMillis());
        Long departure2 =
            Math.max(trackingDetail2.getEtd().getMillis(), pilotDetail2.getNat().getMillis());
        isPriorityFollowed =
            isPriorityFollowed(
                trackingDetail1, trackingDetail2, departure1, departure2);
        if (!isPriorityFollowed) {
          log.info(
              "Priority not followed for {}: {}", trackingDetail1.getVntId(),
              trackingDetail2.getVntId());
          break;
        }
      }
      if (!isPriorityFollowed) {
        break;
      }
    }
    if (isPriorityFollowed) {
      // Second rule: no unassigned tracking may order before an assigned one by
      // TrackingDetail.compareTo; with an empty assignment there is no assigned tracking to
      // compare against, so the check passes.
      List<TrackingDetail> unassignedTrackings = trackingDetails.stream()
          .filter(x -> !assignedTrackingIds.contains(x.getVntId()))
          .collect(Collectors.toList());
      List<TrackingDetail> assignedTrackings = trackingDetails.stream()
          .filter(x -> assignedTrackingIds.contains(x.getVntId()))
          .collect(Collectors.toList());
      for (TrackingDetail unassignedTracking : unassignedTrackings) {
        for (TrackingDetail assignedTracking : assignedTrackings) {
          if (unassignedTracking.compareTo(assignedTracking) < 0) {
            log.info(
                "Priority not followed for {}: {}", unassignedTracking.getVntId(),
                assignedTracking.getVntId());
            isPriorityFollowed = false;
            break;
          }
        }
        if (!isPriorityFollowed) {
          return isPriorityFollowed;
        }
      }
    }
    return isPriorityFollowed;
  }

  /**
   * The pair passes if the vehicle with the earlier ETD has a priority value no greater than the
   * other's. Otherwise the later vehicle must depart within vehicleWaitDelta of its ETD or before
   * the earlier vehicle. Example: ETD1 10:00 priority 2 and ETD2 10:10 priority 1 give a window
   * ending at 10:40. A departure2 of 10:35 passes, but a departure2 of 10:50 with a departure1 of
   * 10:45 fails. Equal ETDs match neither branch and return false.
   */
  private boolean isPriorityFollowed(
      TrackingDetail trackingDetail1, TrackingDetail trackingDetail2, Long departure1,
      Long departure2
  ) {
    Boolean isPriorityFollowed = false;
    if (trackingDetail1.getEtd().isBefore(trackingDetail2.getEtd())) {
      if (trackingDetail1.getPriority() > trackingDetail2.getPriority() && (
          (departure2 > trackingDetail2.getEtd().plusMinutes(vehicleWaitDelta).getMillis()
              && departure2 < departure1)
              || departure2 <= trackingDetail2.getEtd().plusMinutes(vehicleWaitDelta).getMillis())) {
        isPriorityFollowed = true;
      } else if (trackingDetail1.getPriority() <= trackingDetail2.getPriority()) {
        isPriorityFollowed = true;
      }
    } else if (trackingDetail2.getEtd().isBefore(trackingDetail1.getEtd())) {
      if (trackingDetail1.getPriority() < trackingDetail2.getPriority() && ((departure1
          > trackingDetail1.getEtd().plusMinutes(vehicleWaitDelta).getMillis()
          && departure1 < departure2)
          || departure1 <= trackingDetail1.getEtd().plusMinutes(vehicleWaitDelta).getMillis())) {
        isPriorityFollowed = true;
      } else if (trackingDetail2.getPriority() <= trackingDetail1.getPriority()) {
        isPriorityFollowed = true;
      }
    }
    return isPriorityFollowed;
  }

  private Map<Long, Long> match(
      final List<TrackingDetail> trackingDetails, final List<PilotDetail> pilotDetails) {
    // Get FIFO match
    Map<Long, Long> pilotIdToVntIdMap = getFifoMatch(trackingDetails, pilotDetails);

    // The FIFO pass wrote home nodes onto the trackings; clearing them keeps selectPilot from
    // restricting the priority pass to buckets chosen under ETD order.
    if (!isPriorityFollowed(pilotIdToVntIdMap, trackingDetails, pilotDetails)) {
      //Reset the Assigned Destination Node
      trackingDetails.forEach(trackingDetail -> {
        trackingDetail.setAssignedDestinationNode(null);
      });
      pilotIdToVntIdMap = getPriorityMatch(trackingDetails, pilotDetails);
    }
    return pilotIdToVntIdMap;
  }

  private Map<Long, Long> getFifoMatch(
      final List<TrackingDetail> trackingDetails, final List<PilotDetail> pilotDetails) {
    // Sorts the caller's list in place by ETD, so the earliest vehicle picks its pilots first.
    trackingDetails.sort(Comparator.comparing(TrackingDetail::getEtd));
    return getMatchingForOrderedTrackings(trackingDetails, pilotDetails);
  }

  private Map<Long, Long> getMatchingForOrderedTrackings(
      List<TrackingDetail> trackingDetails, List<PilotDetail> pilotDetails
  ) {
    Map<Long, Long> pilotIdToVntIdMap = new HashMap<>();

    // Working pool of unassigned pilots; removing a pilot once chosen keeps it from serving two
    // trackings in the same pass.
    Map<Long, PilotDetail> pilotDetailMap = pilotDetails.stream().
        collect(Collectors.toMap(PilotDetail::getId, x -> x));

    for (TrackingDetail trackingDetail : trackingDetails) {
      List<Pair<NodeDto, Set<Long>>> eligiblePilotIds =
          allowedVntIdToPilotIdPairs.get(trackingDetail.getVntId());
      // Repeats selection requiredPilotCount times; when selectPilot returns null the tracking
      // simply ends up with fewer pilots.
      for (int i = 0; i < trackingDetail.getRequiredPilotCount(); i++) {
        PilotDetail selectedPilot = selectPilot(trackingDetail, eligiblePilotIds, pilotDetailMap);
        if (selectedPilot != null) {
          Long pilotId = selectedPilot.getId();
          pilotIdToVntIdMap.put(pilotId, trackingDetail.getVntId());
          pilotDetailMap.remove(pilotId);
          NodeDto assignedPilotHomeNode = assignedPilotHomeNode(eligiblePilotIds, pilotId);
          // A pilot from a non-allocation bucket pins the tracking's destination to that pilot's
          // home node, which then limits the later picks for the same tracking in selectPilot.
          if (!allocationNode.equals(assignedPilotHomeNode)) {
            trackingDetail.setAssignedDestinationNode(assignedPilotHomeNode);
          }
        }
      }
    }
    return pilotIdToVntIdMap;
  }

  private PilotDetail selectPilot(
      TrackingDetail trackingDetail, List<Pair<NodeDto, Set<Long>>> eligiblePilotIds,
      Map<Long, PilotDetail> pilotDetailMap
  ) {

    // Null or empty buckets mean no pilot is allowed for this vehicle.
    if (isEmpty(eligiblePilotIds)) {
      return null;
    }

    //we traverse the eligible pilot ids , if the pilot list is empty , we move to next eligible list
    //of pilots

    for (Pair<NodeDto, Set<Long>> bucket : eligiblePilotIds) {
      if (isEmpty(bucket.getValue())) {
        continue;
      }
      //check if either pilotsHomeNode is allocationNode or this node is same as tracking assigned destination node

      if ((trackingDetail.getAssignedDestinationNode() == null || bucket.getKey()
          .equals(trackingDetail.getAssignedDestinationNode()) || bucket.getKey()
          .equals(allocationNode))) {
        List<PilotDetail> eligiblePilots = getListFromMap(bucket.getValue(), pilotDetailMap);
        if (!isEmpty(eligiblePilots)) {
          // Keeps only pilots whose NAT is strictly before ETD plus vehicleWaitDelta; with an ETD
          // of 10:00, a pilot free at 10:29 stays and one free at 10:30 drops out.
          eligiblePilots =
              eligiblePilots.stream().filter(x -> x.getNat().isBefore(trackingDetail.getEtd()
                  .plusMinutes(vehicleWaitDelta))).collect(Collectors.toList());
        }
        // Allocation-node pilots are ranked by initialNAT and the others by current NAT; ties go
        // to the lower id.
        if (bucket.getKey().equals(allocationNode)) {
          eligiblePilots.sort(
              Comparator.comparing(PilotDetail::getInitialNAT).thenComparing(PilotDetail::getId));
        } else {
          eligiblePilots.sort(Comparator.comparing(PilotDetail::getNat)
              .thenComparing(PilotDetail::getId));

        }
        if (!isEmpty(eligiblePilots)) {
          return eligiblePilots.get(0);
        }
      }
    }

    //If no bucket yielded a pilot, fall back to the earliest available pilot among all buckets
    Set<Long> totalPilotIds = eligiblePilotIds.stream().map(Pair::getValue)
        .flatMap(Collection::stream).collect(Collectors.toSet());
    // Unlike the bucket loop, this ignores both the wait window and the destination-node filter,
    // so the chosen pilot's home node can differ from the tracking's assigned destination.
    List<PilotDetail> totalPilots = getListFromMap(totalPilotIds, pilotDetailMap);
    totalPilots.sort(Comparator.comparing(PilotDetail::getNat).thenComparing(PilotDetail::getId));
    if (!isEmpty(totalPilots)) {
      return totalPilots.get(0);
    }

    return null;
  }

  private Map<Long, Long> getPriorityMatch(
      final List<TrackingDetail> trackingDetails, final List<PilotDetail> pilotDetails) {

    // Swap pairs if nearest available pilot does not match with higher priority load
    trackingDetails.sort(TrackingDetail::compareTrackings);
    // The loop below only exchanges vehicles between pilots already in this map, so each vehicle
    // keeps the pilot count the greedy pass gave it.
    Map<Long, Long> priorityPilotIdToVntIdMap =
        getMatchingForOrderedTrackings(trackingDetails, pilotDetails);

    Set<Long> allocatedPilots = priorityPilotIdToVntIdMap.keySet();

    List<PilotDetail> relevantPilots =
        pilotDetails.stream().filter(x -> allocatedPilots.contains(x.getId()))
            .collect(Collectors.toList());

    int size = relevantPilots.size();
    // Caps the number of full passes at size squared so repeated swaps cannot loop forever; with
    // no allocated pilots the first pass finds nothing and the loop ends.
    int maxCount = size * size;
    int iterations = 0;
    Boolean swapOccurred;

    // The merge function keeps the first tracking for a repeated vehicle id instead of throwing.
    Map<Long, TrackingDetail> trackingDetailMap = trackingDetails.stream()
        .collect(Collectors.toMap(TrackingDetail::getVntId, x -> x, (x, y) -> x));
    do {
      iterations++;
      swapOccurred = FALSE;
      for (int i = 0; i < size; i++) {
        for (int j = 0; j < size; j++) {
          if (i != j) {
            PilotDetail p1 = relevantPilots.get(i);
            PilotDetail p2 = relevantPilots.get(j);
            if (priorityPilotIdToVntIdMap.get(p1.getId()) != null
                && priorityPilotIdToVntIdMap.get(p2.getId()) != null
                && !priorityPilotIdToVntIdMap.get(p1.getId())
                .equals(priorityPilotIdToVntIdMap.get(p2.getId()))) {
              TrackingDetail t1 =
                  trackingDetailMap.get(priorityPilotIdToVntIdMap.get(p1.getId()));
              TrackingDetail t2 =
                  trackingDetailMap.get(priorityPilotIdToVntIdMap.get(p2.getId()));
              // Only pairs whose ETD comparison result differs from their NAT comparison result
              // are candidates, e.g. t1 leaves first but p1 is free later than p2.
              if (t1.getEtd().compareTo(t2.getEtd()) != p1.getNat().compareTo(p2.getNat())) {
                // Eligibility reads the destination nodes set during the priority pass; a swap
                // does not update them.
                Boolean isP1EligibleOnT2 =
                    isPilotEligibleOnTracking(t2, p1, allowedVntIdToPilotIdPairs.get(t2.getVntId()));
                Boolean isP2EligibleOnT1 =
                    //Eligibility includes the home node check as well; the swapping heuristics stay the same
                    isPilotEligibleOnTracking(t1, p2, allowedVntIdToPilotIdPairs.get(t1.getVntId()));
                // Swap when each pilot is allowed on the other's vehicle and either the priorities
                // are equal or the vehicle with the lower priority value would get its new pilot
                // before its ETD plus vehicleWaitDelta.
                if (isP2EligibleOnT1 && isP1EligibleOnT2 && (
                    t1.getPriority().equals(t2.getPriority()) ||
                        (t1.getPriority() < t2.getPriority() && p2.getNat()
                            .isBefore(t1.getEtd().plusMinutes(vehicleWaitDelta))) ||
                        (t1.getPriority() > t2.getPriority() && p1.getNat()
                            .isBefore(t2.getEtd().plusMinutes(vehicleWaitDelta))))) {
                  swapOccurred = TRUE;
                  priorityPilotIdToVntIdMap.put(p1.getId(), t2.getVntId());
                  priorityPilotIdToVntIdMap.put(p2.getId(), t1.getVntId());
                }
              }
            }
          }
        }
      }
    } while (swapOccurred && iterations != maxCount);
    log.info(
        "FIFO followed! swap occurred: {}, iterations: {}, maxCount: {}", swapOccurred,
        iterations, maxCount
    );
    return priorityPilotIdToVntIdMap;
  }

  private Boolean isPilotEligibleOnTracking(
      TrackingDetail trackingDetail, PilotDetail pilotDetail,
      List<Pair<NodeDto, Set<Long>>> eligiblePilotIds) {
    // Null inputs or no buckets make the pilot ineligible.
    if (trackingDetail == null || pilotDetail == null || isEmpty(eligiblePilotIds)) {
      return FALSE;
    }
    // Without a destination node any bucket counts; with one, only buckets at that node or at the
    // allocation node do.
    return trackingDetail.getAssignedDestinationNode() == null ?
        eligiblePilotIds.stream().map(Pair::getValue).flatMap(Collection::stream)
            .collect(Collectors.toSet()).contains(pilotDetail.getId()) :
        //Pilots at the allocation node are eligible as well
        eligiblePilotIds.stream()
            .filter(x -> x.getKey().equals(trackingDetail.getAssignedDestinationNode()) || x.getKey()
                .equals(allocationNode))
            .map(Pair::getValue).flatMap(Collection::stream).collect(Collectors.toSet())
            .contains(pilotDetail.getId());
  }

  /**
   * Returns the node of the first bucket listing the pilot, or null if no bucket does.
   */
  private NodeDto assignedPilotHomeNode(List<Pair<NodeDto, Set<Long>>> buckets, Long id) {
    for (Pair<NodeDto, Set<Long>> bucket : buckets) {
      if (bucket.getValue().contains(id)) {
        return bucket.getKey();
      }
    }
    return null;
  }

  /**
   * Drops ids absent from the map, which is how already-assigned pilots are left out; the result
   * is a new list that callers sort.
   */
  private List<PilotDetail> getListFromMap(Set<Long> keys, Map<Long, PilotDetail> map) {
    List<PilotDetail> pilotDetails = new ArrayList<>();
    keys.forEach(t -> {
      if (map.containsKey(t)) {
        pilotDetails.add(map.get(t));
      }
    });
    return pilotDetails;
  }

}
