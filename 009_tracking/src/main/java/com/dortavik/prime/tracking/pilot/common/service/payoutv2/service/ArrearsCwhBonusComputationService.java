/*
 * Computes the arrears CWH bonus from a single IncentiveClientWareHouseDto reference. A SpEL
 * expression stored on the reference calls the static amount function with hub rate lists and the
 * duty's set of (detention type, node id) pairs. The result is capped at the reference's max value
 * and passed through filterAmount. Eligibility uses the same report, distance-or-hours and MTRF
 * checks as the COVID bonus.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveClientWareHouseDto;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.CollectionUtils;

public class ArrearsCwhBonusComputationService extends ArrearsComponentComputationService {
  private static final Logger log = LoggerFactory.getLogger(ArrearsCwhBonusComputationService.class);

  private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.ARREARS, ComponentName.CWH_BONUS);

  /**
   * Loading and unloading share one rate; only these two types and TOUCHING add anything to the
   * bonus.
   */
  private static final List<DetentionType> loadingUnloadingDetention = Arrays.asList(DetentionType.LOADING, DetentionType.UNLOADING);

  /**
   * hubIds, loadingUnloadingHubAmount and touchingHubAmount are parallel lists of per-hub rates,
   * and the two scalar amounts are defaults for nodes without a hub rate. An empty pair set, a
   * null default, or lists of different lengths log an error and return 0.0.
   */
  public static Double amount(List<Long> hubIds, List<Double> loadingUnloadingHubAmount, List<Double> touchingHubAmount,
      Double loadingUnloadingAmount, Double touchingAmount, Set<Pair<DetentionType, Long>> detentionToNodeIdPair) {
    Double amount = 0.0;
    if (CollectionUtils.isEmpty(detentionToNodeIdPair) ||
        null == loadingUnloadingAmount || null == touchingAmount ||
        hubIds.size() != loadingUnloadingHubAmount.size() || hubIds.size() != touchingHubAmount.size()) {
      //expression or hub amount id's mismatch
      log.error("Error occured while computing CwhBonus verify CWH_BONUS expression");
      return amount;
    }
    if (!CollectionUtils.isEmpty(hubIds)) {
      // hub amount exist
      for (Pair<DetentionType, Long> x : detentionToNodeIdPair) {
        // Example: hubIds [7], hub rates [50.0] and [20.0], defaults 30.0 and 10.0, and pairs
        // {(LOADING,7),(TOUCHING,9)} give 50.0 from the hub list plus the 10.0 default, so 60.0.
        if (hubIds.contains(x.getValue())) {
          // hubId exist in hub amount map
          final DetentionType detentionType = x.getKey();
          if (loadingUnloadingDetention.contains(detentionType)) {
            amount += loadingUnloadingHubAmount.get(hubIds.indexOf(x.getValue()));
          } else if (DetentionType.TOUCHING.equals(detentionType)) {
            amount += touchingHubAmount.get(hubIds.indexOf(x.getValue()));
          }
        } else {
          //hub id does not exist
          final DetentionType detentionType = x.getKey();
          if (DetentionType.TOUCHING.equals(detentionType)) {
            amount +=  touchingAmount;
          } else if (loadingUnloadingDetention.contains(detentionType)) {
            amount +=  loadingUnloadingAmount;
          }
        }
      }
      return amount;
    } else {
      //hub amount does not exist
      final Integer touchingCwhCount = Math.toIntExact(detentionToNodeIdPair.stream()
          .filter(x -> x.getKey().equals(DetentionType.TOUCHING)).count());
      final Integer loadingUnloadingCwhCount = Math.toIntExact(detentionToNodeIdPair.stream()
          .filter(x -> loadingUnloadingDetention.contains(x.getKey())).count());
      return loadingUnloadingAmount * loadingUnloadingCwhCount
          + (touchingAmount * touchingCwhCount);
    }
  }

  @Override
  public Optional<Double> compute(List<PayoutReference> existingReferences) {
    List<PayoutReference> references = getPayoutReferences(existingReferences);
    Double amount = 0.0;
    Double maxAmount = Double.MAX_VALUE;
    // Only exactly one reference is priced; otherwise the result is 0.0 with no cap.
    if (!CollectionUtils.isEmpty(references) && references.size() == 1) {
      final IncentiveClientWareHouseDto referenceData = (IncentiveClientWareHouseDto) references.get(0).getReferenceData();
      final Boolean doneMtrfDuty = referenceData.getDoneMtrfDuty() == null ? Boolean.FALSE : referenceData.getDoneMtrfDuty();
      maxAmount = referenceData.getMaxValue() != null ? referenceData.getMaxValue().doubleValue(): Double.MAX_VALUE;
      if (referenceData.getActualReportTimestamp() != null &&
          referenceData.getExpression() != null &&
          isDutyEligibleForIncentiveToBePaid(referenceData.getTotalDistanceInKm(),
              referenceData.getMinDistance(),
              referenceData.getDutyCycleMillis(),
              referenceData.getMinDutyCycle()) &&
          !doneMtrfDuty) {
          amount = calculateAmount(referenceData.getExpression(), referenceData.getDetentionToNodeIdPair());
      }
    }
    return filterAmount(capAmount(amount, maxAmount));
  }

  /**
   * Exposes the pair set as #detentionToNodeIdPair and the six-argument amount method as #amount;
   * the expression itself must supply the hub lists and default amounts.
   */
  private Double calculateAmount(String expression, Set<Pair<DetentionType, Long>> detentionToNodeIdPair) {
    Double amount = 0.0;
    final ExpressionParser parser = new SpelExpressionParser();
    StandardEvaluationContext context = new StandardEvaluationContext();
    context.setVariable("detentionToNodeIdPair", detentionToNodeIdPair);
    try {
      // The parameter types here must match amount exactly; if they don't, getDeclaredMethod
      // throws, the error is logged, and the bonus is 0.0.
      context.registerFunction("amount",
              ArrearsCwhBonusComputationService.class.getDeclaredMethod("amount",
                  List.class, List.class, List.class, Double.class, Double.class, Set.class));
      amount = parser.parseExpression(expression).getValue(context, Double.class);
    } catch (Exception ex) {
      log.error("calculateAmount exception", ex);
    }
    return amount;
  }

  @Override
  CategoryDto getCategory() {
    return categoryDto;
  }
}
