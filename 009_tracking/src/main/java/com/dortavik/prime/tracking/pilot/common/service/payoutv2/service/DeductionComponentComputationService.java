/*
 * Shared totalling for deduction components: subclasses turn one reference into an amount, and
 * both compute methods sum these over the references mapped to the category. The plain compute
 * adds everything. The transaction-aware compute uses up the transaction amount reference by
 * reference, in list order, and records the part that does not fit as carry-forward entries. Both
 * round the total to two decimals.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutUploadComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.CarryForwardInfo;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.ComponentComputationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public abstract class DeductionComponentComputationService extends
    ComponentComputationService {

  @Override
  public Optional<Double> compute(List<PayoutReference> existingReferences) {

    List<PayoutReference> payoutReference = getPayoutReferences(existingReferences);

    double amount = payoutReference.stream()
        .mapToDouble(this::getAmountFromReference)
        .sum();

    // amount is a primitive, so filterAmount always returns a present value here.
    return filterAmount(amount);
  }


  @Override
  public ComponentComputationResult compute(Double currentTxnAmount,
      List<PayoutReference> existingReferences) {

    List<PayoutReference> payoutReference = getPayoutReferences(existingReferences);
    List<CarryForwardInfo> carryForwardInfoList = new ArrayList<>();

    double amount = 0d;
    // Earlier references take the transaction amount first. With 100 available and references of
    // 60 then 70, the first takes 60 and leaves 40; the second takes 40 and carries 30 forward.
    // Any later reference takes nothing and carries its full amount. currentTxnAmount must not be
    // null.
    for (PayoutReference reference : payoutReference) {
      Double referenceAmount = getAmountFromReference(reference);
      if (currentTxnAmount - referenceAmount >= 0d) {
        amount += referenceAmount;
        currentTxnAmount = currentTxnAmount - referenceAmount;
      } else {
        amount += (currentTxnAmount > 0 ? currentTxnAmount : 0);
        carryForwardInfoList.add(CarryForwardInfo.builder()
            .carryForwardAmount(referenceAmount - currentTxnAmount)
            .categoryDto(getCategory())
            .referenceId(reference.getId())
            .build());

        //No amount can contribute further in this transaction
        currentTxnAmount = currentTxnAmount - (currentTxnAmount > 0 ? currentTxnAmount : 0);
      }
    }

    Optional<Double> filteredAmount = filterAmount(amount);

    return ComponentComputationResult.builder()
        .amount(filteredAmount.isPresent() ? filteredAmount.get() : null)
        .carryForwardInfoList(carryForwardInfoList)
        .build();
  }

  public abstract Double getAmountFromReference(PayoutReference reference);

  /**
   * Get amount for payoutUploadComponent.
   *
   * @param reference      reference.
   */
  public Double getAmountFromUploadReference(PayoutReference reference) {
    Double referenceAmount = 0d;
    // Only upload references whose own CategoryDto equals this service's category are counted, so
    // uploads for other categories that pass the type filter add 0.
    if (reference.getReferenceType().equals(ReferenceType.PAYOUT_UPLOAD_COMPONENT)) {
      PayoutUploadComponentDto referenceData = (PayoutUploadComponentDto) reference.getReferenceData();
      if (referenceData.getCategoryDto().equals(getCategory())){
        referenceAmount = referenceData.getAmount();
      }
    }

    return referenceAmount;
  }
}
