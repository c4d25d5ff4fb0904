/*
 * Sums the amountToBeDeducted of every CARRY_FORWARD reference among those chosen by
 * getPayoutReferences and passes the total to filterAmount. It applies no cap and accepts any
 * number of references.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutReferenceDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;

import java.util.List;
import java.util.Optional;

public class ArrearsCarryForwardService extends ArrearsComponentComputationService {

  private static final CategoryDto categoryDto =
      new CategoryDto(ComponentCategory.ARREARS, ComponentName.CARRY_FORWARD);

  @Override
  public Optional<Double> compute(List<PayoutReference> existingReferences) {
    List<PayoutReference> payoutReference = getPayoutReferences(existingReferences);
    double amount = 0;
    // An empty list yields 0; two carry-forward references of 30 and 20 give 50.
    for (PayoutReference reference : payoutReference) {
      // References of other types are skipped. The data of a CARRY_FORWARD reference must be a
      // PayoutReferenceDto, or the cast throws.
      if (reference.getReferenceType().equals(ReferenceType.CARRY_FORWARD)) {
        PayoutReferenceDto referenceData = (PayoutReferenceDto) reference.getReferenceData();
        amount += referenceData.getAmountToBeDeducted();
      }
    }

    return filterAmount(amount);
  }

  @Override
  public CategoryDto getCategory() {
    return categoryDto;
  }
}
