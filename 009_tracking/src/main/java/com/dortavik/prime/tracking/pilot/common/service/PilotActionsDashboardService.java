/*
 * Declares dashboard lookups of pilot availability actions by location or tracking ids, pilots
 * starting and ending at a client warehouse, single pilot info, and Vnt ids for duties in
 * changeover at a node.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotActionsLookupDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;

import java.util.List;

public interface PilotActionsDashboardService {

  List<PilotActionsLookupDto> getPilotAvailabilityActionsListForLocation(String location);

  List<PilotActionsLookupDto> getPilotAvailabilityActionsForTrackingId(List<Long> trackingId);

  List<PilotActionsLookupDto> getPilotsStartingAndEndingAt(Long cwhId);

  UserDto getPilotInfo(Long pilotId);

  List<Long> getVntIdForDutiesInChangeover(Long nodeTrackingId, NodeType nodeType);
}
