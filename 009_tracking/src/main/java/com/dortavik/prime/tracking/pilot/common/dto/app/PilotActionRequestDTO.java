/*
 * Carries one pilot duty action sent by the client: the action type, position, time and scanned
 * string, plus the node, activity and vehicle tracking ids it applies to. The copy method builds a
 * separate instance, so either one can be changed without touching the other.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class PilotActionRequestDTO {

  private PilotDutyActionType actionType;
  private Double latitude;
  private Double longitude;
  private DateTime timestamp;
  private String scanString;
  private Long nodeId;
  private NodeType nodeType;
  private Long activityId;
  private Long vehicleNodeTrackingId;

  /**
   * Reads only from the argument, never from this, so even an empty instance can call it. All nine
   * fields are copied, and a null argument throws NullPointerException at the first getter. The
   * DateTime is shared, which is harmless because Joda DateTime is immutable.
   */
  public PilotActionRequestDTO copy(PilotActionRequestDTO actionDto) {
    PilotActionRequestDTO pilotActionRequestDTO = new PilotActionRequestDTO();
    pilotActionRequestDTO.setActionType(actionDto.getActionType());
    pilotActionRequestDTO.setLatitude(actionDto.getLatitude());
    pilotActionRequestDTO.setLongitude(actionDto.getLongitude());
    pilotActionRequestDTO.setTimestamp(actionDto.getTimestamp());
    pilotActionRequestDTO.setScanString(actionDto.getScanString());
    pilotActionRequestDTO.setNodeId(actionDto.getNodeId());
    pilotActionRequestDTO.setNodeType(actionDto.getNodeType());
    pilotActionRequestDTO.setActivityId(actionDto.getActivityId());
    pilotActionRequestDTO.setVehicleNodeTrackingId(actionDto.getVehicleNodeTrackingId());
    return pilotActionRequestDTO;
  }
}
