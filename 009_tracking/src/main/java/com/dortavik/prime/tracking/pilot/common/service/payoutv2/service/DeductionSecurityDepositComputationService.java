/*
 * Computes the security deposit deduction by evaluating a SpEL expression stored in each
 * SECURITY_DEPOSIT reference. getAmountFromReference loads the reference's transaction through the
 * static transactionService to get its total amount. calculateAmount then evaluates the expression
 * with that amount and the wallet balance as variables, with the static securityDeduction method
 * callable as a function. The outcome goes to the parent's capAmount with the reference's maximum.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.DeductionSecurityDepositDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class DeductionSecurityDepositComputationService extends DeductionComponentComputationService  {

  private static final Logger log = LoggerFactory.getLogger(DeductionSecurityDepositComputationService.class);

  /**
   * Static and reassigned by every constructor call, so all instances use the service passed most
   * recently.
   */
  private static PayoutTransactionService transactionService;

  private static final CategoryDto categoryDto = new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.SECURITY_DEPOSIT);

  DeductionSecurityDepositComputationService(PayoutTransactionService transactionService){
    DeductionSecurityDepositComputationService.transactionService = transactionService;
  }

  // Invoked from SpEL expressions as #securityDeduction(...)
  private static Double securityDeduction(List<Double> dutyPayoutList, List<Double> securityDeductionList, Integer maxCap,
                                   Double dutyIncentiveAmount, Double securityWalletBalance) {
    Double amount = 0D;
    if (!CollectionUtils.isEmpty(dutyPayoutList)
        && !CollectionUtils.isEmpty(securityDeductionList)
        && dutyPayoutList.size() == securityDeductionList.size()
        && securityWalletBalance < maxCap) {
      // The guard above already requires the balance to be below maxCap, so this is the remaining
      // room: maxCap 2000 and a balance of 1500 give 500.
      Double maxAmountToDeduct = securityWalletBalance < maxCap
              ? maxCap - securityWalletBalance
              : 0D;
      // With two or more entries, the first is a fixed minimum. A single entry is a percentage of
      // the incentive, so 10 with an incentive of 500 gives 50.
      Double minDeduction = securityDeductionList.size() > 1
              ? securityDeductionList.get(0)
              : dutyIncentiveAmount * securityDeductionList.get(0) / 100;
      if (maxAmountToDeduct > 0 && dutyIncentiveAmount > minDeduction) {
        amount = calculateAmount(dutyPayoutList, securityDeductionList, dutyIncentiveAmount,
            maxAmountToDeduct);
      }
    }
    return amount;
  }

  @Override
  public Double getAmountFromReference(PayoutReference reference) {
    Double amount = 0D;
    Double maxAmount = Double.MAX_VALUE;
    if(reference.getReferenceType().equals(ReferenceType.SECURITY_DEPOSIT)){
      DeductionSecurityDepositDto referenceData = (DeductionSecurityDepositDto) reference.getReferenceData();
      maxAmount =  referenceData.getMaxValue() != null ? referenceData.getMaxValue() : Double.MAX_VALUE;
      // A missing balance becomes Double.MAX_VALUE, which fails the balance-below-cap check, so
      // securityDeduction returns 0 when the expression passes it this value.
      Double securityWalletBalance = referenceData.getSecurityWalletBalance()!=null?referenceData.getSecurityWalletBalance() : Double.MAX_VALUE;

      if(referenceData.getExpression() != null &&
          referenceData.getActualReportTimestamp() != null) {
        // Throws NoSuchElementException when no transaction exists for the reference's transaction
        // id.
        PilotPayoutTransaction transaction = transactionService.getById(reference.getTransactionId()).get();
        Double dutyIncentive = transaction.getTotalAmount();
        log.info("dutyIncentive amount is {}",dutyIncentive);
        amount = calculateAmount(referenceData.getExpression(), dutyIncentive,securityWalletBalance);
      }
    }
    return capAmount(maxAmount,amount);
  }

  private Double calculateAmount(String expression, Double incentiveAmount,
                                 Double securityWalletBalance) {
    Double amount = 0D;
    try {
      ExpressionParser parser = new SpelExpressionParser();
      // A read-only data-binding context: the expression can use the variables and function set
      // below, but not type references, constructors or bean references.
      SimpleEvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().build();
      context.setVariable("incentiveAmount", incentiveAmount);
      context.setVariable("securityWalletBalance", securityWalletBalance);
      // SpEL treats a variable holding a Method as a callable function. getDeclaredMethod reaches
      // the private static method, and the listed parameter types must match its signature exactly
      // or NoSuchMethodException is thrown.
      context.setVariable("securityDeduction",
          DeductionSecurityDepositComputationService.class
          .getDeclaredMethod("securityDeduction", List.class, List.class, Integer.class,  Double.class, Double.class));
      amount = parser.parseExpression(expression)
          .getValue(context, Double.class);
    } catch (NoSuchMethodException ex) {
      // Only the method lookup failure is caught, leaving amount at 0; parse and evaluation errors
      // from SpEL propagate to the caller.
      log.error("calculateAmount exception in security deposit computation service", ex);
    }
    return amount;
  }

  @Override
  CategoryDto getCategory() {
    return categoryDto;
  }
}
