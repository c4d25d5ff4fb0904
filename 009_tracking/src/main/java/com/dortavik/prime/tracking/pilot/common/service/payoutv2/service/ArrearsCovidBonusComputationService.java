/*
 * Computes the arrears COVID bonus from a single CovidBonusDto reference by evaluating the SpEL
 * expression it carries. The result is capped at the reference's max value and passed through
 * filterAmount. The expression can read #doneCwhDuty and call the registered static amount
 * function.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CovidBonusDto;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.CollectionUtils;

public class ArrearsCovidBonusComputationService extends ArrearsComponentComputationService {
  private static final Logger log = LoggerFactory.getLogger(ArrearsCovidBonusComputationService.class);

  private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.ARREARS,
      ComponentName.COVID_BONUS);
  /**
   * Registered as the SpEL function #amount, so an expression such as #amount(100, 150,
   * #doneCwhDuty) yields 150 when the CWH duty was done, and 100 otherwise, including when the
   * flag is null.
   */
  public static Integer amount(Integer transitAmount, Integer cwhAmount, Boolean doneCwhDuty) {
    return Boolean.TRUE.equals(doneCwhDuty) ? cwhAmount : transitAmount;
  }

  @Override
  public CategoryDto getCategory() {
    return categoryDto;
  }

  @Override
  public Optional<Double> compute(List<PayoutReference> existingReferences) {
    List<PayoutReference> references = getPayoutReferences(existingReferences);
    Double amount = 0.0;
    Double maxAmount = Double.MAX_VALUE;
    // Zero or several references leave the amount at 0.0 with no cap.
    if (!CollectionUtils.isEmpty(references) && references.size() == 1) {
      final CovidBonusDto covidBonusDto = (CovidBonusDto) references.get(0).getReferenceData();
      final Boolean doneMtrfDuty = covidBonusDto.getDoneMtrfDuty() == null ? Boolean.FALSE : covidBonusDto.getDoneMtrfDuty();
      maxAmount = covidBonusDto.getMaxValue() != null ? covidBonusDto.getMaxValue().doubleValue(): Double.MAX_VALUE;
      // Pays only for a reported duty that has an expression, meets the distance or duty-hour
      // threshold, and has no MTRF duty; a null MTRF flag counts as not done.
      if (covidBonusDto.getActualReportTimestamp() != null &&
          covidBonusDto.getExpression() != null &&
          isDutyEligibleForIncentiveToBePaid(covidBonusDto.getTotalDistanceInKm(),
              covidBonusDto.getMinDistance(),
              covidBonusDto.getDutyCycleMillis(),
              covidBonusDto.getMinDutyCycle()) &&
          !doneMtrfDuty) {
        amount = calculateAmount(covidBonusDto.getExpression(), covidBonusDto.getDoneCwhDuty());
      }
    }
    return filterAmount(capAmount(amount, maxAmount));
  }

  private Double calculateAmount(String expression, Boolean doneCwhDuty) {
    Double amount = 0.0;
    try {
      final ExpressionParser parser = new SpelExpressionParser();
      StandardEvaluationContext context = new StandardEvaluationContext();
      context.setVariable("doneCwhDuty", doneCwhDuty);
      context.registerFunction("amount", ArrearsCovidBonusComputationService.class
          .getDeclaredMethod("amount", Integer.class, Integer.class, Boolean.class));
      // The expression must evaluate to an Integer. A parse error, a failed method lookup, or a
      // null result (which fails the unboxing cast) is logged and leaves 0.0.
      amount = (double) parser.parseExpression(expression).getValue(context, Integer.class);
    } catch (Exception ex) {
      log.error("calculateAmount exception", ex);
    }
    return amount;
  }
}
