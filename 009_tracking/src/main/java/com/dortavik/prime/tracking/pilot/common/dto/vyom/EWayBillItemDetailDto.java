/*
 * Plain mutable holder for one item: product fields, a quantity with its unit, and nested price
 * details.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vyom;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class EWayBillItemDetailDto {

  private Integer itemId;
  private String productName;
  private String productDescription;
  private String hsnCode;
  private Double quantity;
  private MeasuringUnit quantityUnit;
  /**
   * Lombok derives the accessor names getEWayBillItemPriceDetails and setEWayBillItemPriceDetails
   * from this field.
   */
  private EWayBillItemPriceDetails eWayBillItemPriceDetails;
}
