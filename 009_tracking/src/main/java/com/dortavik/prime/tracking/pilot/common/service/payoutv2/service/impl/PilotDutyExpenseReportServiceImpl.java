/*
 * Keeps a payout report document for each payout transaction and duty in step with the payout
 * data, stored through PilotPayoutReportRepository. New reports come from one pipeline: custom
 * transactions are read from PayoutCustomRepository, getBulkParams loads components, trips,
 * duties, activities, plans and extended activities in bulk and groups them into maps,
 * getTransactionsDto runs one TransactionFetchTask per transaction id on a thread pool, and
 * convertAndSavePayoutReportCollection adds bank details and carry-forward references through
 * PayoutTransactionReportExecutor before saving one PilotPayoutReport per result. Existing reports
 * are refreshed from the current transaction and its components, have their status fields edited,
 * are hard deleted before a rebuild, or are marked inactive. Lookups read only active reports, and
 * where several exist for one key the code keeps the one with the latest updated time.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants.dutyIncentives;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType.CARRY_FORWARD;
import static com.dortavik.prime.tracking.pilot.common.util.CommonUtils.distinctByKey;
import static com.dortavik.prime.tracking.pilot.common.util.CommonUtils.minus;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.stream.Collectors.groupingBy;
import static org.springframework.util.CollectionUtils.isEmpty;

import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.dto.PilotBankDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mongo.PilotPayoutReport;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.custom.CustomPilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.repository.mongo.PilotPayoutReportRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.PayoutCustomRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityExtendedService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.DetentionBonusService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.BulkTransactionParams;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutReportTransactionDetailDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutTransactionReportDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.TransactionDetailDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report.PilotActivityExtendedPOJO;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report.PilotActivityPOJO;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report.PilotActivityPlanPOJO;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report.PilotDutyPOJO;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report.PilotPayoutComponentPOJO;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutPresentationService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutReferenceService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PilotDutyExpenseReportService;
import com.dortavik.prime.tracking.pilot.common.task.PayoutTransactionReportExecutor;
import com.dortavik.prime.tracking.pilot.common.task.TransactionFetchTask;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service whose only fields are the logger and injected collaborators; each call builds its
 * own thread pool and report executor, so no per-request state is kept between calls.
 */
@Service
public class PilotDutyExpenseReportServiceImpl implements PilotDutyExpenseReportService {
  private final static Logger log = LoggerFactory.getLogger(PilotDutyExpenseReportServiceImpl.class);

  @Autowired private DutyService dutyService;
  @Autowired private PayoutCustomRepository payoutCustomRepository;
  @Autowired private PayoutComponentService componentService;
  @Autowired private PilotTripService tripService;
  @Autowired private ActivityService activityService;
  @Autowired private ActivityPlanService activityPlanService;
  @Autowired private ActivityExtendedService activityExtendedService;
  /**
   * The qualified presentation service is handed to every TransactionFetchTask built in
   * getTransactionsDto, together with tripService and detentionBonusService.
   */
  @Autowired @org.springframework.beans.factory.annotation.Qualifier("regularTransactionPresentationService") private PayoutPresentationService payoutPresentationService;
  @Autowired private DriverErpService driverErpService;
  @Autowired private PayoutReferenceService referenceService;
  @Autowired private PilotPayoutReportRepository pilotPayoutReportRepository;
  @Autowired private PayoutTransactionService payoutTransactionService;
  @Autowired private DetentionBonusService detentionBonusService;


  /**
   * The Locks annotation names the PAYOUT_REPORT_UPDATE namespace with a key built from the first
   * argument, the transaction id, so calls for the same transaction are grouped under one lock
   * key.
   */
  @Override
  @Locks(
      @Lock(ns = LockNamespace.PAYOUT_REPORT_UPDATE, key = "#{#args[0]}")
  )
  public void onCreateOrUpdateTransaction(Long transactionId) {
    log.info("Payout Report for transactionId {}", transactionId);
    List<PilotPayoutReport> pilotPayoutReport = new ArrayList<>();
    // A null transactionId makes the call a no-op: nothing is read, created or logged beyond the
    // first line.
    if (Objects.nonNull(transactionId)) {
      // The single id is wrapped as a one-element BigInteger list because the repository query
      // takes a list of BigInteger transaction ids.
      pilotPayoutReport = pilotPayoutReportRepository.findByTransactionIdInAndIsActiveIsTrue(
          Collections.singletonList(BigInteger.valueOf(transactionId)));
      // When several active reports exist for the transaction, only the one with the latest
      // updated time is refreshed; the older ones are left as they are.
      if (!CollectionUtils.isEmpty(pilotPayoutReport)) {
        // update the report.
        pilotPayoutReport.stream().sorted(Comparator.comparing(PilotPayoutReport::getUpdatedTime)
            .reversed()).findFirst().ifPresent(this::onUpdateTransaction);
      } else {
        // create transaction report
        log.info("Creating expense report corresponding to transactionId {}", transactionId);
        // The rows are limited to the dutyIncentives set; an empty result means the transaction
        // has nothing to report and only a warning is logged.
        List<CustomPilotPayoutTransaction> customTransactions =
            payoutCustomRepository.getCustomTransactionsByTransactionId(
                Collections.singletonList(transactionId), dutyIncentives);
        // The create path goes through the same three steps as bulk creation, with a bulk params
        // object that holds a single transaction id.
        if (!CollectionUtils.isEmpty(customTransactions)) {
          BulkTransactionParams bulkParams = getBulkParams(customTransactions);
          List<TransactionDetailDto> transactionsDto = getTransactionsDto(bulkParams);
          convertAndSavePayoutReportCollection(transactionsDto);
        } else {
          log.warn("Not able to generate report corresponding to transactionId {}", transactionId);
        }
      }
    }
  }

  /**
   * Each active report for the given ids gets the new status, acting user and comments written
   * into its field values and is saved one at a time; ids with no active report are skipped
   * without notice.
   */
  @Override
  public void updateTransactionStatusByIds(List<Long> transactionIds, PilotPayoutStatus newStatus,
      String comments, Long actionUserId) {
    log.info("Updating transaction status in duty expense report of transactionIds size is {}",
        transactionIds.size());
    // Long ids are turned into BigInteger because reports store transaction ids in that type.
    List<BigInteger> castedTransactionIds =
        transactionIds.stream().map(BigInteger::valueOf).collect(Collectors.toList());
    List<PilotPayoutReport> payoutReportsList =
        pilotPayoutReportRepository.findByTransactionIdInAndIsActiveIsTrue(castedTransactionIds);
    for (PilotPayoutReport payoutReport : payoutReportsList) {
      updateAndSavePayoutStatus(payoutReport, newStatus, actionUserId, comments);
    }
  }

  /**
   * Reloads the transaction by the report's transaction id and its components, including inactive
   * ones, then saves the report; a transaction id that no longer exists only logs a warning and
   * leaves the report untouched.
   */
  @Override
  public void onUpdateTransaction(PilotPayoutReport pilotPayoutReport) {
    log.info("update transaction corresponding to transactionId {}",
        pilotPayoutReport.getTransactionId());
    Optional<PilotPayoutTransaction> payoutTransaction =
        payoutTransactionService.getById(pilotPayoutReport.getTransactionId().longValue());
    if (payoutTransaction.isPresent()) {
      log.info("Payout transaction Status is for transactionId {}, {}",
          payoutTransaction.get().getStatus(), payoutTransaction.get().getId());
      // The IgnoreActiveCheck variant is used so components that are no longer active still reach
      // the report DTO.
      List<PilotPayoutComponent> components =
          componentService.getComponentsByTransactionIdIgnoreActiveCheck(
              payoutTransaction.get().getId());
      log.info("Component size is for transaction {} {}", components.size(),
          payoutTransaction.get().getId());
      // PayoutTransactionReportDto is built from the transaction, the existing report and the
      // component list, and the same report object is saved on the next line.
      new PayoutTransactionReportDto(payoutTransaction.get(), pilotPayoutReport, components);
      pilotPayoutReportRepository.save(pilotPayoutReport);
    } else {
      log.warn("No transaction exist in pilot_payout_transaction corresponding to this transactionId {}",
          pilotPayoutReport.getTransactionId());
    }
  }

  /**
   * Refreshes the newest active report of each uploaded duty, then builds fresh reports for
   * uploaded duties that had none.
   */
  @Override
  public void updateOnExcelUpload(List<Long> dutyIds) {
    log.info("update report on excel upload size is {}", dutyIds.size());
    // Sorting newest first before the distinctByKey filter means the filter meets the latest
    // report of each duty before any older one.
    List<PilotPayoutReport> payoutReport =
        pilotPayoutReportRepository.findByDutyIdInAndIsActiveIsTrue(dutyIds).stream().sorted(
            Comparator.comparing(PilotPayoutReport::getUpdatedTime)
                .reversed()).filter(distinctByKey(PilotPayoutReport::getDutyId))
            .collect(Collectors.toList());
    log.info("PilotPayoutReport excel upload size is {}", payoutReport.size());
    List<Long> payoutReportDuties =
        payoutReport.stream().map(PilotPayoutReport::getDutyId).distinct()
            .collect(Collectors.toList());
    // The ids left after minus are passed to createOrUpdateForDuties with ignoreExistTransaction
    // TRUE, so their active reports are hard deleted before the rebuild.
    List<Long> reportNotGeneratedDutyIds = minus(dutyIds, payoutReportDuties);
    log.info("Started the excel upload transaction process");
    // Each report is refreshed one after another on the calling thread through
    // onUpdateTransaction.
    payoutReport.forEach(this::onUpdateTransaction);
    log.info("Completed the excel upload transaction process");
    // if some expense report is not generated for duties while uploading excel then
    // report should be generated again for those duties.
    if (!CollectionUtils.isEmpty(reportNotGeneratedDutyIds)) {
      log.warn("No expense report exist for these dutyIds {}", dutyIds);
      createOrUpdateForDuties(reportNotGeneratedDutyIds, TRUE);
    }
  }

  /**
   * The stored field values are cast to PayoutTransactionReportDto, so a report whose field values
   * hold another type throws ClassCastException here.
   */
  private void updateAndSavePayoutStatus(PilotPayoutReport transaction, PilotPayoutStatus status,
      Long actionUserId, String comments) {
    PayoutTransactionReportDto reportDto =
        (PayoutTransactionReportDto) transaction.getFieldValues();
    reportDto.setStatus(status);
    reportDto.setLastUpdatedBy(actionUserId);
    reportDto.setComments(comments);
    transaction.setFieldValues(reportDto);
    pilotPayoutReportRepository.save(transaction);
  }

  /**
   * Rebuilds reports for every duty closed in the range; the range is checked first, and an empty
   * duty list makes the call do nothing.
   */
  @Override
  public void createDutyExpenseReport(DateTime startDate, DateTime endDate) {
    validateDate(startDate, endDate);
    List<PilotDuty> pilotDuty = dutyService.getDutiesClosedBetween(startDate, endDate);
    if (!isEmpty(pilotDuty)) {
      List<Long> dutyIds = pilotDuty.stream().map(PilotDuty::getId).collect(Collectors.toList());
      // TRUE makes createOrUpdateForDuties hard delete any active report of these duties before
      // creating new ones.
      createOrUpdateForDuties(dutyIds, TRUE);
    }
  }

  /**
   * Rebuilds reports for transactions in PET_HEAD_APPROVED status whose last update falls in the
   * range; ignoreExistTransaction is unboxed, so it must not be null.
   */
  @Override
  public void updateDutyExpenseReport(DateTime updatedStartTime, DateTime updatedEndTime,
      Boolean ignoreExistTransaction) {
    validateDate(updatedStartTime, updatedEndTime);
    // Only the one status is selected; transactions in other states updated in the same window are
    // not touched.
    List<PilotPayoutTransaction> pilotPayoutTransactions =
        payoutTransactionService.getPilotPayoutTransactionByStatusAndLastUpdatedTimeBetween(
            PilotPayoutStatus.PET_HEAD_APPROVED, updatedStartTime, updatedEndTime);
    if (!isEmpty(pilotPayoutTransactions)) {
      log.info("Updating the transaction of size {}", pilotPayoutTransactions.size());
      List<Long> payoutTransactionIds = pilotPayoutTransactions.stream()
          .map(PilotPayoutTransaction::getId).distinct().collect(Collectors.toList());
      List<CustomPilotPayoutTransaction> customTransactions =
          payoutCustomRepository.getCustomTransactionsByTransactionId(payoutTransactionIds, dutyIncentives);
      // The duty ids of the custom rows are the keys used to find and delete old reports when
      // ignoreExistTransaction is true.
      List<Long> referencesIds = customTransactions.stream().map(CustomPilotPayoutTransaction::getDutyId)
          .map(BigInteger::longValue).distinct().collect(Collectors.toList());
      if (ignoreExistTransaction) {
        log.info("deleting the previous transaction corresponding to referencesIds of size {}",
            referencesIds.size());
        hardDeleteExistingTransaction(referencesIds);
      }
      // Deletion happens before the rebuild, so the new reports saved next are the only active
      // ones for these duties unless the delete failed.
      BulkTransactionParams bulkParams = getBulkParams(customTransactions);
      List<TransactionDetailDto> transactionDtos = getTransactionsDto(bulkParams);
      convertAndSavePayoutReportCollection(transactionDtos);
    }
  }

  /**
   * Builds reports for the given duties from their payout rows; ignoreExistTransaction is unboxed
   * and must not be null.
   */
  @Override
  public void createOrUpdateForDuties(List<Long> dutyIds, Boolean ignoreExistTransaction) {
    log.info("Create/Update duty expense report for dutyIds size is {}", dutyIds.size());
    // The old reports are deleted before the payout rows are read, so a duty that now has no
    // matching rows ends up with no report at all.
    if (ignoreExistTransaction) {
      log.info("deleting the previous transaction corresponding to dutyIds of size {}",
          dutyIds.size());
      hardDeleteExistingTransaction(dutyIds);
    }
    // Rows are selected by reference ids, treated here as duty ids, and limited to the
    // dutyIncentives set.
    List<CustomPilotPayoutTransaction> customTransactions =
        payoutCustomRepository.getCustomTransactionsByReferenceIds(dutyIds, dutyIncentives);
    if (!CollectionUtils.isEmpty(customTransactions)) {
      BulkTransactionParams bulkParams = getBulkParams(customTransactions);
      List<TransactionDetailDto> transactionDtos = getTransactionsDto(bulkParams);
      convertAndSavePayoutReportCollection(transactionDtos);
    }
  }

  /**
   * Hard deletes every active report of the given duties; inactive reports stay stored.
   */
  @Override
  public void hardDeleteExistingTransaction(List<Long> dutyIds) {
    try {
      List<PilotPayoutReport> reports =
          pilotPayoutReportRepository.findByDutyIdInAndIsActiveIsTrue(dutyIds);
      if (!CollectionUtils.isEmpty(reports)) {
        log.info("hardDeleteExistingTransaction of payout report of dutyIds {}", dutyIds);
        pilotPayoutReportRepository.deleteAll(reports);
      }
    }catch (Exception ex){
      log.error("Error occurred while deleting the existing transaction ", ex);
    }
  }

  /**
   * Soft deletes the active reports of the given duties by clearing isActive and stamping the
   * current time, so later queries that filter on isActive no longer return them.
   */
  @Override
  public void markExistingTransactionAsInactive(List<Long> dutyIds) {
    try {
      List<PilotPayoutReport> reports =
          pilotPayoutReportRepository.findByDutyIdInAndIsActiveIsTrue(dutyIds);
      if (!CollectionUtils.isEmpty(dutyIds)) {
        log.info("Marking inactive for the duties {}", dutyIds);
        reports.forEach(x -> {
          x.setIsActive(FALSE);
          x.setUpdatedTime(DateTime.now().getMillis());
        });
        // All changed reports are written in one saveAll call; as with the hard delete, exceptions
        // are logged and not rethrown.
        pilotPayoutReportRepository.saveAll(reports);
      }
    }catch (Exception ex){
      log.error("Error occurred while deleting the existing transaction ", ex);
    }
  }

  /**
   * Returns the report DTOs for the given transaction ids, building any report that is missing
   * first; ids that still have no report after that are absent from the result.
   */
  @Override
  public List<PayoutTransactionReportDto> getPayoutReport(List<BigInteger> transactionIds) {
    log.info("Generate Payout report for transactionIds of size {}", transactionIds.size());
    List<PilotPayoutReport> payoutReports =
        pilotPayoutReportRepository.findByTransactionIdInAndIsActiveIsTrue(transactionIds);
    List<BigInteger> existingTransactionIds =
        payoutReports.stream().map(PilotPayoutReport::getTransactionId).collect(Collectors.toList());
    // The ids left by minus are the ones whose reports are built inline before the result is
    // assembled.
    List<BigInteger> transactionIdsDiff = minus(transactionIds, existingTransactionIds);
    if (!CollectionUtils.isEmpty(transactionIdsDiff)) {
      log.error("Duty expense report not exist of transaction id size is {}",
          transactionIdsDiff.size());
      // Creation runs on a parallel stream, one onCreateOrUpdateTransaction call per missing id,
      // each under its own lock key.
      transactionIdsDiff.parallelStream().map(BigInteger::longValue)
          .forEach(this::onCreateOrUpdateTransaction);
      // fetch the newly created reports again
      List<PilotPayoutReport> immediateCreatedReport =
          pilotPayoutReportRepository.findByTransactionIdInAndIsActiveIsTrue(
              transactionIdsDiff);
      if(!CollectionUtils.isEmpty(immediateCreatedReport)){
        payoutReports.addAll(immediateCreatedReport);
      }
    }
    // Newest-first sorting before distinctByKey on transaction id means the filter meets the
    // latest report of each transaction before any older one.
    List<PilotPayoutReport> distinctReport =
        payoutReports.stream().sorted(Comparator.comparing(PilotPayoutReport::getUpdatedTime)
            .reversed()).filter(distinctByKey(PilotPayoutReport::getTransactionId))
            .collect(Collectors.toList());
    // The result order is the newest-first order produced by the sort above.
    return convertToIntermediatePOJO(distinctReport);
  }

  /**
   * Extracts and casts the stored field values of each report; an empty or null list yields an
   * empty list.
   */
  private List<PayoutTransactionReportDto> convertToIntermediatePOJO(
      List<PilotPayoutReport> payoutReports) {
    log.info("Convert to payout download report format");
    List<PayoutTransactionReportDto> reportDtos = new ArrayList<>();
    if (!CollectionUtils.isEmpty(payoutReports)) {
      // forEachOrdered keeps the input order in the result and runs the add for one element at a
      // time, even though the stream is parallel.
      payoutReports.parallelStream().map(PilotPayoutReport::getFieldValues)
          .forEachOrdered(x -> reportDtos.add((PayoutTransactionReportDto) x));
    }
    return reportDtos;
  }

  /**
   * Turns fetched transaction details into stored reports; an empty or null list saves nothing.
   */
  public void convertAndSavePayoutReportCollection(List<TransactionDetailDto> transactionsDto) {
    if (!CollectionUtils.isEmpty(transactionsDto)) {
      // The cast through List<?> is not checked on the elements, so every element must really be a
      // PayoutReportTransactionDetailDto or the executor fails with ClassCastException when it
      // reads one.
      List<PayoutReportTransactionDetailDto> detailDtos =
          (List<PayoutReportTransactionDetailDto>) (List<?>) transactionsDto;
      List<Long> pilotIdList = transactionsDto.stream().map(TransactionDetailDto::getPilotId)
          .collect(Collectors.toList());
      // Bank details are requested for the pilot of every detail entry in one call and passed to
      // the executor as a map keyed by pilot id.
      Map<Long, PilotBankDetailsDto> pilotBankDetails = driverErpService.getPilotBankDetails(pilotIdList);
      List<Long> transactionIds = transactionsDto.stream()
          .map(TransactionDetailDto::getPayoutTransactionId).distinct().collect(Collectors.toList());
      // Only CARRY_FORWARD references are loaded, grouped by transaction id; a transaction with
      // none has no entry in the map.
      Map<Long, List<PayoutReference>> txnIdToCarryForwardReferencesMap = referenceService
          .getByTransactionIdInAndReferenceTypeIn(transactionIds,
              Collections.singletonList(CARRY_FORWARD)).stream()
          .collect(groupingBy(PayoutReference::getTransactionId));

      PayoutTransactionReportExecutor transactionReportExecutor =
          new PayoutTransactionReportExecutor();
      List<PayoutTransactionReportDto> executor =
          transactionReportExecutor.executor(detailDtos, pilotBankDetails,
              txnIdToCarryForwardReferencesMap);
      // Each report DTO becomes one new PilotPayoutReport, and all of them are saved in one
      // saveAll call.
      List<PilotPayoutReport> payoutReports = convertToReportFormat(executor);
      pilotPayoutReportRepository.saveAll(payoutReports);
    }
  }

  /**
   * The parallel stream collected with toList keeps the input order in the returned list.
   */
  public List<PilotPayoutReport> convertToReportFormat(
      List<PayoutTransactionReportDto> payoutTransactionReportDtos) {
    return payoutTransactionReportDtos.parallelStream().map(this::convertToPayoutReportDump)
        .collect(Collectors.toList());
  }

  public PilotPayoutReport convertToPayoutReportDump(
      PayoutTransactionReportDto payoutTransactionReportDto) {
    // The new report is keyed by the DTO's transaction id and duty id and stores the DTO itself as
    // its field values.
    return PilotPayoutReport.getNewPayoutReportRequestRequest(
        payoutTransactionReportDto.getTransactionId(), payoutTransactionReportDto.getDutyId(),
        payoutTransactionReportDto);
  }

  /**
   * Runs one TransactionFetchTask per transaction id in bulkParams and returns the non-null
   * results; bulkParams must hold at least one id, because Executors rejects a pool size of zero.
   */
  public List<TransactionDetailDto> getTransactionsDto(BulkTransactionParams bulkParams) {
    List<TransactionFetchTask> transactionFetchTasks = new LinkedList<>();
    List<Future<TransactionDetailDto>> futureList = new ArrayList<>();
    List<TransactionDetailDto> detailDtos = new ArrayList<>();
    // Every task shares the same bulkParams maps, so the tasks read prepared data and do not each
    // issue the bulk queries again.
    bulkParams.getTransactionIds().forEach(t -> transactionFetchTasks
        .add(new TransactionFetchTask(t, bulkParams, tripService, payoutPresentationService,
            detentionBonusService)));
    int threads = 10;
    // The pool has as many threads as tasks, capped at 10: 3 ids give 3 threads, 25 ids give 10
    // threads with the rest queued.
    ExecutorService executorService =
        Executors.newFixedThreadPool(Math.min(transactionFetchTasks.size(), threads));
    try {
      log.info("start fetching the transactions");
      // invokeAll blocks until every task has finished or failed, so each get below returns at
      // once.
      futureList = executorService.invokeAll(transactionFetchTasks);
      executorService.shutdown();
      log.info("completed the fetch transaction process");
      // result.get rethrows a task failure as ExecutionException. It is logged for that task
      // only, so the results of the other tasks are still collected. Tasks that returned null are
      // skipped.
      for (Future<TransactionDetailDto> result : futureList) {
        try {
          TransactionDetailDto transactionDetailDto = result.get();
          if (Objects.nonNull(transactionDetailDto)) {
            detailDtos.add(transactionDetailDto);
          }
        } catch (ExecutionException e) {
          log.error("Exception occurred in fetching transactions ", e);
        }
      }
    } catch (InterruptedException e) {
      log.error("InterruptedException in fetching transactions ", e);
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while fetching transactions", e);
    }
    return detailDtos;
  }

  /**
   * Loads all data the fetch tasks need in a few bulk queries and groups it into lookup maps;
   * every row must carry a non-null transaction id, while rows with a null duty id are left out of
   * the duty lookups.
   */
  public BulkTransactionParams getBulkParams(List<CustomPilotPayoutTransaction> transactions) {
    // For example, rows (txn 7, duty 100) and (txn 7, duty 101) give transactionIds [7] and
    // dutyIds [100, 101], and the map below holds 7 mapped to both rows.
    List<Long> transactionIds = transactions.stream().map(x -> x.getTransactionId().longValue())
        .distinct().collect(Collectors.toList());

    List<Long> dutyIds = transactions.stream().map(CustomPilotPayoutTransaction::getDutyId)
        .filter(Objects::nonNull).map(BigInteger::longValue).distinct().collect(Collectors.toList());
    log.info("BulkTransactionParams dutyId size is {}", dutyIds.size());
    Map<Long, List<CustomPilotPayoutTransaction>> transactionIdToCustomTransactionsMap =
        transactions.stream()
            .collect(groupingBy(x -> x.getTransactionId().longValue()));

    List<PilotPayoutComponentPOJO> componentPOJOList =
        componentService.getComponentsByTransactionIds(transactionIds).parallelStream()
            .map(PilotPayoutComponentPOJO::from).collect(Collectors.toList());
    // Components are grouped by their payout transaction id; a transaction with no components has
    // no key in this map.
    Map<Long, List<PilotPayoutComponentPOJO>> payoutComponentMap =
        componentPOJOList.stream()
            .collect(groupingBy(PilotPayoutComponentPOJO::getPayoutTransactionId));

    // Trips, duties and activities are all fetched by the same duty id list and grouped by duty
    // id.
    Map<Long, List<PilotTrip>> dutyIdToTripsMap =
        tripService.getByDutyIdIn(dutyIds).parallelStream()
            .collect(groupingBy(PilotTrip::getPilotDutyId));

    // Only active duties are loaded, so an inactive duty has no entry in dutyIdToPilotDutyMap.
    List<PilotDutyPOJO> dutyPOJOList =
        dutyService.findByIdInAndIsActiveIsTrue(dutyIds).parallelStream()
            .map(PilotDutyPOJO::from).collect(Collectors.toList());
    Map<Long, List<PilotDutyPOJO>> dutyIdToPilotDutyMap =
        dutyPOJOList.stream().collect(groupingBy(PilotDutyPOJO::getId));

    List<PilotActivityPOJO> activityPOJOList =
        activityService.getPilotActivitiesByDutyIdIn(dutyIds).parallelStream()
            .map(PilotActivityPOJO::from).collect(Collectors.toList());
    Map<Long, List<PilotActivityPOJO>> dutyIdToActivityMap =
        activityPOJOList.stream().collect(groupingBy(PilotActivityPOJO::getPilotDutyId));

    // Activity ids come from the loaded activities, so the plan and extended activity queries must
    // run after the activity query.
    List<Long> pilotActivityIds = dutyIdToActivityMap.entrySet().stream()
        .flatMap(x -> x.getValue().stream().map(PilotActivityPOJO::getId))
        .collect(Collectors.toList());
    List<PilotActivityPlanPOJO> activityPlanPOJOList =
        activityPlanService.findAllActivePlanByPilotActivityIdIn(pilotActivityIds)
            .parallelStream().map(PilotActivityPlanPOJO::from).collect(Collectors.toList());
    Map<Long, List<PilotActivityPlanPOJO>> activityIdToPlanMap =
        activityPlanPOJOList.stream()
            .collect(groupingBy(PilotActivityPlanPOJO::getPilotActivityId));


    List<PilotActivityExtendedPOJO> extendedPOJOList =
        activityExtendedService.getExtendedActivityByActivityIdIn(pilotActivityIds).parallelStream()
            .map(PilotActivityExtendedPOJO::from).collect(Collectors.toList());
    Map<Long, List<PilotActivityExtendedPOJO>> activityIdToExtendedActivityMap =
            extendedPOJOList.stream().collect(groupingBy(PilotActivityExtendedPOJO::getPilotActivityId));

    // The builder collects the id list and seven lookup maps into the params object shared by
    // every TransactionFetchTask.
    return BulkTransactionParams.builder().transactionIds(transactionIds)
        .transactionToPayoutComponentMap(payoutComponentMap)
        .transactionIdToCustomTransactionsMap(transactionIdToCustomTransactionsMap)
        .dutyIdToTripsMap(dutyIdToTripsMap).dutyIdToPilotDutyMap(dutyIdToPilotDutyMap)
        .dutyIdToActivityMap(dutyIdToActivityMap).activityIdToPlanMap(activityIdToPlanMap)
        .activityIdToExtendedActivityMap(activityIdToExtendedActivityMap)
        .build();
  }

  /**
   * Rejects a range whose end is before its start, or whose span is longer than 30 days; equal
   * start and end pass.
   */
  private void validateDate(DateTime startDate, DateTime endDate) {
    if (endDate.isBefore(startDate))
      throw new PrimeException(
          "PilotDutyExpenseReportServiceImpl : endDate should be greater than startDate");
    // 30 days in milliseconds
    if ((endDate.getMillis() - startDate.getMillis()) > 2592000000L)
      throw new PrimeException(
          "PilotDutyExpenseReportServiceImpl : data update duration cannot exceed 30 days");
  }
}
