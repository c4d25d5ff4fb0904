/*
 * Provides the deduction for category DEDUCTION and PAY_DAYS. getCategory returns one static
 * CategoryDto shared by all instances, and getAmountFromReference hands every reference unchanged
 * to the parent's getAmountFromUploadReference helper.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;

public class DeductionPayDaysComputationService extends DeductionComponentComputationService {
  private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.PAY_DAYS);

  @Override
  public CategoryDto getCategory() {
    return categoryDto;
  }

  @Override
  public Double getAmountFromReference(PayoutReference reference) {
    return getAmountFromUploadReference(reference);
  }
}
