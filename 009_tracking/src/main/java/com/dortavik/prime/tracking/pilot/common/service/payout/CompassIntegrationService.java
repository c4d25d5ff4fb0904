package com.dortavik.prime.tracking.pilot.common.service.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassEntityType;

import java.util.List;

import org.joda.time.DateTime;

public interface CompassIntegrationService {


  Long generateCompassData(DateTime startTime, DateTime endTime, CompassEntityType entityType);

  /**
   * Generate CompassRequest from the entities specified.
   *
   * @param entityType type of the entities
   * @param entityIds ids of the entities
   */
  void generateCompassDataOnPayoutDelete(CompassEntityType entityType, List<String> entityIds);

  Long pushExistingCompassData(List<CompassEntityType> entityTypes);

  Long pushExistingCompassData(CompassEntityType entityType, List<String> entityIds);

  /**
   * Update the status of failed CompassRequest records.
   *
   * @param compassTaskTypes entity types to update
   */
  Long updateStatusForFailedFromCompass(List<CompassEntityType> compassTaskTypes);

}
