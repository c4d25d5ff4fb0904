/*
 * Declares the cashless expense contract around pilot duties and activities: round-trip expense
 * and required-amount lookups, trip-level expense breakdowns, expense form reasons, submitting or
 * editing an expense, expense log statements and details, wallet statements, and three
 * publishEvent entry points for duty-accept, activity-start and duty-end events. Several lookups
 * come in single and batch forms, taking one id or a list of ids. Methods declaring PrimeException
 * pass it to their callers, and most user-facing reads take an extra String lc alongside their
 * request.
 */
package com.dortavik.prime.tracking.pilot.common.service.cashless;

import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.AppWalletStatementResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.CashlessTripContext;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.DutyExpenseSummaryDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.ExpenseLogDetailRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.ExpensePreviewDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.ExpenseStatementDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.FixedExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.SubmitOrEditExpenseDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.TripExpenseBreakageDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseDetailRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseFormDetail;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseLogRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.ExpenseLogResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.ActivityStartCashlessEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.DutyAcceptCashlessEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.DutyEndCashlessEvent;
import com.dortavik.prime.tracking.pilot.common.dto.events.cashless.RoundTripAmountRequestDto;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppInputDto;

import java.util.List;
import java.util.Map;

public interface ExpenseManagementService {

  /**
   * Builds the duty's DutyExpenseSummaryDto from a duty id; getDutyExpenseSummaryDto takes an
   * already loaded PilotDuty instead.
   */
  DutyExpenseSummaryDto getRoundTripExpense(Long dutyId) throws PrimeException;

  String getRouteDisplayName(List<PilotActivity> pilotActivityList);

  Double getRoundTripRequiredAmount(Long dutyId);

  TripExpenseBreakageDto getTripLevelExpenseBreakageAux(Long dutyId, Long activityId, String lc);

  List<ExpenseFormDetail> getExpenseReasonDetail(ExpenseDetailRequestDto requestDto, String lc) throws PrimeException;

  SubmitOrEditExpenseDto submitOrUpdateExpenseDtoAux(SubmitOrEditExpenseDto requestDto) throws PrimeException;

  /**
   * One of three publishEvent overloads; Java chooses among them at compile time by the declared
   * type of the event argument.
   */
  void publishEvent(DutyAcceptCashlessEvent dutyAcceptCashlessEvent);

  /**
   * Looks up by duty id alone, while getRoundTripAmountRequestDto takes an activity list the
   * caller has already loaded plus the duty id.
   */
  RoundTripAmountRequestDto getRoundTripAmountRequestDtoByDutyId(Long dutyId);

  ExpenseLogResponseDto getExpenseLogStatement(ExpenseLogRequestDto requestDto, String lc) throws PrimeException;

  /**
   * Batch form: one call for a list of ids, with results keyed by Long;
   * getCashlessExpenseActivityContext is the activity-id counterpart.
   */
  Map<Long, CashlessTripContext> getCashlessExpenseTripContext(List<Long> dutyIdList);

  RoundTripAmountRequestDto getRoundTripAmountRequestDto(List<PilotActivity> pilotActivityList, Long dutyId);

  ExpensePreviewDto getExpensePreview(Long activityId, String lc) throws PrimeException;

  ExpenseStatementDetailDto getExpenseLogDetailById(ExpenseLogDetailRequestDto requestDto, String lc) throws PrimeException;

  DutyExpenseSummaryDto getDutyExpenseSummaryDto(PilotDuty pilotDuty);

  void publishEvent(ActivityStartCashlessEvent activityStartCashlessEvent);

  Map<Long, CashlessTripContext> getCashlessExpenseActivityContext(List<Long> activityIdList);

  /**
   * Returns a boxed Boolean, so unboxing it directly throws NullPointerException if an
   * implementation returns null.
   */
  Boolean checkForLoadingAndUnloadingCharge(Long activityId, Long fieldExecutiveId,
      ClientWarehouseType clientWarehouseType);

  void publishEvent(DutyEndCashlessEvent dutyEndCashlessEvent);

  FixedExpenseDto getFixedExpenseForDisplay(Long dutyId);

  /**
   * Duty-scoped wallet statement taking a pilot id and a Double duration, next to the general
   * getWalletStatement that takes only the app input and request id.
   */
  AppWalletStatementResponseDto getWalletStatementForDuty(Long pilotId, PilotAppInputDto appInputDto, Double duration, String requestId);

  AppWalletStatementResponseDto getWalletStatement(PilotAppInputDto pilotAppInputDto, String requestId);
}
