/*
 * Manages pilot payout transactions: it creates them as INCOMPLETE, recomputes their totals from
 * active components, finds neighbouring or overlapping ones, soft-deletes them together with their
 * references and components, and replays duty-end or rest-completion events so payouts are
 * rebuilt. Listing and report requests are sent, by transaction type, to a presentation service
 * chosen by a factory, while status updates by id go to the older transaction service. Each amount
 * update moves a shared Prometheus gauge by the change from the previous total. Batch deletions
 * call back through the Spring proxy so the transactional rules on the single-transaction delete
 * apply to each call, and the deleted ids are then reported to the Compass integration.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import com.hazelcast.util.CollectionUtil;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotOnBoardingInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.Response;
import com.dortavik.prime.tracking.pilot.common.enums.erp.PayoutType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassEntityType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutTransactionRepository;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.events.PayoutEventGenerator;
import com.dortavik.prime.tracking.pilot.common.service.payout.CompassIntegrationService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutEventDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.TransactionDetailDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutEventHandlingService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutPresentationService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutReferenceService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PilotDutyExpenseReportService;

import io.prometheus.client.Gauge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Keeps no mutable state of its own apart from the static gauge at the bottom; all collaborators
 * are injected by Spring.
 */
@Slf4j
@Service
public class PayoutTransactionServiceImpl implements PayoutTransactionService {

  @Autowired
  private PilotPayoutTransactionService pilotPayoutTransactionServiceV1;
  @Autowired
  private PilotPayoutTransactionRepository transactionRepository;
  @Autowired
  private DutyService dutyService;
  @Autowired
  private PayoutPresentationServiceFactory payoutPresentationServiceFactory;
  @Autowired
  private PilotRestService restService;
  @Autowired
  private PayoutEventHandlingService payoutEventHandlingService;
  @Autowired
  private PayoutReferenceService referenceService;
  @Autowired
  private PrimePropertyService primePropertyService;
  @Autowired
  private DriverErpService driverErpService;
  @Autowired
  private PayoutComponentService componentService;
  @Autowired
  private CompassIntegrationService compassIntegrationService;

  @Autowired
  private ApplicationContext applicationContext;

  private PayoutTransactionService getSpringProxy() {
    return applicationContext.getBean(this.getClass());
  }

  @Autowired
  @Lazy
  private PayoutEventGenerator payoutEventGenerator;
  @Autowired
  private PilotDutyExpenseReportService dutyExpenseReportService;

  /**
   * Shared pool on which expense-report refreshes run after amount updates, off the caller's
   * thread.
   */
  @Autowired
  private ExecutorService executorService;

  @Override
  public PaginationDto getPayoutTransactions(TransactionFilter filterTransactionsDto, int page) {
    // The page size comes from a property and falls back to 50; the page index is passed to the
    // presentation service unchanged.
    int pageSize = primePropertyService
        .getValueOrDefault(PrimePropertyName.PILOT_PAYOUT_PAGE_SIZE, 50, Integer.class);
    PilotPayoutTransactionType txnType = filterTransactionsDto.getTransactionType();
    PayoutPresentationService payoutPresentationService = payoutPresentationServiceFactory
        .getPayoutPresentationServiceByTxnType(txnType);
    return payoutPresentationService.getPaginatedResult(filterTransactionsDto, page, pageSize);
  }

  @Override
  public ReportWrapperDto getPayoutReport(TransactionFilter filters) {
    PayoutPresentationService payoutPresentationService = payoutPresentationServiceFactory
        .getPayoutPresentationServiceByTxnType(filters.getTransactionType());
    return payoutPresentationService.getPayoutReport(filters);
  }

  /**
   * Passes the call straight to the older transaction service and returns its response as it is.
   */
  @Override
  public Response<List<Pair<Long, String>>> updatePayoutTransactionStatusByIds(
      List<Long> payoutTransactionIds, PilotPayoutStatus newStatus, String comments,
      Long actionUserId) {
    return pilotPayoutTransactionServiceV1
        .updatePayoutTransactionStatusByIds(payoutTransactionIds, newStatus, comments,
            actionUserId);
  }

  @Override
  public void updatePayoutTransactionOnGenerationCompletion(
      PilotPayoutTransaction transaction) {
    // Only INCOMPLETE moves to NEW, and only then is a save done; any other status is left alone,
    // so repeated calls after the first change nothing.
    if (PilotPayoutStatus.INCOMPLETE.equals(transaction.getStatus())) {
      transaction.setStatus(PilotPayoutStatus.NEW);
      save(transaction);
    }
  }

  /**
   * Every new transaction starts as INCOMPLETE; it becomes NEW only through
   * updatePayoutTransactionOnGenerationCompletion.
   */
  @Override
  public PilotPayoutTransaction createTransaction(PayoutEventDto dto,
                                                  PilotPayoutTransactionType txnType) {
    // A missing window bound falls back to the current time, so with both bounds null the window
    // is an almost zero-length span at creation time.
    PilotPayoutTransaction txn = PilotPayoutTransaction.builder().pilotId(dto.getPilotId())
        .status(PilotPayoutStatus.INCOMPLETE)
        .startTimestamp(
            (null != dto.getWindowStartTimestamp()) ? dto.getWindowStartTimestamp() : DateTime.now())
        .endTimestamp(
            (null != dto.getWindowEndTimestamp()) ? dto.getWindowEndTimestamp() : DateTime.now())
        .pilotPayoutTransactionType(txnType).build();
    PilotPayoutTransaction save = save(txn);
    log.info("Transaction created id:{} type:{} start:{} end:{}",
        txn.getId(),txn.getPilotPayoutTransactionType(),
        txn.getStartTimestamp().getMillis(),txn.getEndTimestamp().getMillis());
    return save;
  }

  @Override
  public void updateTransactionAmount(PilotPayoutTransaction transaction,
                                      List<PilotPayoutComponent> components) {
    // A null total counts as 0 here, so the first update of a new transaction adds its whole
    // amount to the gauge.
    final Double initialAmount =
        (transaction.getTotalAmount() == null) ? 0 : transaction.getTotalAmount();
    // Recomputes the total from the components; the save below then stores it.
    transaction = getUpdatedTransactionForComponents(transaction, components);
    PilotPayoutTransaction updatedTransaction = transactionRepository.save(transaction);
    // The refresh runs on the executor using the saved entity's id; the returned Future is
    // dropped, so the caller neither waits for it nor sees whether it failed.
    executorService
        .submit(() -> dutyExpenseReportService
            .onCreateOrUpdateTransaction(updatedTransaction.getId()));
    // The gauge moves by the difference, not the new total: a total going from 100 to 130 adds 30,
    // and from 130 to 80 adds -50.
    transactionAmount.labels(
        transaction.getPilotPayoutTransactionType().name())
        .inc(transaction.getTotalAmount() - initialAmount);
  }

  /**
   * Only sets the total in memory and returns the same object; the caller must save it.
   */
  @Override
  public PilotPayoutTransaction getUpdatedTransactionForComponents(PilotPayoutTransaction transaction,
                                               List<PilotPayoutComponent> components) {
    Double newAmount = 0.00;
    // Null or empty components give a total of 0.0; otherwise active components' getAmountForCalc
    // values are summed, so active 200 and 50 plus an inactive 30 give 250.
    if (!CollectionUtil.isEmpty(components)) {
      newAmount = components.stream()
          .filter(PilotPayoutComponent::getIsActive)
          .mapToDouble(PilotPayoutComponent::getAmountForCalc).sum();
    }
    transaction.setTotalAmount(newAmount);
    return transaction;
  }

  /**
   * Unlike updateTransactionAmount, this skips adjustment-category components, sets the status to
   * PET_HEAD_APPROVED whatever it was before, and submits no expense-report refresh.
   */
  @Override
  public void updateUploadTransactionAmount(PilotPayoutTransaction transaction,
                                            List<PilotPayoutComponent> components) {
    final Double initialAmount =
        (transaction.getTotalAmount() == null) ? 0 : transaction.getTotalAmount();
    Double newAmount = 0.0;
    if (!CollectionUtils.isEmpty(components)) {
      // With an active 500 base component and an active 100 component whose category is in the
      // adjustment set, the total is 500.
      newAmount = components.stream()
          .filter(PilotPayoutComponent::getIsActive)
          .filter(x -> !PayoutV2Constants.getAdjustmentComponent().contains(x.getCategoryDto()))
                    .mapToDouble(PilotPayoutComponent::getAmountForCalc).sum();
    }
    transaction.setTotalAmount(newAmount);
    transaction.setStatus(PilotPayoutStatus.PET_HEAD_APPROVED);
    transactionRepository.save(transaction);
    transactionAmount.labels(
        transaction.getPilotPayoutTransactionType().name())
        .inc(transaction.getTotalAmount() - initialAmount);
  }

  @Override
  public List<Long> getTransactionIdsForFilter(
          TransactionFilter filter) {
    PilotPayoutTransactionType txnType = filter.getTransactionType();
    PayoutPresentationService payoutPresentationService =
        payoutPresentationServiceFactory.getPayoutPresentationServiceByTxnType(txnType);
    // Asks for page 0 with Integer.MAX_VALUE as page size, so a single page holds every matching
    // transaction.
    PaginationDto paginationDto = payoutPresentationService.getPaginatedResult(filter, 0, Integer.MAX_VALUE);
    // Assumes the presentation service fills the page with TransactionDetailDto objects; the
    // unchecked cast is not verified here.
    List<TransactionDetailDto> transactions = (List<TransactionDetailDto>) paginationDto.getObjects();
    List<Long> result = new ArrayList<>();
    // An empty or null result gives an empty list, not null.
    if (!CollectionUtils.isEmpty(transactions)) {
      result = transactions.stream().map(t -> t.getPayoutTransactionId().longValue()).collect(Collectors.toList());
    }
    return result;
  }

  @Override
  public Optional<PilotPayoutTransaction> getById(@NonNull Long id) {
    return transactionRepository.findById(id);
  }

  @Override
  public List<PilotPayoutTransaction> findByPilotIdAndOverlappingDurationAndTransactionTypeIn(Long pilotId, DateTime start, DateTime end, List<PilotPayoutTransactionType> transactionTypes) {
    // The arguments match the method-name order: end after start, start before end. Both tests are
    // strict, so for a window 10:00 to 12:00 a transaction from 08:00 to 10:00 is left out and one
    // from 09:00 to 10:01 is kept. Only active rows of the listed types are returned.
    return transactionRepository.findByEndTimestampAfterAndStartTimestampBeforeAndPilotIdAndPilotPayoutTransactionTypeInAndIsActiveTrue(
        start,end,pilotId, transactionTypes);
  }

  @Override
  public void simulateRestCompletionForPayoutGenerationCompletionForTransactionIds(
      List<Long> transactionIds) {
    // Only PILOT_DUTY references are used, and their ids are made distinct, so a duty linked to
    // several of the given transactions is replayed once.
    List<PayoutReference> references = referenceService
        .getByTransactionIdInAndReferenceTypeIn(transactionIds, Collections.singletonList(ReferenceType.PILOT_DUTY));
    List<PilotDuty> duties = dutyService
        .findByIdInAndIsActiveIsTrue(references.stream().map(PayoutReference::getReferenceId)
            .distinct().collect(Collectors.toList()));
    duties.forEach(d -> {
      try {
        // Each duty's rest-completion event is relabelled DUTY_REST before it is handed over; a
        // failure on one duty is logged and the loop moves on to the next.
        PayoutEventDto dto = payoutEventGenerator.createRestCompletionPayoutEvent(d);
        dto.setReferenceType(ReferenceType.DUTY_REST);
        payoutEventHandlingService.OnEventReceive(dto);
      } catch (Exception ex) {
        log.error("Exception experienced for duty:{}", d, ex);
      }
    });
  }

  @Override
  public void simulateDutyEndForPayoutGenerationByPilotIdsAndBetween(List<Long> pilotIds,
      DateTime startTime, DateTime endTime) {
    List<PilotDuty> duties = dutyService
        .getDutiesCompletedBetweenForPilotIds(startTime, endTime, pilotIds);
    // An empty or null result skips the replay completely.
    if (!CollectionUtils.isEmpty(duties)) {
      simulateDutyEndForDuties(duties);
    }
  }

  @Override
  public void simulateDutyEndForPayoutGenerationByDutyIds(List<Long> dutyIds) {
    List<PilotDuty> duties = dutyService.findByIdInAndIsActiveIsTrue(dutyIds);
    if (!CollectionUtils.isEmpty(duties)) {
      simulateDutyEndForDuties(duties);
    }
  }

  private void simulateDutyEndForDuties(List<PilotDuty> duties) {
    // The pilot id list can hold duplicates; it is only used to fetch onboarding history.
    List<Long> pilotIds = duties.stream().map(PilotDuty::getPilotId)
        .collect(Collectors.toList());
    // The lookup span runs from the earliest creation time among all duties to the latest
    // completion time among those that have one; if no duty has a completion time, nothing is
    // regenerated.
    DateTime startTime = duties.stream()
        .min(Comparator.comparing(AbstractEntity::getCreatedTimestamp))
        .map(AbstractEntity::getCreatedTimestamp).orElse(null);
    DateTime endTime = duties.stream().filter(d -> d.getActualCompletionTimestamp() != null)
        .max(Comparator.comparing(PilotDuty::getActualCompletionTimestamp))
        .map(PilotDuty::getActualCompletionTimestamp).orElse(null);
    if (startTime != null && endTime != null) {
      // Onboarding history is fetched once for the whole span and pilot set, then checked per duty
      // in memory.
      Map<Long, List<PilotOnBoardingInfoDto>> onBoardingInfoMap = driverErpService
          .getPilotOnBoardingTypeHistory(pilotIds, startTime, endTime, true);
      int regenerated = 0, skipped = 0, count=0;
      // Only COMPLETED duties go further, in ascending completion order, so earlier duties are
      // regenerated first.
      duties = duties.stream().filter(d -> PilotDutyState.COMPLETED.equals(d.getDutyState())).sorted(
          Comparator.comparing(PilotDuty::getActualCompletionTimestamp))
          .collect(Collectors.toList());
      for (PilotDuty d : duties) {
        try {
          log.info("Start regeneration for duty id:{}, current count:{}",d.getId(), ++count);
          // A duty is regenerated only if its completion time falls within an HOURLY onboarding
          // period, with both ends counted: a completion exactly at a period's end counts, one a
          // minute later does not. A pilot with no history is always skipped.
          if (onBoardingInfoMap.getOrDefault(d.getPilotId(), new ArrayList<>()).stream()
              .filter(h -> h.getPayoutType().equals(PayoutType.HOURLY)).anyMatch(
                  h -> !d.getActualCompletionTimestamp().isBefore(h.getStartTimestamp()) && !d
                      .getActualCompletionTimestamp().isAfter(h.getEndTimestamp()))) {
            payoutEventGenerator.generateEventsOnDutyEnd(d);
            regenerated++;
            // This pauses 5 s after each regenerated duty, so long lists take many minutes. An
            // interrupt here stops the loop and keeps the thread's interrupt status.
            Thread.sleep(5000);
          } else {
            // Skipped duties get no events, only this log line.
            ++skipped;
            log.info("pilot:{} regular while duty completion of duty:{}", d.getPilotId(), d.getId());
          }
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          log.error("Interrupted during regeneration at duty:{}", d, ie);
          break;
        } catch (Exception ex) {
          // Any other failure is logged and the loop goes on to the next duty, so one bad duty
          // does not stop the batch.
          log.error("Exception experienced for duty:{}", d, ex);
        }
      }
      // The third number counts every COMPLETED duty the loop reached, not the size of the list
      // passed in.
      log.info("Final regenerated:{}, skipped:{}, input size:{}", regenerated, skipped, count);
    }
  }

  @Override
  public PilotPayoutTransaction getPreviousTransactionForTxnEndTimestampAndPilotIdAndTxnType(
      DateTime endTimestamp,
      Long pilotId, PilotPayoutTransactionType txnType) {
    // Picks, among active transactions of the same pilot and type ending strictly before the given
    // time, the one with the highest id rather than the latest end; it returns null when none
    // match.
    return transactionRepository.
        findTopByEndTimestampLessThanAndPilotIdAndPilotPayoutTransactionTypeAndIsActiveTrueOrderByIdDesc(
            endTimestamp, pilotId, txnType);
  }

  @Override
  public PilotPayoutTransaction getNextTransactionForTxnEndTimestampAndPilotIdAndTxnType(
      DateTime endTimestamp, Long pilotId, PilotPayoutTransactionType txnType) {
    // Mirror of the previous lookup: ends strictly after the given time and takes the lowest id,
    // or null.
    return transactionRepository.findTopByEndTimestampGreaterThanAndPilotIdAndPilotPayoutTransactionTypeAndIsActiveTrueOrderByIdAsc(
        endTimestamp, pilotId, txnType);
  }

  /**
   * Single-entity save used inside this class; the public list overload uses saveAll.
   */
  private PilotPayoutTransaction save(PilotPayoutTransaction transaction) {
    return transactionRepository.save(transaction);
  }

  @Override
  public List<PilotPayoutTransaction> save(List<PilotPayoutTransaction> transactions) {
    return transactionRepository.saveAll(transactions);
  }

  @Override
  public Map<Long, List<PilotPayoutTransaction>> getPilotToEditableTransactionsMap(
      List<Long> pilotIds, PilotPayoutTransactionType txnType) {
    Map<Long, List<PilotPayoutTransaction>> result = new HashMap<>();
    // The status names allowed for the requested type narrow the query; a type with no entry gives
    // an empty list.
    List<String> eligibleStatuses = PayoutV2Constants.txnToStatusesEligibleFromExcelUpdateMap
        .getOrDefault(txnType, new ArrayList<>())
        .stream()
        .map(Enum::name).collect(Collectors.toList());
    // Rows are grouped per pilot and each group is sorted by end time, newest first.
    transactionRepository.findEditableTransaction(pilotIds, eligibleStatuses).stream()
        .collect(Collectors.groupingBy(PilotPayoutTransaction::getPilotId))
        .forEach((pilotId, list) -> {
          list.sort(Comparator.comparing(PilotPayoutTransaction::getEndTimestamp,
              Comparator.reverseOrder()));
          List<PilotPayoutTransaction> eligibleTxns = new ArrayList<>();
          for (PilotPayoutTransaction t : list) {
            // Each row is checked again against the statuses for its own type, so a row of another
            // type stays only if its status is allowed for that type.
            if (PayoutV2Constants.txnToStatusesEligibleFromExcelUpdateMap
                .getOrDefault(t.getPilotPayoutTransactionType(), new ArrayList<>())
                .contains(t.getStatus())) {
              eligibleTxns.add(t);
            }
          }
          // Pilots left with no eligible rows are absent from the map, not mapped to an empty
          // list.
          if (!CollectionUtils.isEmpty(eligibleTxns)) {
            result.put(pilotId, eligibleTxns);
          }
        });
    return result;
  }

  @Override
  public PilotPayoutTransaction getProcessedTxnAfterTxnIdForPilotId(DateTime endTimestamp,
      Long pilotId, PilotPayoutTransactionType txnType) {
    // The type only picks the status list; the query has no type condition, so an active
    // transaction of any type ending after the time and in a non-updatable status can match.
    return transactionRepository
        .findTopByStatusNotInAndPilotIdAndEndTimestampGreaterThanAndIsActiveTrue(
            PayoutV2Constants.txnToStatusesEligibleForUpdateMap
                .getOrDefault(txnType, new ArrayList<>()), pilotId, endTimestamp);
  }

  @Override
  public Map<Long, DateTime> getPilotToLatestUnUpdatableTransactionMapForPilotsAndTxnType(
      List<Long> pilotIds, PilotPayoutTransactionType txnType) {
    List<String> eligibleStatuses = PayoutV2Constants.txnToStatusesEligibleForUpdateMap
        .getOrDefault(txnType, new ArrayList<>())
        .stream()
        .map(Enum::name).collect(Collectors.toList());
    // Collectors.toMap throws IllegalStateException if the query returns two rows for the same
    // pilot, so the query must return at most one row per pilot.
    return transactionRepository
        .findLatestUnupdateableTransactionForPilotIdsAndTransactionType(pilotIds, txnType.name(),
            eligibleStatuses)
        .stream()
        .collect(Collectors
            .toMap(PilotPayoutTransaction::getPilotId, PilotPayoutTransaction::getEndTimestamp));
  }

  /**
   * Soft delete, allowed only while the status is one of the updatable statuses for the
   * transaction's type; otherwise it returns false and changes nothing.
   */
  @Override
  @Transactional(rollbackFor = Exception.class)
  public boolean deleteTransaction(PilotPayoutTransaction transaction) {
    if (PayoutV2Constants.txnToStatusesEligibleForUpdateMap
        .getOrDefault(transaction.getPilotPayoutTransactionType(), new ArrayList<>())
        .contains(transaction.getStatus())) {
      // The transaction, its references and its components are all flagged inactive in memory
      // before any save, then saved in that order.
      transaction.setIsActive(false);
      List<PayoutReference> references =
          referenceService.getByTransactionIdIn(Collections.singletonList(transaction.getId()));
      references.forEach(r -> r.setIsActive(false));
      List<PilotPayoutComponent> components = componentService
          .getComponentsByTransactionIds(Collections.singletonList(transaction.getId()));
      components.forEach(r -> r.setIsActive(false));
      save(transaction);
      referenceService.save(references);
      componentService.save(components);
      return true;
    }
    return false;
  }

  @Override
  public void deleteTransactionsByOverlappingPeriodAndTransactionTypeAndPilotId(DateTime startTime,
      DateTime endTime, Long pilotId, PilotPayoutTransactionType transactionType) {
    // Finds the pilot's active transactions of this type overlapping the window, using the same
    // strict overlap rules as the finder above.
    List<PilotPayoutTransaction> txns = findByPilotIdAndOverlappingDurationAndTransactionTypeIn(
        pilotId, startTime, endTime, Collections.singletonList(transactionType));
    List<String> compassEntityRowCodeList = new ArrayList<>();
    for(PilotPayoutTransaction t: txns) {
      // Goes through the proxy so each deletion runs under deleteTransaction's transactional
      // settings; those that are not deletable are skipped without an error.
      boolean isDeleted = getSpringProxy().deleteTransaction(t);
      if (isDeleted) {
        // The row code is a fixed prefix plus the transaction id; only deleted transactions are
        // added.
        compassEntityRowCodeList.add("EIB_TB_"+t.getId());
      }
    }
    // Called even when nothing was deleted, and always with PILOT_BONUS_PAYOUT_EXPENSE whatever
    // transaction type was passed.
    compassIntegrationService.generateCompassDataOnPayoutDelete(CompassEntityType.PILOT_BONUS_PAYOUT_EXPENSE,
        compassEntityRowCodeList);
  }

  @Override
  public List<PilotPayoutTransaction> getPilotPayoutTransactionByStatusAndLastUpdatedTimeBetween(PilotPayoutStatus status,
      DateTime updatedStartTime, DateTime updatedEndTime) {
    // Spring Data's Between includes both bounds; only active transactions are returned.
    return transactionRepository
        .findByStatusAndLastUpdatedTimestampBetweenAndIsActiveTrue(status, updatedStartTime, updatedEndTime);
  }

  /**
   * Static, so it is registered once with the default registry when the class loads and is shared
   * by every instance; its label value is the transaction type's enum name.
   */
  private static final Gauge transactionAmount = Gauge.build()
      .name("transaction_amount")
      .help("Total transaction amount paid.")
      .labelNames("transaction_type")
      .register();
}
