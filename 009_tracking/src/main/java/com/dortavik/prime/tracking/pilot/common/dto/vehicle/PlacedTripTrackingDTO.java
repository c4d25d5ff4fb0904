/*
 * Adds a placement timestamp, two statuses and a float delta to the basic trip fields, all set
 * through setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PlacedTripTrackingDTO extends BasicTripTrackingDTO {

  private Long placedTimestamp;
  private String placementAssuranceStatus;
  private String status;
  private Float deltaStatus;
}
