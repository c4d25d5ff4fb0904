/*
 * Mutable holder, with Lombok getters and setters only, for lists read from one input sheet:
 * forecast rows, three placement-time distribution lists sharing one entry type, and
 * placement-time distribution DTOs.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.simulation;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PRPInputSheetLoader {

  /**
   * No constructor or builder fills these, so each list is null until its setter is called.
   */
  private List<DemandForecastWBEntry> forecastList;
  private List<PlacementTimeDistributionWBEntry> clientLocationPlacementDistributionList;
  private List<PlacementTimeDistributionWBEntry> businessTypeLocationPlacementDistributionList;
  private List<PlacementTimeDistributionWBEntry> businessTypePlacementDistributionList;
  private List<PlacementTimeDistributionDto> placementTimeDistributionDtoList;
}
