/*
 * Sums rest-hour arrears pay over every filtered payout reference. Each PayoutRestDto contributes
 * its rest hours times its pay rate scaled by REST_PAY_RATE_MULTIPLIER, rounded per reference. The
 * total goes to filterAmount with no cap.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutRestDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PayoutConstant;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ArrearsRestHourComputationService
    extends ArrearsComponentComputationService {

  private static final CategoryDto categoryDto = new CategoryDto(
      ComponentCategory.ARREARS, ComponentName.REST_HOURS);

  @Override
  public Optional<Double> compute(List<PayoutReference> arrearsReferences) {
    List<PayoutReference> referenceData = getPayoutReferences(arrearsReferences);
    double amount = 0;
    for (PayoutReference reference : referenceData) {
      PayoutRestDto payoutRestDto = (PayoutRestDto) reference.getReferenceData();
      Float payRate = payoutRestDto.getPayRate();
      // A missing pay rate is logged and then replaced by the rate getRateForHub gives for the
      // parent hub from REST_HOURS_RATE_MAP.
      if (payRate == null) {
        log.error("Computing Rest Hour component for reference:{} as 0 as pay rate is not available", reference);
        String hubCode = payoutRestDto.getParentHub();
        payRate = getRateForHub(hubCode, (List) PayoutConstant.REST_HOURS_RATE_MAP.value()).floatValue();
      }
      Long restHourInMillis = payoutRestDto.getRestHoursInMillis();
      Float restHourRate = payRate * PayoutConstant.REST_PAY_RATE_MULTIPLIER.floatValue();
      // Milliseconds become hours before multiplying, and each reference is rounded to a whole
      // number on its own. For example, 9000000 ms is 2.5 h, which at a rest rate of 101 gives
      // 252.5 and rounds to 253.
      amount += Math.round(((double) restHourInMillis / (1000 * 60 * 60)) * restHourRate);
    }
    return filterAmount(amount);
  }

  @Override
  public CategoryDto getCategory() {
    return categoryDto;
  }
}
