/*
 * Carries per-order distance and timing data for a pilot, using Joda DateTime for start, end and
 * HPOD submission moments.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DistanceCoveredDetailDto {

  private String pilotCode;
  private String orderId;
  private DateTime startDate;
  private DateTime endDate;
  /**
   * Lombok derives getHPODSubmissionDate, setHPODSubmissionDate and builder method
   * HPODSubmissionDate from this capitalised name.
   */
  private DateTime HPODSubmissionDate;
  private BigDecimal tripKm;
  private BigDecimal previousNonTripKm;
  /**
   * Held as a String, not a boolean, so any text is accepted.
   */
  private String tatMet;
}
