/*
 * Deduction calculator for not-reported duties: each not-reported reference that has both a base
 * rate and an expected report timestamp contributes its base rate, capped by its max value.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.DeductionNotReportedDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;

public class DeductionNotReportedComputationService extends DeductionComponentComputationService {
  private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.NOT_REPORTED);

  @Override
  public Double getAmountFromReference(PayoutReference reference) {
    Double referenceAmount = 0d;
    Double maxAmount = Double.MAX_VALUE;
    // Other reference types give 0, which capAmount returns unchanged.
    if (reference.getReferenceType().equals(ReferenceType.NOT_REPORTED)) {
      DeductionNotReportedDto referenceData = (DeductionNotReportedDto) reference.getReferenceData();
      maxAmount = referenceData.getMaxValue() != null ? referenceData.getMaxValue() : Double.MAX_VALUE;
      // Amount shall not be calculated if either of values are not provided
      if (referenceData.getBaseRate() != null && referenceData.getExpectedReportTimestamp() != null) {
        referenceAmount = referenceData.getBaseRate().doubleValue();
      }
    }

    return capAmount(referenceAmount, maxAmount);
  }

  @Override
  CategoryDto getCategory() {
    return categoryDto;
  }
}
