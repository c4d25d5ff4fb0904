/*
 * Deduction calculator for late reporting. For each late-reporting reference it counts the whole
 * minutes by which the actual report came after the expected one. It then evaluates the
 * reference's SpEL expression with that value and caps the result at the reference's max value.
 * The static amount method is registered as a SpEL function, so an expression can apply a flat
 * penalty once a minute threshold is passed.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.DeductionLateReportingDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class DeductionLateReportingComputationService extends DeductionComponentComputationService {
  private static final Logger log = LoggerFactory.getLogger(DeductionLateReportingComputationService.class);

  private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.LATE_REPORTING_PENALTY);

  /**
   * Returns penaltyAmount only when the delay strictly exceeds penaltyTime: with penaltyTime 15, a
   * 15-minute delay gives 0 and a 16-minute delay gives the penalty.
   */
  public static Double amount(Double penaltyAmount, Integer penaltyTime, Integer lateReportingTime) {
    Double amount = 0d;
    if (lateReportingTime > penaltyTime) {
      amount = penaltyAmount;
    }
    return amount;
  }

  @Override
  public Double getAmountFromReference(PayoutReference reference) {
    Double referenceAmount = 0d;
    // Without a max value, Double.MAX_VALUE leaves the amount effectively uncapped.
    Double maxAmount = Double.MAX_VALUE;
    if (reference.getReferenceType().equals(ReferenceType.LATE_REPORTING)) {
      DeductionLateReportingDto referenceData = (DeductionLateReportingDto) reference.getReferenceData();
      maxAmount = referenceData.getMaxValue() != null ? referenceData.getMaxValue() : Double.MAX_VALUE;
      // Amount shall not be calculated if either of values are not provided or in case actual report timestamp
      // is earlier than expected
      if (referenceData.getExpression() != null && referenceData.getActualReportTimestamp() != null &&
          referenceData.getExpectedReportTimestamp() != null &&
          referenceData.getActualReportTimestamp().isAfter(referenceData.getExpectedReportTimestamp())) {
        referenceAmount = calculateAmount(referenceData.getExpression(), referenceData.getExpectedReportTimestamp(),
            referenceData.getActualReportTimestamp());
      }
    }

    return capAmount(referenceAmount, maxAmount);
  }

  private Double calculateAmount(String expression, DateTime expectedReportTimestamp, DateTime actualReportTimestamp) {
    Double amount = 0d;
    // Integer division truncates to whole minutes, so 90 seconds counts as 1. toIntExact runs
    // outside the try, so an out-of-range difference throws to the caller.
    Integer lateReportingTime = Math.toIntExact((actualReportTimestamp.getMillis() - expectedReportTimestamp.getMillis()) / (1000 * 60));

    try {
      ExpressionParser parser = new SpelExpressionParser();
      StandardEvaluationContext context = new StandardEvaluationContext();
      // Expressions read the delay as #lateReportingTime and call the registered function as
      // #amount(penalty, threshold, #lateReportingTime).
      context.setVariable("lateReportingTime", lateReportingTime);
      context.registerFunction("amount", DeductionLateReportingComputationService.class.getDeclaredMethod("amount", Double.class, Integer.class, Integer.class));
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
