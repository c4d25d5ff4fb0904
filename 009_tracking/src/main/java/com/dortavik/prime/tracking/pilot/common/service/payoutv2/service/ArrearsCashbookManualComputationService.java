/*
 * Supplies the arrears cashbook-manual component. getCategory returns the ARREARS/CASHBOOK_MANUAL
 * key, and compute hands the caller's references unchanged to the inherited
 * getAmountByUploadReferences. No cap, eligibility check or MTRF check is done here.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;

import java.util.List;
import java.util.Optional;

public class ArrearsCashbookManualComputationService extends ArrearsComponentComputationService {

  private static final CategoryDto categoryDto =
      new CategoryDto(ComponentCategory.ARREARS, ComponentName.CASHBOOK_MANUAL);

  @Override
  public Optional<Double> compute(
      List<PayoutReference> existingReferences) {
    return getAmountByUploadReferences(existingReferences);
  }

  @Override
  public CategoryDto getCategory() {
    return categoryDto;
  }
}
