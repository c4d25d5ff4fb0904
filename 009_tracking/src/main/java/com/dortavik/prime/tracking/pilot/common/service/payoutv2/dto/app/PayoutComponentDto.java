/*
 * Carries one payout component's amount, whether it can be edited, and its category, built through
 * the builder or the full constructor.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@Builder
public class PayoutComponentDto implements Serializable {

  private static final long serialVersionUID = 5668810349372764101L;

  private Double amount;
  private Boolean isEditable;
  private CategoryDto category;

}
