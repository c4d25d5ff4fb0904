/*
 * Computes the arrears duty-hardship amount for a single payout reference by evaluating a SpEL
 * expression carried in its reference data. compute needs exactly one reference with a report
 * timestamp, trip and dry-run distances, duty time and an expression, and no MTRF flag.
 * calculateAmount binds trip distance, dry-run distance, duty hours, CWH count and the CWH flag as
 * variables. It also registers the static distanceSlab method as a function, which the expression
 * calls with its slab and rate lists. The result is then capped, passed through
 * roundOffToNearestTen and filtered.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveDutyHardshipDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.DutyHardshipCalculationIndicator;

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
public class ArrearsDutyHardshipComputationService extends ArrearsComponentComputationService {

    private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.ARREARS, ComponentName.DUTY_HARDSHIP);

    /**
     * Registered as the SpEL function #distanceSlab, so its parameter types must stay in step with
     * the getDeclaredMethod lookup in calculateAmount. doneCwhDuty picks the plain or the CWH list
     * pair, and the indicator picks the scheme that turns distance and hours into amounts. An
     * optional daily bonus is added, and the three amounts are combined through maxSlabAmount.
     * indicator, doneCwhDuty, dryRunToBeInclude and isDailyBonus are unboxed or dereferenced, so
     * they must not be null.
     */
    public static Double distanceSlab(List<Double> distanceList, List<Double> distanceRateList, List<Double>
            cwhDistanceList, List<Double> cwhDistanceRateList, List<Double> hoursList, List<Double> hoursRateList,
                                      List<Double> cwhHoursList, List<Double> cwhHoursRateList, List<Integer> cwhCountList,
                                      List<Double> cwhCountRateList, Double minCwhDailyBonusRate, Boolean dryRunToBeInclude, String indicator, Double tripDistance, Double dryRunDistance, Double dutyHours, Long cwhCount, Boolean isDailyBonus, Boolean doneCwhDuty) {
        Double dutyDistanceAmount = 0d;
        Double dutyCycleAmount = 0d;
        Double dailyRate = 0d;
        // Dry-run distance counts only when dryRunToBeInclude is true: trip 120 km plus dry run 30
        // km gives 150 km, otherwise 120 km.
        Double totalDistanceDriven = dryRunToBeInclude ? tripDistance + dryRunDistance : tripDistance;
        // Mismatched slab and rate list sizes, or zero or negative distance or hours, only log an
        // error and leave both amounts at 0; the daily bonus below is still evaluated.
        if (distanceList.size() != distanceRateList.size() || cwhDistanceList.size() != cwhDistanceRateList.size() || hoursList.size() != hoursRateList.size() || cwhHoursList.size() != cwhHoursRateList.size() || !(totalDistanceDriven > 0 && dutyHours > 0)) {
            log.error("Expression does not match with the expected expression");
        } else {
            // The three indicator checks are independent ifs; an indicator matching none of them
            // leaves both amounts at 0.
            if (indicator.equals(DutyHardshipCalculationIndicator.SCALAR.getValue())) {
                if (!doneCwhDuty) {
                    dutyDistanceAmount = calculateScalarAmount(distanceList, distanceRateList, totalDistanceDriven);
                    dutyCycleAmount = calculateScalarAmount(hoursList, hoursRateList, dutyHours);
                } else {
                    dutyDistanceAmount = calculateScalarAmount(cwhDistanceList, cwhDistanceRateList, totalDistanceDriven);
                    dutyCycleAmount = calculateScalarAmount(cwhHoursList, cwhHoursRateList, dutyHours);
                }
            }
            if (indicator.equals(DutyHardshipCalculationIndicator.FLAT.getValue())) {
                if (!doneCwhDuty) {
                    dutyDistanceAmount = calculateAmount(distanceList, distanceRateList, totalDistanceDriven);
                    dutyCycleAmount = calculateAmount(hoursList, hoursRateList, dutyHours);
                } else {
                    dutyDistanceAmount = calculateAmount(cwhDistanceList, cwhDistanceRateList, totalDistanceDriven);
                    dutyCycleAmount = calculateAmount(cwhHoursList, cwhHoursRateList, dutyHours);
                }
            }
            if (indicator.equals(DutyHardshipCalculationIndicator.WITHIN_SLABS.getValue())) {
                if (!doneCwhDuty) {
                    dutyDistanceAmount = calculateWithinSlabAmount(distanceList, distanceRateList, totalDistanceDriven);
                    dutyCycleAmount = calculateWithinSlabAmount(hoursList, hoursRateList, dutyHours);
                } else {
                    dutyDistanceAmount = calculateWithinSlabAmount(cwhDistanceList, cwhDistanceRateList, totalDistanceDriven);
                    dutyCycleAmount = calculateWithinSlabAmount(cwhHoursList, cwhHoursRateList, dutyHours);
                }
            }
        }

        // The daily bonus needs duty hours above minCwhDailyBonusRate, used here as an hours
        // threshold, and a CWH count at least the first entry of cwhCountList, which must
        // therefore be non-empty.
        if (isDailyBonus && dutyHours > minCwhDailyBonusRate && cwhCount >= cwhCountList.get(0)) {
            // Takes the first listed count not below cwhCount, falling back to the last entry when
            // cwhCount exceeds them all. With counts [2, 4, 6], rates [10, 20, 30], cwhCount 3, 12
            // duty hours and a threshold of 9, the match is 4, the rate is 20 and dailyRate is 20
            // × 3 = 60; cwhCount 8 falls back to 6 and rate 30.
            Integer firstMaxMatch = cwhCountList.stream().filter(count -> count >= cwhCount).findFirst().orElse(cwhCountList.get(cwhCountList.size() - 1));
            Double rate = cwhCountRateList.get(cwhCountList.indexOf(firstMaxMatch));
            dailyRate = rate * (dutyHours - minCwhDailyBonusRate);
        }

        Double amount = maxSlabAmount(dutyDistanceAmount, dutyCycleAmount);
        return maxSlabAmount(amount, dailyRate);
    }

    @Override
    public Optional<Double> compute(List<PayoutReference> existingReferences) {
        List<PayoutReference> references = getPayoutReferences(existingReferences);
        Double amount = 0d;
        Double maxAmount = Double.MAX_VALUE;
        // Anything other than exactly one reference skips computation, leaving amount at 0 and
        // maxAmount at Double.MAX_VALUE.
        if (!CollectionUtils.isEmpty(references) && references.size() == 1) {
            IncentiveDutyHardshipDto referenceData = (IncentiveDutyHardshipDto) references.get(0).getReferenceData();
            // A missing MTRF flag counts as false; only a true flag suppresses the amount.
            Boolean doneMtrfDuty = nonNull(referenceData.getDoneMtrfDuty()) ? referenceData.getDoneMtrfDuty() : false;
            maxAmount = referenceData.getMaxValue() != null ? referenceData.getMaxValue().doubleValue() : Double.MAX_VALUE;
            if (nonNull(referenceData.getActualReportTimestamp()) && null != referenceData.getTripDistanceInKm() && null != referenceData.getDryRunDistanceInKm() && null != referenceData.getDutyHrsInMillis() && null != referenceData.getExpression() && !doneMtrfDuty) {
                // Duty time arrives in milliseconds and is divided by 3,600,000 as a double, so
                // 27,000,000 ms becomes 7.5 hours; getDoneCwhDuty is passed as-is and is unboxed
                // inside distanceSlab.
                amount = calculateAmount(referenceData.getExpression(),
                        referenceData.getTripDistanceInKm(),
                        referenceData.getDryRunDistanceInKm(),
                        referenceData.getDutyHrsInMillis() / (60 * 60 * 1000d),
                        referenceData.getCwhCount(), referenceData.getDoneCwhDuty());
            }
        }
        // Capping runs before rounding, and both run even when no amount was computed.
        amount = capAmount(amount, maxAmount);
        amount = roundOffToNearestTen(amount);
        return filterAmount(amount);
    }

    private Double calculateAmount(String expression, Double tripDistanceInKm, Double dryRunDistanceInKm, Double dutyHours, Long cwhCount, Boolean doneCwhDuty) {
        Double amount = 0d;
        try {
            ExpressionParser parser = new SpelExpressionParser();
            StandardEvaluationContext context = new StandardEvaluationContext();
            context.setVariable("tripDistance", tripDistanceInKm);
            context.setVariable("dryRunDistance", dryRunDistanceInKm);
            context.setVariable("dutyHours", dutyHours);
            context.setVariable("cwhCount", cwhCount);
            context.setVariable("doneCwhDuty", doneCwhDuty);
            // The parameter class list must match distanceSlab's signature exactly; a mismatch
            // throws NoSuchMethodException, which is logged and yields 0. Errors raised while
            // parsing or evaluating the expression are not caught here.
            context.registerFunction("distanceSlab", ArrearsDutyHardshipComputationService.class.getDeclaredMethod("distanceSlab",
                    List.class, List.class, List.class, List.class, List.class, List.class, List.class, List.class, List.class, List.class, Double.class,
                    Boolean.class, String.class, Double.class, Double.class, Double.class, Long.class, Boolean.class, Boolean.class));
            amount = parser.parseExpression(expression).getValue(context, Double.class);
        } catch (NoSuchMethodException ex) {
            log.error("calculateAmount exception", ex);
        }
        return amount;
    }

    // Override methods ->

    @Override
    CategoryDto getCategory() {
        return categoryDto;
    }
}
