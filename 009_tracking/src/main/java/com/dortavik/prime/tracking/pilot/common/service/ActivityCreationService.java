/*
 * Declares the activity creation entry points: updating a trip's pilots, creating activities for a
 * pilot and vehicle, and creating a dry run without a vehicle.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.ActivityCreationDto;
import com.dortavik.prime.tracking.pilot.common.dto.DryRunWOVCreationDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.PilotManagementTripDto;

public interface ActivityCreationService {

  /**
   * Declared to throw the broad Exception, so callers must handle any checked failure.
   */
  void updateTripPilotsV2(PilotManagementTripDto tripDto) throws Exception;

  void createActivitiesForPilotAndVehicle(final ActivityCreationDto creationDto);

  void createDryRunWithoutVehicle(final DryRunWOVCreationDto dryRunDto);


}
