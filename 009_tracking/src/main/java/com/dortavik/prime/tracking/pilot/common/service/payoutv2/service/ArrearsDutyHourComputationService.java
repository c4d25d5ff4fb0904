/*
 * Computes the arrears duty-hours amount by summing, over every payout reference returned by
 * getPayoutReferences, duty hours times an hourly rate. The rate is the reference's pay rate, or a
 * hub-based rate from DUTY_HOURS_RATE_MAP when that is absent, and either one is scaled by
 * DUTY_PAY_RATE_MULTIPLIER.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutPilotDutyDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PayoutConstant;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@SuppressWarnings("java:S3252")
@Slf4j
public class ArrearsDutyHourComputationService extends ArrearsComponentComputationService {

    private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.ARREARS, ComponentName.DUTY_HOURS);

    // Override methods ->

    @Override
    public Optional<Double> compute(List<PayoutReference> existingReferences) {
        List<PayoutReference> referenceData = getPayoutReferences(existingReferences);
        double amount = 0;

        for (PayoutReference reference : referenceData) {
            PayoutPilotDutyDto payoutPilotDutyDto = (PayoutPilotDutyDto) reference.getReferenceData();
            Float payRate = payoutPilotDutyDto.getPayRate();
            if (payRate == null) {
                log.warn("Computing Duty Hour component for reference:{} as 0 as pay rate is not available", reference);
                String hubCode = null;
                if (null != payoutPilotDutyDto.getParentHub()) {
                    hubCode = payoutPilotDutyDto.getParentHub();
                }
                // Looks up the fallback by the parent hub code, passing null when the reference
                // has none.
                payRate = getRateForHub(hubCode, (List) PayoutConstant.DUTY_HOURS_RATE_MAP.value()).floatValue();
            }
            Long dutyHourInMillis = payoutPilotDutyDto.getDutyHoursInMillis();
            Float dutyHourRate = payRate * PayoutConstant.DUTY_PAY_RATE_MULTIPLIER.floatValue();
            // Each reference is rounded before summing: 9,000,000 ms is 2.5 hours, and a scaled
            // rate of 41 gives 102.5, which rounds to 103. Duty time must be non-null, since it is
            // unboxed.
            amount += Math.round(dutyHourInMillis / (60.0 * 60 * 1000) * dutyHourRate);
        }

        return filterAmount(amount);
    }

    @Override
    public CategoryDto getCategory() {
        return categoryDto;
    }
}
