/*
 * Holds one pilot's advance summary line per item, with its running and open amounts; Lombok
 * supplies accessors, toString, a builder and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot;

import java.math.BigDecimal;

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
@AllArgsConstructor
@NoArgsConstructor
public class AdvanceSummaryDetailDto {

  private String pilotCode;
  private String item;
  /**
   * These amounts are BigDecimal, unlike the Long amount of a single advance entry, so fractional
   * values keep exact precision.
   */
  private BigDecimal cumulativeTillDate;
  private BigDecimal previousOpenAmount;
  private BigDecimal currentAdjustmentPayout;
  private BigDecimal currentOpenAmount;
}
