/*
 * Carries the lookup maps, event type, detention limit and detained trips that detention
 * notifications are built from. copyWithSubsetTrips lets a batch of trips be handled against the
 * same lookups as the full event. getDetainedCwhIds gives the warehouse ids keyed in cwhIdMap.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.enums.DetentionCommunicationEventType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.springframework.util.CollectionUtils;

@Builder
@Getter
@Setter
@ToString
public class DetentionCommunicationDto {
  Map<Long, VehicleNodeTracking> tripToVntMap;
  Map<Long, ClientWarehouse> cwhIdMap;
  Map<Long, List<BasicPilotInfoDTO>> vntIdToPilotMap;
  DetentionCommunicationEventType eventType;
  private Long detentionLimit;
  private List<LineHaulTrip> detainedTrips;

  /**
   * The copy holds the same map objects as the source, not copies, so a change to a map through
   * either object shows in both. Only detainedTrips differs.
   */
  public static DetentionCommunicationDto copyWithSubsetTrips(
      DetentionCommunicationDto dto, List<LineHaulTrip> subsetTrips) {

    return DetentionCommunicationDto.builder()
        .tripToVntMap(dto.getTripToVntMap())
        .cwhIdMap(dto.getCwhIdMap())
        .vntIdToPilotMap(dto.getVntIdToPilotMap())
        .eventType(dto.eventType)
        .detentionLimit(dto.detentionLimit)
        .detainedTrips(subsetTrips)
        .build();
  }

  /**
   * A non-empty map yields its live key-set view, so removing an id here also removes that
   * warehouse entry. A null or empty map yields a new empty set instead.
   */
  public Set<Long> getDetainedCwhIds() {
    if (CollectionUtils.isEmpty(cwhIdMap)) {
      return new HashSet<Long>();
    }
    return cwhIdMap.keySet();
  }
}
