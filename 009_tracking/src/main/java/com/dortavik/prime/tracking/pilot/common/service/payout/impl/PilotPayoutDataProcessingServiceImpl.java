/*
 * Rebuilds pilot payout data for one payout period in stages, with each stage scoped to a
 * sub-period derived from the payout type and transaction type. processRawData soft-replaces the
 * active duty-report rows with rows converted from the model service's penalty report.
 * processRecords then reads those active rows, plus the previous period's SUB_PERIOD_1 rows, to
 * compute and save metrics, payouts, transactions and hold handling. processPayout drives the
 * monthly and FNF flows, refreshing raw data and loading cashbook debits before running
 * processRecords. Old rows are never deleted, only flagged inactive, so every read depends on the
 * isActive flag the earlier stage set.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.converter.payout.PilotPayoutDutyReportConverter;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCalculationInputParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutMetricsDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.FnfPilotDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PenaltyReportV2Dto;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.erp.PayoutType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDetentionAllowance;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDutyReport;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutDutyReportRepository;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.detention.PilotDetentionCalculationService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutAbstractModelService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutAssetHandoverDebitsService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutCalculationService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutCashbookDebitService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDataProcessingService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDetentionAllowanceService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutMetricsService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutPeriodService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutServiceFactory;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutUtilService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class PilotPayoutDataProcessingServiceImpl implements
    PilotPayoutDataProcessingService {

  /**
   * Supplies the PilotPayoutAbstractModelService for a PilotPayoutType; raw-data and record
   * processing both fetch their model service from it per call.
   */
  @Autowired
  PilotPayoutServiceFactory pilotPayoutServiceFactory;

  @Autowired
  PilotPayoutUtilService pilotPayoutUtilService;

  @Autowired
  PilotPayoutPeriodService pilotPayoutPeriodService;

  /**
   * Serves as both the read and write store for duty reports; the stages hand data to each other
   * only through its active rows.
   */
  @Autowired
  PilotPayoutDutyReportRepository pilotPayoutDutyReportRepository;

  @Autowired
  PilotPayoutCalculationService pilotPayoutCalculationService;

  @Autowired
  PilotPayoutTransactionService pilotPayoutTransactionService;

  @Autowired
  PilotPayoutMetricsService pilotPayoutMetricsService;

  @Autowired
  PilotPayoutCashbookDebitService pilotPayoutCashbookDebitService;

  @Autowired
  UserService userService;

  @Autowired
  PilotPayoutAssetHandoverDebitsService assetHandoverDebitsService;

  @Autowired
  PilotPayoutDetentionAllowanceService detentionAllowanceService;

  @Autowired
  DriverErpService driverErpService;

  @Autowired
  PilotDetentionCalculationService pilotDetentionCalculationService;

  /**
   * A null or empty pilotIds means every pilot in the period's sub-period; otherwise only the
   * listed pilots' rows are replaced.
   */
  @Override
  public void processRawData(Long pilotPayoutPeriodId, PilotPayoutType payoutType,
      PilotPayoutTransactionType transactionType, List<Long> pilotIds) {

    PilotPayoutSubPeriodType subPeriodType = PilotPayoutSubPeriodType
        .getSubPeriodFromPayoutTypeAndTransactionType(payoutType, transactionType);

    List<PilotPayoutDutyReport> entries;
    if (CollectionUtils.isEmpty(pilotIds)) {
      entries = pilotPayoutDutyReportRepository
          .findByPilotPayoutPeriodIdAndSubPeriodTypeAndIsActiveTrue(pilotPayoutPeriodId,
              subPeriodType);
    } else {
      entries = pilotPayoutDutyReportRepository
          .findByPilotPayoutPeriodIdAndSubPeriodTypeAndPilotIdInAndIsActiveTrue(
              pilotPayoutPeriodId, subPeriodType, pilotIds);
    }
    // The deactivation is saved before the payout-type checks below, so an early return still
    // leaves the previous rows inactive and writes nothing new.
    entries.forEach(x -> {
      x.setIsActive(Boolean.FALSE);
    });

    pilotPayoutDutyReportRepository.saveAll(entries);

    PilotPayoutPeriod period = pilotPayoutPeriodService.getById(pilotPayoutPeriodId);

    PilotPayoutAbstractModelService modelService = pilotPayoutServiceFactory
        .getService(payoutType);

    // MONTHLY_PAYOUT requires a null transactionType and FNF_PAYOUT a non-null one; any other
    // payout type only logs an error and returns.
    if (payoutType.equals(PilotPayoutType.MONTHLY_PAYOUT)) {
      if (transactionType != null) {
        log.error("Transaction type should be null for monthly payoutAmount processing!");
        return;
      }
    } else if (payoutType.equals(PilotPayoutType.FNF_PAYOUT)) {
      if (transactionType == null) {
        log.error("Transaction type required for fnf payoutAmount processing!");
        return;
      }
    } else {
      log.error("Incorrect payoutAmount type : {}", payoutType);
      return;
    }

    // The sub-period narrows the period's start and end into the window the penalty report is
    // fetched for.
    Pair<DateTime, DateTime> time = subPeriodType
        .getDatesForPayoutCalculation(period.getStartTimestamp(),
            period.getEndTimestamp());

    // PayoutType.MONTHLY is passed for both monthly and FNF payout types; pilotIds is forwarded as
    // given, including null or empty.
    List<PenaltyReportV2Dto> pilotPayoutDutyReportListDto = modelService
        .getPenaltyReportForDurationForPayoutType(time.getLeft()
                .getMillis(), time.getRight().getMillis(),
            transactionType, PayoutType.MONTHLY, pilotIds);

    List<PilotPayoutDutyReport> reportList = new ArrayList<>();

    // Each converted row is tagged with this period id and sub-period, which is exactly the key
    // processRecords uses to read them back.
    pilotPayoutDutyReportListDto.forEach(
        x -> reportList.add(PilotPayoutDutyReportConverter.convert(x, pilotPayoutPeriodId, subPeriodType))
    );

    pilotPayoutDutyReportRepository.saveAll(reportList);
    log.info("Saved {} records in db ", reportList.size());
  }

  /**
   * Expects processRawData to have already written active rows for this period and sub-period; it
   * only reads them and derives payout data from them.
   */
  @Override
  public void processRecords(Long pilotPayoutPeriodId, PilotPayoutType payoutType,
      PilotPayoutTransactionType transactionType, List<Long> pilotIds) {

    PilotPayoutSubPeriodType subPeriodType = PilotPayoutSubPeriodType
        .getSubPeriodFromPayoutTypeAndTransactionType(payoutType, transactionType);
    PilotPayoutPeriod period = pilotPayoutPeriodService
        .getById(pilotPayoutPeriodId);
    // If the sub-period's candidate id differs from the current id, the period service resolves
    // the actual previous period; otherwise the current period itself is used as the source of
    // previous-month rows.
    Long previousPeriodId = subPeriodType.getPreviousPayoutPeriodId(period.getId());
    if (previousPeriodId != period.getId()) {
      previousPeriodId = pilotPayoutPeriodService
          .getPreviousPayoutPeriodId(period.getId());
    }
    List<PilotPayoutDutyReport> previousDutyReports;
    List<PilotPayoutDutyReport> reportList;
    if (CollectionUtils.isEmpty(pilotIds)) {
      reportList = pilotPayoutDutyReportRepository
          .findByPilotPayoutPeriodIdAndSubPeriodTypeAndIsActiveTrue(
              pilotPayoutPeriodId, subPeriodType);
      // Previous-month data is always read from SUB_PERIOD_1 of the previous period, whatever the
      // current sub-period is.
      previousDutyReports = pilotPayoutDutyReportRepository
          .findByPilotPayoutPeriodIdAndSubPeriodTypeAndIsActiveTrue(previousPeriodId,
              PilotPayoutSubPeriodType.SUB_PERIOD_1);
    } else {
      reportList = pilotPayoutDutyReportRepository
          .findByPilotPayoutPeriodIdAndSubPeriodTypeAndPilotIdInAndIsActiveTrue(
              pilotPayoutPeriodId, subPeriodType, pilotIds);
      previousDutyReports = pilotPayoutDutyReportRepository
          .findByPilotPayoutPeriodIdAndSubPeriodTypeAndPilotIdInAndIsActiveTrue(previousPeriodId,
              PilotPayoutSubPeriodType.SUB_PERIOD_1, pilotIds);
    }

    PilotPayoutAbstractModelService modelService = pilotPayoutServiceFactory
        .getService(payoutType);

    Pair<DateTime, DateTime> time = subPeriodType
        .getDatesForPayoutCalculation(period.getStartTimestamp(),
            period.getEndTimestamp());

    // These checks run after the reads, but an invalid combination still returns before anything
    // is calculated or saved.
    if (payoutType.equals(PilotPayoutType.MONTHLY_PAYOUT)) {
      if (transactionType != null) {
        log.error("Transaction type should be null for monthly payoutAmount processing!");
        return;
      }
    } else if (payoutType.equals(PilotPayoutType.FNF_PAYOUT)) {
      if (transactionType == null) {
        log.error("Transaction type required for fnf payoutAmount processing!");
        return;
      }
    } else {
      log.error("Incorrect payoutAmount type : {}", payoutType);
      return;
    }

    // Null or empty row lists are normalised to empty lists, so the model service always receives
    // non-null duty data.
    PilotPayoutCalculationInputParamsDto inputParams = getInputParams(reportList,
        previousDutyReports, time.getLeft(), time.getRight(), period.getId(), subPeriodType);

    List<PilotPayoutMetricsDto> metricsList = modelService
        .calculatePayoutMetrics(inputParams);

    log.info("Pilot payoutAmount metrics size {}", metricsList.size());

    // Metrics are saved first; generatePayout then receives the same in-memory metrics list rather
    // than re-reading it.
    pilotPayoutMetricsService
        .savePayoutMetrics(metricsList, inputParams.getPilotPayoutPeriodId(),
            subPeriodType);

    pilotPayoutCalculationService.generatePayout(metricsList, inputParams, Constants.SYSTEM_USER);

    // Transactions, pending holds and the conversion of the previous payout transaction all run in
    // this order, keyed by the same inputParams.
    pilotPayoutTransactionService.generatePayoutTransactions(inputParams, Constants.SYSTEM_USER);

    modelService
        .processPendingHoldTransactions(inputParams);

    modelService
        .convertPreviousPayoutTransaction2ToFnfComponent(inputParams);
  }

  /**
   * Packs the report lists, calculation window, period and sub-period into one DTO; a null or
   * empty list becomes a fresh empty ArrayList.
   */
  @Override
  public PilotPayoutCalculationInputParamsDto getInputParams(
      List<PilotPayoutDutyReport> reportList,
      List<PilotPayoutDutyReport> previousMonthReportList, DateTime startTime, DateTime endTime,
      Long periodId, PilotPayoutSubPeriodType subPeriodType) {
    PilotPayoutCalculationInputParamsDto inputParams = PilotPayoutCalculationInputParamsDto
        .builder()
        .dutyData(CollectionUtils.isEmpty(reportList) ? new ArrayList<>() : reportList)
        .previousMonthDutyData(CollectionUtils.isEmpty(previousMonthReportList)
            ? new ArrayList<>() : previousMonthReportList)
        .startTime(startTime)
        .endTime(endTime)
        .pilotPayoutPeriodId(periodId)
        .subPeriodType(subPeriodType)
        .build();
    return inputParams;
  }

  /**
   * With no pilot ids given, the list is rebuilt from all users that findByRoleIgnoreIsActive
   * returns for the PILOT role; the reassignment affects only this call.
   */
  @Override
  public void processCashBookRecords(Long pilotPayoutPeriodId, PilotPayoutType payoutType,
      PilotPayoutTransactionType transactionType, List<Long> pilotIds) {
    PilotPayoutSubPeriodType subPeriodType = PilotPayoutSubPeriodType
        .getSubPeriodFromPayoutTypeAndTransactionType(payoutType, transactionType);
    if (CollectionUtils.isEmpty(pilotIds)) {
      List<User> pilots = userService.findByRoleIgnoreIsActive(UserRole.PILOT.getRole());
      pilotIds = pilots.stream()
          .map(User::getId)
          .collect(Collectors.toList());
    }
    pilotPayoutCashbookDebitService
        .loadAndSaveCashbookTransaction(pilotPayoutPeriodId, pilotIds, subPeriodType,
            PayoutType.MONTHLY);
  }

  /**
   * Deactivates the existing detention allowances of the given pilots for the period and saves
   * an empty allowance list in their place.
   */
  @Override
  public void generateDetentionAllowances(Long payoutPeriodId, List<Long> pilotIds,
      PilotPayoutType payoutType, PilotPayoutTransactionType transactionType) {
    PilotPayoutPeriod period = pilotPayoutPeriodService.getById(payoutPeriodId);
    PilotPayoutSubPeriodType subPeriodType = PilotPayoutSubPeriodType
        .getSubPeriodFromPayoutTypeAndTransactionType(payoutType, transactionType);

    List<PilotPayoutDetentionAllowance> entries = detentionAllowanceService
        .getByPeriodIdAndSubPeriodTypeForPilots(payoutPeriodId, subPeriodType, pilotIds);
    // The deactivated entries are saved before the new list is written, so the old allowances are
    // inactive before replacements exist.
    entries.forEach(x -> {
      x.setIsActive(Boolean.FALSE);
    });
    detentionAllowanceService.save(entries);

    detentionAllowanceService.getDatesForDetentionAllowanceCalculation(
        period.getStartTimestamp(), period.getEndTimestamp(), payoutType, transactionType);
    List<PilotPayoutDetentionAllowance> detentionAllowanceList = new ArrayList<>();
    detentionAllowanceService.saveDetentionAllowanceForPilots(detentionAllowanceList,
        payoutPeriodId, subPeriodType);
  }

  /**
   * Passes null as the pilot filter, so the lookup is not narrowed to pilots; the allowances
   * computed from pilotTripIds are then saved for the period and sub-period.
   */
  @Override
  public void generateDetentionAllowancesByPilotTripIds(Long payoutPeriodId,
      List<Long> pilotTripIds, PilotPayoutType payoutType,
      PilotPayoutTransactionType transactionType) {
    PilotPayoutSubPeriodType subPeriodType = PilotPayoutSubPeriodType
        .getSubPeriodFromPayoutTypeAndTransactionType(payoutType, transactionType);
    List<PilotPayoutDetentionAllowance> entries = detentionAllowanceService
        .getByPeriodIdAndSubPeriodTypeForPilots(payoutPeriodId, subPeriodType, null);
    entries.forEach(x -> {
      x.setIsActive(Boolean.FALSE);
    });
    detentionAllowanceService.save(entries);
    List<PilotPayoutDetentionAllowance> detentionAllowanceList = pilotDetentionCalculationService
        .generateDetentionAllowanceForPilotTripIds(pilotTripIds);
    detentionAllowanceService.saveDetentionAllowanceForPilots(detentionAllowanceList,
        payoutPeriodId, subPeriodType);
  }

  /**
   * When both flags are set, the monthly flow runs before the FNF flow, and each flow receives the
   * caller's original pilotIds and transactionType.
   */
  @Override
  public void processPayout(PilotPayoutTransactionType transactionType, Long payoutPeriodId,
      boolean processMonthlyPayouts, boolean processFnfPayouts,
      boolean processPreviousMonthDutyRecords, List<Long> pilotIds) {
    if (processMonthlyPayouts) {
      processMonthlyPayout(transactionType, payoutPeriodId, processPreviousMonthDutyRecords,
          pilotIds);
    }
    if (processFnfPayouts) {
      processFnfPayout(transactionType, payoutPeriodId, processPreviousMonthDutyRecords, pilotIds);
    }
  }

  /**
   * The monthly sub-period is computed with a null transaction type; the given transactionType
   * only decides whether the first-transaction steps run.
   */
  private void processMonthlyPayout(PilotPayoutTransactionType transactionType,
      Long payoutPeriodId, boolean processPreviousMonthDutyRecords, List<Long> pilotIds) {
    PilotPayoutSubPeriodType subPeriodType = PilotPayoutSubPeriodType
        .getSubPeriodFromPayoutTypeAndTransactionType(PilotPayoutType.MONTHLY_PAYOUT, null);
    // Only MONTHLY_TRANSACTION_1 refreshes raw data and loads cashbook debits; other types go
    // straight to the previous-month refresh and record processing.
    if (transactionType.equals(PilotPayoutTransactionType.MONTHLY_TRANSACTION_1)) {
      processRawData(payoutPeriodId, PilotPayoutType.MONTHLY_PAYOUT, null, pilotIds);
      // An empty list is replaced by the distinct pilot ids of the rows processRawData just wrote,
      // so later steps work on an explicit list.
      if (CollectionUtils.isEmpty(pilotIds)) {
        List<PilotPayoutDutyReport> reportList = pilotPayoutDutyReportRepository
            .findByPilotPayoutPeriodIdAndSubPeriodTypeAndIsActiveTrue(
                payoutPeriodId, subPeriodType);
        pilotIds = reportList.stream()
            .map(PilotPayoutDutyReport::getPilotId)
            .distinct()
            .collect(Collectors.toList());
      }
      PilotPayoutPeriod period = pilotPayoutPeriodService.getById(payoutPeriodId);
      List<Long> fnfPilotIds = driverErpService
          .getFnfPilotsBetween(period.getStartTimestamp().getMillis(),
              period.getEndTimestamp().getMillis())
          .stream()
          .map(FnfPilotDto::getUserId)
          .collect(Collectors.toList());
      // Copied into a new list so that removeAll never modifies the caller's list. For example,
      // pilots [1, 2, 3] with FNF pilots [2] leave [1, 3] for the cashbook load, and that trimmed
      // list is also used by the steps below.
      pilotIds = new ArrayList<>(pilotIds);
      pilotIds.removeAll(fnfPilotIds);

      pilotPayoutCashbookDebitService
          .loadAndSaveCashbookTransaction(payoutPeriodId, pilotIds, subPeriodType,
              PayoutType.MONTHLY);

    }

    // Uses the same previous-period resolution as processRecords, so the previous-month rows it
    // refreshes are the ones processRecords will read.
    if (processPreviousMonthDutyRecords) {
      Long previousPeriodId = subPeriodType.getPreviousPayoutPeriodId(payoutPeriodId);
      if (previousPeriodId != payoutPeriodId) {
        previousPeriodId = pilotPayoutPeriodService
            .getPreviousPayoutPeriodId(payoutPeriodId);
      }
      processRawData(previousPeriodId, PilotPayoutType.MONTHLY_PAYOUT, null, pilotIds);
    }

    processRecords(payoutPeriodId, PilotPayoutType.MONTHLY_PAYOUT, null, pilotIds);

  }

  /**
   * Always refreshes raw data for the given FNF transaction type first, then narrows the pilot
   * list to FNF pilots before loading cashbook debits and processing records.
   */
  private void processFnfPayout(PilotPayoutTransactionType transactionType, Long payoutPeriodId,
      boolean processPreviousMonthDutyRecords, List<Long> pilotIds) {
    processRawData(payoutPeriodId, PilotPayoutType.FNF_PAYOUT, transactionType, pilotIds);
    PilotPayoutSubPeriodType subPeriodType = PilotPayoutSubPeriodType
        .getSubPeriodFromPayoutTypeAndTransactionType(PilotPayoutType.FNF_PAYOUT, transactionType);
    if (CollectionUtils.isEmpty(pilotIds)) {
      List<PilotPayoutDutyReport> reportList = pilotPayoutDutyReportRepository
          .findByPilotPayoutPeriodIdAndSubPeriodTypeAndIsActiveTrue(
              payoutPeriodId, subPeriodType);
      // Without a caller list, every pilot with a freshly written active row in the FNF sub-period
      // is considered.
      pilotIds = reportList.stream()
          .map(PilotPayoutDutyReport::getPilotId)
          .distinct()
          .collect(Collectors.toList());
    }
    PilotPayoutPeriod period = pilotPayoutPeriodService.getById(payoutPeriodId);
    // Collected into a Set because it is used only for membership checks in the filter below.
    Set<Long> fnfPilotIds = driverErpService
        .getFnfPilotsBetween(period.getStartTimestamp().getMillis(),
            period.getEndTimestamp().getMillis())
        .stream()
        .map(FnfPilotDto::getUserId)
        .collect(Collectors.toSet());
    // Keeps only pilots that the ERP service reports as FNF within the period's start and end. For
    // example, [1, 2, 3] filtered by {2, 5} yields [2].
    pilotIds = pilotIds.stream()
        .filter(x -> fnfPilotIds.contains(x))
        .collect(Collectors.toList());

    // The cashbook load uses the FNF sub-period but passes PayoutType.MONTHLY, just as the monthly
    // flow does.
    pilotPayoutCashbookDebitService
        .loadAndSaveCashbookTransaction(payoutPeriodId, pilotIds, subPeriodType,
            PayoutType.MONTHLY);

    if (processPreviousMonthDutyRecords) {
      Long previousPeriodId = subPeriodType.getPreviousPayoutPeriodId(payoutPeriodId);
      if (previousPeriodId != payoutPeriodId) {
        previousPeriodId = pilotPayoutPeriodService
            .getPreviousPayoutPeriodId(payoutPeriodId);
      }
      processRawData(previousPeriodId, PilotPayoutType.FNF_PAYOUT, transactionType, pilotIds);
    }
    // If no pilot passes the filter, the empty list reaches processRecords, which then reads every
    // active row of the sub-period.
    processRecords(payoutPeriodId, PilotPayoutType.FNF_PAYOUT, transactionType,
        pilotIds);
  }
}
