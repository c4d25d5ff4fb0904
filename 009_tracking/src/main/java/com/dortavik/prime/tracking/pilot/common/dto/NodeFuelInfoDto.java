/*
 * Holds one node's fuel figures for a journey, and NodeFuelInfoRequestDto carries a list of these.
 * Lombok generates accessors, a builder, constructors and toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * This class represents a journey node together with its fuel price and fuel data.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties
@ToString
public class NodeFuelInfoDto {

  // Node Id
  private Long nodeId;

  private Integer sectionId;

  /**
   * The price fields and fuelNeeded are primitives, so an unset value reads as 0 and cannot be
   * told apart from a real zero.
   */
  private double normalizedFuelPrice;

  private double fuelPrice;

  private double nFuelPrice;

  private int fuelNeeded;

  private Long journeyId;

  private CommodityNature commodityNature;

  private String clientCode;

  /**
   * Unlike the primitive fields, this may be null when it is not supplied.
   */
  private Double detourFuelConsumed;
}
