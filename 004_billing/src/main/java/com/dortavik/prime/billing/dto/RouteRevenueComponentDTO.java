/*
 * Carries one contract route's revenue charges, billing cycle and credit period; Lombok's @Data
 * generates its getters, setters, equality and toString.
 */
package com.dortavik.prime.billing.dto;

import com.dortavik.cms.constants.BillingCycle;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class RouteRevenueComponentDTO {

  private String contractRouteCode;
  private int numberOfWareHouses;
  private String chargeBasis;
  private BigDecimal freightCharge;
  private BigDecimal fuelSurcharge;
  private BigDecimal greenTaxCharge;
  private BigDecimal multiplePickupDeliveryCharge;
  private BillingCycle billingCycle;
  /**
   * Boxed, so it can be null, unlike the int warehouse count, which defaults to zero.
   */
  private Integer creditPeriod;

}
