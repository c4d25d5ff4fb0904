/*
 * Pays the arrears weekend incentive as the flat base rate when the single reference's duty was
 * expected to report on a Sunday. The reference also needs a base rate, a passing inherited
 * distance and duty-cycle check, and no MTRF duty. Its max value, when present, becomes the cap
 * passed to capAmount before filterAmount.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveDutyDto;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;

import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.springframework.util.CollectionUtils;

public class ArrearsWeekendBonusComputationService extends ArrearsComponentComputationService{

    private static final CategoryDto categoryDto =
            new CategoryDto(ComponentCategory.ARREARS, ComponentName.WEEKEND_INCENTIVE);

    @Override
    public CategoryDto getCategory() {
        return categoryDto;
    }

    @Override
    public Optional<Double> compute(List<PayoutReference> existingReferences) {
        List<PayoutReference> references = getPayoutReferences(existingReferences);

        Double amount = 0.0;
        Double maxAmount = Double.MAX_VALUE;
        // Zero references or more than one leave the amount at 0.0 and the cap at
        // Double.MAX_VALUE.
        if (!CollectionUtils.isEmpty(references) && references.size() == 1) {
            IncentiveDutyDto incentiveDutyDto = (IncentiveDutyDto) references.get(0).getReferenceData();
            maxAmount = incentiveDutyDto.getMaxValue() != null ? incentiveDutyDto.getMaxValue().doubleValue() : Double.MAX_VALUE;
            Boolean doneMtrfDuty = incentiveDutyDto.getDoneMtrfDuty() == null ? Boolean.FALSE
                    : incentiveDutyDto.getDoneMtrfDuty();
            // The expected report time, not the actual one, decides the day.
            if (incentiveDutyDto.getExpectedReportTimestamp() != null &&
                    incentiveDutyDto.getBaseRate() != null &&
                    isOnWeekend(incentiveDutyDto.getExpectedReportTimestamp()) &&
                    isDutyEligibleForIncentiveToBePaid(incentiveDutyDto.getTotalDistanceInKm(),
                            incentiveDutyDto.getMinDistance(),
                            incentiveDutyDto.getDutyCycleMillis(),
                            incentiveDutyDto.getMinDutyCycle()) && !doneMtrfDuty) {
                amount = incentiveDutyDto.getBaseRate().doubleValue();
            }
        }
        return filterAmount(capAmount(amount, maxAmount));
    }

    private boolean isOnWeekend(DateTime timestamp) {
        // The day is read after converting to the CommonUtils.IST zone. Joda numbers Monday 1 to
        // Sunday 7, so Saturday does not qualify.
        return timestamp.withZone(CommonUtils.IST).getDayOfWeek() == 7; // DateTimeConstants.SUNDAY
    }
}
