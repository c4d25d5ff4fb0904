/*
 * Spring Data JPA repository for pilot penalties, read by activity, duty, trip or pilot, by
 * penalty type and by a created-time window. Every method is limited to active rows.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.app;

import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotPenalty;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

@Repository
public interface PilotPenaltyRepository extends JpaRepository<PilotPenalty, Long> {

  List<PilotPenalty> findByPilotActivityIdInAndTypeAndIsActiveIsTrue(List<Long> pilotActivityIds, PenaltyType type);

  List<PilotPenalty> findByPilotDutyIdAndIsActiveIsTrue(Long pilotDutyId);

  List<PilotPenalty> findByPilotDutyIdInAndIsActiveIsTrue(List<Long> pilotDutyIds);

  /**
   * Returns only duty-level penalties: rows that carry a trip id are excluded.
   */
  List<PilotPenalty> findByPilotDutyIdInAndPilotTripIdIsNullAndIsActiveIsTrue(List<Long> pilotDutyIds);

  List<PilotPenalty> findByPilotTripIdAndIsActiveIsTrue(Long pilotTripId);

  List<PilotPenalty> findByTypeAndCreatedTimestampBetweenAndPilotIdInAndIsActiveIsTrue(PenaltyType type, DateTime createdTimestampStart, DateTime createdTimestampEnd, List<Long> pilotIds);

  List<PilotPenalty> findByTypeInAndCreatedTimestampBetweenAndPilotIdAndIsActiveIsTrue(List<PenaltyType> types, DateTime createdTimestampStart, DateTime createdTimestampEnd, Long pilotId);

  /**
   * Returns the active penalty of the type with the highest id for the duty, or null when there is
   * none.
   */
  PilotPenalty findTopByPilotDutyIdAndTypeAndIsActiveIsTrueOrderByIdDesc(Long pilotDutyId, PenaltyType type);

  /**
   * Native form of the type-and-time filter. The bounds are Long values and inclusive through
   * between, and the type is matched as text, so callers must pass it in the form the type column
   * stores.
   */
  @Query(value = "select * from pilot_penalty where type = :penaltyType "
      + "and created_timestamp between :startTime and :endTime and is_active = 1", nativeQuery = true)
  List<PilotPenalty> getPilotPenaltiesByPenaltyTypeAndCreatedTimeBetweenAndIsActiveIsTrue(
      @Param("startTime") Long startTime, @Param("endTime") Long endTime,
      @Param("penaltyType") String penaltyType);

}
