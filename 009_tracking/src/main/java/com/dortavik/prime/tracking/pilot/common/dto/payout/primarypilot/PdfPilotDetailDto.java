/*
 * Carries one pilot's payout figures and identity details, all as text, with Lombok generating the
 * builder, accessors, toString and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The all-args constructor follows field order, so reordering fields changes its parameters.
 */
@Builder
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class PdfPilotDetailDto {

  private String pilotCode;

  private String kmRunning;

  private String kmPayoutRate;

  private String kmEarning;

  private String tatImpact;

  private String grossKilometerEarning;

  private String cashToll;

  private String greenTax;

  private String dandaTax;

  /**
   * Lombok keeps this name as written, giving getWFL and setWFL.
   */
  private String WFL;

  private String otherEarning;

  private String mileageImpact;

  private String grossPayout;

  private String leavePenalty;

  private String cashAdvanceDeduction;

  private String otherDeduction;

  private String totalDeduction;

  private String netPayout;

  private String pilotName;

  private String pan;

  private String vehicleNumber;

  private String formattedPayoutDate;

  /**
   * Being a String, Lombok generates getIsPrimaryPilot rather than isPrimaryPilot.
   */
  private String isPrimaryPilot;

  private String vendorCode;

}
