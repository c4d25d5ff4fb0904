/*
 * Flat data holder for one fuel pump's location, vendor, payment, pricing and billing fields; it
 * has no logic of its own.
 */
package com.dortavik.prime.dataportal.common.dto.vendorportal;

import com.dortavik.prime.dataportal.common.enums.PaymentMode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok supplies a builder for callers, plus a no-argument constructor and setters for frameworks
 * that fill fields reflectively.
 */
@Getter
@Setter
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class FuelPumpDataSyncDto {
  private Long id;
  private String pumpCode;
  private String vendorName;
  private Double longitude;
  private Double latitude;
  private String address;
  private String city;
  private String stateCode;
  private Long responsiblePitstopId;
  private Boolean isSoltronAvailable;
  private PaymentMode paymentMode;
  private String merchantId;
  private Double discount;
  private Double fuelPrice;
  private Long creditPeriod;
  private Boolean isActive;
  private String siteCode;
  private Long billingPumpId;
}
