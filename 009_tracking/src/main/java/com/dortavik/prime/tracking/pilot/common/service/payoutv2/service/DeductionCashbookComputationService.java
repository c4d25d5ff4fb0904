/*
 * Deduction calculator for the cashbook component: each duty cashbook debit reference contributes
 * the sum of its debit amounts, and the base class totals these values across references.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutCashbookDebitDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;

import java.util.Collection;
import java.util.Objects;

public class DeductionCashbookComputationService extends DeductionComponentComputationService {

  private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.CASHBOOK);

  @Override
  public Double getAmountFromReference(PayoutReference reference) {
    Double referenceAmount = 0d;
    // Any other reference type contributes 0.
    if (reference.getReferenceType().equals(ReferenceType.DUTY_CASHBOOK_DEBIT)) {
      PayoutCashbookDebitDto referenceData = (PayoutCashbookDebitDto) reference.getReferenceData();
      // Flattens the amounts of every debit-info entry and skips null values, so entries [[10,
      // null, 5], [20]] give 35.
      referenceAmount = referenceData.getDebitAmountInfoList()
          .stream()
          .map(PayoutCashbookDebitDto.DebitAmountInfo::getCashbookDebitAmounts)
          .flatMap(Collection::stream)
          .filter(Objects::nonNull)
          .mapToDouble(Double::doubleValue)
          .sum();
    }

    return referenceAmount;
  }

  @Override
  public CategoryDto getCategory() {
    return categoryDto;
  }

}
