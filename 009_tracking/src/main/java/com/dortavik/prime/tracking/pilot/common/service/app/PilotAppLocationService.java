/*
 * Declares lookups keyed by a node id and a NodeType that return a LocationDTO, plus coordinator
 * details looked up by client warehouse id.
 */
package com.dortavik.prime.tracking.pilot.common.service.app;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.ClientWareHouseCoordinatorDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.LocationDTO;

import java.util.Map;

public interface PilotAppLocationService {

  LocationDTO getLocation(Long nodeId, NodeType nodeType);

  ClientWareHouseCoordinatorDetailsDto getCoordinatorDetails(Long clientWarehouseId);

  /**
   * Returns nothing, so the caller-supplied map, keyed by String, is the argument through which
   * results can come back.
   */
  void updateMap(Long nodeId, NodeType nodeType, Map<String, LocationDTO> locationMap);
}
