/*
 * Computes payout metrics and penalty reports for fnf pilots, and moves amounts held back in their
 * monthly payouts into their current fnf payouts as arrears components. Metrics and reports group
 * duty rows by pilot id, then hand each pilot's rows to the data-processing services.
 * processPendingHoldTransactions converts pending holds first and previous-month holds second, and
 * both steps write through the same payout-id maps of fnf components and transactions.
 * convertPreviousPayoutTransaction2ToFnfComponent acts only for sub-period 3 and skips any fnf
 * payout that already carries a matching pending-hold component.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutCalculationConstants;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCalculationInputParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutComponentDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutMetricsDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.FnfPilotDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PenaltyReportV2Dto;
import com.dortavik.prime.tracking.pilot.common.enums.erp.PayoutType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDutyReport;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDataProcessingService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDataProcessingUtilService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDutyReportService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutPeriodService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.report.FnfPayoutService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring singleton whose only state is the injected services plus one fixed description format, so
 * calls share nothing between runs except what the services persist.
 */
@Service
public class FnfPayoutServiceImpl implements FnfPayoutService {

  private static final Logger log = LoggerFactory.getLogger(FnfPayoutServiceImpl.class);

  @Autowired
  DriverErpService driverErpService;

  @Autowired
  PilotPayoutDataProcessingUtilService pilotPayoutDataProcessingUtilService;

  @Autowired
  UserService userService;

  @Autowired
  PilotPayoutTransactionService pilotPayoutTransactionService;

  @Autowired
  PilotPayoutService pilotPayoutService;

  @Autowired
  PilotPayoutPeriodService pilotPayoutPeriodService;

  @Autowired
  PilotPayoutComponentService pilotPayoutComponentService;

  @Autowired
  PilotPayoutDutyReportService pilotPayoutDutyReportService;

  @Autowired
  PilotPayoutDataProcessingService dataProcessingService;

  /**
   * Format for pending-hold component descriptions; for example transaction type
   * MONTHLY_TRANSACTION_1, payout 42 and month 3 give "Transaction-type:MONTHLY_TRANSACTION_1,
   * Payout-id:42, Month:3". createPendingTransaction2ComponentForFnfPayout searches for this exact
   * text, so changing it changes which components count as duplicates.
   */
  String PENDING_HOLD_COMPONENT_DESCRIPTION = "Transaction-type:%s, Payout-id:%d, Month:%d";


  // calculates payout metrics for each fnf pilot, using duty data up to the pilot's last working date
  @Override
  public List<PilotPayoutMetricsDto> calculatePayoutMetrics(
          PilotPayoutCalculationInputParamsDto inputParams) {

    // Groups the current duty rows by pilot; only pilots with at least one current row get
    // metrics.
    Map<Long, List<PilotPayoutDutyReport>> reportMap = inputParams.getDutyData().stream()
        .collect(Collectors.groupingBy(PilotPayoutDutyReport::getPilotId, Collectors.toList()));

    // previous month data
    Map<Long, List<PilotPayoutDutyReport>> previousMonthReportMap = inputParams
        .getPreviousMonthDutyData().stream().collect(
            Collectors.groupingBy(PilotPayoutDutyReport::getPilotId, Collectors.toList()));

    List<PilotPayoutMetricsDto> metricsList = new ArrayList<>();

    // One metrics entry per pilot in the current grouping; the previous-month lookup returns null
    // for a pilot with no previous-month rows, and that null is passed on as is.
    reportMap.keySet().forEach(x -> {
      // The pilot's last working date bounds the per-pilot input params, so duties after it are
      // not used in the calculation.
      DateTime lastWorkingDate = pilotPayoutDutyReportService
          .getLastWorkingDateTimeForFnfPilot(reportMap.get(x), inputParams.getStartTime());
      // Rebuilds input params for this pilot alone, keeping the caller's start time, period id and
      // sub-period type.
      PilotPayoutCalculationInputParamsDto inputParamsDto = dataProcessingService
          .getInputParams(reportMap.get(x), previousMonthReportMap.get(x), inputParams.getStartTime(),
              lastWorkingDate, inputParams.getPilotPayoutPeriodId(), inputParams.getSubPeriodType());
      metricsList
          .add(pilotPayoutDataProcessingUtilService.calculatePayoutMetricsForPilot(x, inputParamsDto));
    });

    return metricsList;
  }

  // returns the penalty report of fnf pilots between startTime and endTime, with a last working day entry per pilot
  @Override
  public List<PenaltyReportV2Dto> getPenaltyReportForDuration(Long startTime, Long endTime,
      PilotPayoutTransactionType transactionType, List<Long> pilotIds) {

    // for monthly transaction 1, only fnf pilots after the phase-determining day of the end month are taken
    DateTime fnfStartTime = new DateTime(startTime);
    // For every transaction type except MONTHLY_TRANSACTION_1, the fnf window is the same as the
    // requested window.
    DateTime fnfEndTime = new DateTime(endTime);
    if (transactionType.equals(PilotPayoutTransactionType.MONTHLY_TRANSACTION_1)) {
      // With the phase factor N, an end time in March moves the fnf start to day N+1 of March at
      // 00:00 IST, and the requested start time is not used for fnf selection.
      fnfStartTime = new DateTime(new DateTime(endTime).getYear(),
          new DateTime(endTime).getMonthOfYear(),
          PilotPayoutCalculationConstants.PHASE_DETERMINING_FACTOR_FOR_FNF.intValue() + 1,
          0, 0, ChronosConstants.IST);
    }

    //1. get fnf pilots with their last working days
    List<FnfPilotDto> fnfPilotList = driverErpService
        .getFnfPilotsBetween(fnfStartTime.getMillis(), fnfEndTime.getMillis());

    //2. restrict to the requested pilots
    if (!CollectionUtils.isEmpty(pilotIds)) {
      // A set makes the membership check constant time; an empty or null pilotIds list skips this
      // filter and keeps all fnf pilots.
      Set<Long> pilotIdSet = new HashSet<>(pilotIds);
      fnfPilotList = fnfPilotList.stream().filter(x -> pilotIdSet.contains(x.getUserId()))
          .collect(Collectors.toList());
    }

    // Collectors.toMap throws IllegalStateException if the ERP returns the same user id twice.
    Map<Long, DateTime> fnfPilotMap = fnfPilotList
        .stream().collect(Collectors.toMap(FnfPilotDto::getUserId, FnfPilotDto::getLastWorkingDay));

    //3. get map of pilotId and duty report between start and end time
    List<PenaltyReportV2Dto> penaltyReportList = pilotPayoutDataProcessingUtilService
        .getPenaltyReportForDurationForPilot(startTime, endTime, new ArrayList<>(fnfPilotMap.keySet()));

    // Groups returned rows by pilot; pilots with no rows are absent here and handled in the loop
    // below.
    Map<Long, List<PenaltyReportV2Dto>> pilotToReportListMap = penaltyReportList.stream()
        .collect(Collectors.groupingBy(PenaltyReportV2Dto::getPilotId));

    // Includes inactive users, since fnf pilots may already be inactive; a missing user gives a
    // null user in the entry.
    Map<Long, User> userMap = userService.getUserMapIgnoreIsActive();

    // adding LastWorking day null duty for pilots with no duties in tracking(missing data case)
    fnfPilotMap.keySet().forEach(pilotId -> {

      // -1 stands for "no duty found" and becomes the start and end time of the last-working-day
      // entry.
      Long lastDutyTimestamp = -1l;
      // With no tracking rows at all, an empty list is put in so the pilot still gets a
      // last-working-day entry below.
      if (!pilotToReportListMap.containsKey(pilotId)) {
        PenaltyReportV2Dto lastWorkingDay = new PenaltyReportV2Dto(pilotId, userMap.get(pilotId),
            null, PilotPayoutDutyState.LAST_WORKING_DAY,
            lastDutyTimestamp,
            lastDutyTimestamp, null, null,
            null, null);

        lastWorkingDay.setModifiedStartTime(lastDutyTimestamp);
        lastWorkingDay.setModifiedEndTime(lastDutyTimestamp);

        pilotToReportListMap.put(pilotId, new ArrayList<>());
      }else {

        // Only DUTY rows count toward the last duty; rows in other states are ignored when finding
        // it.
        List<PenaltyReportV2Dto> sortedDuties = pilotToReportListMap.get(pilotId).stream()
                .filter(x -> x.getPilotState().equals(PilotPayoutDutyState.DUTY))
            .sorted(Comparator.comparing(PenaltyReportV2Dto::getModifiedEndTime))
            .collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(sortedDuties)) {
          // Sorted ascending by modified end time, so the last element is the latest; for duties
          // ending at 1000 and 2500 the timestamp is 2500.
          lastDutyTimestamp = sortedDuties.get(sortedDuties.size() - 1).getModifiedEndTime();
        }
      }

      // Builds the last-working-day entry with the same timestamp as both start and end, so it
      // marks a point in time rather than a span.
      PenaltyReportV2Dto lastWorkingDay = new PenaltyReportV2Dto(pilotId, userMap.get(pilotId),
          null, PilotPayoutDutyState.LAST_WORKING_DAY,
              lastDutyTimestamp,
              lastDutyTimestamp, null, null,
          null, null);

      lastWorkingDay.setModifiedStartTime(lastDutyTimestamp);
      lastWorkingDay.setModifiedEndTime(lastDutyTimestamp);

      // Appends the entry to the pilot's list held in the map, so it is included in the flattened
      // result.
      pilotPayoutDataProcessingUtilService
          .addNewDutyReport(pilotToReportListMap.get(pilotId), lastWorkingDay);
    });

    //filter the current pilots who's fnf is needed
    Map<Long, List<PenaltyReportV2Dto>> filteredPilots = filterPilots(pilotToReportListMap,
        fnfPilotMap);

    // Flattens all pilots' lists into one list; HashMap iteration gives no fixed order across
    // pilots.
    return filteredPilots.values().stream().flatMap(Collection::stream)
        .collect(Collectors.toList());
  }

  /**
   * Keeps only pilots present in the fnf map, dropping any pilot the penalty report service
   * returned outside the fnf list.
   */
  Map<Long, List<PenaltyReportV2Dto>> filterPilots(
      Map<Long, List<PenaltyReportV2Dto>> pilotToReportListMap,
      Map<Long, DateTime> fnfPilotDtoMap) {
    Map<Long, List<PenaltyReportV2Dto>> filteredDutyMap = new HashMap<>();
    List<Long> filteredPilotIds = pilotToReportListMap.keySet().stream()
        .filter(x -> fnfPilotDtoMap.containsKey(x)).collect(Collectors.toList());

    filteredPilotIds
        .forEach(x -> filteredDutyMap.put(x, pilotToReportListMap.get(x)));

    return filteredDutyMap;
  }

  // moves pending hold amounts of earlier monthly payouts into the current fnf payouts
  @Override
  public void processPendingHoldTransactions(PilotPayoutCalculationInputParamsDto inputParams) {
    // The pilots to process are taken from the duty rows, not from a separate list.
    Set<Long> fnfPilotIds = inputParams.getDutyData()
        .stream().map(PilotPayoutDutyReport::getPilotId).collect(Collectors.toSet());

    // Fnf payouts for these pilots in the current period only.
    List<PilotPayout> fnfPayouts = pilotPayoutService.getPayoutsByPilotIdsAndPayoutTypeAndPeriodId(
        new ArrayList<>(fnfPilotIds), PilotPayoutType.FNF_PAYOUT, inputParams.getPilotPayoutPeriodId());
    List<PilotPayoutTransaction> fnfTransactions = pilotPayoutTransactionService
        .getPayoutTransactionsByPayoutIdsAndTransactionType(
            fnfPayouts.stream().map(PilotPayout::getId).collect(Collectors.toList()),
            inputParams.getSubPeriodType().getTransactionType());

    Map<Long, List<PilotPayoutTransaction>> payoutIdToFnfTransactionsMap = fnfTransactions.stream()
        .collect(Collectors.groupingBy(PilotPayoutTransaction::getPilotPayoutId));

    // Payouts with no transaction of the current sub-period's type are dropped next, so only
    // payouts that have one are converted.
    List<Long> fnfPayoutIds = fnfTransactions.stream().map(PilotPayoutTransaction::getPilotPayoutId)
        .collect(Collectors.toList());
    // List.contains is a linear scan per payout; a payout id may appear several times, once per
    // transaction.
    fnfPayouts = fnfPayouts.stream().filter(x -> fnfPayoutIds.contains(x.getId()))
        .collect(Collectors.toList());
    // These component lists are passed to both conversion steps, so the second step sees the same
    // lists the first one worked with.
    Map<Long, List<PilotPayoutComponent>> payoutIdToComponentsMap = pilotPayoutComponentService
        .getPayoutIdToComponentsMap(fnfPayoutIds, new ArrayList<>());

    //3. Create pending and hold components in all fnf transactions
    convertPendingHoldPayoutsToFnfComponents(fnfPayouts, payoutIdToFnfTransactionsMap,
        payoutIdToComponentsMap, inputParams, Constants.SYSTEM_USER);

    // 3.1 add components for the previous month's hold transactions
    convertPreviousMonthHoldTransactionsToFnfComponents(fnfPayouts, payoutIdToFnfTransactionsMap,
        payoutIdToComponentsMap, inputParams, Constants.SYSTEM_USER);
  }

  /**
   * Moves each HOLD transaction of the previous period's monthly payouts into the pilot's fnf
   * payout, one component per transaction.
   */
  private void convertPreviousMonthHoldTransactionsToFnfComponents(List<PilotPayout> fnfPayouts,
      Map<Long, List<PilotPayoutTransaction>> payoutIdToFnfTransactionsMap,
      Map<Long, List<PilotPayoutComponent>> payoutIdToComponentsMap,
      PilotPayoutCalculationInputParamsDto inputParams, Long actionUserId) {

    // The previous period id comes from the sub-period type; the result's end month is written
    // into each description.
    PilotPayoutPeriod previousPeriod = pilotPayoutPeriodService
        .getById(inputParams.getSubPeriodType()
            .getPreviousPayoutPeriodId(inputParams.getPilotPayoutPeriodId()));

    Set<Long> pilotIds = inputParams.getDutyData()
        .stream().map(PilotPayoutDutyReport::getPilotId).collect(Collectors.toSet());
    // find pending components from previous month's holds
    List<PilotPayout> previousMonthPayouts = pilotPayoutService
        .getPayoutsByPilotIdsAndPayoutTypeAndPeriodId(new ArrayList<>(pilotIds), PilotPayoutType.MONTHLY_PAYOUT,
            previousPeriod.getId());

    // Looks up a hold transaction's monthly payout to find its pilot.
    Map<Long, PilotPayout> payoutIdToPayoutMap = previousMonthPayouts
        .stream().collect(Collectors.toMap(PilotPayout::getId, x -> x));

    // toMap throws if one pilot has two fnf payouts in the filtered list.
    Map<Long, PilotPayout> pilotIdToPayoutMap = fnfPayouts.stream()
        .collect(Collectors.toMap(PilotPayout::getPilotId, x -> x));

    // A null transaction type asks for HOLD transactions of every type on these payouts.
    List<PilotPayoutTransaction> previousMonthHoldTransactions = pilotPayoutTransactionService
        .getPayoutTransactionsByPayoutIdsAndTransactionTypeAndStatus(
            previousMonthPayouts.stream().map(PilotPayout::getId).collect(Collectors.toList()),
            null, PilotPayoutStatus.HOLD);

    if (!CollectionUtils.isEmpty(previousMonthHoldTransactions)) {
      Map<Long, List<PilotPayoutTransaction>> payoutIdToTransactionsMap = previousMonthHoldTransactions
          .stream().collect(Collectors.groupingBy(PilotPayoutTransaction::getPilotPayoutId));

      PilotPayoutPeriod payoutPeriod = pilotPayoutPeriodService
          .getById(inputParams.getPilotPayoutPeriodId());
      // Every key comes from transactions of previousMonthPayouts, so the payout lookup on the
      // next line finds a match.
      for (Long payoutId : payoutIdToTransactionsMap.keySet()) {
        PilotPayout pendingHoldPayout = payoutIdToPayoutMap.get(payoutId);
        // Null when the pilot has no fnf payout with a current-sub-period transaction; such holds
        // are skipped.
        PilotPayout fnfPayout = pilotIdToPayoutMap.get(pendingHoldPayout.getPilotId());

        if (fnfPayout != null && payoutIdToTransactionsMap.containsKey(payoutId)) {
          for (PilotPayoutTransaction transaction : payoutIdToTransactionsMap
              .get(payoutId)) {
            // Month is the previous period's end month, for example 3 for a period ending in
            // March.
            String componentDescription = String.format(PENDING_HOLD_COMPONENT_DESCRIPTION,
                transaction.getPilotPayoutTransactionType().toString(),
                transaction.getPilotPayoutId(),
                previousPeriod.getEndTimestamp().getMonthOfYear());

            List<PilotPayoutComponentDto> componentDtos = new ArrayList<>();
            componentDtos.add(
                createPendingHoldComponentForFnf(transaction.getTotalAmount(), inputParams
                        .getSubPeriodType().getTransactionType(),
                    componentDescription));

            // Adds the single component to the fnf payout using the current period and the
            // sub-period's payout type.
            pilotPayoutService.createAndUpdatePilotPayout(pendingHoldPayout.getPilotId(), fnfPayout,
                payoutIdToComponentsMap.get(fnfPayout.getId()), componentDtos,
                payoutPeriod, actionUserId, inputParams.getSubPeriodType().getPayoutType());

            // Rebuilds the fnf payout's transactions from its components after each added
            // component, so every hold transaction triggers its own update.
            pilotPayoutTransactionService
                .createAndUpdateTransactions(fnfPayout,
                    payoutIdToComponentsMap.get(fnfPayout.getId()),
                    payoutIdToFnfTransactionsMap.get(fnfPayout.getId()), actionUserId);
          }
        }
      }
    }
  }

  /**
   * Moves HOLD transactions from a pilot's monthly payouts into the fnf payout and marks those
   * monthly payouts inactive.
   */
  public void convertPendingHoldPayoutsToFnfComponents(List<PilotPayout> fnfPayouts,
      Map<Long, List<PilotPayoutTransaction>> payoutIdToFnfTransactionsMap,
      Map<Long, List<PilotPayoutComponent>> payoutIdToComponentsMap,
      PilotPayoutCalculationInputParamsDto inputParamsDto, Long actionUserId) {
    List<Long> fnfPilotIds = fnfPayouts.stream().map(PilotPayout::getPilotId)
        .collect(Collectors.toList());
    // Passes a null period id instead of one period, and the payouts returned are then checked for
    // HOLD transactions.
    List<PilotPayout> previousMonthlyPayouts = pilotPayoutService
        .getPayoutsByPilotIdsAndPayoutTypeAndPeriodId(fnfPilotIds, PilotPayoutType.MONTHLY_PAYOUT, null);
    Map<Long, PilotPayout> pendingPayoutMap = previousMonthlyPayouts.stream()
        .collect(Collectors.toMap(PilotPayout::getId, x -> x));

    List<PilotPayoutTransaction> pendingHoldTransactions = pilotPayoutTransactionService
        .getPayoutTransactionsByPayoutIdsAndTransactionTypeAndStatus(
            previousMonthlyPayouts.stream().map(PilotPayout::getId).collect(Collectors.toList()),
            null, PilotPayoutStatus.HOLD);

    // Keys hold transactions by pilot through their monthly payout; every transaction's payout is
    // in pendingPayoutMap because it was fetched from those payouts.
    Map<Long, List<PilotPayoutTransaction>> pilotIdToPendingHoldTransactionsMap = pendingHoldTransactions
        .stream().collect(Collectors.groupingBy(
            x -> pendingPayoutMap.get(x.getPilotPayoutId()).getPilotId()));

    List<PilotPayoutPeriod> allPayoutPeriods = pilotPayoutPeriodService.getAllPayoutPeriods();
    Map<Long, PilotPayoutPeriod> payoutPeriodMap = allPayoutPeriods
        .stream().collect(Collectors.toMap(PilotPayoutPeriod::getId, x -> x));

    // Collects deactivated payouts so they are saved in one call after the loop.
    List<PilotPayout> pendingPayoutsToBeMadeInactive = new ArrayList<>();
    fnfPayouts.forEach(fnfPayout -> {
      List<PilotPayoutTransaction> pendingHold = pilotIdToPendingHoldTransactionsMap
          .get(fnfPayout.getPilotId());

      if (!CollectionUtils.isEmpty(pendingHold)) {
        List<PilotPayoutComponentDto> componentDtos = new ArrayList<>();

        pendingHold.forEach(x -> {
          String component = String.format(PENDING_HOLD_COMPONENT_DESCRIPTION,
              x.getPilotPayoutTransactionType().toString(),
              x.getPilotPayoutId(),
              payoutPeriodMap.get(pendingPayoutMap.get(x.getPilotPayoutId()).getPilotPayoutPeriodId())
                  .getEndTimestamp().getMonthOfYear());

          componentDtos.add(createPendingHoldComponentForFnf(x.getTotalAmount(),
              inputParamsDto.getSubPeriodType().getTransactionType(), component));

          //Mark pending payout as inactive, since this hold amount will happen in fnf
          pendingPayoutMap.get(x.getPilotPayoutId()).setIsActive(false);
          // The payout object is the same one held in pendingPayoutMap, so the flag set above is
          // what gets saved.
          pendingPayoutsToBeMadeInactive.add(pendingPayoutMap.get(x.getPilotPayoutId()));
        });

        //Adding pending components in current fnf
        pilotPayoutService.createAndUpdatePilotPayout(fnfPayout.getPilotId(), fnfPayout,
            payoutIdToComponentsMap.get(fnfPayout.getId()),
            componentDtos, payoutPeriodMap.get(inputParamsDto.getPilotPayoutPeriodId()), actionUserId,
            inputParamsDto.getSubPeriodType().getPayoutType());

        pilotPayoutTransactionService.createAndUpdateTransactions(fnfPayout,
            payoutIdToComponentsMap.get(fnfPayout.getId()),
            payoutIdToFnfTransactionsMap.get(fnfPayout.getId()), actionUserId);

      }
    });
    // Saves the inactive flags after all fnf payouts are updated; called even when the list is
    // empty.
    pilotPayoutService.save(pendingPayoutsToBeMadeInactive);
  }

  /**
   * Builds an ARREARS component of type PENDING_HOLD_AMOUNT that is deducted from the given
   * transaction type; the amount is passed through unchanged.
   */
  private PilotPayoutComponentDto createPendingHoldComponentForFnf(Double amount,
      PilotPayoutTransactionType transactionType,
      String componentDescription) {
    PilotPayoutComponentDto dto = PilotPayoutComponentDto.builder()
        .amount(amount)
        .componentCategory(ComponentCategory.ARREARS)
        .componentName(ComponentName.PENDING_HOLD_AMOUNT)
        .deductFromTransaction(transactionType)
        .description(componentDescription)
        .build();

    return dto;
  }


  // find the previous monthly payout of each fnf pilot and, if it has a transaction-2, deactivate it
  // and create a pending component for its amount in the current fnf.
  @Override
  public void convertPreviousPayoutTransaction2ToFnfComponent(
      PilotPayoutCalculationInputParamsDto inputParams) {
    // Any sub-period other than SUB_PERIOD_3 returns without changes.
    if (!inputParams.getSubPeriodType().equals(PilotPayoutSubPeriodType.SUB_PERIOD_3)) {
      return;
    }

    // Unlike processPendingHoldTransactions, fnf payouts here are fetched with a null period id.
    Set<Long> fnfPilotIds = inputParams.getDutyData().stream()
        .map(PilotPayoutDutyReport::getPilotId).collect(
            Collectors.toSet());

    // get current fnf payouts and fnf transactions
    List<PilotPayout> fnfPayouts = pilotPayoutService
        .getPayoutsByPilotIdsAndPayoutTypeAndPeriodId(
            new ArrayList<>(fnfPilotIds),
            PilotPayoutType.FNF_PAYOUT, null);

    // Only transactions of the current sub-period's type are read; their payout ids key the
    // component lookup.
    List<PilotPayoutTransaction> fnfTransactions =
        pilotPayoutTransactionService.getPayoutTransactionsByPayoutIdsAndTransactionType(
            fnfPayouts
                .stream().map(PilotPayout::getId).collect(Collectors.toList()),
            inputParams.getSubPeriodType().getTransactionType());

    Map<Long, List<PilotPayoutTransaction>> payoutIdToFnfTransactionsMap = fnfTransactions.stream()
        .collect(Collectors.groupingBy(PilotPayoutTransaction::getPilotPayoutId));

    // Fnf payouts with no such transaction get no component list, and the null check below skips
    // them.
    List<Long> fnfPayoutIds = fnfTransactions.stream()
        .map(PilotPayoutTransaction::getPilotPayoutId).collect(Collectors.toList());

    Map<Long, List<PilotPayoutComponent>> payoutIdToComponentsMap =
        pilotPayoutComponentService
            .getPayoutIdToComponentsMap(fnfPayoutIds, new ArrayList<>());

    // When the sub-period's previous id equals the current period id, it is used as is; otherwise
    // the period service supplies the previous one.
    Long previousPeriodId = inputParams.getSubPeriodType()
        .getPreviousPayoutPeriodId(inputParams.getPilotPayoutPeriodId());

    // when the sub-period's previous period differs from the current one, use the period before the current one
    if (!Objects.equals(previousPeriodId, inputParams.getPilotPayoutPeriodId())) {
      previousPeriodId = pilotPayoutPeriodService
          .getPreviousPayoutPeriodId(inputParams.getPilotPayoutPeriodId());
    }

    List<PilotPayout> previousMonthlyPayouts = pilotPayoutService
        .getPayoutsByPilotIdsAndPayoutTypeAndPeriodId(new ArrayList<>(fnfPilotIds),
            PilotPayoutType.MONTHLY_PAYOUT,
            previousPeriodId);

    Map<Long, PilotPayout> payoutMap = previousMonthlyPayouts.stream()
        .collect(Collectors.toMap(PilotPayout::getId, x -> x));

    List<PilotPayoutTransaction> previousMonthTransaction2 =
        pilotPayoutTransactionService.getPayoutTransactionsByPayoutIdsAndTransactionType(
            new ArrayList<>(payoutMap.keySet()), PilotPayoutTransactionType.MONTHLY_TRANSACTION_2);

    // Keyed by pilot; toMap throws if a pilot has two transaction-2 rows across the previous
    // monthly payouts.
    Map<Long, PilotPayoutTransaction> pilotIdToTransactionMap = previousMonthTransaction2.stream()
        .collect(Collectors
            .toMap(x -> payoutMap.get(x.getPilotPayoutId()).getPilotId(), x -> x));

    // The current period is loaded once and used for every fnf payout update.
    PilotPayoutPeriod period = pilotPayoutPeriodService.getById(inputParams.getPilotPayoutPeriodId());
    for (PilotPayout fnfPayout : fnfPayouts) {
      PilotPayoutTransaction previousMonthTransaction = pilotIdToTransactionMap
          .get(fnfPayout.getPilotId());

      // Needs both a previous transaction-2 and a component list for the fnf payout; otherwise the
      // pilot is left unchanged.
      if (previousMonthTransaction != null
          && payoutIdToComponentsMap.get(fnfPayout.getId()) != null) {

        // The transaction-2 is deactivated and saved before the duplicate check, so it is turned
        // off even when no new component is made.
        previousMonthTransaction.setIsActive(false);
        pilotPayoutTransactionService.save(previousMonthTransaction);
        List<PilotPayoutComponentDto> componentDtos = new ArrayList<>();

        // Passes the previous monthly payout id, which the duplicate check matches against
        // component descriptions.
        PilotPayoutComponentDto dto = createPendingTransaction2ComponentForFnfPayout(
            previousMonthTransaction.getTotalAmount(), fnfPayout,
            payoutIdToComponentsMap.get(fnfPayout.getId()), previousMonthTransaction.getPilotPayoutId());

        // A null dto means a matching pending-hold component exists, so the list stays empty but
        // the payout and transactions are still updated.
        if (dto != null) {
          componentDtos.add(dto);
        }

          // Uses the fnf payout's own type rather than the sub-period's payout type.
          pilotPayoutService.createAndUpdatePilotPayout(fnfPayout.getPilotId(), fnfPayout,
              payoutIdToComponentsMap.get(fnfPayout.getId()), componentDtos,
              period,
              Constants.SYSTEM_USER, fnfPayout.getPilotPayoutType());

          // Recomputes the fnf transactions from the updated component list.
          pilotPayoutTransactionService
              .createAndUpdateTransactions(fnfPayout,
                  payoutIdToComponentsMap.get(fnfPayout.getId()),
                  payoutIdToFnfTransactionsMap.get(fnfPayout.getId()), Constants.SYSTEM_USER);
      }
    }

  }

  /**
   * Returns a PENDING_TRANSACTION2_AMOUNT arrears component for the amount, or null when a
   * pending-hold component for the same previous payout already exists.
   */
  private PilotPayoutComponentDto createPendingTransaction2ComponentForFnfPayout(Double tAmount,
      PilotPayout fnfPayout, List<PilotPayoutComponent> fnfPayoutComponents, Long currentPayoutId) {
    PilotPayoutComponentDto dto = null;

    if (fnfPayout.getPilotId().equals(81412L)) {
      log.debug("Debugging formation of duplicate pending transaction2 amount");
    }

    // Matches on the text built from PENDING_HOLD_COMPONENT_DESCRIPTION. The enum name is
    // lowercased, so "Transaction-type:MONTHLY_TRANSACTION_2" becomes "monthly_transaction_2" and
    // contains "transaction_2". The id checked is the one passed in, which the caller sets to the
    // previous monthly payout id. When a match is found, no new component is made.
    Optional<PilotPayoutComponent> pendingHoldTransaction2Amount = fnfPayoutComponents.stream()
        .filter(x -> x.getComponentName().equals(ComponentName.PENDING_HOLD_AMOUNT)
            && (x.getDescription() != null)
            && x.getDescription().toLowerCase().contains("transaction_2")
            && x.getDescription().contains("Payout-id:" + currentPayoutId + ",")).findFirst();

    // if not present then add a new pending transaction-2 component in current fnf
    if (!pendingHoldTransaction2Amount.isPresent()) {
      // The new component has no description, so the match above only finds PENDING_HOLD_AMOUNT
      // components built from the description format.
      dto = PilotPayoutComponentDto.builder().amount(tAmount)
          .componentCategory(ComponentCategory.ARREARS)
          .componentName(ComponentName.PENDING_TRANSACTION2_AMOUNT)
          .deductFromTransaction(PilotPayoutTransactionType.MONTHLY_TRANSACTION_2).build();
    }

    return dto;
  }

  /**
   * Delegates to getPenaltyReportForDuration with the same times, transaction type and pilot ids.
   */
  @Override
  public List<PenaltyReportV2Dto> getPenaltyReportForDurationForPayoutType(Long startTime,
      Long endTime, PilotPayoutTransactionType transactionType,
      PayoutType payoutType,
      List<Long> pilotIds) {
    return getPenaltyReportForDuration(startTime, endTime, transactionType, pilotIds);
  }

}
