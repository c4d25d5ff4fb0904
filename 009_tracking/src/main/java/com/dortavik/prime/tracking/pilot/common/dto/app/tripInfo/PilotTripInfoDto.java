/*
 * Bundles what a pilot sees for a trip: the advance amount, start and end locations, warehouse
 * details and the trip's documents as DocumentInfo entries.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app.tripInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class PilotTripInfoDto {

  private Double tripAdvance;

  private String startLocation;

  private String endLocation;

  /**
   * WareHouseInfo is used here without a type argument, so the elements of its infoList carry no
   * compile-time type.
   */
  private WareHouseInfo wareHouseInfo;

  private List<DocumentInfo> documentInfoList;
}
