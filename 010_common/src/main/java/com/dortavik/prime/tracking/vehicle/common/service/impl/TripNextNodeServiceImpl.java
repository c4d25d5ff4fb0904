/*
 * Keeps a next-node row for each closed line-haul trip and fills in the node the vehicle heads to
 * after closure. updateTripNextNode first takes trips returned as closed and updated in the last
 * 20 minutes that have no row yet. For each, it triggers pod tracking's closure handling and saves
 * an empty row. It then loads every row whose next node id is still null. For trips that have a
 * vehicle number and closed timestamp, it looks up the next node at closure time, writes it to the
 * row and passes it to pod tracking. Rows that stay without a next node id are tried again on
 * every later call.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.athena.utility.dto.TripNodeDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.service.NodeEventService;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.TripNextNode;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.TripNextNodeMySqlRepository;
import com.dortavik.prime.tracking.vehicle.common.service.LineHaulTripService;
import com.dortavik.prime.tracking.vehicle.common.service.PodTrackingService;
import com.dortavik.prime.tracking.vehicle.common.service.TripNextNodeService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class TripNextNodeServiceImpl implements TripNextNodeService {

  private static final Logger log = LoggerFactory.getLogger(TripNextNodeServiceImpl.class);

  @Autowired private TripNextNodeMySqlRepository tripNextNodeMySqlRepository;

  @Autowired private NodeEventService nodeEventService;

  @Autowired private LineHaulTripService lineHaulTripService;

  @Autowired private PodTrackingService podTrackingService;

  @Override
  public void updateTripNextNode() {

    // A closed trip is only picked up while its update time is within this 20-minute window; after
    // that it gets no row from this step.
    DateTime dateTime = DateTime.now().minusMinutes(20);

    // fill all closed trips after date

    fillAllClosedTripAfterDate(dateTime);

    // Includes the rows just created by the fill step, since they start with no next node id.
    List<TripNextNode> tripNextNodeList = tripNextNodeMySqlRepository.findByNextNodeIdIsNull();

    log.info("To be update trip size is {} ", tripNextNodeList.size());

    tripNextNodeList.forEach(
        tripNextNode -> {
          LineHaulTrip lineHaulTrip =
              lineHaulTripService.getActiveLineHaulTrip(tripNextNode.getJourneyId());

          // getActiveLineHaulTrip may return null. Trips lacking a vehicle number or closed
          // timestamp are skipped, but their rows stay pending for the next call.
          if (null != lineHaulTrip
              && null != lineHaulTrip.getVehicleNumber()
              && null != lineHaulTrip.getClosedTimestamp()) {

            // The closure time in epoch millis is the moment from which the next node is looked up
            // for the vehicle.
            TripNodeDto tripNodeDto =
                nodeEventService.getTripNodeDto(
                    lineHaulTrip.getVehicleNumber(), lineHaulTrip.getClosedTimestamp().getMillis());

            updateTripNextNode(tripNextNode, tripNodeDto);

            // Called even when tripNodeDto is null; only the row update above checks for that.
            podTrackingService.updateNextNodeInfo(lineHaulTrip, tripNodeDto);
          }
        });
  }

  /**
   * Creates rows only for trips in the window that have no TRIP row yet, so repeated calls inside
   * the 20 minutes add no duplicates.
   */
  private void fillAllClosedTripAfterDate(DateTime dateTime) {

    try {
      List<LineHaulTrip> lineHaulTrips = lineHaulTripService.getClosedTripUpdatedAfter(dateTime);

      // Two trips with the same id would make toMap throw; the outer catch would then skip the
      // whole batch.
      Map<Long, LineHaulTrip> journeyIdToLineHaulTripMap =
          lineHaulTrips.stream()
              .collect(Collectors.toMap(LineHaulTrip::getId, Function.identity()));

      Set<Long> tripIdSet = lineHaulTrips.stream().map(x -> x.getId()).collect(Collectors.toSet());

      List<Long> tripIdList = new ArrayList<>(tripIdSet);

      List<TripNextNode> tripNextNodeList =
          tripNextNodeMySqlRepository.findByJourneyIdInAndJourneyType(
              tripIdList, JourneyType.TRIP);

      Set<Long> nextTripIdList =
          tripNextNodeList.stream().map(x -> x.getJourneyId()).collect(Collectors.toSet());

      // Keeps trip ids without an existing row; e.g. ids {5, 7, 9} with a row only for 7 leaves 5
      // and 9.
      List<Long> filteredList =
          tripIdList.stream()
              .filter(i -> !nextTripIdList.contains(i))
              .collect(Collectors.toList());

      if (!CollectionUtils.isEmpty(filteredList)) {

        filteredList.forEach(
            tripId -> {
              // Each trip is triggered and saved on its own, so a failure affects only that trip,
              // which is retried on the next run while it stays in the window.
              try {
                podTrackingService.triggerOnTripClosure(journeyIdToLineHaulTripMap.get(tripId));
                // The row is saved only after the closure trigger returns. If the trigger throws,
                // no row is written and the trip is tried again while it stays in the window.
                tripNextNodeMySqlRepository.save(getTripNextNode(tripId));
              } catch (Exception e) {
                log.error("Failed to create next node row for trip {} ", tripId, e);
              }
            });
      }

    } catch (Exception ex) {
      // Any failure before the loop ends only this step; updateTripNextNode still goes on to the
      // pending rows.
      ex.printStackTrace();
    }
  }

  /**
   * Next node fields are left null, so the new row is found by findByNextNodeIdIsNull in the same
   * call.
   */
  private TripNextNode getTripNextNode(Long tripId) {

    TripNextNode tripNextNode = new TripNextNode();
    tripNextNode.setJourneyId(tripId);
    tripNextNode.setJourneyType(JourneyType.TRIP);

    return tripNextNode;
  }

  /**
   * Nothing is saved when tripNodeDto is null. If the dto has no next hub id, the row is saved but
   * stays pending.
   */
  private void updateTripNextNode(TripNextNode tripNextNode, TripNodeDto tripNodeDto) {

    if (null != tripNodeDto) {

      log.info("Next node updating for {} ", tripNextNode.getJourneyId());

      tripNextNode.setNextNodeCode(tripNodeDto.getNextHub());

      tripNextNode.setNextNodeId(tripNodeDto.getNextHubId());

      tripNextNode.setNextNodeReachedTime(tripNodeDto.getNextHubReachTime());

      tripNextNode.setNextNodeType(tripNodeDto.getNextNodeType());

      tripNextNodeMySqlRepository.save(tripNextNode);
    }
  }
}
