/*
 * match does the core work. It builds TrackingDetail and PilotDetail inputs from the vehicle and
 * pilot caches, records for each trip which pilots may take it, runs Match, and packs the result
 * with one audit row per pilot and trip. The response is validated, but a failed validation is
 * only logged. The other public methods either run match again and filter its result, or, in
 * dryRunMatch, use its unassigned pilots to fill seats on trips that already have their crew.
 * Nothing is kept between calls.
 */
package com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.impl;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PilotState;
import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.Match;
import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.PilotDetail;
import com.dortavik.prime.tracking.pilot.common.algorithm.PilotTripMatching.TrackingDetail;
import com.dortavik.prime.tracking.pilot.common.exception.MatchingValidationException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripRelation;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.ExtendedTrackingDtoV2;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.MatchingResponse;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.MatchingService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.MatchingValidationService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.VehiclePoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Matches the pilots available for a node with the open trips leaving that node in a window.
 * Trips come from the vehicle pool cache (ETD in the window, short of pilots), pilots from the
 * pilot pool cache (allocated to the node, next available before the window ends). A pilot may
 * take a trip that heads towards the pilot's home node, and a pilot whose home is the node may
 * take any trip; PilotTripMatching.Match assigns them.
 */
@Service
public class MatchingServiceImpl implements MatchingService {

  private static final Logger log = LoggerFactory.getLogger(MatchingServiceImpl.class);

  @Autowired
  private PilotPoolCacheService pilotPoolCacheService;

  @Autowired
  private VehiclePoolCacheService vehiclePoolCacheService;

  /**
   * Checks a finished matching against the allowed pilot-trip pairs; match catches and logs its
   * exception.
   */
  @Autowired
  private MatchingValidationService matchingValidationService;

  @Override
  public MatchingResponse match(NodeDto nodeDto, DateTime startTimestamp, DateTime endTimestamp) {
    // Taken once and stamped on the response and on every relation row, so all output of one call
    // shares the same time.
    DateTime executionTimestamp = DateTime.now();
    // Each pair holds the trip's tracking at this node and the vehicle's later trackings, whose
    // nodes become the destination buckets below.
    List<Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>>> trips =
        vehiclePoolCacheService.getAssignableTrackingDto(startTimestamp, endTimestamp, nodeDto,
            null);
    // Pilots without a next available time are kept in this list, so they can still land in
    // buckets and in allowedPilotIdVntIdPairs even though pilotDetails drops them.
    List<PilotCacheObject> pilots =
        pilotPoolCacheService.getPilotsAvailableForNodeBefore(nodeDto, endTimestamp);

    List<TrackingDetail> trackingDetails = new ArrayList<>();
    Map<Long, ExtendedTrackingDtoV2> trackingMap = new HashMap<>();
    // vnt id -> ordered buckets (home node, pilot ids) of the pilots allowed on that trip
    Map<Long, List<Pair<NodeDto, Set<Long>>>> allowedVntIdToPilotIdPairs = new HashMap<>();
    // Inverse of the bucket map, from pilot id to every vnt id the pilot may take; validation and
    // the relation rows read it.
    Map<Long, Set<Long>> allowedPilotIdVntIdPairs = new HashMap<>();
    for (Pair<ExtendedTrackingDtoV2, List<ExtendedTrackingDtoV2>> trip : trips) {
      ExtendedTrackingDtoV2 tracking = trip.getKey();
      // Example: requiredPilotCount 2 with 1 assigned gives 1 missing; a null assigned count
      // counts as 0, and an over-assigned trip is clamped to 0 just below.
      int missingPilots = tracking.getRequiredPilotCount()
          - (null == tracking.getPilotAssigned() ? 0 : tracking.getPilotAssigned());
      // eta falls back to etd, so the matcher gets an end time even for a trip without an ETA.
      trackingDetails.add(TrackingDetail.builder()
          .vntId(tracking.getId())
          .etd(tracking.getEtd())
          .eta(null != tracking.getEta() ? tracking.getEta() : tracking.getEtd())
          .priority(tracking.getPriority())
          .requiredPilotCount(Math.max(missingPilots, 0))
          .vehicleNumber(tracking.getVehicleNumber())
          .build());
      // Kept so getPilotTripRelations can read each trip's next tracking id.
      trackingMap.put(tracking.getId(), tracking);

      // Pilots going home to one of the trip's next nodes come first, then the node's own pilots.
      Set<NodeDto> destinations = new LinkedHashSet<>();
      // A trip with no later trackings gets only the node's own bucket.
      if (null != trip.getValue()) {
        trip.getValue().forEach(next -> destinations.add(next.getNodeDto()));
      }
      // Removing the current node keeps this node's pilots out of the destination buckets, so a
      // trip that comes back here lists them only once, in the last bucket.
      destinations.remove(nodeDto);
      // Example: a trip A to B to C matched at A gets buckets B, C, then A, holding the pilots
      // based at each; a pilot based at D is in no bucket and may take no trip.
      List<Pair<NodeDto, Set<Long>>> buckets = new ArrayList<>();
      for (NodeDto destination : destinations) {
        buckets.add(new Pair<>(destination, pilotIdsWithHomeNode(pilots, destination)));
      }
      // Added for every trip, so pilots based at this node are allowed on any trip leaving it.
      buckets.add(new Pair<>(nodeDto, pilotIdsWithHomeNode(pilots, nodeDto)));
      allowedVntIdToPilotIdPairs.put(tracking.getId(), buckets);
      // A pilot can be collected from several trips; the set ignores repeats.
      buckets.forEach(bucket -> bucket.getValue().forEach(pilotId ->
          allowedPilotIdVntIdPairs.computeIfAbsent(pilotId, x -> new HashSet<>())
              .add(tracking.getId())));
    }

    // Pilots with no next available time are dropped here, so Match never sees them even when a
    // bucket names them. atHomeNode is true when the pilot's home is this node.
    List<PilotDetail> pilotDetails = pilots.stream()
        .filter(p -> null != p.getNextAvailableTimestamp())
        .map(p -> PilotDetail.builder()
            .id(p.getPilotId())
            .nat(p.getNextAvailableTimestamp())
            .initialNAT(null != p.getInitialNAT() ? p.getInitialNAT() : p.getNextAvailableTimestamp())
            .pilotState(p.getPilotState())
            .atHomeNode(nodeDto.equals(p.getHomeNode()))
            .build())
        .collect(Collectors.toList());

    // The result maps pilot id to the vnt id given; a pilot missing from it is unassigned.
    Map<Long, Long> pilotIdToVntIdMap = new Match(pilotDetails, trackingDetails,
        allowedVntIdToPilotIdPairs, nodeDto).execute();

    // The merge function keeps the first entry for a repeated id instead of letting toMap throw.
    Map<Long, PilotDetail> pilotDetailMap = pilotDetails.stream()
        .collect(Collectors.toMap(PilotDetail::getId, x -> x, (x, y) -> x));
    // Every trip gets an entry, even with no pilots, and the LinkedHashMap keeps the trip order
    // that came from the cache.
    Map<TrackingDetail, List<PilotDetail>> trackingDetailToPilotDetailsMap = new LinkedHashMap<>();
    trackingDetails.forEach(t -> trackingDetailToPilotDetailsMap.put(t, new ArrayList<>()));
    Map<Long, TrackingDetail> trackingDetailMap = trackingDetails.stream()
        .collect(Collectors.toMap(TrackingDetail::getVntId, x -> x, (x, y) -> x));
    // Each pilot and vnt id that Match returns must come from its inputs, as neither lookup here
    // is null-checked.
    pilotIdToVntIdMap.forEach((pilotId, vntId) -> trackingDetailToPilotDetailsMap
        .get(trackingDetailMap.get(vntId)).add(pilotDetailMap.get(pilotId)));
    // Pilots given no trip; dryRunMatch picks its candidates only from these.
    List<PilotDetail> unassignedPilotDetails = pilotDetails.stream()
        .filter(p -> !pilotIdToVntIdMap.containsKey(p.getId())).collect(Collectors.toList());

    MatchingResponse matchingResponse = MatchingResponse.builder()
        .executionTimestamp(executionTimestamp)
        .trackingDetailToPilotDetailsMap(trackingDetailToPilotDetailsMap)
        .unassignedPilotDetails(unassignedPilotDetails)
        .pilotTripRelations(getPilotTripRelations(nodeDto, startTimestamp, endTimestamp,
            executionTimestamp, pilotDetails, trackingDetails, trackingMap,
            allowedPilotIdVntIdPairs, pilotIdToVntIdMap))
        .build();
    // The response is returned whatever validation says, so a caller can receive a matching that
    // breaks the allowed pairs.
    try {
      matchingValidationService.validateMatching(matchingResponse, allowedPilotIdVntIdPairs);
    } catch (MatchingValidationException e) {
      log.warn("Matching at node {} from {} to {} failed validation: {}", nodeDto, startTimestamp,
          endTimestamp, e.getMessage());
    }
    log.info("Matching at node {}: {} trips, {} pilots, {} assigned", nodeDto,
        trackingDetails.size(), pilotDetails.size(), pilotIdToVntIdMap.size());
    return matchingResponse;
  }

  /**
   * The matched pairs that can be acted on now: the trip leaves within ALLOCATION_WINDOW of the
   * execution time and the pilot's state allows an assignment at this node (home or away).
   */
  @Override
  public List<Pair<TrackingDetail, PilotDetail>> getAssignablePilotTrackingList(NodeDto nodeDto,
      DateTime startTimestamp, DateTime endTimestamp, DateTime executionTimestamp) {
    // Runs a fresh full matching; the window filter below only narrows what it returns.
    MatchingResponse matchingResponse = match(nodeDto, startTimestamp, endTimestamp);
    // DateTime.plus reads the long as milliseconds. The check below is strictly before, so a trip
    // leaving exactly at the window's end is left out, while earlier trips in the matched window
    // stay in.
    DateTime allocationWindowEnd =
        executionTimestamp.plus(AllocationEnums.ALLOCATION_WINDOW.longValue());
    List<Pair<TrackingDetail, PilotDetail>> assignable = new ArrayList<>();
    matchingResponse.getTrackingDetailToPilotDetailsMap().forEach((tracking, pilots) -> {
      if (!tracking.getEtd().isBefore(allocationWindowEnd)) {
        return;
      }
      // Pilots with a null state are dropped; the rest must pass their state's home or away rule,
      // chosen by atHomeNode.
      pilots.stream()
          .filter(p -> null != p.getPilotState() && (p.isAtHomeNode()
              ? p.getPilotState().isAssignableAtHomeNode()
              : p.getPilotState().isAssignableAtAwayNode()))
          .forEach(p -> assignable.add(new Pair<>(tracking, p)));
    });
    return assignable;
  }

  /**
   * The trip the matching gave to the pilot, if any.
   */
  @Override
  public Optional<TrackingDetail> getAssignableTrackingFromResponse(
      MatchingResponse matchingResponse, Long pilotId) {
    // A null response or map gives empty instead of throwing.
    if (null == matchingResponse || null == matchingResponse.getTrackingDetailToPilotDetailsMap()) {
      return Optional.empty();
    }
    // Trips are scanned in map order and the first that lists the pilot wins; when match built the
    // map, a pilot sits under one trip at most, because the result maps each pilot to one vnt.
    return matchingResponse.getTrackingDetailToPilotDetailsMap().entrySet().stream()
        .filter(e -> e.getValue().stream().anyMatch(p -> p.getId().equals(pilotId)))
        .map(Map.Entry::getKey)
        .findFirst();
  }

  /**
   * The trip a fresh matching at the node gives to the pilot, or null.
   */
  @Override
  public TrackingDetail getAssignableVntId(Long pilotId, NodeDto nodeDto,
      DateTime startTimestamp, DateTime endTimestamp) {
    // Runs a whole matching for this one pilot, so calling it once per pilot repeats the full
    // matching each time.
    return getAssignableTrackingFromResponse(match(nodeDto, startTimestamp, endTimestamp), pilotId)
        .orElse(null);
  }

  /**
   * The pilots waiting at sourceNode, away from their home destinationNode, that no trip in the
   * next DRY_RUN_AWAY_REPLACEMENT_WINDOW needs, each with a seat on a crewed trip from sourceNode
   * to destinationNode leaving within DRY_RUN_MAX_PS_WAIT_TIME, or empty when no seat is left.
   * Earlier available pilots get the earlier trips.
   */
  @Override
  public Map<Long, Optional<TrackingDetail>> dryRunMatch(NodeDto sourceNode,
      NodeDto destinationNode, DateTime executionTimestamp) {
    // The window runs from ALLOCATION_REFERENCE_SHIFT before executionTimestamp to
    // DRY_RUN_AWAY_REPLACEMENT_WINDOW after it, both in milliseconds; only this matching's
    // unassigned pilots are used below.
    MatchingResponse matchingResponse = match(sourceNode,
        executionTimestamp.minus(AllocationEnums.ALLOCATION_REFERENCE_SHIFT.longValue()),
        executionTimestamp.plus(AllocationEnums.DRY_RUN_AWAY_REPLACEMENT_WINDOW.longValue()));
    Set<Long> unassignedPilotIds = matchingResponse.getUnassignedPilotDetails().stream()
        .map(PilotDetail::getId).collect(Collectors.toSet());
    // A candidate waits at the source, got no trip from the matching, and is based at the
    // destination; a null next available time sorts last instead of throwing.
    List<PilotCacheObject> excessPilots = pilotPoolCacheService
        .getPilotsAtNodeWithState(sourceNode, PilotState.WAITING_AT_NODE).stream()
        .filter(p -> unassignedPilotIds.contains(p.getPilotId())
            && destinationNode.equals(p.getHomeNode()))
        .sorted(Comparator.comparing(PilotCacheObject::getNextAvailableTimestamp,
            Comparator.nullsLast(Comparator.naturalOrder())))
        .collect(Collectors.toList());

    // Only each pair's tracking is used, and sorting by ETD lets the seats fill from the earliest
    // trip on.
    List<ExtendedTrackingDtoV2> dryRunTrackings = vehiclePoolCacheService
        .getDryRunAssignableTrackingDto(executionTimestamp,
            executionTimestamp.plus(AllocationEnums.DRY_RUN_MAX_PS_WAIT_TIME.longValue()),
            sourceNode, destinationNode).stream()
        .map(Pair::getKey)
        .sorted(Comparator.comparing(ExtendedTrackingDtoV2::getEtd))
        .collect(Collectors.toList());
    Map<Long, Optional<TrackingDetail>> dryRuns = new LinkedHashMap<>();
    // trackingIndex and seatsTaken act as one cursor over the trips: each pilot takes the next
    // free seat, and a full trip is never returned to.
    int trackingIndex = 0;
    int seatsTaken = 0;
    for (PilotCacheObject pilot : excessPilots) {
      // Skips full trips, including trips with no seats. Example: seats 1, 0 and 2 with four
      // pilots give trip 0, trip 2, trip 2, then empty.
      while (trackingIndex < dryRunTrackings.size()
          && seatsTaken >= availableSeats(dryRunTrackings.get(trackingIndex))) {
        trackingIndex++;
        seatsTaken = 0;
      }
      if (trackingIndex < dryRunTrackings.size()) {
        ExtendedTrackingDtoV2 tracking = dryRunTrackings.get(trackingIndex);
        seatsTaken++;
        // Unlike match, requiredPilotCount here is the trip's full requirement, not the missing
        // count, and eta is not defaulted to etd.
        dryRuns.put(pilot.getPilotId(), Optional.of(TrackingDetail.builder()
            .vntId(tracking.getId())
            .etd(tracking.getEtd())
            .eta(tracking.getEta())
            .priority(tracking.getPriority())
            .requiredPilotCount(tracking.getRequiredPilotCount())
            .vehicleNumber(tracking.getVehicleNumber())
            .assignedDestinationNode(destinationNode)
            .build()));
      } else {
        // Once the trips run out, each remaining pilot still gets an entry, with empty.
        dryRuns.put(pilot.getPilotId(), Optional.empty());
      }
    }
    return dryRuns;
  }

  /**
   * Seats open to dry-run pilots. With no dry runs recorded this is the seats beyond the required
   * crew, floored at 0, so 4 seats with 2 required gives 2; otherwise the tracking's own
   * availableSeats is used.
   */
  private int availableSeats(ExtendedTrackingDtoV2 tracking) {
    return null == tracking.getDryRunsAssigned()
        ? Math.max(tracking.getMaxSeats() - tracking.getRequiredPilotCount(), 0)
        : tracking.availableSeats();
  }

  /**
   * equals is called on homeNode, so a pilot with a null home node is just not matched.
   */
  private Set<Long> pilotIdsWithHomeNode(List<PilotCacheObject> pilots, NodeDto homeNode) {
    return pilots.stream().filter(p -> homeNode.equals(p.getHomeNode()))
        .map(PilotCacheObject::getPilotId).collect(Collectors.toSet());
  }

  /**
   * One row per pilot and trip considered in this attempt: allowed when the pilot was in one of
   * the trip's buckets, recommended when the matching gave the trip to the pilot.
   */
  private List<PilotTripRelation> getPilotTripRelations(NodeDto nodeDto, DateTime startTimestamp,
      DateTime endTimestamp, DateTime executionTimestamp, List<PilotDetail> pilotDetails,
      List<TrackingDetail> trackingDetails, Map<Long, ExtendedTrackingDtoV2> trackingMap,
      Map<Long, Set<Long>> allowedPilotIdVntIdPairs, Map<Long, Long> pilotIdToVntIdMap) {
    // One id shared by all rows of this call, so they can be grouped as one attempt.
    String attemptId = UUID.randomUUID().toString();
    List<PilotTripRelation> relations = new ArrayList<>();
    // Rows form the full cross product: 5 pilots and 3 trips give 15 rows, allowed or not.
    for (PilotDetail pilot : pilotDetails) {
      // A pilot in no bucket gets an empty set, so all of its rows have allowed false.
      Set<Long> allowedVntIds = allowedPilotIdVntIdPairs.getOrDefault(pilot.getId(),
          new HashSet<>());
      for (TrackingDetail tracking : trackingDetails) {
        // requiredPilotCount is the clamped missing count built in match. recommended compares
        // against the pilot's assigned vnt id, which is null for an unassigned pilot and so never
        // equal.
        relations.add(PilotTripRelation.builder()
            .attemptId(attemptId)
            .startTimestamp(startTimestamp)
            .endTimestamp(endTimestamp)
            .nodeId(nodeDto.getNodeId())
            .nodeType(nodeDto.getNodeType())
            .executionTimestamp(executionTimestamp)
            .allowed(allowedVntIds.contains(tracking.getVntId()))
            .recommended(tracking.getVntId().equals(pilotIdToVntIdMap.get(pilot.getId())))
            .pilotId(pilot.getId())
            .nat(pilot.getNat())
            .initialNAT(pilot.getInitialNAT())
            .pilotState(pilot.getPilotState())
            .vntId(tracking.getVntId())
            .eta(tracking.getEta())
            .etd(tracking.getEtd())
            .requiredPilotCount(tracking.getRequiredPilotCount().longValue())
            .priority(tracking.getPriority().longValue())
            .nextVntId(trackingMap.get(tracking.getVntId()).getNextTrackingId())
            .build());
      }
    }
    return relations;
  }
}
