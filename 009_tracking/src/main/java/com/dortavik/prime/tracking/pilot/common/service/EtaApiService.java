package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.eta.ApolloEtaRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.eta.NewEtaDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.EtaRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.InterNodeTransitDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.PlacementAndAvailabilityTimeDto;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Contract for fetching ETA predictions and inter-node transit times.
 */
public interface EtaApiService {
  List<NewEtaDTO> getEtaResponse(ApolloEtaRequestDto etaRequestDto);

  /**
   * The result is keyed by String; the key format is set by the implementation, not by this
   * contract.
   */
  Map<String, InterNodeTransitDto> getTatResponse(String newEtaUrl, String tatPath,
      String userTokenUrl, Double sourceLat, Double sourceLong, DateTime plannedEta,
      EtaRequestDto interNodesList);

  /**
   * ETAs of the request's waypoints keyed "type,id,nextType,nextId", plus VEHICLE_NEXT_AVAILABLE
   * and ETA_LAST_NODE_ETA; empty when the request cannot be built or the call fails.
   */
  Map<String, NewEtaDTO> getNewEtaResponse(String vehicleNumber, String vehicleType, String client,
      Double currentLat, Double currentLong, DateTime gpsTimestamp, EtaRequestDto etaRequestDto);

  default Map<String, NewEtaDTO> getNewEtaResponse(String vehicleNumber, VehicleType vehicleType,
      String client, Double currentLat, Double currentLong, DateTime gpsTimestamp,
      EtaRequestDto etaRequestDto) {
    return getNewEtaResponse(vehicleNumber, null == vehicleType ? null : vehicleType.name(), client,
        currentLat, currentLong, gpsTimestamp, etaRequestDto);
  }

  /**
   * Placement is the ETA at the first waypoint, availability the vehicle's next available time.
   */
  PlacementAndAvailabilityTimeDto getPlacementAndAvailabilityTime(String vehicleNumber,
      VehicleType vehicleType, String client, Double currentLat, Double currentLong,
      DateTime gpsTimestamp, EtaRequestDto etaRequestDto);

  /**
   * The time the vehicle is free again at a node it reached at arrivalTime (arrival plus the
   * estimated unloading/waiting time); null when the estimate cannot be had.
   */
  DateTime getWaitingTimeAdded(String vehicleNumber, NodeType nodeType, Long nodeId,
      ClientWarehouseType warehouseType, DateTime arrivalTime);
}
