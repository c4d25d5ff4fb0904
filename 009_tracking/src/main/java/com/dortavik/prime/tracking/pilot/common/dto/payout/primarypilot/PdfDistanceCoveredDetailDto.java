/*
 * Holds one order's distance row for a pilot, with its dates, kilometres and TAT result all kept
 * as strings.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PdfDistanceCoveredDetailDto {

  private String pilotCode;
  private String orderId;
  private String startDate;
  private String endDate;
  /**
   * Lombok names this field's accessors getHPODSubmissionDate and setHPODSubmissionDate, keeping
   * its capitals.
   */
  private String HPODSubmissionDate;
  private String tripKm;
  private String previousNonTripKm;
  private String tatMet;

}
