/*
 * Declares one lookup of vehicle documents for a pilot and a string id. It also takes a bearer
 * token string from the caller and can throw PrimeException.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotVehicleDocumentResponseDto;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;

import java.util.List;

public interface PilotVehicleDocumentService {

  List<PilotVehicleDocumentResponseDto> getPilotVehicleDocumentsByVntId(
      String bearerToken, User pilot, String vntId) throws PrimeException;
}
