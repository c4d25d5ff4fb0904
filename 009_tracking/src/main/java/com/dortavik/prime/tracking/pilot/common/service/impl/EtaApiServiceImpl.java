/*
 * Builds ETA requests for a vehicle's remaining waypoints, posts them to the ETA service through a
 * RestTemplate with a 10-second timeout, and reshapes the reply. getApolloEtaRequestDto is the
 * shared first step: it turns vehicle, GPS and last-node data into a request, or null on any
 * exception. getNewEtaResponse, getTatResponse and getPlacementAndAvailabilityTime then key
 * waypoint ETAs by node, turn consecutive ETAs into per-leg travel times, or pick the first ETA
 * and the availability time. getWaitingTimeAdded posts to a separate estimated-unloading URL.
 * Every method logs failures and returns an empty or null result instead of throwing.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.dto.eta.ApolloEtaRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.eta.ApolloNodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.eta.NewEtaDTO;
import com.dortavik.prime.tracking.pilot.common.dto.eta.NewEtaResponse;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.EtaRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.InterNodeTransitDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.PlacementAndAvailabilityTimeDto;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;
import com.dortavik.prime.tracking.pilot.common.service.EtaApiService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
public class EtaApiServiceImpl implements EtaApiService {

  @Value("${apollo_etaservice.url}")
  private  String apolloEtaServiceUrl;

  @Value("${apollo_estimated_unloading.url}")
  private  String apolloEstimatedUnloadingerviceUrl;

  @Value("${eta.service.base.url}")
  private  String etaServiceBaseUrl;

  @Autowired
  @Qualifier("restTemplate_with_10s_timeout")
  private RestTemplate restTemplate;

  @Autowired
  private ObjectMapper objectMapper;

  /**
   * Chooses the timing facts from the last node's timestamps: arrival without departure sets only
   * arrivalTime; a departure time sets departureTime plus the current position when available;
   * with neither timestamp only the position is sent. A null etaRequestDto fails inside the try
   * and yields null.
   */
  private ApolloEtaRequestDto getApolloEtaRequestDto(String vehicleNumber, String vehicleType,
      String client, Double currentLat, Double currentLong, DateTime gpsTimestamp,
      EtaRequestDto etaRequestDto) {
    try {
      ApolloEtaRequestDto apolloEtaRequestDto =
          ApolloEtaRequestDto.builder().waypoints(etaRequestDto.getWayPointsNodeIdTypeList())
              .vehicleType(vehicleType).build();
      if (null != etaRequestDto.getLastNode()) {
        apolloEtaRequestDto.setPreviousNode(etaRequestDto.getLastNode());
      }
      if (null != client) {
        apolloEtaRequestDto.setClient(client);
      }
      if (null != etaRequestDto.getPlacementTimestamp()) {
        apolloEtaRequestDto.setPlacementTime(etaRequestDto.getPlacementTimestamp());
      }
      apolloEtaRequestDto.setVehicleNumber(vehicleNumber);
      if (null != etaRequestDto.getLastNodeArrivalTimestamp()
          && null == etaRequestDto.getLastNodeDepartureTimestamp()) {
        apolloEtaRequestDto.setArrivalTime(etaRequestDto.getLastNodeArrivalTimestamp());
      } else if (null != etaRequestDto.getLastNodeDepartureTimestamp()) {
        apolloEtaRequestDto.setDepartureTime(etaRequestDto.getLastNodeDepartureTimestamp());
        // The position is sent only as a complete triple; a missing latitude, longitude or GPS
        // time drops all three.
        if (null != gpsTimestamp && (null != currentLat && null != currentLong)) {
          ApolloNodeDto apolloNodeDto =
              ApolloNodeDto.builder().latitude(currentLat).longitude(currentLong).build();
          apolloEtaRequestDto.setLocation(apolloNodeDto);
          apolloEtaRequestDto.setLocationTime(gpsTimestamp);
        }
      } else if (null == etaRequestDto.getLastNodeDepartureTimestamp()
          && null == etaRequestDto.getLastNodeArrivalTimestamp()) {
        if (null != gpsTimestamp && (null != currentLat && null != currentLong)) {
          ApolloNodeDto apolloNodeDto =
              ApolloNodeDto.builder().latitude(currentLat).longitude(currentLong).build();
          apolloEtaRequestDto.setLocation(apolloNodeDto);
          apolloEtaRequestDto.setLocationTime(gpsTimestamp);
        }
      }
      return apolloEtaRequestDto;
    } catch (Exception ex) {
      log.warn("Exception while getting new eta dto list !! {}", vehicleNumber);
      log.error("Stacktrace follow: ", ex);
      return null;
    }
  }

  @Override
  public List<NewEtaDTO> getEtaResponse(ApolloEtaRequestDto apolloEtaRequestDto) {
    List<NewEtaDTO> newEtaDTOList;
    try {
      // A null request, which is how request-building failures arrive, or one with no waypoints
      // skips the call and returns an empty list.
      if (null == apolloEtaRequestDto || CollectionUtils.isEmpty(apolloEtaRequestDto.getWaypoints())) {
        return new ArrayList<>();
      }
      log.info("vehicle number {} eta api request is {}", apolloEtaRequestDto.getVehicleNumber(),
          objectMapper.writeValueAsString(apolloEtaRequestDto));
      NewEtaResponse newEtaResponse =
          restTemplate.postForObject(apolloEtaServiceUrl, apolloEtaRequestDto,
              NewEtaResponse.class);
      // A null response body throws here and is caught, giving an empty list.
      newEtaDTOList = newEtaResponse.getWaypointsEta();
      log.info("alex newEtaDTOList {}", newEtaDTOList);
    } catch (Exception ex) {
      newEtaDTOList = new ArrayList<>();
      log.warn("Exception while getting new eta !! {}", apolloEtaRequestDto.getVehicleNumber());
      log.error("Stacktrace follows: ", ex);
    }
    return newEtaDTOList;
  }
  /**
   * Returns waypoint ETAs keyed by each waypoint and its successor, plus two fixed keys:
   * VEHICLE_NEXT_AVAILABLE for the availability time and ETA_LAST_NODE_ETA for the response's
   * overall eta, each wrapped in a NewEtaDTO with only nodeEta set.
   */
  private Map<String, NewEtaDTO> getSimulatedEtaResponse(ApolloEtaRequestDto apolloEtaRequestDto) {
    Map<String, NewEtaDTO> etaResponseMap = new HashMap<>();
    try {
      if (null == apolloEtaRequestDto || CollectionUtils.isEmpty(apolloEtaRequestDto.getWaypoints())) {
        return Collections.emptyMap();
      }
      log.info("vehicle number {} eta api request is {}", apolloEtaRequestDto.getVehicleNumber(),
          objectMapper.writeValueAsString(apolloEtaRequestDto));
      NewEtaResponse newEtaResponse =
          restTemplate.postForObject(apolloEtaServiceUrl, apolloEtaRequestDto,
              NewEtaResponse.class);
      List<NewEtaDTO> etaDTOList = newEtaResponse.getWaypointsEta();
      // An empty waypoint list returns before the fixed keys are added, so they never appear
      // without waypoint entries.
      if (null == etaDTOList || etaDTOList.size() == 0) {
        return Collections.emptyMap();
      }
      if (null != newEtaResponse.getVehicleAvailableTime()) {
        etaResponseMap.put("VEHICLE_NEXT_AVAILABLE", NewEtaDTO.builder().nodeEta(newEtaResponse.getVehicleAvailableTime())
            .build());
      }
      if (null != newEtaResponse.getEta()) {
        etaResponseMap.put("ETA_LAST_NODE_ETA", NewEtaDTO.builder().nodeEta(newEtaResponse.getEta())
            .build());
      }
      for (int i = 0; i < etaDTOList.size(); i++) {
        NewEtaDTO etaDTO = etaDTOList.get(i);
        String nextNodeType = "";
        Long nextNodeId = 0L;
        // The last waypoint, or one followed by a null entry, keeps the defaults: an empty type
        // and id 0.
        if (i != etaDTOList.size() - 1 && null != etaDTOList.get(i + 1)) {
          nextNodeType = null == etaDTOList.get(i + 1).getNodeType() ? ""
              : etaDTOList.get(i + 1).getNodeType().name();
          nextNodeId = etaDTOList.get(i + 1).getNodeId();
        }
        if (null != etaDTO) {
          // Key: current node type and id, followed by the next node type and id
          String key = String
              .format("%s,%d,%s,%d", etaDTO.getNodeType(), etaDTO.getNodeId(), nextNodeType,
                  nextNodeId);
          // For a waypoint of type T and id 5 followed by type U and id 9, the key is T,5,U,9; the
          // final U waypoint gives U,9,,0. Waypoints without nodeEta are left out.
          if (null != etaDTO.getNodeEta()) {
            etaResponseMap.put(key, etaDTO);
          }
        }
      }
    } catch (Exception ex) {
      // On failure the map is returned with whatever entries were added before the exception.
      log.warn("Exception while getting new eta !! {}", apolloEtaRequestDto.getVehicleNumber());
      log.error("Stacktrace follows: ", ex);
    }
    return etaResponseMap;
  }

  @Override
  public Map<String, InterNodeTransitDto> getTatResponse(String vehicleNumber, String vehicleType,
      String client, Double currentLat, Double currentLong, DateTime gpsTimestamp,
      EtaRequestDto etaRequestDto) {
    Map<String, InterNodeTransitDto> tatResponseMap = new HashMap<>();
    try {

      ApolloEtaRequestDto apolloEtaRequestDto =
          getApolloEtaRequestDto(vehicleNumber, vehicleType, client, currentLat, currentLong,
              gpsTimestamp, etaRequestDto);
      if (null == apolloEtaRequestDto) {
        return Collections.emptyMap();
      }
      log.info("[ETA API]vehicle number {} get Tat request is {}", vehicleNumber,
          objectMapper.writeValueAsString(apolloEtaRequestDto));
      // Only this call asks the service to retry on error, through a query parameter.
      String ENABLE_RETRY_PARAM = "?retryOnError=true";
      String replaceUrl = apolloEtaServiceUrl + ENABLE_RETRY_PARAM;
      NewEtaResponse newEtaResponse =
          restTemplate.postForObject(replaceUrl, apolloEtaRequestDto,
              NewEtaResponse.class);
      List<NewEtaDTO> etaDTOList = newEtaResponse.getWaypointsEta();
      if (null == etaDTOList || etaDTOList.size() == 0) {
        return Collections.emptyMap();
      }
      NewEtaDTO prevEtaDTO = null;
      for (NewEtaDTO etaDTO : etaDTOList) {
        // Null entries are skipped without updating prevEtaDTO, so the next leg is measured from
        // the last non-null waypoint.
        if (null != etaDTO) {
          String key;
          Long travelTime;
          if (null == prevEtaDTO) {
            // Without a last visited node there is no start for a first leg, so the first waypoint
            // only becomes the previous one.
            if (null == etaRequestDto.getLastNode()) {
              prevEtaDTO = etaDTO;
              continue;
            }
            // First leg starts at the last visited node
            key = String.format("%s:%d:%s:%d", etaRequestDto.getLastNode().getNodeType(),
                etaRequestDto.getLastNode().getNodeId(), etaDTO.getNodeType(), etaDTO.getNodeId());
            // A reference timestamp of 10:00 and a first waypoint ETA of 10:30 give 1,800,000 ms.
            travelTime =
                etaDTO.getNodeEta().getMillis() - etaRequestDto.getLastNodeReferenceTimestamp()
                    .getMillis();
          } else {
            key = String.format("%s:%d:%s:%d", prevEtaDTO.getNodeType(), prevEtaDTO.getNodeId(),
                etaDTO.getNodeType(), etaDTO.getNodeId());
            // Waiting time at the previous node is subtracted as milliseconds: ETAs 10:30 and
            // 12:00 with 600,000 ms waiting give 5,400,000 - 600,000 = 4,800,000 ms.
            travelTime = etaDTO.getNodeEta().getMillis() - prevEtaDTO.getNodeEta().getMillis();
            if (null != prevEtaDTO.getWaitingTime()) {
              travelTime = travelTime - prevEtaDTO.getWaitingTime();
            }
          }
          // prevNodeWaitingTime is null for the first leg from the last visited node, since
          // prevEtaDTO is still null there.
          InterNodeTransitDto interNodeTransitDto =
              InterNodeTransitDto.builder().prevNodeWaitingTime(null != prevEtaDTO
                  && null != prevEtaDTO.getWaitingTime() ? prevEtaDTO.getWaitingTime() : null)
                  .nextNodeWaitingTime(etaDTO.getWaitingTime()).travelTime(travelTime).build();
          // A repeated leg key overwrites the earlier entry.
          tatResponseMap.put(key, interNodeTransitDto);
          prevEtaDTO = etaDTO;
        }
      }
    } catch (Exception e) {
      // A missing nodeEta or reference timestamp throws here; the loop stops and the legs built so
      // far are returned.
      log.warn("[ETA TAT]Exception while getting new tat !! {}", vehicleNumber);
      e.printStackTrace();
    }
    return tatResponseMap;
  }

  @Override
  public Map<String, NewEtaDTO> getNewEtaResponse(String vehicleNumber, String vehicleType,
      String client, Double currentLat, Double currentLong, DateTime gpsTimestamp,
      EtaRequestDto etaRequestDto) {
    return getSimulatedEtaResponse(getApolloEtaRequestDto(vehicleNumber, vehicleType, client,
        currentLat, currentLong, gpsTimestamp, etaRequestDto));
  }

  /**
   * An empty dto when the request cannot be built, has no waypoints, or the call fails.
   */
  @Override
  public PlacementAndAvailabilityTimeDto getPlacementAndAvailabilityTime(String vehicleNumber,
      VehicleType vehicleType, String client, Double currentLat, Double currentLong,
      DateTime gpsTimestamp, EtaRequestDto etaRequestDto) {
    PlacementAndAvailabilityTimeDto dto = new PlacementAndAvailabilityTimeDto();
    ApolloEtaRequestDto apolloEtaRequestDto = getApolloEtaRequestDto(vehicleNumber,
        null == vehicleType ? null : vehicleType.name(), client, currentLat, currentLong,
        gpsTimestamp, etaRequestDto);
    if (null == apolloEtaRequestDto || CollectionUtils.isEmpty(apolloEtaRequestDto.getWaypoints())) {
      return dto;
    }
    try {
      NewEtaResponse newEtaResponse = restTemplate.postForObject(apolloEtaServiceUrl,
          apolloEtaRequestDto, NewEtaResponse.class);
      if (!CollectionUtils.isEmpty(newEtaResponse.getWaypointsEta())) {
        // Placement time is the ETA of the first waypoint; availability is copied as given and
        // stays null if the service omits it.
        dto.setPlacementTimestamp(newEtaResponse.getWaypointsEta().get(0).getNodeEta());
      }
      dto.setAvailabilityTimestamp(newEtaResponse.getVehicleAvailableTime());
    } catch (Exception ex) {
      log.warn("Exception while getting placement and availability !! {}", vehicleNumber);
      log.error("Stacktrace follows: ", ex);
    }
    return dto;
  }

  /**
   * Asks the estimated-unloading service with the node as previous node and its arrival time.
   */
  @Override
  public DateTime getWaitingTimeAdded(String vehicleNumber, NodeType nodeType, Long nodeId,
      ClientWarehouseType warehouseType, DateTime arrivalTime) {
    try {
      // No waypoints, client or vehicle type are sent.
      ApolloEtaRequestDto apolloEtaRequestDto = ApolloEtaRequestDto.builder()
          .vehicleNumber(vehicleNumber)
          .previousNode(ApolloNodeDto.builder().nodeType(nodeType).nodeId(nodeId)
              .warehouseType(warehouseType).build())
          .arrivalTime(arrivalTime).build();
      NewEtaResponse newEtaResponse = restTemplate.postForObject(
          apolloEstimatedUnloadingerviceUrl, apolloEtaRequestDto, NewEtaResponse.class);
      // A null reply throws and is caught, so the result is null both on failure and when the
      // reply lacks an available time.
      return newEtaResponse.getVehicleAvailableTime();
    } catch (Exception ex) {
      log.warn("Exception while getting waiting time !! {}", vehicleNumber);
      log.error("Stacktrace follows: ", ex);
      return null;
    }
  }
}
