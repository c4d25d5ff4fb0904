/*
 * Computes the arrears base payout for one duty. It takes the references chosen by the inherited
 * getPayoutReferences and reads an IncentiveDutyDto from a lone reference. It pays that DTO's base
 * rate when the duty has an actual report timestamp. The amount then passes through capAmount with
 * the reference's max value, and then through filterAmount, which produces the Optional returned.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveDutyDto;

import java.util.List;
import java.util.Optional;

import org.springframework.util.CollectionUtils;

public class ArrearsBasePayComputationService extends ArrearsComponentComputationService {

  private static final CategoryDto categoryDto =
      new CategoryDto(ComponentCategory.ARREARS, ComponentName.BASE_PAYOUT);

  @Override
  public CategoryDto getCategory() {
    return categoryDto;
  }

  @Override
  public Optional<Double> compute(List<PayoutReference> existingReferences) {
    List<PayoutReference> references = getPayoutReferences(existingReferences);
    Double amount = 0D;
    Double maxAmount = Double.MAX_VALUE;
    // Zero references and more than one reference both leave amount at 0 and maxAmount at
    // Double.MAX_VALUE.
    if (!CollectionUtils.isEmpty(references) && references.size() == 1) {
      // The cast assumes the reference data is an IncentiveDutyDto; any other type throws
      // ClassCastException.
      IncentiveDutyDto incentiveDutyDto = (IncentiveDutyDto) references.get(0).getReferenceData();
      maxAmount = incentiveDutyDto.getMaxValue() != null ?
          incentiveDutyDto.getMaxValue().doubleValue() : Double.MAX_VALUE;

      if (incentiveDutyDto.getActualReportTimestamp() != null
          && incentiveDutyDto.getBaseRate() != null) {
        amount = incentiveDutyDto.getBaseRate().doubleValue();
      }
    }
    return filterAmount(capAmount(amount, maxAmount));
  }
}
