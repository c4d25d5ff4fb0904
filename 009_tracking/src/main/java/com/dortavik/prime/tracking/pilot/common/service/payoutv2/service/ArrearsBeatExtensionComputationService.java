/*
 * Computes the arrears beat-extension payout for one duty by evaluating a SpEL expression stored
 * on the duty's IncentiveBeatExtensionDto. compute picks the lone reference and checks four
 * things: the report timestamp, that an expression is present, the inherited distance and
 * duty-cycle eligibility, and the doneMtrfDuty flag. It then hands the expression and the bucket
 * counts to calculateAmount. That method exposes the counts as the #beatBucketMap variable and
 * registers the static amount method as the #amount function, so the expression supplies the
 * per-trip rates.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.BeatExtensionCategorization;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveBeatExtensionDto;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.CollectionUtils;

public class ArrearsBeatExtensionComputationService extends ArrearsComponentComputationService {

  private static final Logger log = LoggerFactory
      .getLogger(ArrearsBeatExtensionComputationService.class);

  private static final CategoryDto categoryDto =
      new CategoryDto(ComponentCategory.ARREARS, ComponentName.BEAT_EXTENSION);

  /**
   * Multiplies each bucket count by the rate for its category and sums the products. The parameter
   * order is dry run without vehicle, dry run with vehicle, CWH trip, mirror PS, transit. For
   * example, {CWH_TRIP=2, TRANSIT_TRIP=3} with cwhTrip 50 and transitTrip 20 gives 2*50 + 3*20 =
   * 160. Keys outside these five add nothing. A null count, or a null rate for a key present in
   * the map, throws NullPointerException on unboxing.
   */
  public static Double amount(Double dryRunWithoutVehicle, Double dryRunWithVehicle, Double cwhTrip,
      Double mirrorPitStopTrip, Double transitTrip,
      Map<BeatExtensionCategorization, Long> beatBucketMap) {

    Double amount = 0.0;
    for (Map.Entry<BeatExtensionCategorization, Long> entry : beatBucketMap.entrySet()) {

      if (entry.getKey().equals(BeatExtensionCategorization.CWH_TRIP)) {
        amount += entry.getValue() * cwhTrip;
      }

      if (entry.getKey().equals(BeatExtensionCategorization.DRY_RUNS_WITH_VEHICLE)) {
        amount += entry.getValue() * dryRunWithVehicle;
      }

      if (entry.getKey().equals(BeatExtensionCategorization.DRY_RUNS_WITHOUT_VEHICLE)) {
        amount += entry.getValue() * dryRunWithoutVehicle;
      }

      if (entry.getKey().equals(BeatExtensionCategorization.MIRROR_PS)) {
        amount += entry.getValue() * mirrorPitStopTrip;
      }

      if (entry.getKey().equals(BeatExtensionCategorization.TRANSIT_TRIP)) {
        amount += entry.getValue() * transitTrip;
      }
    }
    return amount;
  }

  @Override
  public CategoryDto getCategory() {
    return categoryDto;
  }

  @Override
  public Optional<Double> compute(
      List<PayoutReference> existingReferences) {

    List<PayoutReference> references = getPayoutReferences(existingReferences);
    Double amount = 0.0;
    Double maxAmount = Double.MAX_VALUE;
    if (!CollectionUtils.isEmpty(references) && references.size() == 1) {
      IncentiveBeatExtensionDto referenceData = (IncentiveBeatExtensionDto) references.get(0)
          .getReferenceData();
      maxAmount = referenceData.getMaxValue() != null ? referenceData.getMaxValue().doubleValue()
          : Double.MAX_VALUE;
      // A null flag counts as false, so only an explicit true blocks payment.
      Boolean doneMtrfDuty =
          referenceData.getDoneMtrfDuty() == null ? false : referenceData.getDoneMtrfDuty();

      if (referenceData.getActualReportTimestamp() != null &&
          referenceData.getExpression() != null &&
          isDutyEligibleForIncentiveToBePaid(referenceData.getTotalDistanceInKm(),
              referenceData.getMinDistance(), referenceData.getDutyCycleMillis(),
              referenceData.getMinDutyCycle()) && !doneMtrfDuty) {
        amount = calculateAmount(referenceData.getExpression(),
            referenceData.getBeatExtensionBucket());
      }
    }
    return filterAmount(capAmount(amount, maxAmount));
  }

  private Double calculateAmount(String expression,
      Map<BeatExtensionCategorization, Long> beatExtensionCategorizationMap) {

    Double amount = 0.0;
    try {
      ExpressionParser parser = new SpelExpressionParser();
      StandardEvaluationContext context = new StandardEvaluationContext();
      // The names beatBucketMap and amount must match those used inside the stored expression, or
      // evaluation cannot resolve them.
      context.setVariable("beatBucketMap", beatExtensionCategorizationMap);
      // The parameter types listed must match amount exactly. If its signature changes,
      // getDeclaredMethod throws NoSuchMethodException, which is logged and leaves the amount at
      // 0.0.
      context.registerFunction("amount",
          ArrearsBeatExtensionComputationService.class
              .getDeclaredMethod("amount", Double.class, Double.class, Double.class, Double.class,
                  Double.class, Map.class));
      // Only NoSuchMethodException is caught, so SpEL parse or evaluation errors propagate to the
      // caller; a null expression result is returned as is.
      amount = parser.parseExpression(expression).getValue(context, Double.class);

    } catch (NoSuchMethodException ex) {
      log.error("calculateAmount exception", ex);
    }
    return amount;
  }

}
