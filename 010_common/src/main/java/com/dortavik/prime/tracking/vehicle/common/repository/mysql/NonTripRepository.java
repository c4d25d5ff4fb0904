/*
 * Spring Data JPA repository for NonTrip rows, with every query restricted to active rows. Most
 * queries look up one vehicle's non-trips by the state of their scheduled and actual placement,
 * departure and arrival times, using Joda DateTime bounds. The native query returns only ids.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import java.util.Collection;
import org.springframework.data.repository.query.Param;
import org.springframework.data.jpa.repository.Query;
import java.math.BigInteger;
import com.dortavik.prime.tracking.common.enums.VehicleDutyType;
import com.dortavik.prime.tracking.vehicle.common.model.NonTrip;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;

public interface NonTripRepository extends JpaRepository<NonTrip, Long> {

  List<NonTrip> findByIdInAndIsActiveIsTrue(Collection<Long> ids);

  /**
   * After is a strict bound, so a departure exactly at the given time is left out; results come
   * earliest first.
   */
  List<NonTrip> findByVehicleNumberAndVehicleDutyTypeAndSchDepartureTimestampAfterAndIsActiveIsTrueOrderBySchDepartureTimestampAsc(
      String vehicleNumber, VehicleDutyType vehicleDutyType, DateTime minSchDepartureTimestamp);

  List<NonTrip> findByVehicleNumberAndSchPlacementTimestampBetweenAndIsActiveIsTrue(
      String vehicleNumber, DateTime from, DateTime to);

  /**
   * Top with descending order returns the latest placed row, or null when the vehicle has none.
   */
  NonTrip findTopByVehicleNumberAndIsActiveIsTrueAndActPlacementTimestampIsNotNullOrderByActPlacementTimestampDesc(
      String vehicleNumber);

  List<NonTrip> findByVehicleNumberAndIsActiveIsTrueAndActDepartureTimestampIsNotNullAndActArrivalTimestampIsNull(
      String vehicleNumber);

  NonTrip findTopByVehicleNumberAndIsActiveIsTrueAndActPlacementTimestampIsNotNullAndActDepartureTimestampIsNullOrderByActPlacementTimestampDesc(
      String vehicleNumber);

  List<NonTrip> findByVehicleNumberAndPlannedTimestampIsNotNullAndActPlacementTimestampIsNullAndActDepartureTimestampIsNullAndIsActiveIsTrue(
      String vehicleNumber);

  /**
   * Native SQL reads the raw id column, so ids come back as BigInteger rather than Long.
   */
  @Query(value = "select id from non_trip where id in (:ids) and is_active = 1"
      + " and act_arrival_timestamp is null", nativeQuery = true)
  List<BigInteger> findIdByIdInAndIsActiveIsTrueAndActArrivalTimestampIsNull(@Param("ids") List<Long> ids);

  List<NonTrip> findByVehicleNumberAndSchPlacementTimestampIsNotNullAndSchPlacementTimestampAfterAndIsActiveIsTrueOrderBySchPlacementTimestampAsc(
      String vehicleNumber, DateTime after);
}
