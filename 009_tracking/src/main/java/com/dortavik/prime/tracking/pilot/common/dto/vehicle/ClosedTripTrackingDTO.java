/*
 * Adds the id, client code, destination and destination address of a new line-haul trip to the
 * basic trip fields.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class ClosedTripTrackingDTO extends BasicTripTrackingDTO {

  private Long newLineHaulTripId;
  private String newLineHaulTripClientCode;
  private String newLineHaulDestinationCWH;
  private String newLineHaulDestinationCWHAddress;
}
