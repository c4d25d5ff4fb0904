/*
 * Computes the arrears section bonus for one duty. The filtered payout references must contain
 * exactly one entry, and its reference data is read as an IncentiveSectionBonusDto. The amount is
 * the sum of that entry's per-trip rates, or zero otherwise. Every result passes through the
 * inherited capAmount and filterAmount, and getCategory exposes the fixed ARREARS / SECTION_BONUS
 * pair.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveSectionBonusDto;

import java.util.List;
import java.util.Optional;

import org.springframework.util.CollectionUtils;

public class ArrearsSectionBonusComputationService extends ArrearsComponentComputationService {

    private static final CategoryDto categoryDto =
            new CategoryDto(ComponentCategory.ARREARS, ComponentName.SECTION_BONUS);

    @Override
    public Optional<Double> compute(List<PayoutReference> existingReferences) {
        List<PayoutReference> references = getPayoutReferences(existingReferences);

        Double amount = 0.0;
        Double maxAmount = Double.MAX_VALUE;
        // Zero references or more than one leave the amount at 0.0, and the cap stays
        // Double.MAX_VALUE because this component reads no max value.
        if (!CollectionUtils.isEmpty(references) && references.size() == 1) {
            IncentiveSectionBonusDto referenceData = (IncentiveSectionBonusDto) references.get(0).getReferenceData();
            // A missing MTRF flag counts as false, so only an explicit true blocks payment.
            Boolean doneMtrfDuty = referenceData.getDoneMtrfDuty() == null ? Boolean.FALSE
                    : referenceData.getDoneMtrfDuty();
            if (referenceData.getBaseRate() != null && !CollectionUtils.isEmpty(referenceData.getTripInfos()) && !doneMtrfDuty) {
                List<IncentiveSectionBonusDto.SectionTripInfo> tripInfos = referenceData.getTripInfos();
                // The base rate must be non-null, but the amount comes from the trips alone, e.g.
                // trip rates 40 and 25 give 65.
                amount = tripInfos.stream().mapToDouble(IncentiveSectionBonusDto.SectionTripInfo::getRate).sum();
            }
        }
        return filterAmount(capAmount(amount, maxAmount));
    }

    @Override
    public CategoryDto getCategory() {
        return categoryDto;
    }

}
