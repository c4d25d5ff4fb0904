/*
 * Checks incoming cashless expense, round-trip and expense-log objects, and a completed pilot
 * duty, before they are used. Each method wraps its argument in Validator.of, chains predicates
 * paired with a message for each check, and returns the result of get(); validateRequest returns
 * nothing. In every chain the object's own null check is listed first, ahead of the predicates
 * that call its getters.
 */
package com.dortavik.prime.tracking.pilot.common.service.cashless;

import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.SubmitOrEditExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseDetailRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseLogRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseLogResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.RoundTripAmountRequestDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.util.Validator;

import java.util.function.Function;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CashlessValidatorService {

  /**
   * Needs dutyId, tripId, expenseType and expenseTypeId; the type and its id are checked
   * separately, so a request carrying only one of them fails the other check.
   */
  public ExpenseDetailRequestDto validateReasonDetailDto(ExpenseDetailRequestDto e) {
    return Validator.of(e, true)
        .validate(x -> x != null, "Expense detail request cannot be null")
        .validate(x -> x.getDutyId() != null, "Duty id cannot be null")
        .validate(x -> x.getTripId() != null, "trip id cannot be null")
        .validate(x -> x.getExpenseType() != null, "Expense type cannot be null")
        .validate(x -> x.getExpenseTypeId() != null, "Expense type Id cannot be null")
        .get();
  }

  /**
   * Only the vehicle number is required; the request's other fields are not checked here.
   */
  public RoundTripAmountRequestDto validateRoundTripAmountRequestDto(RoundTripAmountRequestDto e) {
    return Validator.of(e, true)
        .validate(x -> x != null,
            "RoundTripAmountRequestDto cannot be null")
        .validate(x -> x.getVehicleNumber() != null, "vehicle number cannot be null")
        .get();
  }

  /**
   * Page number and result size must both be present, but their values are not range checked, so
   * zero or negative numbers pass these checks.
   */
  public ExpenseLogRequestDto validateExpenseLogRequest(ExpenseLogRequestDto e) {
    return Validator.of(e, true)
        .validate(x -> x != null,
            "ExpenseLogRequestDto cannot be null")
        .validate(x -> x.getExpenseLogStatementType() != null,
            "ExpenseLogStatementType cannot be null")
        .validate(x -> x.getPageNumber() != null, "page number number cannot be null")
        .validate(x -> x.getResultSize() != null, "number of result set cannot be null")
        .get();
  }

  /**
   * Applies to a response, not a request: an empty expense log list fails its check just as a null
   * list does.
   */
  public ExpenseLogResponseDto validateExpenseLogResponse(ExpenseLogResponseDto e) {
    return Validator.of(e, true)
        .validate(x -> x != null,
            "ExpenseLogRequestDto cannot be null")
        .validate(x -> x.getWalletBalance() != null, "Wallet balance cannot be null")
        .validate(x -> !CollectionUtils.isEmpty(x.getExpenseLogList()),
            "Expense card list getting null or empty")
        .get();
  }

  /**
   * Requires dutyId, tripId, expenseTypeId, pilotId and amount; unlike validateReasonDetailDto, it
   * does not check expenseType itself.
   */
  public SubmitOrEditExpenseDto validateSubmitOrEditExpenseDto(SubmitOrEditExpenseDto e) {
    return Validator.of(e, true)
        .validate(x -> x != null, "SubmitOrEditExpenseDto cannot be null")
        .validate(x -> x.getDutyId() != null, "duty Id cannot be null")
        .validate(x -> x.getTripId() != null, "trip Id cannot be null")
        .validate(x -> x.getExpenseTypeId() != null, "expenseType Id cannot be null")
        .validate(x -> x.getPilotId() != null, "pilot Id cannot be null")
        .validate(x -> x.getAmount() != null, "amount cannot be null")
        .get();
  }

  /**
   * Uses the three-argument form of validate, where the first function picks the value the
   * predicate sees: identity for the duty state check and getActualCompletionTimestamp for the
   * timestamp check. The validated duty is not returned.
   */
  public void validateRequest(PilotDuty duty) {
    Validator.of(duty, Boolean.TRUE).validate(d -> d != null, "Duty object is null!!")
        .validate(Function.identity(), d -> PilotDutyState.COMPLETED.equals(d.getDutyState()),
            "Duty is not in completed state!")
        .validate(PilotDuty::getActualCompletionTimestamp,
            completionTimestamp -> null != completionTimestamp,
            "Actual completion timestamp is null!");
  }
}
