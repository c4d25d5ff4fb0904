/*
 * Computes the arrears TAT adherence incentive by comparing each section's actual turnaround time
 * with its expected one. Unlike the single-reference components, every filtered reference is
 * processed and the amounts add up. Each reference must pass the inherited duty eligibility check,
 * have sections and not be an MTRF duty. TEMP onboarding pays per qualifying section in proportion
 * to distance, with a minimum floor; other onboarding types pay once per reference, only when all
 * sections adhered. The total goes through capAmount and filterAmount.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveTatDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PayoutConstant;

import java.util.List;
import java.util.Optional;

import org.springframework.util.CollectionUtils;

public class ArrearsTatAdherenceComputationService extends ArrearsComponentComputationService {

    private static final CategoryDto categoryDto =
            new CategoryDto(ComponentCategory.ARREARS, ComponentName.TAT_ADHERENCE);


    @Override
    public Optional<Double> compute(List<PayoutReference> existingReferences) {
        List<PayoutReference> references = getPayoutReferences(existingReferences);

        Double amount = 0.0;
        Double maxAmount = Double.MAX_VALUE;
        if (!CollectionUtils.isEmpty(references)) {
            for (PayoutReference reference : references) {
                IncentiveTatDto incentiveTatDto = IncentiveTatDto.class.cast(reference.getReferenceData());
                Boolean doneMtrfDuty = incentiveTatDto.getBaseDto().getDoneMtrfDuty() == null ? Boolean.FALSE
                        : incentiveTatDto.getBaseDto().getDoneMtrfDuty();
                // This is reassigned for each reference, so the cap passed on is the one read from
                // the last reference processed.
                maxAmount = incentiveTatDto.getBaseDto().getMaxValue() != null ?
                        incentiveTatDto.getBaseDto().getMaxValue().doubleValue() : Double.MAX_VALUE;
                if (!CollectionUtils.isEmpty(incentiveTatDto.getSectionInfos()) &&
                        isDutyEligibleForIncentiveToBePaid(incentiveTatDto.getBaseDto().getTotalDistanceInKm(),
                                incentiveTatDto.getBaseDto().getMinDistance(), incentiveTatDto.getBaseDto().getDutyCycleMillis(),
                                incentiveTatDto.getBaseDto().getMinDutyCycle()) && !doneMtrfDuty) {
                    if (OnBoardingType.TEMP.equals(incentiveTatDto.getOnBoardingType())) {
                        for (IncentiveTatDto.SectionInfo section : incentiveTatDto.getSectionInfos()) {
                            if (isIncentiveApplicable(section)) {
                                // Base rate times section kilometres times rate, e.g. base 2, 5000
                                // m and rate 1.5 give 2 × 5 × 1.5 = 15. Both the base rate and the
                                // rate are narrowed to float first.
                                amount +=
                                        ((incentiveTatDto.getBaseDto().getBaseRate().floatValue()
                                                * (section.getDistanceInMetres() / (double) 1000) * section.getRate()
                                                .floatValue()));
                            }
                        }
                        // The floor applies to the running total, which includes amounts from
                        // earlier references. It is skipped when nothing qualified, so a zero
                        // stays zero.
                        if (amount > 0) {
                            amount = Math.max(amount,
                                    PayoutConstant.MINIMUM_TAT_INCENTIVE_AMOUNT.floatValue());
                        }
                    } else {
                        // One failed section makes the whole reference pay nothing.
                        boolean isTatAdhered = true;
                        for (IncentiveTatDto.SectionInfo section : incentiveTatDto.getSectionInfos()) {
                            isTatAdhered = isTatAdhered && isIncentiveApplicable(section);
                        }
                        if (isTatAdhered) {
                            // Only the first section's rate is used, e.g. base 100 and rate 0.5
                            // add 50.
                            amount +=
                                    ((double) incentiveTatDto.getBaseDto().getBaseRate()
                                            * incentiveTatDto.getSectionInfos().get(0).getRate().floatValue());
                        }
                    }
                }
            }
        }
        return filterAmount(capAmount(amount, maxAmount));
    }

    /**
     * A section qualifies only with a positive rate and an actual TAT no longer than the expected
     * one.
     */
    private boolean isIncentiveApplicable(IncentiveTatDto.SectionInfo section) {
        return section.getRate() > 0 &&
                getActualTat(section) <= getExpectedTat(section);
    }

    private Long getActualTat(IncentiveTatDto.SectionInfo section) {
        // Subtracting the start's epoch millis from the end gives the elapsed time, and then the
        // inner node deduction is removed, e.g. 7,200,000 − 600,000 = 6,600,000 ms.
        return section.getActualEndTimestamp().minus(section.getActualStartTimestamp().getMillis()).getMillis()
                - section.getInnerNodeDeductionInMillis();
    }

    private Long getExpectedTat(IncentiveTatDto.SectionInfo section) {
        // Median TAT plus allowed UNS, e.g. 6,000,000 + 900,000 = 6,900,000 ms, so the 6,600,000
        // ms above qualifies.
        return section.getExpectedMedianTatInMillis() + section.getAllowedUnsInMillis();
    }

    @Override
    public CategoryDto getCategory() {
        return categoryDto;
    }
}
