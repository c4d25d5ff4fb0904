/*
 * Keeps the active "next journey" links for a vehicle, where each NextTripRelation row points from
 * one journey (trip or non-trip) to the journey that follows it. Lookups read active rows either
 * forward, by the earlier journey, or backward, by the later one. Every setNextTrip overload
 * funnels into the five-argument form, which switches off conflicting links and inserts the
 * requested one with a creation event. The delete and unplan handlers switch off all related rows.
 * In this class rows are only ever flagged inactive, never deleted.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.NextTripRelation;
import com.dortavik.prime.tracking.vehicle.common.model.NonTrip;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.NextTripRelationRepository;
import com.dortavik.prime.tracking.vehicle.common.service.events.EventSendingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class NextTripRelationService {

  private static final Logger log = LoggerFactory.getLogger(NextTripRelationService.class);

  @Autowired
  private NextTripRelationRepository nextTripRelationRepository;

  /**
   * Supplies the per-journey tracking rows that isValid compares.
   */
  @Autowired
  public VehicleNodeTrackingService vntService;

  /**
   * Used only to announce a newly created relation.
   */
  @Autowired
  private EventSendingService vehicleEventSendingService;

  /**
   * Collects active forward relations for non-trip ids and linehaul ids in one list. A null or
   * empty id list skips its query, so the result is empty, never null, when both are empty.
   */
  public List<NextTripRelation> getRelationBetweenTrip(List<Long> nonTripIds,
                                                       List<Long> lhtIds) {
    List<NextTripRelation> retList = new ArrayList<>();

    if (!CollectionUtils.isEmpty(nonTripIds))
      retList.addAll(nextTripRelationRepository
              .findByJourneyTypeAndJourneyIdInAndIsActiveIsTrue(JourneyType.NON_TRIP, nonTripIds));

    if (!CollectionUtils.isEmpty(lhtIds))
      retList.addAll(nextTripRelationRepository
              .findByJourneyTypeAndJourneyIdInAndIsActiveIsTrue(JourneyType.TRIP, lhtIds));

    return retList;
  }

  /**
   * Backward lookup: returns the active relation whose next journey matches, or null if there is
   * none. If several are active, the first in repository order wins.
   */
  public NextTripRelation getPrev(JourneyType jType, Long jId) {
    List<NextTripRelation> rels = nextTripRelationRepository
            .findByNextJourneyTypeAndNextJourneyIdAndIsActiveIsTrue(jType, jId);
    if (CollectionUtils.isEmpty(rels))
      return null;
    return rels.get(0);
  }

  /**
   * Forward counterpart of getPrev, matching on the earlier journey instead, with the same null
   * and first-row rules.
   */
  public NextTripRelation getNext(JourneyType jType, Long jId) {
    List<NextTripRelation> rels = nextTripRelationRepository
            .findByJourneyTypeAndJourneyIdAndIsActiveIsTrue(jType, jId);
    if (CollectionUtils.isEmpty(rels))
      return null;
    return rels.get(0);
  }

  /**
   * A link is valid only when the vehicle starts the next journey where it ended the previous one
   * and both journeys run on the same vehicle. It assumes both tracking lists are non-empty, since
   * it reads index 0 of each.
   */
  public boolean isValid(NextTripRelation relation) {

    List<VehicleNodeTracking> prevTripTrackings = vntService
            .findByJourneyTypeAndJourneyId(relation.getJourneyType(), relation.getJourneyId());
    List<VehicleNodeTracking> nextTripTrackings = vntService
            .findByJourneyTypeAndJourneyId(relation.getNextJourneyType(),
                    relation.getNextJourneyId());

    // Treats the last tracking of the earlier journey as its end node and the first tracking of
    // the next journey as its start node, compared with IPrimeNode.equals.
    if (!IPrimeNode.equals(nextTripTrackings.get(0), prevTripTrackings.get(prevTripTrackings.size() - 1))) {
      return false;
    }
    // Compares vehicle numbers taken from the first tracking of each journey.
    if (!prevTripTrackings.get(0).getVehicleNumber()
            .equals(nextTripTrackings.get(0).getVehicleNumber())) {
      return false;
    }

    return true;
  }

  /**
   * Each type-pair overload only unpacks type and id from both sides and delegates. The vehicle
   * number always comes from the earlier journey.
   */
  public void setNextTrip(NonTrip trip, LinehaulTripDto nextTrip) {
    setNextTrip(trip.getVehicleNumber(), trip.getJourneyType(), trip.getId(),
            nextTrip.getJourneyType(), nextTrip.getId());
  }

  public void setNextTrip(LineHaulTrip trip, NonTrip nextTrip)
          throws PrimeException {
    setNextTrip(trip.getVehicleNumber(), trip.getJourneyType(), trip.getId(),
            nextTrip.getJourneyType(), nextTrip.getId());
  }

  public void setNextTrip(NonTrip trip, NonTrip nextTrip)
          throws PrimeException {
    setNextTrip(trip.getVehicleNumber(), trip.getJourneyType(), trip.getId(),
            nextTrip.getJourneyType(), nextTrip.getId());
  }

  public void setNextTrip(NonTrip trip, LineHaulTrip nextTrip)
          throws PrimeException {
    setNextTrip(trip.getVehicleNumber(), trip.getJourneyType(), trip.getId(),
            nextTrip.getJourneyType(), nextTrip.getId());
  }

  public void setNextTrip(LineHaulTrip trip, LineHaulTrip nextTrip)
          throws PrimeException {
    setNextTrip(trip.getVehicleNumber(), trip.getJourneyType(), trip.getId(),
            nextTrip.getJourneyType(), nextTrip.getId());
  }

  public void setNextTrip(LinehaulTripDto trip, LineHaulTrip nextTrip)
          throws PrimeException {
    setNextTrip(trip.getVehicleNumber(), trip.getJourneyType(), trip.getId(),
            nextTrip.getJourneyType(), nextTrip.getId());
  }

  public void setNextTrip(LineHaulTrip trip, LinehaulTripDto nextTrip)
          throws PrimeException {
    setNextTrip(trip.getVehicleNumber(), trip.getJourneyType(), trip.getId(),
            nextTrip.getJourneyType(), nextTrip.getId());
  }

  public void setNextTrip(LinehaulTripDto trip, LinehaulTripDto nextTrip)
          throws PrimeException {
    setNextTrip(trip.getVehicleNumber(), trip.getJourneyType(), trip.getId(),
            nextTrip.getJourneyType(), nextTrip.getId());
  }

  public void setNextTrip(String vehicleNumber, JourneyType prevTripType, Long prevTripId,
                          JourneyType nextTripType, Long nextTripId) {
    /*
     deactivate all active relations going out of the previous trip or into the next trip,
     except the exact relation being set; if that relation is not active yet, create it
    */

    List<NextTripRelation> rels = nextTripRelationRepository
            .findByJourneyTypeAndJourneyIdAndIsActiveIsTrue(prevTripType, prevTripId);

    // Outgoing links of prev and incoming links of next are merged. An existing prev→next row is
    // returned by both queries. Example: active A→B, A→C and D→B with prev A and next B give [A→B,
    // A→C] plus [A→B, D→B].
    rels.addAll(nextTripRelationRepository
            .findByNextJourneyTypeAndNextJourneyIdAndIsActiveIsTrue(nextTripType, nextTripId));

    NextTripRelation match = null;
    if (!CollectionUtils.isEmpty(rels)) {
      // Deduplicates by id so a row found by both queries is handled once. In the example four
      // entries become three, and HashMap order does not matter for what follows.
      Map<Long, NextTripRelation> relMap = new HashMap<>();
      rels.forEach(x -> relMap.put(x.getId(), x));
      rels.clear();
      rels.addAll(relMap.values());

      // Finds the exact prev→next row. If more than one active row matches, the last one seen is
      // kept and the others are switched off below.
      for (NextTripRelation rel : rels) {
        if (rel.getJourneyType() == prevTripType && rel.getJourneyId().equals(prevTripId)
                && rel.getNextJourneyType() == nextTripType && rel.getNextJourneyId()
                .equals(nextTripId)) {
          match = rel;
        }
      }

      rels.remove(match);
      rels.remove(match);
      // Everything except the match is switched off and saved in one batch. In the example A→C and
      // D→B become inactive and A→B stays.
      rels.forEach(x -> x.setIsActive(false));
      nextTripRelationRepository.saveAll(rels);

    }
    // A new row and a creation event are produced only when no active exact match was found. If
    // A→B was already active, nothing is inserted and no event is sent.
    if (match == null) {
      NextTripRelation newRelation = new NextTripRelation(prevTripType, prevTripId, nextTripType,
              nextTripId, vehicleNumber
      );
      nextTripRelationRepository.save(newRelation);
      vehicleEventSendingService.pushTripCreateEvent(prevTripType, prevTripId, nextTripType, nextTripId);
    }
  }

  /**
   * Switches off every relation that findRelatedRelations returns for this non-trip. When the
   * query returns nothing, no save is issued.
   */
  public void onTripDelete(NonTrip nt) {
    List<NextTripRelation> relations = nextTripRelationRepository
            .findRelatedRelations(nt.getJourneyType(), nt.getId());
    if (relations.isEmpty())
      return;
    relations.forEach(x -> x.setIsActive(false));
    nextTripRelationRepository.saveAll(relations);
  }

  /**
   * Same switch-off logic as onTripDelete, applied when a linehaul trip is unplanned.
   */
  public void onTripUnplan(LineHaulTrip lht) {
    List<NextTripRelation> relations = nextTripRelationRepository
            .findRelatedRelations(lht.getJourneyType(), lht.getId());
    if (relations.isEmpty())
      return;
    relations.forEach(x -> x.setIsActive(false));
    nextTripRelationRepository.saveAll(relations);
  }

  /**
   * Linehaul variant of onTripDelete, with identical behaviour.
   */
  public void onTripDelete(LineHaulTrip lht) {
    List<NextTripRelation> relations = nextTripRelationRepository
            .findRelatedRelations(lht.getJourneyType(), lht.getId());
    if (relations.isEmpty())
      return;
    relations.forEach(x -> x.setIsActive(false));
    nextTripRelationRepository.saveAll(relations);
  }

  /**
   * Soft delete: only flips the active flag, and skips the save when the row is already inactive.
   */
  public void delete(NextTripRelation rel) {
    if (rel.getIsActive()) {
      rel.setIsActive(false);
      nextTripRelationRepository.save(rel);
    }
  }

  /**
   * Batch forward lookup of active relations leaving any of the given journeys of one type.
   */
  public List<NextTripRelation> getNextTripForJourneyIdsInAndJourneyType(
          List<Long> closedJourneyIds, JourneyType journeyType) {
    return nextTripRelationRepository.findByJourneyTypeAndJourneyIdInAndIsActiveIsTrue(
            journeyType, closedJourneyIds);
  }

  /**
   * Batch backward lookup of active relations entering any of the given journeys of one type.
   */
  public List<NextTripRelation> getPrevTripForJourneyIdsInAndJourneyType(
          List<Long> journeyIds, JourneyType journeyType) {
    return nextTripRelationRepository.findByNextJourneyTypeAndNextJourneyIdInAndIsActiveIsTrue(
            journeyType, journeyIds);
  }
}
