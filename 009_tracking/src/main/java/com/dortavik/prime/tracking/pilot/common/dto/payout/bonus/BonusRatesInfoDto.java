/*
 * Carries the bonus rates for a pilot payout: a trip bonus rate and a festival bonus rate, each
 * paired with a type string, plus a whole-number CWH amount.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
public class BonusRatesInfoDto {
  private Float tripBonusRate;
  private String tripBonusRateType;
  private Float festivalBonusRate;
  private String festivalBonusRateType;
  private Integer cwhAmount;
}
