/*
 * Deducts overflow amounts from the current transaction amount, taking each reference in turn
 * while money remains and recording any shortfall as carry-forward. compute filters the given
 * references through the parent's getPayoutReferences and reads each amount through
 * getAmountFromReference. It returns the deducted total together with the carry-forward list in
 * one ComponentComputationResult.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutReferenceDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.CarryForwardInfo;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.ComponentComputationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class DeductionOverflowComputationService  extends DeductionComponentComputationService {

  private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.OVERFLOW);

  @Override
  public Double getAmountFromReference(PayoutReference reference) {
    Double referenceAmount = 0.0;

    // Any other reference type yields 0 here.
    if(reference.getReferenceType().equals(ReferenceType.OVERFLOW)){
      PayoutReferenceDto referenceData = (PayoutReferenceDto) reference.getReferenceData();
      referenceAmount = referenceData.getAmountToBeDeducted();
    }

    return referenceAmount;
  }

  @Override
  public ComponentComputationResult compute(Double currentTxnAmount, List<PayoutReference> existingReferences) {
    List<PayoutReference> payoutReference = getPayoutReferences(existingReferences);
    List<CarryForwardInfo> carryForwardInfoList = new ArrayList<>();
    double amount = 0.0;

    for(PayoutReference reference:payoutReference){
      Double referenceAmount = getAmountFromReference(reference);
      // Example with currentTxnAmount 100 and references of 60 then 70: the first fits fully,
      // leaving 40. The second takes the remaining 40 and carries 30 forward, and the remaining
      // amount becomes 0, so every later reference carries forward its whole amount.
      if(currentTxnAmount - referenceAmount >=0  ){
        amount = amount + referenceAmount;
        currentTxnAmount = currentTxnAmount - referenceAmount;
      }else{
        PayoutReferenceDto referenceDto = PayoutReferenceDto.class.cast(reference.getReferenceData());
        amount = amount + (currentTxnAmount > 0 ? currentTxnAmount : 0);
        carryForwardInfoList.add(CarryForwardInfo
            .builder()
            .carryForwardAmount(referenceAmount - currentTxnAmount)
            .categoryDto(referenceDto.getCategoryDto())
            .referenceId(reference.getId())
            .build());

        // A positive remainder becomes 0 here; a negative one is left unchanged.
        currentTxnAmount = currentTxnAmount - (currentTxnAmount > 0 ? currentTxnAmount : 0) ;

      }
    }

    // When the parent's filterAmount returns empty, the result amount is null, but the
    // carry-forward entries are still returned.
    Optional<Double> filteredAmount = filterAmount(amount);
    return ComponentComputationResult
        .builder()
        .amount(filteredAmount.isPresent() ? filteredAmount.get() : null)
        .carryForwardInfoList(carryForwardInfoList)
        .build();
  }

  @Override
  public CategoryDto getCategory() {
    return categoryDto;
  }
}
