/*
 * Mutable holder for an item's total value and four tax amounts, each paired with a matching rate
 * field.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class EWayBillItemPriceDetails {

  /**
   * Fields are boxed Double, so each stays null until it is set.
   */
  private Double totalValue;
  private Double cgstax;
  private Double sgstax;
  private Double igstax;
  private Double cess;
  private Double cgstaxRate;
  private Double sgstaxRate;
  private Double igstaxRate;
  private Double cessRate;
}
