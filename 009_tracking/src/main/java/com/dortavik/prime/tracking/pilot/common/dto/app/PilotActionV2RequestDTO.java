package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotTripActionType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Contains all data sent by the client to perform desired pilot trip action.
 * Browse {@link PilotTripActionType} for all action types.
 */
@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class PilotActionV2RequestDTO {

  /**
   * Unlike PilotActionRequestDTO, this carries no timestamp, scan string or tracking ids;
   * coordinates are boxed and null when unset.
   */
  private PilotTripActionType actionType;
  private Double latitude;
  private Double longitude;
  private Long nodeId;
  private NodeType nodeType;
}
