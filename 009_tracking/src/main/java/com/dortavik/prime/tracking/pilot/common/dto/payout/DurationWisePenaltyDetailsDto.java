package com.dortavik.prime.tracking.pilot.common.dto.payout;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Equality and hash code cover all four fields. Entries with the same duty, next duty and both
 * times are therefore duplicates in a set.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
public class DurationWisePenaltyDetailsDto {

  /**
   * Duty's expected report time in millisecs
   */
  private Long expectedReportTimeInMillis;

  /**
   * Time for which pilot was unavailable, in millisecs
   */
  private Long unavailabilityTimeInMillis;

  /**
   * id of the duty for which these details are pertaining
   */
  private Long dutyId;

  /**
   * id of the next duty, if any
   */
  private Long nextDutyId;
}
