/*
 * Finds the journey just before or after a given journey on the same vehicle and returns it as a
 * LinehaulTripOnlyDto, whether that journey is a trip or a non-trip. Stored trip relations are
 * tried first. For a next journey with no usable relation, only a DRYRUN non-trip goes on to a
 * search of the node trackings at its last node. That search collects the journeys tracked there
 * from a reference time, keeps active trips and post-trip dry runs, and takes the first of each
 * after sorting with the placement-time comparators. The class keeps no state beyond its four
 * injected services.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripOnlyDto;
import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.converter.LineHaulDtoConverter;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.NextTripRelation;
import com.dortavik.prime.tracking.vehicle.common.model.NonTrip;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class GenericTripService {

  /**
   * These injected services are only read from here; nothing in this class writes through them.
   */
  @Autowired private LineHaulTripService lineHaulTripService;
  @Autowired private NonTripService nonTripService;
  @Autowired private VehicleNodeTrackingService vntService;
  @Autowired private NextTripRelationService nextTripRelationService;

  /**
   * Returns null when the reference time or vehicle number is null, or when no candidate remains.
   * Otherwise it returns at most two DTOs: the first sorted post-trip dry run, then the first
   * sorted active trip. Callers rely on that order, so index 0 is the non-trip whenever both
   * exist.
   */
  private List<LinehaulTripOnlyDto> getNextTripFromEndLocation(
      DateTime refTripStartTime, String vehicleNumber, NodeType nodeType, Long nodeId) {
    log.info("Fetching next trip for parameters: {}, {}", refTripStartTime, vehicleNumber);
    if (refTripStartTime == null || vehicleNumber == null) return null;

    List<VehicleNodeTracking> vehicleNodeTrackings =
        vntService.getVehicleNodeTrackings(refTripStartTime, nodeType, nodeId, 0, vehicleNumber);

    List<Long> tripIds =
        vehicleNodeTrackings
            .stream()
            .filter(x -> x.getJourneyType() == JourneyType.TRIP)
            .map(x -> x.getJourneyId())
            .collect(Collectors.toList());
    List<LineHaulTrip> trips = lineHaulTripService.getActiveLineHaulTrips(tripIds);

    if (!CollectionUtils.isEmpty(trips)) {
      // Sorting is skipped for a null or empty result; a non-empty list must be mutable, because
      // sort works in place.
      trips.sort(LineHaulTrip.getPlacementTimeComparator());
    }

    List<Long> nonTripIds =
        vehicleNodeTrackings
            .stream()
            .filter(x -> x.getJourneyType() == JourneyType.NON_TRIP)
            .map(x -> x.getJourneyId())
            .collect(Collectors.toList());
    List<NonTrip> nonTrips = nonTripService.getNonTrip(nonTripIds);
    if (!CollectionUtils.isEmpty(nonTrips)) {
      // Only post-trip dry runs count as candidates; other non-trip duty types are dropped before
      // sorting, which can leave the list empty.
      nonTrips =
          nonTrips
              .stream()
              .filter(x -> x.getVehicleDutyType() == VehicleDutyType.POST_TRIP_DRYRUN)
              .collect(Collectors.toList());
      nonTrips.sort(NonTrip.getPlacementTimeComparator());
    }

    if (CollectionUtils.isEmpty(nonTrips) && CollectionUtils.isEmpty(trips)) return null;

    List<LinehaulTripOnlyDto> retList = new ArrayList<>();

    if (!CollectionUtils.isEmpty(nonTrips)) {
      LinehaulTripOnlyDto d = new LinehaulTripOnlyDto();
      LineHaulDtoConverter.copyFields(nonTrips.get(0), d);
      retList.add(d);
    }
    if (!CollectionUtils.isEmpty(trips)) {
      LinehaulTripOnlyDto d = new LinehaulTripOnlyDto();
      LineHaulDtoConverter.copyFields(trips.get(0), d);
      retList.add(d);
    }

    return retList;
  }

  /**
   * Searches from the trip's placement time at its last tracked node and returns the candidate
   * placed strictly earlier. On equal timestamps the second entry, the trip, wins. For example, a
   * dry run at 10:00 and a trip at 09:00 give the trip.
   */
  private LinehaulTripOnlyDto getNextTripFromEndLocation(LineHaulTrip lht) {
    List<VehicleNodeTracking> vntList =
        vntService.findByJourneyTypeAndJourneyId(lht.getJourneyType(), lht.getId());
    // Orders the trackings by VehicleNodeTracking's natural ordering so that the last element is
    // taken as the end node; the journey needs at least one tracking, or get(size - 1) throws.
    Collections.sort(vntList);
    VehicleNodeTracking lastVnt = vntList.get(vntList.size() - 1);

    List<LinehaulTripOnlyDto> trips =
        getNextTripFromEndLocation(
            lht.getPlacementTimestamp(),
            lht.getVehicleNumber(),
            lastVnt.getNodeType(),
            lastVnt.getNodeId());

    if (CollectionUtils.isEmpty(trips)) return null;
    if (trips.size() == 1) return trips.get(0);

    if (trips.get(0).getPlacementTimestamp().isBefore(trips.get(1).getPlacementTimestamp()))
      return trips.get(0);
    return trips.get(1);
  }

  private LinehaulTripOnlyDto getNextTripFromEndLocation(NonTrip nt) {

    List<VehicleNodeTracking> vntList =
        vntService.findByJourneyTypeAndJourneyId(nt.getJourneyType(), nt.getId());
    Collections.sort(vntList);
    VehicleNodeTracking lastVnt = vntList.get(vntList.size() - 1);

    // A non-trip searches from its scheduled placement time, whereas the trip overload uses the
    // actual placement timestamp.
    List<LinehaulTripOnlyDto> nextTrips =
        getNextTripFromEndLocation(
            nt.getSchPlacementTimestamp(),
            nt.getVehicleNumber(),
            lastVnt.getNodeType(),
            lastVnt.getNodeId());

    // Nothing found from the scheduled placement time; retry from one day earlier
    if (CollectionUtils.isEmpty(nextTrips)) {
      nextTrips =
          getNextTripFromEndLocation(
              nt.getSchPlacementTimestamp().minusDays(1),
              nt.getVehicleNumber(),
              lastVnt.getNodeType(),
              lastVnt.getNodeId());
    }
    if (CollectionUtils.isEmpty(nextTrips)) return null;
    // Only a TRIP entry is returned, read from the DTO's journey type, so a post-trip dry run
    // found on its own yields null.
    for (LinehaulTripOnlyDto dto : nextTrips) {
      if (dto.getJourneyType() == JourneyType.TRIP) return dto;
    }
    return null;
  }

  /**
   * The journey before this one on the same vehicle, from the trip relations; null when none.
   */
  public LinehaulTripOnlyDto getPrevTrip(JourneyType journeyType, Long journeyId) {
    NextTripRelation rel = nextTripRelationService.getPrev(journeyType, journeyId);
    if (rel == null) return null;
    LinehaulTripOnlyDto d = new LinehaulTripOnlyDto();
    // Any relation type other than TRIP is loaded as a non-trip.
    if (rel.getJourneyType() == JourneyType.TRIP) {
      LineHaulDtoConverter.copyFields(lineHaulTripService.getLineHaulTrip(rel.getJourneyId()), d);
    } else {
      LineHaulDtoConverter.copyFields(nonTripService.getNonTrip(rel.getJourneyId()), d);
    }
    return d;
  }

  /**
   * Returns the journey that the stored relation names as next, converted to a DTO. With no
   * relation, or with one whose next type is neither TRIP nor NON_TRIP, only a DRYRUN non-trip
   * falls back to the node tracking search; a trip or any other duty type yields null.
   */
  public LinehaulTripOnlyDto getNextTripFromEndLocation(JourneyType journeyType, Long journeyId) {
    log.debug("Fetching next Trip for {}, {}", journeyType, journeyId);
    NextTripRelation rel = nextTripRelationService.getNext(journeyType, journeyId);
    if (rel != null) {
      if (rel.getNextJourneyType() == JourneyType.TRIP) {
        LineHaulTrip nextLht = lineHaulTripService.getLineHaulTrip(rel.getNextJourneyId());
        LinehaulTripOnlyDto d = new LinehaulTripOnlyDto();
        LineHaulDtoConverter.copyFields(nextLht, d);
        return d;
      } else if (rel.getNextJourneyType() == JourneyType.NON_TRIP) {
        NonTrip next = nonTripService.getNonTrip(rel.getNextJourneyId());
        LinehaulTripOnlyDto d = new LinehaulTripOnlyDto();
        LineHaulDtoConverter.copyFields(next, d);
        return d;
      }
    }

    if (journeyType == JourneyType.NON_TRIP) {
      NonTrip nt = nonTripService.getNonTrip(journeyId);
      // POST_TRIP_DRYRUN is a separate value from DRYRUN, so post-trip dry runs get no fallback
      // search here.
      if (nt.getVehicleDutyType() == VehicleDutyType.DRYRUN) {
        return getNextTripFromEndLocation(nt);
      }
    }

    return null;
  }
}
