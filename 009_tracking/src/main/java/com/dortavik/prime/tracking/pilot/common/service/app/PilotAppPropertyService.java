package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppPropertyDTO;

/**
 * Takes no arguments. All properties come back together in one PilotAppPropertyDTO.
 */
public interface PilotAppPropertyService {

  /**
   * Fetch all the properties of an app.
   *
   * @return PilotAppPropertyDTO
   */
  PilotAppPropertyDTO getAllProperties();
}
