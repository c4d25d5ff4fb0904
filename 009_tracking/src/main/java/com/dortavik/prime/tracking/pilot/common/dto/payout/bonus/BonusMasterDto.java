/*
 * Holds bonus configuration for one hub and a start-to-end timestamp window. For each of four
 * categories (Primary, DD, Dry, DryWV) it keeps a trip bonus ratio, a festival bonus ratio, a cwh
 * touching amount and a cwh trip bonus ratio.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.bonus;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(
    {"tripBonusRatioPrimary", "festivalBonusRatioPrimary",
        "tripBonusRatioDD", "festivalBonusRatioDD",
        "tripBonusRatioDry", "festivalBonusRatioDry",
        "tripBonusRatioDryWV", "festivalBonusRatioDryWV",
        "cwhTouchingAmountPrimary", "cwhTouchingAmountDD",
        "cwhTouchingAmountDry", "cwhTouchingAmountDryWV",
        "cwhTripBonusRatioPrimary", "cwhTripBonusRatioDD",
        "cwhTripBonusRatioDry", "cwhTripBonusRatioDryWV",
        "startTimestamp", "endTimestamp", "hubCode"})))
public class BonusMasterDto {
  private Float tripBonusRatioPrimary;
  private Float festivalBonusRatioPrimary;
  private Float tripBonusRatioDD;
  private Float festivalBonusRatioDD;
  private Float tripBonusRatioDry;
  private Float festivalBonusRatioDry;
  private Float tripBonusRatioDryWV;
  private Float festivalBonusRatioDryWV;
  // The touching amounts are whole Integer values, while the other per-category settings are Float
  // ratios.
  private Integer cwhTouchingAmountPrimary;
  private Integer cwhTouchingAmountDD;
  private Integer cwhTouchingAmountDry;
  private Integer cwhTouchingAmountDryWV;
  private Float cwhTripBonusRatioPrimary;
  private Float cwhTripBonusRatioDD;
  private Float cwhTripBonusRatioDry;
  private Float cwhTripBonusRatioDryWV;
  private Long startTimestamp;
  private Long endTimestamp;
  private String hubCode;
}
