/*
 * Spring Data JPA repository over simulated per-stop tracking rows, each tied to a journey by
 * journey id and ordered by stop sequence. Derived methods mostly return active rows, singly or in
 * stop order. Native queries join to the trip table for ETD windows, count rows, and match
 * journeys by composite keys built as journeyId-journeyType.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.SimulatedVehicleNodeTracking;

import java.math.BigInteger;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface SimulatedVehicleNodeTrackingMySqlRepository extends JpaRepository<SimulatedVehicleNodeTracking, Long> {

  /**
   * Returns the journey's active stops strictly after the given sequence, in stop order, that is,
   * the stops still ahead.
   */
  List<SimulatedVehicleNodeTracking> findByJourneyIdAndStopSequenceGreaterThanAndIsActiveTrueOrderByStopSequence(Long journeyId, Integer currentStopSequence);

  List<SimulatedVehicleNodeTracking> findByJourneyIdAndIsActiveTrue(Long lineHaulTripId);

  List<SimulatedVehicleNodeTracking> findByJourneyIdAndIsActiveTrueOrderByStopSequence(Long lineHaulTripId);

  /**
   * findTop yields at most one row, but nothing orders it, so with several matches the row chosen
   * is unspecified.
   */
  SimulatedVehicleNodeTracking findTopByJourneyIdAndNodeIdAndNodeTypeAndIsActiveTrue(Long lineHaulTripId, Long dockId, NodeType nodeType);

  SimulatedVehicleNodeTracking findTopByJourneyIdAndNodeTypeAndIsActiveTrueOrderByStopSequence(Long lineHaulTripId, NodeType nodeType);

  SimulatedVehicleNodeTracking findTopByJourneyIdAndEtdUpdatedAndIsActiveTrueOrderByStopSequence(Long lineHaulTripId, Integer etdUpdated);

  /**
   * A derived delete removes every row of the journey whatever its active flag and returns the
   * removed entities, so callers need an active transaction.
   */
  List<SimulatedVehicleNodeTracking> deleteByJourneyId(Long lineHaulTripId);

  List<SimulatedVehicleNodeTracking> findByJourneyIdInAndIsActiveIsTrue(List<Long> journeyIds);

  /**
   * The join keeps only trackings whose journey exists in the trip table, and between includes
   * both ETD bounds.
   */
  @Query(
      nativeQuery = true,
      value =
          "select svt.* from simulated_vehicle_node_tracking_slots_run svt "
              + "join simulated_line_haul_trip_slots_original lh on svt.journey_id = lh.id "
              + "where svt.etd between ?1 and ?2 and svt.is_active=1 and svt.journey_type = 'TRIP'"
  )
  List<SimulatedVehicleNodeTracking> findByEtdIn(Long etdStartTime, Long etdEndTime);

  @Query(
      nativeQuery = true,
      value =
          "select svt.* from simulated_vehicle_node_tracking_slots_run svt "
              + "join simulated_line_haul_trip_slots_original lh on svt.journey_id = lh.id "
              + "where svt.etd between ?1 and ?2 and svt.is_active=1 and lh.lane_id = ?3 and svt.journey_type = 'TRIP'"
  )
  List<SimulatedVehicleNodeTracking> findByEtdInAndLaneId(Long etdStartTime, Long etdEndTime, Long laneId);

  /**
   * Placeholders are crossed: ?1 binds journeyType and ?2 binds journeyId, so argument order
   * matters. A native count comes back as BigInteger.
   */
  @Query(
      nativeQuery = true,
      value =
          "select count(*) from simulated_vehicle_node_tracking_slots_run where journey_id = ?2 " +
              "and journey_type = ?1 and is_active = 1"
  )
  BigInteger findCountOfTrackingsByJourneyTypeAndJourneyIdAndIsActive(String journeyType, Long journeyId);

  /**
   * Keys must match concat(journey_id, '-', journey_type), for example "42-TRIP". The subquery
   * keeps the highest id per journey and type pair, so one row per pair is returned.
   */
  @Query(
      nativeQuery = true,
      value = "select * from simulated_vehicle_node_tracking_slots_run " +
          "where id in " +
          "(select max(id) from simulated_vehicle_node_tracking_slots_run " +
          "where concat(journey_id, '-', journey_type) in ?1 group by journey_id, journey_type)"
  )
  List<SimulatedVehicleNodeTracking> findLastTrackingsByJourneyTypeAndJourneyIdAndIsActive(
      List<String> journeyKeys
  );

  List<SimulatedVehicleNodeTracking> findByJourneyTypeAndJourneyIdAndIsActiveTrueOrderByStopSequenceAsc(
      JourneyType journeyType,
      Long journeyId
  );

  /**
   * Uses the same key format, but returns every active row for the matched journeys rather than
   * one per pair.
   */
  @Query(
      nativeQuery = true,
      value = "select * from simulated_vehicle_node_tracking_slots_run " +
          "where concat(journey_id, '-', journey_type) in ?1 and is_active =1"
  )
  List<SimulatedVehicleNodeTracking> findAllTrackingsByJourneyTypeAndJourneyIdAndIsActive(
      List<String> journeyKeys
  );

}
