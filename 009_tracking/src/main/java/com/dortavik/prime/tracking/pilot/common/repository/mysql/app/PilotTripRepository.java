/*
 * Spring Data JPA repository for PilotTrip rows that mixes derived queries, whose filters come
 * from the method names, with native SQL on the pilot_trip table. Every declared lookup keeps only
 * active rows and selects by pilot, duty, vehicle or a completion-time window. Derived queries
 * take Joda DateTime bounds, while native ones take Long values that are compared directly against
 * the stored time columns.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface PilotTripRepository extends JpaRepository<PilotTrip, Long> {

  /**
   * Rows come back with the highest id first, so element zero is the matching trip with the
   * largest id; the result is an empty list when nothing matches.
   */
  List<PilotTrip> findByPilotIdAndPilotDutyIdAndVehicleNumberAndIsActiveIsTrueOrderByIdDesc(
      Long pilotId, Long pilotDutyId, String vehicleNumber);

  /**
   * Between includes both ends of the range, unlike the GreaterThan/LessThan windows below, which
   * leave out trips that fall exactly on either bound.
   */
  List<PilotTrip> findByCreatedTimestampBetweenAndIsActiveIsTrue(DateTime createdFrom,
      DateTime createdTo);

  /**
   * Both bounds are strict, so a trip completed exactly at completionAfter or completionBefore is
   * excluded; only trips that already carry a mileage rating qualify.
   */
  List<PilotTrip> findByActualCompletionTimeGreaterThanAndActualCompletionTimeLessThanAndIsActiveTrueAndMileageRatingIsNotNull(
      DateTime completionAfter,
      DateTime completionBefore);

  /**
   * Same strict window as the mileage query above, but it keeps trips that have a time-performance
   * value set.
   */
  List<PilotTrip> findByActualCompletionTimeGreaterThanAndActualCompletionTimeLessThanAndIsActiveTrueAndTimePerformanceGoodIsNotNull(
      DateTime completionAfter, DateTime completionBefore);

  /**
   * Single-pilot form of the time-performance window query above.
   */
  List<PilotTrip> findByPilotIdAndActualCompletionTimeGreaterThanAndActualCompletionTimeLessThanAndIsActiveTrueAndTimePerformanceGoodIsNotNull(
      Long pilotId, DateTime completionAfter, DateTime completionBefore);

  List<PilotTrip> findByActualCompletionTimeGreaterThanAndActualCompletionTimeLessThanAndIsActiveTrue(
      DateTime completionAfter,
      DateTime completionBefore);

  /**
   * Returns trips of any pilot in the list that were completed inside the strict window.
   */
  List<PilotTrip> findByPilotIdInAndActualCompletionTimeGreaterThanAndActualCompletionTimeLessThanAndIsActiveTrue(
      List<Long> pilotIds, DateTime completionAfter, DateTime completionBefore);

  /**
   * This query windows on manual_completion_time, not actual_completion_time, with strict bounds,
   * and counts only rows whose mileage flag equals 1.
   */
  @Query(nativeQuery = true, value =
      "select count(*) from pilot_trip where pilot_id=?1 and manual_completion_time > ?2"
          + " and manual_completion_time < ?3 and is_active = 1 and"
          + "  mileage_performance_good = 1")
  Integer countByMileagePerformanceGoodOfPilotInDates(Long pilotId, Long startTime, Long endTime);

  /**
   * Uses the same window and filters as the mileage count, but counts rows where
   * time_performance_good = 1.
   */
  @Query(nativeQuery = true, value =
      "select count(*) from pilot_trip where pilot_id=?1 and manual_completion_time > ?2 "
          + "and manual_completion_time < ?3 and is_active = 1 and"
          + " time_performance_good = 1")
  Integer countByTimePerformanceGoodOfPilotInDates(Long pilotId, Long startTime, Long endTime);

  /**
   * Returns the full rows behind the two counts above: the same manual_completion_time window with
   * no performance filter.
   */
  @Query(nativeQuery = true, value =
      "select * from pilot_trip where pilot_id=?1 and manual_completion_time > ?2 "
          + "and manual_completion_time < ?3 and is_active = 1 ")
  List<PilotTrip> findTripsForPilotInDates(Long pilotId, Long startTime, Long endTime);

  /**
   * Returns the rows counted by countByMileagePerformanceGoodOfPilotInDates.
   */
  @Query(nativeQuery = true, value =
      "select * from pilot_trip where pilot_id=?1 and manual_completion_time > ?2 and "
          + "manual_completion_time < ?3 and is_active = 1 "
          + "and mileage_performance_good = 1")
  List<PilotTrip> findByMileagePerformanceGoodOfPilotInDates(Long pilotId, Long startTime,
      Long endTime);

  /**
   * Filters on time_performance_good, the same column as countByTimePerformanceGoodOfPilotInDates,
   * so it returns the rows that count tallies.
   */
  @Query(nativeQuery = true, value =
      "select * from pilot_trip where pilot_id=?1 and manual_completion_time > ?2 and "
          + "manual_completion_time < ?3 and is_active = 1 "
          + "and time_performance_good = 1")
  List<PilotTrip> findByTatPerformanceGoodOfPilotInDates(Long pilotId, Long startTime, Long endTime);

  /**
   * SQL SUM yields null rather than zero when none of the listed trips is active, so callers get a
   * null Integer in that case.
   */
  @Query(nativeQuery = true, value =
      "select sum(incentive_points) from pilot_trip where id in (?1) and is_active = 1")
  Integer countTotalIncentivePointsInPilotTrips(
      List<Long> tripIds);

  /**
   * Reads pilot_trip_history and weights each mileage by its distance: 4 over 100 and 6 over 300
   * give (400 + 1800) / 400 = 5.5. The result is null when no driving rows qualify.
   */
  @Query(nativeQuery = true, value =
      "select sum(mileage*actual_distance)/sum(actual_distance) from pilot_trip_history "
          + "where pilot_id = ?1 and mileage is not null and actual_distance is not null and "
          + "transaction_type = 'ON_TRIP_DRIVING' and is_active = 1")
  Double getAverageMileageByPilotId(Long pilotId);

  // Month and year are evaluated at UTC+5:30 (19800 seconds offset).
  @Query(nativeQuery = true, value =
      "select * from pilot_trip where pilot_id=?1 and  actual_completion_time is not null "
          + "and is_active = 1 and MONTH(FROM_UNIXTIME(actual_completion_time/1000 + 19800)) = ?2 "
          + "and YEAR(FROM_UNIXTIME(actual_completion_time/1000 + 19800)) = ?3 "
          + "order by actual_completion_time desc")
  List<PilotTrip> findPilotTripsByPilotIdAndMonthAndYear(Long pilotId, Integer month, Integer year);

  /**
   * MySQL reads LIMIT ?2, ?3 as offset then row count, so offset 20 with limit 10 returns the 21st
   * to 30th most recently completed trips.
   */
  @Query(nativeQuery = true, value =
      "select * from pilot_trip where pilot_id=?1 and  actual_completion_time is not null and "
          + "is_active = 1 order by actual_completion_time desc limit ?2, ?3")
  List<PilotTrip> findPilotTripsInLimits(Long pilotId, Integer offset, Integer limit);

  /**
   * Returns active trips that belong to any of the given duty ids.
   */
  List<PilotTrip> findByPilotDutyIdInAndIsActiveIsTrue(List<Long> pilotDutyIds);

  /**
   * Single-pilot form of the mileage-rated window query, with strict bounds.
   */
  List<PilotTrip> findByPilotIdAndActualCompletionTimeGreaterThanAndActualCompletionTimeLessThanAndIsActiveTrueAndMileageRatingIsNotNull(
      Long pilotId, DateTime startTime, DateTime endTime);

  /**
   * Returns trips whose ids are in the list, dropping any that are inactive; ids with no matching
   * row are simply absent from the result.
   */
  List<PilotTrip> findByIdInAndIsActiveTrue(List<Long> ids);

  /**
   * The comparison is <=, so a trip completed exactly at endDate is included; at most limit rows
   * come back, newest first.
   */
  @Query(nativeQuery = true, value = "select * from pilot_trip where vehicle_number=?1 and "
      + "actual_completion_time<=?2 and is_active = 1 order by actual_completion_time desc limit ?3")
  List<PilotTrip> findByVehicleNumberAndIsActiveAndActualCompletionTimeLessThanOrderByActualCompletionTimeDesc(
      String vehicleNumber, Long endDate, int limit);

  /**
   * Returns the earliest-starting active trip that started at or after startDate, or null when
   * none exists.
   */
  @Query(nativeQuery = true, value = "select * from pilot_trip where vehicle_number=?1 and "
      + "actual_start_time>=?2 and is_active = 1 order by actual_start_time limit 1")
  PilotTrip findByVehicleNumberAndIsActiveTrueAndActualStartTimeGreaterThanEqualOrderByActualStartTime(
      String vehicleNumber, Long startDate);
}
