/*
 * Plain mutable holder for one contract route's freight details, filled by Lombok-generated
 * setters, builder or constructors.
 */
package com.dortavik.prime.billing.dto.tripbook.report;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The all-args constructor takes fields in declaration order, so reordering fields silently
 * changes its parameter order.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class BasicFreightInfoDto {

  private String contractRouteCode;

  private String contractCode;

  private String contractRoute;

  private String routeType;

  private String freightType;

  private String originCity;

  private String touchpointCities;

  private String destinationCity;

  private String freightChargeBasis;

  private BigDecimal freightChargePerUom;

  /**
   * Boxed Double, unlike the BigDecimal charges, so it stays null when unset.
   */
  private Double uomQuantity;

  private BigDecimal freightCharges;
}
