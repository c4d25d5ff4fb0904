/*
 * Contract for zone lookups: the zone of a node, name-to-id and hub-to-zone maps, and picking a
 * zone from a list by latitude and longitude.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.Zone;
import java.util.List;
import java.util.Map;

public interface ZoneService {

  Zone getZoneFromNode(NodeType nodeType, Long nodeId);

  Map<String, Long> getZoneNameToIdMap();

  Map<Long, Long> getHubIdToZoneIdMap();

  Zone getZone(List<Zone> zoneList, Double latitude, Double longitude);
}
