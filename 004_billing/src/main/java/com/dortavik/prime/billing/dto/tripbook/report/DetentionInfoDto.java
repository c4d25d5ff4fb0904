/*
 * Holds detention details for a report as a mutable Lombok bean, covering rate, check-in and
 * check-out times, detention hours and charges, mostly paired as pod and prime values.
 */
package com.dortavik.prime.billing.dto.tripbook.report;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Builder
public class DetentionInfoDto {

  private String detentionApplicability;
  private String detentionCalculationType;
  private BigDecimal rate;
  private String cwhCode;
  private String cwhType;
  private Integer cwhExclusionHours;
  private DateTime podCheckInTime;
  private DateTime podCheckOutTime;
  private DateTime primeCheckInTime;
  private DateTime primeCheckOutTime;
  /**
   * These boxed hour and charge fields stay null unless set, so callers must check before
   * arithmetic.
   */
  private Integer podDetentionHours;
  private Integer primeDetentionHours;
  private Integer podBillableDetentionHours;
  private Integer primeBillableDetentionHours;
  private BigDecimal podDetentionCharges;
  private BigDecimal primeDetentionCharges;
  private BigDecimal manualDetentionCharges;
  private BigDecimal detentionChargesApplicable;
}
