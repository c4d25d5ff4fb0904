/*
 * Computes the arrears mileage-adherence incentive across all payout references, paying each
 * eligible one either per section or as a single flat amount depending on onboarding type.
 * Eligibility needs section info, distance and duty-cycle eligibility, and no MTRF flag. Sections
 * are gated by isIncentiveApplicable on rate and over-speeding score. getDriverBehaviourScore,
 * built from volatility and idling scores, weights per-section pay and, in the flat case, must be
 * non-zero.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveMileageDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PayoutConstant;
import com.dortavik.prime.tracking.pilot.common.util.MathUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.util.CollectionUtils;

import static java.util.Objects.nonNull;

public class ArrearsMileageAdherenceComputationService extends ArrearsComponentComputationService {

    private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.ARREARS, ComponentName.MILEAGE_ADHERENCE);
    /**
     * Behaviour scores must exceed this to pay: because the floored average is scaled by 0.1, only
     * floored averages of 4 and above qualify.
     */
    private static final Double MILEAGE_BONUS_PAID_VALUE = 0.399;

    // Override methods ->

    @Override
    public Optional<Double> compute(List<PayoutReference> existingReferences) {
        List<PayoutReference> references = getPayoutReferences(existingReferences);
        Double amount = 0d;
        Double maxAmount = Double.MAX_VALUE;
        if (!CollectionUtils.isEmpty(references)) {
            for (PayoutReference reference : references) {
                IncentiveMileageDto incentiveMileageDto = IncentiveMileageDto.class.cast(reference.getReferenceData());
                Boolean doneMtrfDuty = nonNull(incentiveMileageDto.getBaseDto().getDoneMtrfDuty()) ? incentiveMileageDto.getBaseDto().getDoneMtrfDuty() : false;
                // maxAmount is reassigned for every reference, so the cap applied after the loop
                // comes from the last reference in the list.
                maxAmount = incentiveMileageDto.getBaseDto().getMaxValue() != null ? incentiveMileageDto.getBaseDto().getMaxValue().doubleValue() : Double.MAX_VALUE;
                if (!CollectionUtils.isEmpty(incentiveMileageDto.getSectionInfos()) &&
                        isDutyEligibleForIncentiveToBePaid(incentiveMileageDto.getBaseDto().getTotalDistanceInKm(),
                                incentiveMileageDto.getBaseDto().getMinDistance(),
                                incentiveMileageDto.getBaseDto().getDutyCycleMillis(),
                                incentiveMileageDto.getBaseDto().getMinDutyCycle()) && !doneMtrfDuty) {
                    // TEMP onboarding pays per section: base rate 2, a 50,000 m section (50 km),
                    // rate 1.5 and score 0.7 give 2 × 50 × 1.5 × 0.7 = 105.
                    if (OnBoardingType.TEMP.equals(incentiveMileageDto.getOnBoardingType())) {
                        for (IncentiveMileageDto.SectionInfo section : incentiveMileageDto.getSectionInfos()) {
                            if (!CollectionUtils.isEmpty(section.getScoreMap()) && isIncentiveApplicable(section)) {
                                Double driverBehaviourScore = getDriverBehaviourScore(section.getScoreMap());
                                amount += incentiveMileageDto.getBaseDto().getBaseRate() * (section.getDistanceInMetres() / 1000.0) * section.getRate() * driverBehaviourScore;
                            }
                        }
                    } else {
                        // Other onboarding types pay all-or-nothing: sections without a score map
                        // never block, every section with one must be applicable and score
                        // non-zero, and at least one score map must exist. The payment is base
                        // rate times the first section's rate, once per reference.
                        boolean isMileageAdhered = true;
                        boolean scoreMapExists = false;
                        for (IncentiveMileageDto.SectionInfo section : incentiveMileageDto.getSectionInfos()) {
                            isMileageAdhered = isMileageAdhered && (CollectionUtils.isEmpty(section.getScoreMap()) || (isIncentiveApplicable(section) && (0.0 != getDriverBehaviourScore(section.getScoreMap()))));
                            scoreMapExists = scoreMapExists || !CollectionUtils.isEmpty(section.getScoreMap());
                        }
                        if (isMileageAdhered && scoreMapExists) {
                            amount += (double) incentiveMileageDto.getBaseDto().getBaseRate() * (incentiveMileageDto.getSectionInfos().get(0).getRate());
                        }
                    }
                }
            }
        }
        amount = capAmount(amount, maxAmount);
        return filterAmount(amount);
    }

    private boolean isIncentiveApplicable(IncentiveMileageDto.SectionInfo section) {
        // A missing over-speeding score is read as 0, which passes only if the acceptable score
        // constant is 0 or below; a rate of 0 or less never qualifies.
        return section.getRate() > 0
                && section.getScoreMap().getOrDefault(DrivingBehavior.OVER_SPEEDING, 0F) >=
                PayoutConstant.OVER_SPEEDING_ACCEPTABLE_SCORE.floatValue();
    }

    private Double getDriverBehaviourScore(Map<DrivingBehavior, Float> scoreMap) {
        // Missing volatility or idling scores count as 0 in the average.
        double avgScore = MathUtil.avg(
                scoreMap.getOrDefault(DrivingBehavior.VOLATILITY, 0F),
                scoreMap.getOrDefault(DrivingBehavior.VEHICLE_IDLING, 0F));
        // The average is floored and scaled by 0.1: an average of 7.6 gives 0.7, while 3.9 gives
        // 0.3, which is below the threshold and becomes 0.
        return Math.floor(avgScore) * 0.1 > MILEAGE_BONUS_PAID_VALUE ? Math.floor(avgScore) * 0.1 : 0d;
    }

    @Override
    public CategoryDto getCategory() {
        return categoryDto;
    }
}
