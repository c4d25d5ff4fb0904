/*
 * Pairs a trip list with a string-keyed location map that starts as an empty HashMap.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class PilotAppTripHistoryWrapperDTO {

  private List<PilotAppTripDTO> trips;
  private Map<String, LocationDTO> locationMap = new HashMap<>();

}
