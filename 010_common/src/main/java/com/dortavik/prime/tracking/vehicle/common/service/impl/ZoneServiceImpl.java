/*
 * Resolves a node to its zone. A pitstop's node id is used as the hub id, and a client warehouse
 * is mapped to its hub through the active warehouse record. A stored hub-zone mapping is used when
 * present. Otherwise the zone nearest to the hub's coordinates by haversine distance is chosen and
 * saved as a new mapping, so later calls read the stored one. The class also builds name-to-id and
 * hub-to-zone maps over all rows.
 */
package com.dortavik.prime.tracking.vehicle.common.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.algorithm.HaversineDistance;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.common.model.HubZoneMap;
import com.dortavik.prime.tracking.common.model.Zone;
import com.dortavik.prime.tracking.vehicle.common.repository.mysql.ClientWarehouseMySqlRepository;
import com.dortavik.prime.tracking.common.repository.mysql.HubZoneMapRepository;
import com.dortavik.prime.tracking.common.repository.mysql.ZoneRepository;
import com.dortavik.prime.tracking.common.service.HubService;
import com.dortavik.prime.tracking.common.service.RouteNodeService;
import com.dortavik.prime.tracking.vehicle.common.service.ZoneService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ZoneServiceImpl implements ZoneService {
  private static final Logger log = LoggerFactory.getLogger(ZoneServiceImpl.class);

  @Autowired private HubService hubService;

  @Autowired private ZoneRepository zoneRepository;

  @Autowired private HubZoneMapRepository hubZoneMapRepository;

  @Autowired private ClientWarehouseMySqlRepository clientWareHouseMySQLRepository;

  @Autowired private RouteNodeService routeNodeService;

  @Override
  public Zone getZoneFromNode(NodeType nodeType, Long nodeId) {

    Long hubId = null;
    // Node types other than these two leave hubId null, so the result is null.
    switch (nodeType) {
      case PITSTOP:
        hubId = nodeId;
        break;
      case CLIENT_WAREHOUSE:
        ClientWarehouse clientWareHouse =
            clientWareHouseMySQLRepository.findByIdAndIsActiveIsTrue(nodeId);
        if (null != clientWareHouse && null != clientWareHouse.getHubId())
          hubId = clientWareHouse.getHubId();
        break;
      default:
        break;
    }
    if (null != hubId) {
      HubZoneMap hubZoneMap = hubZoneMapRepository.findByHubId(hubId);

      if (null != hubZoneMap) {
        // If a mapping exists but its zone row does not, null is returned without searching for a
        // nearest zone.
        return zoneRepository.findById(hubZoneMap.getZoneId()).orElse(null);
      } else {
        Hub hub = hubService.findByHubId(hubId);

        if (null != hub) {
          Zone zone = getZone(hub.getLatitude(), hub.getLongitude());

          if (null != zone) {

            HubZoneMap newHubZoneMap =
                HubZoneMap.builder().hubId(hubId).zoneId(zone.getId()).build();

            // Saved only when a nearest zone is found. A hub with no usable coordinates gets no
            // mapping and is searched again on every call.
            hubZoneMapRepository.save(newHubZoneMap);

            return zone;
          }
        }
      }
    }

    return null;
  }

  @Override
  public Map<String, Long> getZoneNameToIdMap() {
    // Collectors.toMap throws if two zones share a name.
    return getZone()
        .stream()
        .collect(
            Collectors.toMap(
                Zone::getZoneName, Zone::getId));
  }

  private List<Zone> getZone() {
    return zoneRepository.findAll();
  }

  @Override
  public Map<Long, Long> getHubIdToZoneIdMap() {

    List<HubZoneMap> hubZoneMapList = hubZoneMapRepository.findAll();

    // Throws if two mapping rows have the same hub id.
    return hubZoneMapList
        .stream()
        .collect(
            Collectors.toMap(
                HubZoneMap::getHubId, HubZoneMap::getZoneId));
  }

  private Zone getZone(Double latitude, Double longitude) {

    // Loads every zone on each call; no list is kept between calls.
    List<Zone> zoneList = getZone();

    return getZone(zoneList, latitude, longitude);
  }

  @Override
  public Zone getZone(List<Zone> zoneList, Double latitude, Double longitude) {

    // Missing coordinates give null before any zone is checked.
    if (null == latitude || null == longitude) return null;

    Double minDistance = Double.MAX_VALUE;

    Zone nearestZone = null;

    // Zones without coordinates are skipped, and an empty list gives null. Because the comparison
    // is strict, a tie keeps the earlier zone: distances 3.0 then 3.0 keep the first.
    for (Zone zone : zoneList) {

      if (null != zone.getLatitude() && null != zone.getLongitude()) {

        double distance =
            HaversineDistance.distanceInKilometers(
                latitude,
                longitude,
                zone.getLatitude(),
                zone.getLongitude());

        if (distance < minDistance) {
          nearestZone = zone;
          minDistance = distance;
        }
      }
    }
    return nearestZone;
  }
}
