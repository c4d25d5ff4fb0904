/*
 * Computes the arrears bonus for availability before allocated rest from a single
 * IncentiveAllocatedRestDto reference. The flat base rate is paid when rest was cut short enough
 * and the duty meets its distance or duty-hour threshold, then it is capped and passed through
 * filterAmount.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveAllocatedRestDto;

import java.util.List;
import java.util.Optional;

import org.springframework.util.CollectionUtils;

public class ArrearsDutyBeforeRestComputationService extends ArrearsComponentComputationService {

    private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.ARREARS,ComponentName.AVAILABILITY_BEFORE_ALLOCATED_REST);
    /**
     * 36,000,000 ms is 10 hours.
     */
    private static final long REST_IN_MILLIS_PIVOT = 36000000L;

    @Override
    public CategoryDto getCategory() {
        return categoryDto;
    }

    @Override
    public Optional<Double> compute(List<PayoutReference> existingReferences) {
        List<PayoutReference> references = getPayoutReferences(existingReferences);
        Double amount = 0.0;
        Double maxAmount = Double.MAX_VALUE;

        // Zero or several references leave the amount at 0.0 with no cap.
        if (!CollectionUtils.isEmpty(references) && references.size() == 1) {
            final IncentiveAllocatedRestDto dutyDto = (IncentiveAllocatedRestDto) references.get(0).getReferenceData();
            maxAmount = dutyDto.getMaxValue() != null ? dutyDto.getMaxValue().doubleValue(): Double.MAX_VALUE;
            if (dutyDto.getBaseRate() != null &&
                isEligible(dutyDto) &&
                isDutyEligibleForIncentiveToBePaid(dutyDto.getTotalDistanceInKm(), dutyDto.getMinDistance(),
                    dutyDto.getDutyCycleMillis(), dutyDto.getMinDutyCycle())) {
              amount = dutyDto.getBaseRate().doubleValue();
            }
        }
        return filterAmount(capAmount(amount, maxAmount));
    }

    /**
     * Eligible when actual rest is at least 10 hours shorter than the previous duty's allocated
     * rest. For example, 12 hours allocated (43,200,000 ms) and 2 hours taken (7,200,000 ms) just
     * qualifies, while 3 hours taken does not.
     */
    private boolean isEligible(IncentiveAllocatedRestDto dutyDto) {
        return ((dutyDto.getPrevDutyAllocatedRest() - REST_IN_MILLIS_PIVOT) >= dutyDto.getActualRest());
    }
}
