/*
 * Spring Data repository for line-haul trips, most queries limited to active rows. Which of a
 * trip's planned, placed, departure, arrival and closed timestamps are set tells its stage, so
 * many lookups pick a stage by testing those for null. Native queries cover what derivation cannot
 * express here: LIMIT by a count, an id-only result, the placed-only latest trip, and the hub
 * lookup that joins vehicle_node_tracking to find each trip's first stop.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;

import java.math.BigInteger;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface LineHaulTripRepository extends JpaRepository<LineHaulTrip, Long> {

  /**
   * Between includes both ends, so a trip arriving exactly at start or end is returned.
   */
  List<LineHaulTrip> findByArrivalTimestampBetweenAndIsActiveIsTrue(DateTime start, DateTime end);

  /**
   * Null when the id is missing or the trip is inactive.
   */
  LineHaulTrip findByIdAndIsActiveIsTrue(Long id);

  /**
   * Missing or inactive ids are dropped, so the result can be shorter than the input.
   */
  List<LineHaulTrip> findByIdInAndIsActiveIsTrue(List<Long> ids);

  /**
   * Latest by placement time whatever the stage, planned trips included, unlike
   * findLatestTripForVehicleExcludingPlannedTrips, which also needs placed_timestamp set.
   */
  LineHaulTrip findTopByVehicleNumberAndIsActiveIsTrueOrderByPlacementTimestampDesc(String vehicleNumber);

  /**
   * The first trip whose placement time is strictly after the given one, e.g. given 10:00 it skips
   * a trip at 10:00 and returns one at 11:00.
   */
  LineHaulTrip findTopByVehicleNumberAndPlacementTimestampGreaterThanAndIsActiveIsTrueOrderByPlacementTimestampAsc(
      String vehicleNumber, DateTime placementTimestamp);

  /**
   * The latest active trip of the vehicle by placement time among those already placed.
   */
  @Query(value = "select * from line_haul_trip where vehicle_number = :vehicleNumber and is_active = 1"
      + " and placed_timestamp is not null order by placement_timestamp desc limit 1", nativeQuery = true)
  LineHaulTrip findLatestTripForVehicleExcludingPlannedTrips(@Param("vehicleNumber") String vehicleNumber);

  /**
   * Every active trip of the vehicle not yet closed; there can be several, at different stages.
   */
  List<LineHaulTrip> findAllByVehicleNumberAndIsActiveIsTrueAndClosedTimestampIsNull(String vehicleNumber);

  /**
   * The vehicle's last closed active trips, latest closure first.
   */
  @Query(value = "select * from line_haul_trip where vehicle_number = :vehicleNumber and is_active = 1"
      + " and closed_timestamp is not null order by closed_timestamp desc limit :count", nativeQuery = true)
  List<LineHaulTrip> getLastClosedTrips(@Param("vehicleNumber") String vehicleNumber, @Param("count") int count);

  /**
   * The vehicle's last active trips by placement time, closed or not, latest first.
   */
  @Query(value = "select * from line_haul_trip where vehicle_number = :vehicleNumber and is_active = 1"
      + " order by placement_timestamp desc limit :count", nativeQuery = true)
  List<LineHaulTrip> getLastFewTrips(@Param("vehicleNumber") String vehicleNumber, @Param("count") int count);

  /**
   * Closed active trips whose last update is strictly after the given time.
   */
  List<LineHaulTrip> findByLastUpdatedTimestampGreaterThanAndClosedTimestampIsNotNullAndIsActiveIsTrue(
      DateTime lastUpdatedTimestamp);

  /**
   * Declared as BigInteger because the native query yields raw column values, not Long; callers
   * convert. For ids [1, 2, 3] with 2 closed, the result is [1, 3].
   */
  @Query(value = "select id from line_haul_trip where id in (:ids) and is_active = 1"
      + " and closed_timestamp is null", nativeQuery = true)
  List<BigInteger> findIdByIdInAndIsActiveTrueAndClosedTimestampIsNull(@Param("ids") List<Long> ids);

  /**
   * Every trip updated after the time, active or not and closed or not, unlike the closed-only
   * query above.
   */
  List<LineHaulTrip> findByLastUpdatedTimestampGreaterThan(DateTime lastUpdatedTimestamp);

  /**
   * Open active trips currently assigned to the given actual route.
   */
  List<LineHaulTrip> findByActualRouteIdAndIsActiveIsTrueAndClosedTimestampIsNull(Long actualRouteId);

  /**
   * Active trips not yet departed (planned or placed) whose first stop is the hub.
   */
  @Query(value = "select lht.* from line_haul_trip lht join vehicle_node_tracking vnt"
      + " on vnt.journey_id = lht.id and vnt.journey_type = 'TRIP' and vnt.is_active = 1"
      + " where lht.is_active = 1 and lht.departure_timestamp is null and lht.closed_timestamp is null"
      + " and lht.vehicle_number is not null and vnt.node_type = 'PITSTOP' and vnt.node_id = :hubId"
      + " and vnt.stop_sequence = (select min(v2.stop_sequence) from vehicle_node_tracking v2"
      + " where v2.journey_id = lht.id and v2.journey_type = 'TRIP' and v2.is_active = 1)", nativeQuery = true)
  List<LineHaulTrip> findPlacedAndPlannedLineHaulTripsForHub(@Param("hubId") Long hubId);

  /**
   * Planned stage across all vehicles: planned time set and no later stage reached.
   */
  List<LineHaulTrip> findByPlannedTimestampIsNotNullAndPlacedTimestampIsNullAndDepartureTimestampIsNullAndClosedTimestampIsNullAndIsActiveIsTrue();

  /**
   * The same planned-stage test for one vehicle.
   */
  List<LineHaulTrip> findByVehicleNumberAndPlannedTimestampIsNotNullAndPlacedTimestampIsNullAndDepartureTimestampIsNullAndClosedTimestampIsNullAndIsActiveIsTrue(
      String vehicleNumber);

  /**
   * Placed with a vehicle assigned, not yet departed or closed.
   */
  List<LineHaulTrip> findByPlacedTimestampIsNotNullAndVehicleNumberIsNotNullAndDepartureTimestampIsNullAndClosedTimestampIsNullAndIsActiveIsTrue();

  /**
   * In transit: departed but not arrived, latest departure first; closure is not tested.
   */
  List<LineHaulTrip> findByDepartureTimestampIsNotNullAndArrivalTimestampIsNullAndIsActiveIsTrueOrderByDepartureTimestampDesc();

  /**
   * Placed with a vehicle and not yet arrived, so both waiting and in-transit trips match.
   */
  List<LineHaulTrip> findByPlacedTimestampIsNotNullAndVehicleNumberIsNotNullAndArrivalTimestampIsNullAndIsActiveIsTrue();

  /**
   * The vehicle's most recently closed active trip; null if it has none.
   */
  LineHaulTrip findTopByVehicleNumberAndIsActiveIsTrueAndClosedTimestampIsNotNullOrderByClosedTimestampDesc(
      String vehicleNumber);

  /**
   * The vehicle's in-transit trips; a list, since nothing here limits it to one.
   */
  List<LineHaulTrip> findByVehicleNumberAndIsActiveIsTrueAndDepartureTimestampIsNotNullAndArrivalTimestampIsNull(
      String vehicleNumber);

  /**
   * The vehicle's latest placed trip that has not departed; null if none.
   */
  LineHaulTrip findTopByVehicleNumberAndIsActiveIsTrueAndPlacedTimestampIsNotNullAndDepartureTimestampIsNullOrderByPlacedTimestampDesc(
      String vehicleNumber);

  /**
   * Trips with no stage timestamp set yet, earliest placement time first, so the head is the
   * vehicle's next trip to be placed.
   */
  List<LineHaulTrip> findAllByVehicleNumberAndPlacedTimestampIsNullAndDepartureTimestampIsNullAndArrivalTimestampIsNullAndClosedTimestampIsNullAndIsActiveIsTrueOrderByPlacementTimestampAsc(
      String vehicleNumber);
}
