package com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo;

import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** The part of a reference's amount a transaction could not cover, to be deducted later. */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CarryForwardInfo {

  private Double carryForwardAmount;

  private CategoryDto categoryDto;

  /** Id of the PayoutReference the amount is carried from. */
  private Long referenceId;
}
