/*
 * Declares one lookup that takes a vehicle id and an interrupting vehicle number. It returns a
 * PunctureTyrePositionResponseDto or throws PrimeException.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PunctureTyrePositionResponseDto;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;

public interface PilotVehicleService {

  PunctureTyrePositionResponseDto findPuncturedTyreForVehicle(Long vehicleId, String interruptingVehicleNumber)
      throws
      PrimeException;
}
