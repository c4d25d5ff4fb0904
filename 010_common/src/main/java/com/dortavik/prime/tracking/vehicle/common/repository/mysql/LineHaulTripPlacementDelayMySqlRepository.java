/*
 * Spring Data repository for line-haul placement-delay records, adding a lookup of a journey's
 * newest active record.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripPlacementDelay;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LineHaulTripPlacementDelayMySqlRepository
    extends JpaRepository<LineHaulTripPlacementDelay, Long> {

  /**
   * Newest by createdTimestamp among active rows for this journey id and type; null if there are
   * none.
   */
  LineHaulTripPlacementDelay findTopByJourneyIdAndJourneyTypeAndIsActiveIsTrueOrderByCreatedTimestampDesc(
      Long journeyId, JourneyType journeyType);
}
