/*
 * Computes the arrears hiring bonus as a flat payment. It needs exactly one reference whose duty
 * has a report timestamp and a base rate, passes isDutyEligibleForIncentiveToBePaid on distance
 * and duty cycle, and is not flagged MTRF. The amount is then that base rate, capped by the
 * reference's max value and filtered.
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

import static java.util.Objects.nonNull;

public class ArrearsHiringComputationService extends ArrearsComponentComputationService {

    private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.ARREARS, ComponentName.HIRING_BONUS);

    @Override
    public CategoryDto getCategory() {
        return categoryDto;
    }

    @Override
    public Optional<Double> compute(List<PayoutReference> existingReferences) {
        List<PayoutReference> references = getPayoutReferences(existingReferences);
        Double amount = 0d;
        Double maxAmount = Double.MAX_VALUE;
        if (!CollectionUtils.isEmpty(references) && references.size() == 1) {
            IncentiveDutyDto incentiveDutyDto = (IncentiveDutyDto) references.get(0).getReferenceData();
            // A missing MTRF flag counts as false, so only an explicit true blocks the bonus.
            Boolean doneMtrfDuty = nonNull(incentiveDutyDto.getDoneMtrfDuty()) ? incentiveDutyDto.getDoneMtrfDuty() : false;
            // Without a max value the cap defaults to Double.MAX_VALUE; with zero or several
            // references the amount stays 0 and this default stays in place.
            maxAmount = incentiveDutyDto.getMaxValue() != null ? incentiveDutyDto.getMaxValue().doubleValue() : Double.MAX_VALUE;
            if (nonNull(incentiveDutyDto.getActualReportTimestamp()) &&
                    incentiveDutyDto.getBaseRate() != null &&
                    isDutyEligibleForIncentiveToBePaid(incentiveDutyDto.getTotalDistanceInKm(), incentiveDutyDto.getMinDistance(), incentiveDutyDto.getDutyCycleMillis(),
                            incentiveDutyDto.getMinDutyCycle()) && !doneMtrfDuty) {
                amount = Double.valueOf(incentiveDutyDto.getBaseRate());
            }
        }
        amount = capAmount(amount, maxAmount);
        return filterAmount(amount);
    }
}
