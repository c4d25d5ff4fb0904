/*
 * Computes the arrears UNS bonus over every filtered reference. It adds one payment per reference
 * whose sections all kept their UNS within the allowed limit. Each reference must have sections,
 * pass the inherited duty eligibility check and not be an MTRF duty. The payment is the base rate
 * times the first section's rate, and the total goes through capAmount and filterAmount.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveTatDto;

import java.util.List;
import java.util.Optional;

import org.springframework.util.CollectionUtils;

public class ArrearsUnsComputationService extends ArrearsComponentComputationService {

    private static final CategoryDto categoryDto =
            new CategoryDto(ComponentCategory.ARREARS, ComponentName.UNS_BONUS);

    @Override
    public Optional<Double> compute(List<PayoutReference> existingReferences) {
        List<PayoutReference> references = getPayoutReferences(existingReferences);

        Double amount = 0.0;
        Double maxAmount = Double.MAX_VALUE;
        if (!CollectionUtils.isEmpty(references)) {
            for (PayoutReference reference : references) {
                IncentiveTatDto incentiveTatDto = IncentiveTatDto.class.cast(reference.getReferenceData());
                Boolean doneMtrfDuty = incentiveTatDto.getBaseDto().getDoneMtrfDuty() == null ? Boolean.FALSE : incentiveTatDto
                        .getBaseDto().getDoneMtrfDuty();
                // Overwritten for each reference, so the cap comes from the last reference in the
                // list.
                maxAmount = incentiveTatDto.getBaseDto().getMaxValue() != null ?
                        incentiveTatDto.getBaseDto().getMaxValue().doubleValue() : Double.MAX_VALUE;
                if (!CollectionUtils.isEmpty(incentiveTatDto.getSectionInfos()) &&
                        isDutyEligibleForIncentiveToBePaid(incentiveTatDto.getBaseDto().getTotalDistanceInKm(),
                                incentiveTatDto.getBaseDto().getMinDistance(), incentiveTatDto.getBaseDto().getDutyCycleMillis(),
                                incentiveTatDto.getBaseDto().getMinDutyCycle()) && !doneMtrfDuty) {
                    // Starts true and is ANDed per section, so a single failing section cancels
                    // this reference's payment.
                    boolean isApplicable = true;
                    for (IncentiveTatDto.SectionInfo section : incentiveTatDto.getSectionInfos()) {
                        isApplicable = isApplicable && isIncentiveApplicable(section);
                    }
                    if (isApplicable) {
                        // E.g. base rate 200 and first section rate 0.25 add 50, however many
                        // sections there are.
                        amount += ((double) incentiveTatDto.getBaseDto().getBaseRate() * incentiveTatDto.getSectionInfos().get(0).getRate()
                                .floatValue());
                    }
                }
            }
        }

        return filterAmount(capAmount(amount, maxAmount));
    }

    /**
     * Needs a positive rate and UNS no greater than allowed. E.g. 300,000 ms used against 600,000
     * ms allowed qualifies, and equality also qualifies.
     */
    private boolean isIncentiveApplicable(IncentiveTatDto.SectionInfo section) {
        return section.getRate() > 0 && section.getUnsInMillis() <=
                section.getAllowedUnsInMillis();
    }

    @Override
    public CategoryDto getCategory() {
        return categoryDto;
    }
}
