/*
 * Computes the arrears city allowance for one duty from the IncentiveDutyDto of a lone selected
 * reference. It pays the base rate only when the duty reported, has a base rate, passes the
 * inherited distance and duty-cycle eligibility check, and does not have doneMtrfDuty set. The
 * amount then goes through capAmount with the reference's max value, and then filterAmount.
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

public class ArrearsCityAllowanceComputationService extends ArrearsComponentComputationService {

  private static final CategoryDto categoryDto =
      new CategoryDto(ComponentCategory.ARREARS, ComponentName.CITY_ALLOWANCE);

  @Override
  public CategoryDto getCategory() {
    return categoryDto;
  }

  @Override
  public Optional<Double> compute(List<PayoutReference> existingReferences) {
    Double amount = 0D;
    List<PayoutReference> references = getPayoutReferences(existingReferences);
    Double maxAmount = Double.MAX_VALUE;
    // With no reference or several, amount stays 0 and maxAmount stays Double.MAX_VALUE.
    if (!CollectionUtils.isEmpty(references) && references.size() == 1) {
      IncentiveDutyDto incentiveDutyDto = (IncentiveDutyDto) references.get(0).getReferenceData();
      // Null is read as false, so a missing flag does not block the allowance.
      Boolean doneMtrfDuty = incentiveDutyDto.getDoneMtrfDuty() == null ? false
          : incentiveDutyDto.getDoneMtrfDuty();
      maxAmount = incentiveDutyDto.getMaxValue() != null ?
          incentiveDutyDto.getMaxValue().doubleValue() : Double.MAX_VALUE;
      // Unlike the base-pay service, this one also requires eligibility. Because &&
      // short-circuits, the eligibility call is skipped when the report timestamp or base rate is
      // null.
      if (incentiveDutyDto.getActualReportTimestamp() != null &&
          incentiveDutyDto.getBaseRate() != null && isDutyEligibleForIncentiveToBePaid(
          incentiveDutyDto.getTotalDistanceInKm(), incentiveDutyDto.getMinDistance(),
          incentiveDutyDto.getDutyCycleMillis(), incentiveDutyDto.getMinDutyCycle())
          && !doneMtrfDuty) {
        amount = incentiveDutyDto.getBaseRate().doubleValue();
      }
    }
    return filterAmount(capAmount(amount, maxAmount));
  }
}
