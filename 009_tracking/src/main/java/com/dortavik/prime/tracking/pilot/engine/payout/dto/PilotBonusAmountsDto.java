/*
 * Plain mutable holder for a bonus id and four bonus amounts, with one getter and one setter per
 * field and no validation or defaults.
 */
package com.dortavik.prime.tracking.pilot.engine.payout.dto;

public class PilotBonusAmountsDto {
  private Long bonusId;
  /**
   * Each amount is a boxed Integer and stays null until it is set, so unboxing an unset amount,
   * for example when summing, throws a NullPointerException.
   */
  private Integer festivalBonus;
  private Integer tripBonus;
  private Integer cwhTouchingAmount;
  private Integer detentionAllowanceAmount;

  public Long getBonusId() {
    return bonusId;
  }

  public Integer getFestivalBonus() {
    return festivalBonus;
  }

  public Integer getTripBonus() {
    return tripBonus;
  }

  public Integer getCwhTouchingAmount() {
    return cwhTouchingAmount;
  }

  public Integer getDetentionAllowanceAmount() {
    return detentionAllowanceAmount;
  }

  public void setBonusId(Long bonusId) {
    this.bonusId = bonusId;
  }

  public void setFestivalBonus(Integer festivalBonus) {
    this.festivalBonus = festivalBonus;
  }

  public void setTripBonus(Integer tripBonus) {
    this.tripBonus = tripBonus;
  }

  public void setCwhTouchingAmount(Integer cwhTouchingAmount) {
    this.cwhTouchingAmount = cwhTouchingAmount;
  }

  public void setDetentionAllowanceAmount(Integer detentionAllowanceAmount) {
    this.detentionAllowanceAmount = detentionAllowanceAmount;
  }
}
