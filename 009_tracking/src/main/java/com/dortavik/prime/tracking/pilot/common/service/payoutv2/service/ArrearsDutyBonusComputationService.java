/*
 * Arrears duty bonus with no formula of its own: it sums uploaded component amounts tagged
 * ARREARS/DUTY_BONUS through getAmountByUploadReferences.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;

import java.util.List;
import java.util.Optional;

public class ArrearsDutyBonusComputationService extends ArrearsComponentComputationService {

  /**
   * This category decides which uploaded rows are summed, so changing it points the bonus at other
   * uploads.
   */
  private CategoryDto categoryDto = new CategoryDto(ComponentCategory.ARREARS, ComponentName.DUTY_BONUS);

  @Override
  public Optional<Double> compute(List<PayoutReference> existingReferences) {
    return getAmountByUploadReferences(existingReferences);
  }

  @Override
  public CategoryDto getCategory() {
    return categoryDto;
  }
}
