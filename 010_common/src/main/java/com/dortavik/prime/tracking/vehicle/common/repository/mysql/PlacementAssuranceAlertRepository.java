/*
 * Spring Data CRUD repository for placement assurance alerts. It finds active alerts by journey id
 * and journey type, optionally narrowed to one alert type, or by alert status.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.enums.events.PASAlertStatus;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PlacementAssuranceAlert;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface PlacementAssuranceAlertRepository extends CrudRepository<PlacementAssuranceAlert,
    Long> {

  /**
   * Expects at most one active alert per journey and alert type. It returns null when there is
   * none.
   */
  PlacementAssuranceAlert findByJourneyIdAndJourneyTypeAndAlertTypeAndIsActiveIsTrue(
      Long journeyId, JourneyType journeyType, AlertType alertType);

  List<PlacementAssuranceAlert> findByJourneyIdAndJourneyTypeAndIsActiveIsTrue(
      Long journeyId,
      JourneyType journeyType);


  List<PlacementAssuranceAlert> findByAlertStatusAndIsActiveIsTrue(PASAlertStatus alertStatus);
}
