/*
 * Carries one child trip book of a split. For each charge it pairs the ratio with the amount, and
 * it also links back to the parent trip book and journey. It is a plain data holder with no logic
 * of its own.
 */
package com.dortavik.prime.billing.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One child of a split trip book: the share (ratio) of each parent charge it takes, the resulting
 * charge amounts, its custom split fields, GR number / LR date and document names.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class SplitTripDto {

  /**
   * These are the ids of this child and of the parent it was split from. Here journey ids are
   * strings, unlike the Long journey id of the trip book deletion message.
   */
  private Long tripBookId;
  private String journeyId;
  private Long parentTripBookId;
  private String parentJourneyId;

  /**
   * Each ...Ratio field sits next to the amount it relates to, for every charge from freight down
   * to detention.
   */
  private BigDecimal freightChargeRatio;
  private BigDecimal freightCharge;
  private BigDecimal fscChargeRatio;
  private BigDecimal fscCharge;
  private BigDecimal greenTaxChargeRatio;
  private BigDecimal greenTaxCharge;
  private BigDecimal noEntryChargeRatio;
  private BigDecimal noEntryCharge;
  private BigDecimal gvwSurchargeRatio;
  private BigDecimal gvwSurcharge;
  private BigDecimal trackingChargeRatio;
  private BigDecimal trackingCharge;
  private BigDecimal documentHandlingChargeRatio;
  private BigDecimal documentHandlingCharge;
  private BigDecimal businessDevelopmentSurchargeRatio;
  private BigDecimal businessDevelopmentSurcharge;
  private BigDecimal incidentalChargeRatio;
  private BigDecimal incidentalCharge;
  private BigDecimal loadingUnloadingChargeRatio;
  private BigDecimal loadingUnloadingCharge;
  private BigDecimal multiplePickupDeliveryChargeRatio;
  private BigDecimal multiplePickupDeliveryCharge;
  private BigDecimal otherChargeRatio;
  private BigDecimal otherCharge;
  private BigDecimal detentionChargeRatio;
  private BigDecimal detentionCharge;

  /**
   * This child's own GR number and LR date.
   */
  private GrNumberLrDateDto grNumberLrDatePair;
  private List<String> documentNames;
  /**
   * This child's values for the custom split fields.
   */
  private List<SplitCustomFieldDto> splitCustomFieldDtoList;
}
