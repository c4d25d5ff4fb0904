/*
 * Computes the arrears night-duty allowance from a single payout reference. compute narrows the
 * arrears references through the inherited getPayoutReferences and reads the
 * IncentiveNightAllowanceDto on the one remaining reference. It multiplies the base rate by the
 * 0-or-1 result of isIncentiveApplicable, caps the product at the reference's max value and passes
 * it to filterAmount. isIncentiveApplicable checks whether the expected report time of day, taken
 * in CommonUtils.IST, falls inside a configured eligibility window.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveNightAllowanceDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PayoutConstant;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.List;
import java.util.Optional;

import org.springframework.util.CollectionUtils;

public class ArrearsNightDutyComputationService
    extends ArrearsComponentComputationService {

  private static final CategoryDto categoryDto = new CategoryDto(
      ComponentCategory.ARREARS, ComponentName.NIGHT_DUTY);

  @Override
  public Optional<Double> compute(List<PayoutReference> arrearsReferences) {

    List<PayoutReference> references = getPayoutReferences(arrearsReferences);
    Double amount = 0.0;
    Double maxAmount = Double.MAX_VALUE;
    // With no references, or with more than one, amount stays 0.0 and maxAmount stays
    // Double.MAX_VALUE, so no rate is applied.
    if(!CollectionUtils.isEmpty(references) && references.size() == 1) {
      IncentiveNightAllowanceDto incentiveNightAllowanceDto = (IncentiveNightAllowanceDto) references.get(0)
          .getReferenceData();
      // A null MTRF flag counts as false. A true flag keeps the amount at 0.0.
      Boolean doneMtrfDuty = incentiveNightAllowanceDto.getDoneMtrfDuty() == null ? Boolean.FALSE : incentiveNightAllowanceDto.getDoneMtrfDuty();
      maxAmount = incentiveNightAllowanceDto.getMaxValue() != null
              ? incentiveNightAllowanceDto.getMaxValue().doubleValue() : Double.MAX_VALUE;
      // The actual report timestamp is only null-checked here. Only the expected timestamp decides
      // eligibility.
      if (incentiveNightAllowanceDto.getActualReportTimestamp() != null
          && incentiveNightAllowanceDto.getExpectedReportTimestamp() != null
          && incentiveNightAllowanceDto.getBaseRate() != null && !doneMtrfDuty) {
        amount = isIncentiveApplicable(incentiveNightAllowanceDto) * incentiveNightAllowanceDto.getBaseRate()
            .doubleValue();
      }
    }
    return filterAmount(capAmount(amount, maxAmount));
  }

  public int isIncentiveApplicable(IncentiveNightAllowanceDto incentiveNightAllowanceDto) {
    // The window is a Pair of milliseconds-of-day, and start and end are both read from this same
    // constant.
    Long start = (Long) ((Pair) PayoutConstant.NIGHT_ALLOWANCE_ELIGIBILITY_PERIOD.value()).getKey();
    Long end = (Long) ((Pair) PayoutConstant.NIGHT_ALLOWANCE_ELIGIBILITY_PERIOD.value()).getValue();
    // ertMillis is the expected report time's milliseconds since midnight in IST, and both window
    // ends are inclusive. When start < end the window is one span within the day. When start > end
    // it wraps past midnight: start 79200000 (22:00) and end 21600000 (06:00) admit 23:00 and
    // 05:00 but reject 12:00.
    Long ertMillis = (long)incentiveNightAllowanceDto.getExpectedReportTimestamp().
            withZone(CommonUtils.IST).getMillisOfDay();
    //Normal-way
    if((start < end && ertMillis >= start && ertMillis <= end) ||
            //Reverse-way
            (start > end && (ertMillis >= start || ertMillis <= end)))
      return 1;
    // Equal start and end match neither branch and also end here.
    return 0;
  }

  @Override
  public CategoryDto getCategory() {
    return categoryDto;
  }
}
