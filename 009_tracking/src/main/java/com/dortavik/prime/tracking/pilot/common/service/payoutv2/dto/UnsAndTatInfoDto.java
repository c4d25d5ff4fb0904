/*
 * Holds the expected and actual TAT, the UNS figures and a TAT-adherence flag, in a mutable bean
 * that can also be made with a builder.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class UnsAndTatInfoDto {

  private Long expectedMedianTatInMillis = 0L;
  private Long actualTatInMillis = 0L;
  /**
   * Units differ: this value is in minutes, while allowed UNS is in millis.
   */
  private Long actualUnsInMinutes = 0L;
  private Long allowedUnsInMillis = 0L;
  /**
   * Lombok names the accessors isTatAdhered() and setTatAdhered().
   */
  private boolean isTatAdhered;
}
