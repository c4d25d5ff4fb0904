/*
 * Computes the arrears on-time duty reporting incentive from the single filtered payout reference.
 * Payment requires the actual report to be no later than the expected time plus the reporting
 * window. The duty must also pass the inherited distance and duty-cycle eligibility check, and the
 * MTRF flag must be unset. The amount then comes either from a SpEL expression evaluated by
 * calculateAmount, which may call the static amount function, or from the base rate. It is capped
 * at the max value and passed to filterAmount.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveOnTimeReportDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PayoutConstant;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.CollectionUtils;

@Slf4j
public class ArrearsOnTimeDutyReportingComputationService
    extends ArrearsComponentComputationService {

  private static final CategoryDto categoryDto = new CategoryDto(
      ComponentCategory.ARREARS, ComponentName.ON_TIME_DUTY_REPORTING);

  @Override
  public Optional<Double> compute(List<PayoutReference> arrearsReferences) {
    List<PayoutReference> references = getPayoutReferences(arrearsReferences);
    Double amount = 0.0;
    double maxAmount = Double.MAX_VALUE;
    // Anything other than exactly one reference leaves the amount at 0.0 with no cap.
    if(!CollectionUtils.isEmpty(references) && references.size() == 1) {
      IncentiveOnTimeReportDto refDto = IncentiveOnTimeReportDto.class.cast(references.get(0).getReferenceData());
      Boolean doneMtrfDuty = refDto.getBaseDto().getDoneMtrfDuty() == null ? Boolean.FALSE : refDto.getBaseDto().getDoneMtrfDuty();
      maxAmount = refDto.getBaseDto().getMaxValue() != null
              ? refDto.getBaseDto().getMaxValue().doubleValue() : Double.MAX_VALUE;
      if (refDto.getActualReportTimestamp() != null
          && refDto.getExpectedReportTimestamp() != null
          && isIncentiveApplicable(refDto)
          && isDutyEligibleForIncentiveToBePaid(
              refDto.getBaseDto().getTotalDistanceInKm(),
              refDto.getBaseDto().getMinDistance(),
              refDto.getBaseDto().getDutyCycleMillis(),
              refDto.getBaseDto().getMinDutyCycle())
          && !doneMtrfDuty) {
        // The expression path is taken only when both the expression and the CWH flag are present.
        // Otherwise a non-null base rate is paid as it is, and with neither the amount stays 0.0.
        if(null != refDto.getExpression() && null != refDto.getDoneCwhDuty()){
          amount = calculateAmount(refDto.getExpression(), refDto.getDoneCwhDuty());
        }else if(refDto.getBaseDto().getBaseRate() != null){
          amount = refDto.getBaseDto().getBaseRate().doubleValue();
        }
      }
    }

    return filterAmount(capAmount(amount,maxAmount));
  }

  private boolean isIncentiveApplicable(IncentiveOnTimeReportDto incentiveOnTimeReportDto) {
    // Reporting exactly at the expected time plus the window still qualifies, because only a
    // strictly later timestamp makes isAfter true.
    return
        incentiveOnTimeReportDto.getActualReportTimestamp()
            .isAfter(
                incentiveOnTimeReportDto.getExpectedReportTimestamp()
                    .plus(PayoutConstant.ON_TIME_REPORTING_WINDOW_IN_MILLIS.longValue()))
            == false;
  }

  @Override
  public CategoryDto getCategory() {
    return categoryDto;
  }

  /**
   * Registered for SpEL as #amount(transit, cwh, #doneCwhDuty). A null or false flag picks the
   * transit amount, so #amount(300, 500, true) gives 500 and #amount(300, 500, null) gives 300.
   */
  public static Integer amount(Integer transitAmount, Integer cwhAmount, Boolean doneCwhDuty) {
    return Boolean.TRUE.equals(doneCwhDuty) ? cwhAmount : transitAmount;
  }

  private Double calculateAmount(String expression, Boolean doneCwhDuty) {
    double amount = 0;
    try {
      ExpressionParser parser = new SpelExpressionParser();
      StandardEvaluationContext context = new StandardEvaluationContext();
      context.setVariable("doneCwhDuty", doneCwhDuty);
      context.registerFunction("amount",ArrearsOnTimeDutyReportingComputationService.class.
              getDeclaredMethod("amount",
                      new Class[]{Integer.class, Integer.class, Boolean.class}));
      // The value is requested as Integer and then widened to double. Any exception from the
      // method lookup, parsing or evaluation, including a null result being unboxed, is logged and
      // leaves the return value at 0.
      amount = parser.parseExpression(expression).getValue(context, Integer.class);
    } catch (Exception ex) {
      log.error("calculateAmount exception", ex);
    }
    return amount;
  }
}
