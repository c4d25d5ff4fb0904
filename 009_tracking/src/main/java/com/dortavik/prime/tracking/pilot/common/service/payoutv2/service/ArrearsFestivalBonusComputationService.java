/*
 * Computes the arrears festival incentive for a single payout reference by evaluating a SpEL
 * expression from its reference data. compute requires exactly one reference, a report timestamp,
 * an expression, duty eligibility from isDutyEligibleForIncentiveToBePaid and no MTRF flag.
 * calculateAmount then binds #doneCwhDuty and registers the static amount method, so an expression
 * such as #amount(500, 700, #doneCwhDuty) yields 700 for a CWH duty and 500 otherwise. The result
 * is capped and filtered, without rounding.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveFestivalDto;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.CollectionUtils;

import static java.util.Objects.nonNull;

@SuppressWarnings("java:S3252")
@Slf4j
public class ArrearsFestivalBonusComputationService extends ArrearsComponentComputationService {

    private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.ARREARS, ComponentName.FESTIVAL_INCENTIVE);

    /**
     * SpEL function #amount: only Boolean.TRUE selects cwhAmount, so a null or false flag returns
     * transitAmount.
     */
    public static Integer amount(Integer transitAmount, Integer cwhAmount, Boolean doneCwhDuty) {
        return (Boolean.TRUE.equals(doneCwhDuty)) ? cwhAmount : transitAmount;
    }

    // Override methods ->

    @Override
    public CategoryDto getCategory() {
        return categoryDto;
    }

    @Override
    public Optional<Double> compute(List<PayoutReference> existingReferences) {
        List<PayoutReference> references = getPayoutReferences(existingReferences);
        Double amount = 0d;
        Double maxAmount = Double.MAX_VALUE;
        // With zero or several references the amount stays 0 and no cap value is read.
        if (!CollectionUtils.isEmpty(references) && references.size() == 1) {
            IncentiveFestivalDto incentiveDutyDto = (IncentiveFestivalDto) references.get(0).getReferenceData();
            // A missing MTRF flag counts as false.
            Boolean doneMtrfDuty = nonNull(incentiveDutyDto.getDoneMtrfDuty()) ? incentiveDutyDto.getDoneMtrfDuty() : false;
            maxAmount = incentiveDutyDto.getMaxValue() != null ? incentiveDutyDto.getMaxValue().doubleValue() : Double.MAX_VALUE;
            if (nonNull(incentiveDutyDto.getActualReportTimestamp()) && incentiveDutyDto.getExpression() != null && isDutyEligibleForIncentiveToBePaid(incentiveDutyDto.getTotalDistanceInKm(),
                    incentiveDutyDto.getMinDistance(),
                    incentiveDutyDto.getDutyCycleMillis(),
                    incentiveDutyDto.getMinDutyCycle()) && !doneMtrfDuty) {
                amount = calculateAmount(incentiveDutyDto.getExpression(), incentiveDutyDto.getDoneCwhDuty());
            }
        }
        amount = capAmount(amount, maxAmount);
        return filterAmount(amount);
    }

    private Double calculateAmount(String expression, Boolean doneCwhDuty) {
        Double amount = 0D;
        try {
            ExpressionParser parser = new SpelExpressionParser();
            StandardEvaluationContext context = new StandardEvaluationContext();
            context.setVariable("doneCwhDuty", doneCwhDuty);
            context.registerFunction("amount", ArrearsFestivalBonusComputationService.class.getDeclaredMethod("amount", Integer.class, Integer.class, Boolean.class));
            // The Integer result is unboxed to double inside the try, so a null result is caught
            // and leaves the amount at 0, as does any parse, evaluation or method-lookup failure.
            amount = (double) parser.parseExpression(expression).getValue(context, Integer.class);
        } catch (Exception ex) {
            log.error("calculateAmount exception", ex);
        }
        return amount;
    }

}
