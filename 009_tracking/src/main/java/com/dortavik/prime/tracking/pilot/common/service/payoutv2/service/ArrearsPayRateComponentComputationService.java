/*
 * Supplies the arrears pay-rate amount by delegating the references to the inherited
 * getAmountByUploadReferences, and reports the ARREARS and PAY_RATE category.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;

import java.util.List;
import java.util.Optional;

public class ArrearsPayRateComponentComputationService
    extends ArrearsComponentComputationService {

  /**
   * Created once per instance. getCategory always returns this same object.
   */
  private CategoryDto categoryDto = new CategoryDto(ComponentCategory.ARREARS, ComponentName.PAY_RATE);

  @Override
  public Optional<Double> compute(List<PayoutReference> arrearsReferences) {
    return getAmountByUploadReferences(arrearsReferences);
  }

  @Override
  public CategoryDto getCategory() {
    return categoryDto;
  }
}
