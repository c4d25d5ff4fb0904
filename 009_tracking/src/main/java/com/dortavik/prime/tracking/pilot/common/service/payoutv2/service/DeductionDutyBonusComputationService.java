/*
 * Deduction calculator for the duty bonus component, whose amounts come only from uploaded
 * component references tagged with this category.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;

public class DeductionDutyBonusComputationService extends DeductionComponentComputationService {

  private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.DUTY_BONUS);

  @Override
  public CategoryDto getCategory() {
    return categoryDto;
  }

  @Override
  public Double getAmountFromReference(PayoutReference reference) {
    // Non-upload references, and uploads for other categories, count as 0.
    return getAmountFromUploadReference(reference);
  }
}
