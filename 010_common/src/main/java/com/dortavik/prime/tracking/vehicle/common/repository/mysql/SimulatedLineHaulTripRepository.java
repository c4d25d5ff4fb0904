/*
 * Spring Data JPA repository for simulated line-haul trips. Most lookups are derived from the
 * method names and filter by id, lane, active flag, placement window, route or status. One native
 * query finds a vehicle's next trip.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.SimulatedLineHaulTrip;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface SimulatedLineHaulTripRepository extends JpaRepository<SimulatedLineHaulTrip, Long> {

  List<SimulatedLineHaulTrip> findByIdIn(List<Long> ids);

  List<SimulatedLineHaulTrip> findByLaneId(Long laneId);

  /**
   * Between makes an inclusive range on placement timestamp, and only the lane's active trips are
   * returned.
   */
  List<SimulatedLineHaulTrip> findByLaneIdAndIsActiveIsTrueAndPlacementTimestampIsBetween(
      Long laneId, DateTime fromDate, DateTime toDate);

  List<SimulatedLineHaulTrip> findByLaneIdAndIsActiveIsTrueAndPlacementTimestampIsBetweenAndActualRouteIdIn(
      Long laneId,
      DateTime fromDate,
      DateTime toDate,
      List<Long> routeListIds);

  /**
   * The strict greater-than skips a trip placed exactly at placementTime, and limit 1 after
   * ordering returns the earliest later trip for that vehicle. With no match the method returns
   * null.
   */
  @Query(
      nativeQuery = true,
      value =
          "select * from simulated_line_haul_trip_slots_original where vehicle_number = ?1 "
              + "and placement_timestamp > ?2 "
              + "order by placement_timestamp limit 1"
  )
  SimulatedLineHaulTrip getNextTrip(String vehicle, Long placementTime);

  List<SimulatedLineHaulTrip> findByIdInAndIsActiveIsTrue(List<Long> ids);

  List<SimulatedLineHaulTrip> findByLaneIdAndTripStatusAndIsActiveIsTrue(Long laneId,
      TripStatus tripStatus);
}
