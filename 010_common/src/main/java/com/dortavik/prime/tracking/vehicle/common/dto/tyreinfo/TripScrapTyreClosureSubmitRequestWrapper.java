/*
 * Groups several per-tyre scrap-closure submissions under one vehicle, identified by its tracking
 * id and vehicle number.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.tyreinfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Getter
@Setter
public class TripScrapTyreClosureSubmitRequestWrapper {

  private Long vehicleNodeTrackingId;

  private String vehicleNumber;

  /**
   * Left null when built without it, because the Lombok builder sets no default.
   */
  private List<TripScrapTyreClosureSubmitRequestDto> scrapTyreClosureSubmitRequestDtos;
}
