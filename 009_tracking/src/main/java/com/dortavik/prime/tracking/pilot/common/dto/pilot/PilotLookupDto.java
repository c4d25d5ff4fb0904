/*
 * Groups the basic pilot entries tied to one vehicle node tracking id, and Jackson skips unknown
 * JSON fields when reading it.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Setter
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
public class PilotLookupDto {
  private Long vehicleNodeTrackingId;
  private Boolean isDoubleDriverRequired;
  private List<BasicPilotInfoDTO> associatedPilots;

  /**
   * Leaves isDoubleDriverRequired null, and keeps the passed list reference itself, so later
   * changes to that list show here.
   */
  public PilotLookupDto(Long vnt, List<BasicPilotInfoDTO> basicPilotInfoDTOS) {
    vehicleNodeTrackingId = vnt;
    associatedPilots = basicPilotInfoDTOS;
  }

}
