/*
 * Spring Data JPA repository over pilot trip history rows. The native points sum subtracts debit
 * from credit for each active row of the listed trips, so rows of 10 credit and 3 debit plus 5
 * credit and 0 debit total 12, and coalesce yields 0 when no row matches. The mileage query joins
 * extended activity data to filter by vehicle type, and returns the matching driving rows
 * themselves rather than a computed average. The other methods list active rows by trip, by
 * activity or by transaction type.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripHistory;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

@Repository
public interface PilotTripHistoryRepository extends JpaRepository<PilotTripHistory, Long> {

  /**
   * Net points (credits minus debits) of the active history rows of the trips; 0 when none.
   */
  @Query(value = "select coalesce(sum(credit_points - debit_points), 0) from pilot_trip_history "
      + "where pilot_trip_id in (:pilotTripIds) and is_active = 1", nativeQuery = true)
  Integer countTotalPointsInPilotTrips(@Param("pilotTripIds") List<Long> pilotTripIds);

  List<PilotTripHistory> findByActivityIdInAndTransactionTypeInAndIsActiveIsTrue(List<Long> activityIds, List<PilotTripHistory.PilotDutyTransactionType> transactionTypes);

  List<PilotTripHistory> findByPilotTripIdAndIsActiveIsTrue(Long pilotTripId);

  List<PilotTripHistory> findByPilotTripIdInAndIsActiveIsTrue(List<Long> pilotTripIds);

  /**
   * Combines the batch trip filter with a list of transaction types, matching rows of any listed
   * type.
   */
  List<PilotTripHistory> findByPilotTripIdInAndTransactionTypeInAndIsActiveIsTrue(List<Long> pilotTripIds, List<PilotTripHistory.PilotDutyTransactionType> transactionTypes);

  /**
   * The pilot's active driving rows with a distance and mileage, on activities of the vehicle
   * type.
   */
  @Query(value = "select pth.* from pilot_trip_history pth join pilot_activity_extended pae "
      + "on pae.pilot_activity_id = pth.activity_id where pth.pilot_id = :pilotId "
      + "and pae.vehicle_type = :vehicleType and pth.transaction_type = 'ON_TRIP_DRIVING' "
      + "and pth.actual_distance is not null and pth.mileage is not null and pth.is_active = 1",
      nativeQuery = true)
  List<PilotTripHistory> getAverageMileageByPilotIdAndVehicleType(@Param("pilotId") Long pilotId,
      @Param("vehicleType") String vehicleType);

  /**
   * Returns at most size active rows with the highest ids, highest id first; a size of 0 yields no
   * rows.
   */
  @Query(value = "select * from pilot_trip_history where is_active = 1 order by id desc limit :size",
      nativeQuery = true)
  List<PilotTripHistory> getRecentTripHistory(@Param("size") int size);

}
