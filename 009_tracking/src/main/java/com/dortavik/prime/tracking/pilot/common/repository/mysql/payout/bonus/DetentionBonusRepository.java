/*
 * Spring Data JPA lookups for DetentionBonus rows, with each query derived from its method name.
 * Most of them filter on isActive true.
 * findByPilotTripIdAndVehicleNodeTrackingIdAndDetentionTypeIsNot and findByIdIn do not, and return
 * inactive rows as well.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.bonus;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.DetentionBonus;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;

public interface DetentionBonusRepository extends JpaRepository<DetentionBonus, Long> {

  DetentionBonus findByPilotTripIdAndVehicleNodeTrackingIdAndDetentionTypeAndIsActiveTrue(
      Long pilotTripId, Long vehicleNodeTrackingId, DetentionType detentionType);

  /**
   * Single-result lookup that ignores detention type. If more than one active row matches, Spring
   * Data throws IncorrectResultSizeDataAccessException instead of picking one.
   */
  DetentionBonus findByPilotIdAndVehicleNodeTrackingIdAndIsActiveTrue(
      Long pilotId, Long vehicleNodeTrackingId);

  DetentionBonus findByPilotIdAndVehicleNodeTrackingIdAndDetentionTypeAndIsActiveTrue(
      Long pilotId, Long vehicleNodeTrackingId, DetentionType detentionType);

  DetentionBonus findByVehicleJourneyIdAndVehicleJourneyTypeAndPilotIdAndDetentionTypeAndVehicleNodeTrackingIdAndIsActiveTrue(
      Long vehicleJourneyId, JourneyType vehicleJourneyType, Long pilotId,
      DetentionType detentionType, Long vehicleNodeTrackingId);

  /**
   * Returns the row whose detention type differs from the given one. With no isActive condition,
   * inactive rows can be returned too.
   */
  DetentionBonus findByPilotTripIdAndVehicleNodeTrackingIdAndDetentionTypeIsNot(Long pilotTripId,
      Long vehicleNodeTrackingId, DetentionType detentionType);

  List<DetentionBonus> findByStatusInAndIsActiveTrue(List<PilotPayoutStatus> statuses);

  /**
   * Between maps to an inclusive range on lastUpdatedTimestamp, so rows stamped exactly at either
   * bound are included.
   */
  List<DetentionBonus> findByLastUpdatedTimestampBetweenAndIsActiveIsTrue(DateTime startTimestamp,
      DateTime endTimestamp);

  List<DetentionBonus> findByPilotTripIdInAndIsActiveTrue(List<Long> pilotTripIds);

  /**
   * Fetches by id whether or not the row is active, unlike the other list lookups here.
   */
  List<DetentionBonus> findByIdIn(List<Long> ids);

  List<DetentionBonus> findByMergeDetentionIdInAndIsActiveTrue(List<Long> mergeIds);
}
