/*
 * Computes the arrears total-distance payout by evaluating a Spring Expression Language string
 * carried in the single reference's data. compute checks the inputs and calls calculateAmount.
 * That method exposes the trip distance, dry-run distance, CWH flag and the static distanceSlab
 * method as expression variables, then evaluates the expression to a Double. distanceSlab is the
 * function such expressions can call: it picks the normal or CWH slab lists and one of three
 * calculation styles. The reference's max value becomes the cap handed to capAmount before
 * filterAmount.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveTotalDistanceDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.DutyHardshipCalculationIndicator;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.util.CollectionUtils;

public class ArrearsTotalDistanceComputationService extends ArrearsComponentComputationService {

    private static final Logger log = LoggerFactory.getLogger(ArrearsTotalDistanceComputationService.class);

    private static final CategoryDto categoryDto =
            new CategoryDto(ComponentCategory.ARREARS, ComponentName.TOTAL_DISTANCE_DRIVEN);

    /**
     * Public and static so the expression can call it through a registered variable. Its parameter
     * types must keep matching the getDeclaredMethod lookup in calculateAmount.
     */
    public static Double distanceSlab(List<Double> distanceList, List<Double> distanceRateList, List<Double> cwhDistanceList,
                                      List<Double> cwhDistanceRateList, String indicator,
                                      Double tripDistance, Double dryRunDistance,
                                      Boolean dryRunToBeInclude, Boolean doneCwhDuty) {
        Double dutyDistanceAmount = 0.0;
        // E.g. trip 120 km and dry run 30 km give 150 km when the dry run is included, otherwise
        // 120 km.
        Double totalDistanceDriven = dryRunToBeInclude ? tripDistance + dryRunDistance : tripDistance;

        // Only the normal distance and rate lists are compared here. On a size mismatch nothing is
        // computed, and 0.0 is returned after logging.
        if (distanceList.size() == distanceRateList.size()) {
            if (indicator.equals(DutyHardshipCalculationIndicator.SCALAR.getValue())) {
                // A CWH duty switches to the CWH distance and rate lists; the same switch repeats
                // for each calculation style.
                if (!doneCwhDuty) {
                    dutyDistanceAmount = calculateScalarAmount(distanceList, distanceRateList, totalDistanceDriven);
                }
                else{
                    dutyDistanceAmount = calculateScalarAmount(cwhDistanceList, cwhDistanceRateList,
                            totalDistanceDriven);
                }

            }
            if (indicator.equals(DutyHardshipCalculationIndicator.FLAT.getValue())) {
                if (!doneCwhDuty) {
                    dutyDistanceAmount = calculateAmount(distanceList, distanceRateList, totalDistanceDriven);
                }
                else{
                    dutyDistanceAmount = calculateAmount(cwhDistanceList, cwhDistanceRateList, totalDistanceDriven);
                }

            }
            // An indicator matching none of the three values leaves the amount at 0.0.
            if (indicator.equals(DutyHardshipCalculationIndicator.WITHIN_SLABS.getValue())) {
                if (!doneCwhDuty) {
                    dutyDistanceAmount = calculateWithinSlabAmount(distanceList, distanceRateList, totalDistanceDriven);
                }
                else{
                    dutyDistanceAmount = calculateWithinSlabAmount(cwhDistanceList, cwhDistanceRateList,
                            totalDistanceDriven);
                }

            }

        } else {
            log.error("Expression does not match with the expected expression");
        }
        return dutyDistanceAmount;
    }

    @Override
    public Optional<Double> compute(List<PayoutReference> existingReferences) {
        List<PayoutReference> references = getPayoutReferences(existingReferences);

        Double amount = 0.0;
        Double maxAmount = Double.MAX_VALUE;
        // Zero references or more than one give an amount of 0.0 with no cap.
        if (!CollectionUtils.isEmpty(references) && references.size() == 1) {
            IncentiveTotalDistanceDto referenceData = (IncentiveTotalDistanceDto) references.get(0).getReferenceData();
            Boolean doneMtrfDuty = referenceData.getDoneMtrfDuty() == null ? Boolean.FALSE : referenceData.getDoneMtrfDuty();
            Boolean doneCwhDuty = referenceData.getDoneCwhDuty() == null ? Boolean.FALSE : referenceData.getDoneCwhDuty();
            maxAmount = referenceData.getMaxValue() != null ? referenceData.getMaxValue().doubleValue() : Double.MAX_VALUE;
            // Both distances and the expression must be present, since they feed the expression
            // variables; a missing actual report timestamp also yields zero.
            if (referenceData.getActualReportTimestamp() != null && null != referenceData.getTripDistanceInKm() &&
                    null != referenceData.getDryRunDistanceInKm() && null != referenceData.getExpression() &&
                    !doneMtrfDuty) {
                amount = calculateAmount(referenceData.getExpression(), referenceData.getTripDistanceInKm(), referenceData
                        .getDryRunDistanceInKm(), doneCwhDuty);
            }
        }
        return filterAmount(capAmount(amount, maxAmount));
    }

    private Double calculateAmount(String expression, Double tripDistanceInKm, Double dryRunDistanceInKm,
                                   Boolean doneCwhDuty) {
        Double amount = 0.0;
        try {
            ExpressionParser parser = new SpelExpressionParser();
            // A read-only data-binding SimpleEvaluationContext restricts the stored expression to
            // a reduced SpEL feature set plus the variables set below.
            SimpleEvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().build();
            context.setVariable("tripDistance", tripDistanceInKm);
            context.setVariable("dryRunDistance", dryRunDistanceInKm);
            context.setVariable("doneCwhDuty",doneCwhDuty);
            // Registering the Method lets the expression call #distanceSlab(...). If the signature
            // changes, the lookup throws and the catch below leaves 0.0.
            context.setVariable("distanceSlab", ArrearsTotalDistanceComputationService.class
                    .getDeclaredMethod("distanceSlab", List.class, List.class, List.class, List.class,
                            String.class, Double.class, Double.class, Boolean.class, Boolean.class));
            amount = parser.parseExpression(expression).getValue(context, Double.class);
        } catch (Exception ex) {
            log.error("calculateAmount exception", ex);
        }
        return amount;
    }

    @Override
    public CategoryDto getCategory() {
        return categoryDto;
    }
}
