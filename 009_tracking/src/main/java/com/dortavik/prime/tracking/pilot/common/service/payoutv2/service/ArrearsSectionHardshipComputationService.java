/*
 * Computes the arrears section hardship payout as a flat base rate for a single reference. That
 * reference must be the only one left after getPayoutReferences, and at least one of its trips
 * must be a valid section. The inherited distance and duty-cycle check must also pass, and the
 * duty must not be an MTRF duty. The reference's max value, when present, becomes the cap handed
 * to capAmount before filterAmount.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.IncentiveSectionHardshipDto;

import java.util.List;
import java.util.Optional;

import org.springframework.util.CollectionUtils;

public class ArrearsSectionHardshipComputationService extends ArrearsComponentComputationService {

    private static final CategoryDto categoryDto =
            new CategoryDto(ComponentCategory.ARREARS, ComponentName.SECTION_HARDSHIP);

    @Override
    public CategoryDto getCategory() {
        return categoryDto;
    }

    @Override
    public Optional<Double> compute(List<PayoutReference> existingReferences) {
        List<PayoutReference> references = getPayoutReferences(existingReferences);

        Double amount = 0.0;
        Double maxAmount = Double.MAX_VALUE;
        // With no reference or more than one, both the amount (0.0) and the cap (Double.MAX_VALUE)
        // keep their defaults.
        if (!CollectionUtils.isEmpty(references) && references.size() == 1) {
            IncentiveSectionHardshipDto dutyDto = (IncentiveSectionHardshipDto) references.get(0).getReferenceData();
            Boolean doneMtrfDuty = dutyDto.getDoneMtrfDuty() == null ? Boolean.FALSE
                    : dutyDto.getDoneMtrfDuty();
            // This is read before the eligibility test, so a cap is set even when the amount stays
            // zero.
            maxAmount = dutyDto.getMaxValue() != null ? dutyDto.getMaxValue().doubleValue() : Double.MAX_VALUE;
            if (dutyDto.getBaseRate() != null && isEligible(dutyDto) &&
                    isDutyEligibleForIncentiveToBePaid(dutyDto.getTotalDistanceInKm(), dutyDto.getMinDistance(),
                            dutyDto.getDutyCycleMillis(), dutyDto.getMinDutyCycle()) && !doneMtrfDuty) {
                amount = dutyDto.getBaseRate().doubleValue();
            }
        }
        return filterAmount(capAmount(amount, maxAmount));
    }

    /**
     * Returns true as soon as any one trip is a valid section; the remaining trips are not
     * checked.
     */
    private boolean isEligible(IncentiveSectionHardshipDto dto) {
        List<IncentiveSectionHardshipDto.TripInfo> tripInfo = dto.getTripInfos();
        return tripInfo.stream().anyMatch(info -> info.isValidSection());
    }

}
