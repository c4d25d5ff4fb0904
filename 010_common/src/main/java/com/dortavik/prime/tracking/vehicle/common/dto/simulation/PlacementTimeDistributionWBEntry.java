package com.dortavik.prime.tracking.vehicle.common.dto.simulation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of a placement-time distribution sheet: the share of placements in an hour of the day.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PlacementTimeDistributionWBEntry {

  private String key;
  private Integer hourOfDay;
  private Double percentage;
}
