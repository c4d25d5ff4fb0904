/*
 * Maintains the monthly payout transactions that split each pilot payout into one or two parts,
 * and moves them through status changes. Generation reads payouts, their active transactions and
 * their components. It deactivates NEW transactions of zero-amount payouts, then creates or
 * re-prices one transaction per needed type: a percentage of the basic earning plus the components
 * deducted from that type. Status updates check each transition, then save the new status and a
 * history row under a per-transaction lock. They may then trigger payslips, invoices and an
 * asynchronous expense-report update. The remaining methods filter, sort and paginate transactions
 * for display, build period summaries and list one pilot's processed payments.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.hazelcast.util.CollectionUtil;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutCalculationConstants;
import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutErrorCode;
import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutGeneralConstants;
import com.dortavik.prime.tracking.pilot.common.converter.payout.PilotPayoutTransactionConverter;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.dto.Response;
import com.dortavik.prime.tracking.pilot.common.dto.app.cashless.cashBridge.PaymentTransferLogDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCalculationInputParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutSummaryDto;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassEntityType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeCheckedException;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutTransactionRepository;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.payout.CompassIntegrationService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PayoutInvoiceService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutMetricsService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutPeriodService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutSlipGeneratorService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.MonthlyTransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutReferenceService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PilotDutyExpenseReportService;
import com.dortavik.prime.tracking.pilot.common.util.ListUtils;
import com.dortavik.prime.tracking.pilot.common.util.OptionalConsumer;
import com.dortavik.prime.tracking.pilot.common.util.StringUtilsPrime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.PeriodType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service bean. Most lookups here keep only rows with isActive true, so setting isActive to
 * false acts as a soft delete.
 */
@Service
public class PilotPayoutTransactionServiceImpl implements PilotPayoutTransactionService {

  private static final Logger log = LoggerFactory.getLogger(PilotPayoutTransactionServiceImpl.class);
  /**
   * Format for the per-transaction result string: the error message plus "Status updated ", a
   * colon, then true or false. The list-level status update splits on the colon to read the flag
   * back.
   */
  private String UPDATE_STATUS_FORMAT = "%s:%b";

  @Autowired
  PilotPayoutTransactionRepository pilotPayoutTransactionRepository;

  @Autowired
  PilotPayoutService pilotPayoutService;

  @Autowired
  PilotPayoutComponentService pilotPayoutComponentService;

  @Autowired
  PilotPayoutHistoryService pilotPayoutHistoryService;

  @Autowired
  PrimePropertyService primePropertyService;

  @Autowired
  PilotPayoutMetricsService pilotPayoutMetricsService;

  @Autowired
  PilotPayoutTransactionConverter pilotPayoutTransactionConverter;

  @Autowired
  PilotPayoutPeriodService periodService;

  @Autowired
  PilotPayoutSlipGeneratorService payoutSlipGeneratorService;

  @Autowired
  private PayoutInvoiceService invoiceService;

  @Autowired
  private CompassIntegrationService compassIntegrationService;

  /**
   * Used only to fetch this bean back from the context, so calls go through the Spring proxy
   * rather than a plain this-call.
   */
  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private PayoutReferenceService payoutReferenceService;


  @Autowired
  private PayoutComponentService payoutComponentService;

  /**
   * Runs the duty expense report update off the calling thread after status changes; the submitted
   * task is not awaited.
   */
  @Autowired
  private ExecutorService executorService;

  @Autowired
  private PilotDutyExpenseReportService dutyExpenseReportService;

  private PilotPayoutTransactionService getSpringProxy() {
    return applicationContext.getBean(getClass());
  }

  /**
   * Unlike the other lookups, this applies no isActive filter, so deactivated transactions are
   * returned too. Ids with no row are simply absent from the result.
   */
  @Override
  public List<PilotPayoutTransaction> getTransactionsByIds(List<Long> ids) {
    return pilotPayoutTransactionRepository.findAllById(ids);
  }

  @Override
  public List<PilotPayoutTransaction> getTransactionsByPayoutIds(List<Long> pilotPayoutIds) {
    return pilotPayoutTransactionRepository
      .findByPilotPayoutIdInAndIsActiveIsTrue(pilotPayoutIds);
  }

  @Override
  public List<PilotPayoutTransaction> getTransactionsByPayoutId(Long pilotPayoutId) {
    return pilotPayoutTransactionRepository
      .findByPilotPayoutIdInAndIsActiveIsTrue(Collections.singletonList(pilotPayoutId));
  }

  /**
   * A null type means no type filter: all active transactions of the given payouts are returned.
   */
  @Override
  public List<PilotPayoutTransaction> getPayoutTransactionsByPayoutIdsAndTransactionType(
    List<Long> payoutIds, PilotPayoutTransactionType type) {

    if (type == null) {
      return pilotPayoutTransactionRepository
        .findByPilotPayoutIdInAndIsActiveIsTrue(payoutIds);
    }

    return pilotPayoutTransactionRepository
      .findByPilotPayoutIdInAndPilotPayoutTransactionTypeAndIsActiveIsTrue(payoutIds, type);
  }

  @Override
  public PilotPayoutTransaction getActiveTransaction(Long id) {
    return pilotPayoutTransactionRepository.findByIdAndIsActiveTrue(id);
  }

  @Override
  public Double getMTDAmountForDutyMonth(Long startTimestamp, Long endTimestamp, Long pilotId) {
    return pilotPayoutTransactionRepository
      .findTransactionAmountForDutyMonthByPilotId(startTimestamp, endTimestamp, pilotId);
  }

  /**
   * Same null-type rule as the type-only lookup, with the status always applied as an extra
   * filter.
   */
  @Override
  public List<PilotPayoutTransaction> getPayoutTransactionsByPayoutIdsAndTransactionTypeAndStatus(
    List<Long> payoutIds, PilotPayoutTransactionType type, PilotPayoutStatus status) {

    if (type == null) {
      return pilotPayoutTransactionRepository
          .findByPilotPayoutIdInAndStatusAndIsActiveIsTrue(payoutIds, status);
    }

    return pilotPayoutTransactionRepository
            .findByPilotPayoutIdInAndPilotPayoutTransactionTypeAndStatusAndIsActiveIsTrue(
                    payoutIds, type, status);
  }

  /**
   * Pilot ids come from the duty data, and the payouts are looked up for the single period in the
   * input and the payout type of its sub-period. All active transactions and components are loaded
   * once for these payouts, then handled payout by payout. The checked failure of any payout is
   * rethrown unchecked, which stops the loop; payouts handled before it have already been saved.
   */
  @Override
  public void generatePayoutTransactions(PilotPayoutCalculationInputParamsDto inputParams,
                                         Long actionUserId) {
    log.info("Started Processing payouts transactions .......");

    List<PilotPayout> pilotPayouts = pilotPayoutService
      .getPayoutsByPilotIdsInAndPeriodIdsInAndPayoutType(
        inputParams.getDutyData().stream()
          .map(duty -> duty.getPilotId()).collect(Collectors.toList()),
        Collections.singletonList(inputParams.getPilotPayoutPeriodId()),
        inputParams.getSubPeriodType().getPayoutType());

    List<Long> pilotPayoutIds = pilotPayouts.stream()
      .map(payout -> payout.getId()).collect(Collectors.toList());

    List<PilotPayoutTransaction> payoutTransactions =
      getTransactionsByPayoutIds(pilotPayoutIds);

    Map<Long, List<PilotPayoutTransaction>> payoutTransactionMap = payoutTransactions.stream()
      .collect(Collectors.groupingBy(transaction -> transaction.getPilotPayoutId()));

    Map<Long, List<PilotPayoutComponent>> pilotPayoutComponentMap = pilotPayoutComponentService
      .getPilotPayoutComponentsForPayoutIds(pilotPayoutIds);

    for (PilotPayout x : pilotPayouts) {
      if (x.getPilotId().equals(308984L)) {
        log.debug("Formation of pending transaction 2 amount for fnf");
      }

      log.info("Processing pilot transaction for pilot_id : {} :: pilotPayoutId : {}",
        x.getPilotId(), x.getId());

      // Runs before creation because it removes deactivated entries from the very list held in
      // payoutTransactionMap. createAndUpdateTransactions then no longer sees those types and can
      // create fresh NEW transactions for them.
      checkAndRemoveInvalidTransactions(x, payoutTransactionMap.get(x.getId()));

      try {
        createAndUpdateTransactions(x, pilotPayoutComponentMap
                .get(x.getId()), payoutTransactionMap.get(x.getId()), actionUserId);
      } catch (PrimeCheckedException e) {
        log.error("Failed to create or update transactions for pilotPayoutId : {}", x.getId(), e);
        throw new IllegalStateException(e);
      }
    }

    log.info("Finished Processing payoutAmount transactions .......");
  }

  /**
   * Existing transactions are keyed by type, so at most one active transaction per type may be
   * passed; Collectors.toMap throws IllegalStateException on a duplicate. Each needed type is
   * priced. A missing type gets a new NEW transaction covering the payout's time range, with the
   * payout's components mapped to its id. An existing one is saved only when its amount changed.
   * Types that are no longer needed are left as they are.
   */
  @Override
  public void createAndUpdateTransactions(PilotPayout pilotPayout,
                                          List<PilotPayoutComponent> pilotPayoutComponents,
                                          List<PilotPayoutTransaction> pilotPayoutTransactions,
                                          Long actionUserId) throws PrimeCheckedException {
    if (CollectionUtils.isEmpty(pilotPayoutTransactions)) {
      pilotPayoutTransactions = new ArrayList();
    }

    Map<PilotPayoutTransactionType, PilotPayoutTransaction> transactionMap
      = pilotPayoutTransactions.stream()
      .collect(Collectors.toMap(x -> x.getPilotPayoutTransactionType(), x -> x));

    List<PilotPayoutTransactionType> transactionTypesForPayout =
      getTypeOfTransactionsToBeUpdated(pilotPayoutComponents);

    for (PilotPayoutTransactionType type : transactionTypesForPayout) {

      // The last argument tells the pricing whether the payout splits into two transactions. When
      // it does, each type takes its own phase percentage of the basic earning; otherwise a single
      // full-and-final percentage is used.
      Double tAmount = calculateTransactionAmount(pilotPayout.getPilotPayoutType(),
        pilotPayoutComponents, type, transactionTypesForPayout.size() > 1);

      if (!transactionMap.containsKey(type)) {

        PilotPayoutTransaction t = new PilotPayoutTransaction();

        t.setPilotPayoutId(pilotPayout.getId());
        t.setPilotPayoutTransactionType(type);
        t.setTotalAmount(tAmount);
        t.setStatus(PilotPayoutStatus.NEW);
        t.setCreatedBy(actionUserId);
        t.setLastUpdatedBy(actionUserId);
        t.setPilotId(pilotPayout.getPilotId());
        t.setStartTimestamp(pilotPayout.getStartTimestamp());
        t.setEndTimestamp(pilotPayout.getEndTimestamp());
        // The id passed to mapComponentsToTransaction is read from t after this call, so the save
        // must leave the generated id on t itself.
        pilotPayoutTransactionRepository.save(t);

        pilotPayoutComponentService.mapComponentsToTransaction(pilotPayoutComponents, t.getId());

        log.info("Created new transaction- {} for pilot_id: {}", type, pilotPayout.getPilotId());
      } else if (!tAmount.equals(transactionMap.get(type).getTotalAmount())) {
        transactionMap.get(type).setTotalAmount(tAmount);
        transactionMap.get(type).setLastUpdatedBy(actionUserId);
        pilotPayoutTransactionRepository.save(transactionMap.get(type));
        log.info("Updated transaction- {} for pilot_id: {}", type, pilotPayout.getPilotId());

      }
    }
  }

  /**
   * The result is derived only from each component's deductFromTransaction. Components deducting
   * from type 1 and type 2 give [MONTHLY_TRANSACTION_1, MONTHLY_TRANSACTION_2] in that order. Only
   * one of them gives a single-element list. None, including an empty list, logs an error and
   * returns an empty list, so no transaction is created. The list itself must not be null.
   */
  @Override
  public List<PilotPayoutTransactionType> getTypeOfTransactionsToBeUpdated(
    List<PilotPayoutComponent> pilotPayoutComponents) {
    Boolean phase1ComponentPresent = false;
    Boolean phase2ComponentPresent = false;
    List<PilotPayoutTransactionType> result = new ArrayList<>();

    for (PilotPayoutComponent component : pilotPayoutComponents) {
      if (component.getDeductFromTransaction() ==
        PilotPayoutTransactionType.MONTHLY_TRANSACTION_1) {
        phase1ComponentPresent = true;
      }

      if (component.getDeductFromTransaction() ==
        PilotPayoutTransactionType.MONTHLY_TRANSACTION_2) {
        phase2ComponentPresent = true;
      }
    }

    if (phase1ComponentPresent && phase2ComponentPresent) {
      result.addAll(Arrays.asList(PilotPayoutTransactionType.MONTHLY_TRANSACTION_1,
        PilotPayoutTransactionType.MONTHLY_TRANSACTION_2));
    } else if (phase1ComponentPresent) {
      result.add(PilotPayoutTransactionType.MONTHLY_TRANSACTION_1);
    } else if (phase2ComponentPresent) {
      result.add(PilotPayoutTransactionType.MONTHLY_TRANSACTION_2);
    } else {
      log.error("Payout with no components other than basic salary present");
    }


    return result;
  }

  /**
   * Returns 0.0 whenever there is no BASIC_EARNING component, even if other components target this
   * type. Otherwise the first basic earning found is scaled by the percentage, and
   * getAmountForCalc of every component deducting from this type is added. For example, a basic of
   * 10000 at a percentage of 0.4 gives 4000; components of -500 and 200 then bring it to 3700.
   */
  private Double calculateTransactionAmount(PilotPayoutType payoutType,
                                            List<PilotPayoutComponent> pilotPayoutComponents,
                                            PilotPayoutTransactionType transactionType,
                                            Boolean areBothTransactionsPresentInPayout) {
    Double transactionAmount = 0.0;

    Optional<PilotPayoutComponent> basicEarningComponent = pilotPayoutComponents.stream()
      .filter(x -> x.getComponentCategory() == ComponentCategory.BASIC_EARNING).findFirst();

    if (basicEarningComponent.isPresent()) {
      Double basicEarning = basicEarningComponent.get().getAmount();

      Double percentageOfBasicEarning = getPercentageOfBasicEarningAmountForTransaction(
        payoutType, transactionType, areBothTransactionsPresentInPayout);

      transactionAmount = percentageOfBasicEarning * basicEarning;

      transactionAmount += pilotPayoutComponents.stream()
        .filter(x -> x.getDeductFromTransaction() == transactionType)
        .collect(Collectors.summingDouble(x -> x.getAmountForCalc()));

    }

    return transactionAmount;
  }

  /**
   * Acts only when the payout's total amount is exactly 0.0. Then each of its NEW transactions is
   * marked inactive, saved and reported to Compass as deleted. Transactions in any other status
   * stay active. A null or empty list returns before any save or Compass call.
   */
  private void checkAndRemoveInvalidTransactions(PilotPayout pilotPayout,
           List<PilotPayoutTransaction> pilotPayoutTransactions) {

    if (CollectionUtils.isEmpty(pilotPayoutTransactions)) {
      return;
    }

    List<PilotPayoutTransaction> deletedTransactions = new ArrayList<>();

    if (pilotPayout.getTotalAmount() == 0.0
        && !CollectionUtils.isEmpty(pilotPayoutTransactions)) {

      pilotPayoutTransactions.stream()
              .filter(x -> x.getStatus() == PilotPayoutStatus.NEW)
              .forEach(x -> {
          x.setIsActive(Boolean.FALSE);
          deletedTransactions.add(x);
          log.info("Removing transaction in payout_id : {}", x.getPilotPayoutId());
          });

    }

    // Removes from the caller's list as well, so later steps for the same payout stop seeing these
    // transactions.
    pilotPayoutTransactions.removeAll(deletedTransactions);

    saveAll(deletedTransactions);
    // Compass receives the deactivated transaction ids as strings; the list is empty when the
    // payout total is non-zero.
    compassIntegrationService.generateCompassDataOnPayoutDelete(
        CompassEntityType.PILOT_MONTHLY_PAYOUT_EXPENSE,
        deletedTransactions.stream()
            .map(t -> String.valueOf(t.getId()))
            .collect(Collectors.toList()));
  }

  private void saveAll(List<PilotPayoutTransaction> pilotPayoutTransactions) {
    pilotPayoutTransactionRepository.saveAll(pilotPayoutTransactions);
  }

  /**
   * With a single transaction the full-and-final percentage applies whatever the type. With two,
   * MONTHLY_TRANSACTION_1 and MONTHLY_TRANSACTION_2 get their phase percentages. Any other type
   * falls to the default and gets 0.0.
   */
  @Override
  public Double getPercentageOfBasicEarningAmountForTransaction(PilotPayoutType payoutType,
                                                                PilotPayoutTransactionType transactionType,
                                                                Boolean areBothTransactionsPresent) {
    Double percentage = 0.0;

    if (!areBothTransactionsPresent) {
      percentage = PilotPayoutCalculationConstants.PERCENTAGE_OF_BASIC_EARNING_FOR_FNF;
    } else {
      switch (transactionType) {
        case MONTHLY_TRANSACTION_1:
          percentage = PilotPayoutCalculationConstants.PERCENTAGE_OF_BASIC_EARNING_FOR_PHASE1;
          break;
        case MONTHLY_TRANSACTION_2:
          percentage = PilotPayoutCalculationConstants.PERCENTAGE_OF_BASIC_EARNING_FOR_PHASE2;
          break;
        default:
          break;
      }
    }

    return percentage;
  }

  /**
   * Groups active transactions by payout id. Payouts without any active transaction have no key,
   * and no matches yields an empty map rather than null.
   */
  @Override
  public Map<Long, List<PilotPayoutTransaction>> getPayoutIdToTransactionsMap(List<Long> payoutIds) {

    Map<Long, List<PilotPayoutTransaction>> result = new HashMap<>();
    List<PilotPayoutTransaction> transactions = pilotPayoutTransactionRepository
      .findByPilotPayoutIdInAndIsActiveIsTrue(payoutIds);
    if (!CollectionUtils.isEmpty(transactions)) {
      result = transactions.stream()
        .collect(Collectors.groupingBy(PilotPayoutTransaction::getPilotPayoutId));
    }

    return result;
  }

  /**
   * Sorting and paging run over the full filtered list before conversion, so the order spans every
   * page. Only the current page's transactions are converted. Filtering also fills
   * pilotIdToMetricsMap and pilotPayouts, which the sort and the converter reuse. An empty filter
   * result, an out-of-range page or an empty conversion each throw PrimeException.
   */
  @Override
  public PaginationDto getPilotPayoutTransactions(TransactionFilter filterTransactionsDto,
                                                  int page, String sortColumn, String sortOrder)
    throws Exception {

    Map<Pair<Long, Long>, PilotPayoutMetrics> pilotIdToMetricsMap = new HashMap<>();
    List<PilotPayout> pilotPayouts = new ArrayList<>();

    List<PilotPayoutPeriod> payoutPeriods = periodService.getAllPayoutPeriods();

    List<PilotPayoutTransaction> pilotPayoutTransactions =
      getFilteredPilotPayoutTransactions(filterTransactionsDto,
        pilotIdToMetricsMap, pilotPayouts, payoutPeriods);

    if (CollectionUtils.isEmpty(pilotPayoutTransactions)) {
      throw new PrimeException("Transactions of chosen filters do not exist!");
    }

    Map<Long, List<PilotPayoutComponent>> payoutIdToComponentsMap = new HashMap<>();
    Map<Long, PilotPayout> transactionIdToPayoutMap = new HashMap<>();

    if (null != sortColumn && !sortColumn.isEmpty()) {
      // The transaction type used for sorting is taken from the first transaction, so sorting
      // assumes the list is of one type.
      sortTransactionsBasedOnSortColumn(pilotPayouts, pilotPayoutTransactions,
        transactionIdToPayoutMap, payoutIdToComponentsMap, pilotIdToMetricsMap, sortOrder,
              sortColumn, payoutPeriods.stream().map(PilotPayoutPeriod::getId)
                      .collect(Collectors.toList()),
              pilotPayoutTransactions.get(0).getPilotPayoutTransactionType());
    }

    // Page size comes from the PILOT_PAYOUT_PAGE_SIZE property, with 50 as the fallback.
    final int pageSize =
      primePropertyService.getInteger(PrimePropertyName.PILOT_PAYOUT_PAGE_SIZE, 50);

    PaginationDto finalPaginationDto =
      ListUtils.paginateList(pilotPayoutTransactions, page, pageSize);

    // Valid pages are 0 to totalPages minus 1 under this check; for example, with 3 total pages a
    // request for page 3 throws.
    if (finalPaginationDto.getTotalPages() <= page) {
      throw new PrimeException("Page number specified is greater than total number of pages");
    }

    List<PilotPayoutDto> pilotPayoutDtos = pilotPayoutTransactionConverter
      .convertToPilotPayoutDtoList(pilotPayouts, new ArrayList<>(finalPaginationDto.getObjects()),
        payoutPeriods, transactionIdToPayoutMap, payoutIdToComponentsMap, pilotIdToMetricsMap);

    finalPaginationDto.setObjects(pilotPayoutDtos);

    if (CollectionUtils.isEmpty(pilotPayoutDtos)) {
      throw new PrimeException("Error in conversion to format specified by UI");
    }

    return finalPaginationDto;
  }

  /**
   * pilotPayouts is an output list: the payouts matching the filter are appended to it, and
   * pilotIdToMetricsMap may be filled by the same call. Their ids then select the transactions.
   * The filter must be a MonthlyTransactionFilter, or the cast throws ClassCastException.
   */
  @Override
  public List<PilotPayoutTransaction> getFilteredPilotPayoutTransactions(
                                                TransactionFilter filterTransactionsDto,
                                                Map<Pair<Long, Long>, PilotPayoutMetrics> pilotIdToMetricsMap,
                                                List<PilotPayout> pilotPayouts,
                                                List<PilotPayoutPeriod> payoutPeriods)
          throws Exception {

    List<PilotPayoutTransaction> transactions = new ArrayList<>();
    Boolean isFiltered = false;

    pilotPayouts.addAll(pilotPayoutService.getFilteredPilotPayouts(filterTransactionsDto,
            pilotIdToMetricsMap, payoutPeriods));

    List<Long> payoutIds = pilotPayouts.stream()
            .map(PilotPayout::getId).collect(Collectors.toList());

    MonthlyTransactionFilter filter =
            MonthlyTransactionFilter.class.cast(filterTransactionsDto);
    PilotPayoutTransactionType transactionType = filter.getTransactionType();

    // A null type is accepted only when selectAllTransactionTypes is true; it then acts as no type
    // filter in the lookups below.
    if (transactionType == null
            && (filter.getSelectAllTransactionTypes() == null
                || filter.getSelectAllTransactionTypes().equals(false))) {
      log.error("Transaction type cannot be null!");
      throw new PrimeException("Transaction type cannot be null!");
    }

    PilotPayoutStatus status = filterTransactionsDto.getStatus();

    // When a status is given, transactions are filtered by status and, if present, type. Without a
    // status only the type filter applies.
    if (null != status) {
      transactions = getPayoutTransactionsByPayoutIdsAndTransactionTypeAndStatus(payoutIds,
              transactionType,
              status);
      isFiltered = true;
    }

    if (!isFiltered) {
      transactions = getPayoutTransactionsByPayoutIdsAndTransactionType(payoutIds, transactionType);
    }

    return transactions;
  }

  /**
   * Returns active transactions of one type whose lastUpdatedTimestamp falls between the filter's
   * start and end dates. Missing parameters are only logged, and the query still runs with them.
   */
  @Override
  public List<PilotPayoutTransaction> getFilteredPayoutTransactionsForCompass(
      TransactionFilter filter) {
    PilotPayoutTransactionType transactionType = filter.getTransactionType();
    DateTime startDateTime = filter.getStartDate();
    DateTime endDateTime = filter.getEndDate();

    if ( null == transactionType
        || null == startDateTime
        || null == endDateTime) {
      log.info("getFilteredPayoutTransactionsForCompass invalid params {}-{}-{}",
          transactionType, startDateTime, endDateTime);
    }

    return pilotPayoutTransactionRepository
        .findByPilotPayoutTransactionTypeAndLastUpdatedTimestampBetweenAndIsActiveIsTrue(
            transactionType, startDateTime, endDateTime);
  }

  /**
   * Sorts transactions in place, always ascending first. "penalties" orders by the summed
   * getAmountForCalc of the payout's components deducting from the given type. "trips" orders by
   * the total trips in the payout's metrics, keyed by pilot id and period id, with 0 when absent.
   * "payout" orders by total amount. "desc" then reverses the list. Any other column leaves the
   * order as it was and ignores sortOrder.
   */
  private void sortTransactionsBasedOnSortColumn(List<PilotPayout> pilotPayouts,
                                                 List<PilotPayoutTransaction> transactions,
                                                 Map<Long, PilotPayout> transactionIdToPayoutMap,
                                                 Map<Long, List<PilotPayoutComponent>> payoutIdToComponentsMap,
                                                 Map<Pair<Long, Long>, PilotPayoutMetrics> pilotIdToMetricsMap,
                                                 String sortOrder, String sortColumn,
                                                 List<Long> payoutPeriodIds,
                                                 PilotPayoutTransactionType transactionType) {

    // Builds the transaction-to-payout lookup only when none was supplied. It needs distinct
    // transaction ids (toMap) and, for each transaction, a payout in pilotPayouts, or the
    // comparators below hit a null payout.
    if (CollectionUtils.isEmpty(transactionIdToPayoutMap)) {
      Map<Long, PilotPayout> payoutIdToPayoutMap = pilotPayouts.stream()
        .collect(Collectors.toMap(PilotPayout::getId, x -> x));

      transactionIdToPayoutMap = transactions.stream()
        .collect(Collectors.toMap(PilotPayoutTransaction::getId,
          transaction -> payoutIdToPayoutMap.get(transaction.getPilotPayoutId())));
    }

    Map<Long, PilotPayout> transactionToPayoutMap = transactionIdToPayoutMap;
    switch (sortColumn) {
      case "penalties":
        List<Long> pilotPayoutIds = pilotPayouts.stream()
          .map(PilotPayout::getId).collect(Collectors.toList());

        // Components are fetched only if the caller supplied none. The null second argument is
        // passed as it stands.
        if (CollectionUtils.isEmpty(payoutIdToComponentsMap)) {
          payoutIdToComponentsMap = pilotPayoutComponentService
            .getPayoutIdToComponentsMap(pilotPayoutIds,null);
        }
        Map<Long, List<PilotPayoutComponent>> componentsMap = payoutIdToComponentsMap;
        // A comparator failure is logged and swallowed, so the request continues with whatever
        // order the list holds.
        try {
          transactions.sort((l1, l2) -> (Double.compare(
              componentsMap.getOrDefault(transactionToPayoutMap.get(l1.getId()).getId(),
                  Collections.emptyList()).stream()
              .filter(x -> x.getDeductFromTransaction() != null
                  && x.getDeductFromTransaction() == transactionType)
              .collect(Collectors.summingDouble(PilotPayoutComponent::getAmountForCalc)),
              componentsMap.getOrDefault(transactionToPayoutMap.get(l2.getId()).getId(),
                  Collections.emptyList()).stream()
              .filter(x -> x.getDeductFromTransaction() != null
                  && x.getDeductFromTransaction() == transactionType)
              .collect(Collectors.summingDouble(PilotPayoutComponent::getAmountForCalc)))));
        } catch (Exception e) {
          log.error("Exception raised while comparing penalties: {}", e);
        }
        break;
      case "trips":
        List<Long> pilotIds = pilotPayouts.stream()
                .map(PilotPayout::getPilotId).collect(Collectors.toList());

        // Metrics are loaded only when none were supplied and there are payouts. The sub-period
        // comes from the first payout's payout type combined with the transaction type, so all
        // payouts are assumed to share that payout type.
        if (CollectionUtils.isEmpty(pilotIdToMetricsMap) && !CollectionUtils.isEmpty(pilotIds)) {
          PilotPayoutType payoutType = pilotPayouts.get(0).getPilotPayoutType();
          PilotPayoutSubPeriodType subPeriodType = PilotPayoutSubPeriodType
                  .getSubPeriodFromPayoutTypeAndTransactionType(payoutType,
                          transactionType);

          pilotIdToMetricsMap = pilotPayoutMetricsService
                  .getPilotIdAndPeriodIdToMetricsMap(pilotIds, payoutPeriodIds,
                          subPeriodType);
        }
        Map<Pair<Long, Long>, PilotPayoutMetrics> metricsMap = pilotIdToMetricsMap;
        try {
          // Each side looks up metrics by (pilot id, period id) of its transaction's payout. Total
          // trips become an int and then a long, and a missing entry counts as 0 trips, so such
          // transactions sort first in ascending order.
          transactions.sort((l1, l2) -> (Long.compare(
                  metricsMap.containsKey(Pair.of(transactionToPayoutMap.get(l1.getId()).getPilotId(),
                          transactionToPayoutMap.get(l1.getId()).getPilotPayoutPeriodId()))
                  ?
                          metricsMap.
                          get(Pair.of(transactionToPayoutMap.get(l1.getId()).getPilotId(),
                                  transactionToPayoutMap.get(l1.getId()).getPilotPayoutPeriodId()))
                          .getTotalTrips().intValue()
                  : 0L, metricsMap.containsKey(Pair.of(transactionToPayoutMap
                  .get(l2.getId()).getPilotId(), transactionToPayoutMap.get(l2.getId())
                  .getPilotPayoutPeriodId())) ? metricsMap.get(Pair
                  .of(transactionToPayoutMap.get(l2.getId()).getPilotId(), transactionToPayoutMap
                          .get(l2.getId()).getPilotPayoutPeriodId())).getTotalTrips().intValue()
                  : 0L)));
        } catch (Exception e) {
          log.error("Exception raised while comparing trips: {}", e);
        }
        break;
      case "payout":
        transactions.sort(Comparator.comparing(PilotPayoutTransaction::getTotalAmount));
        break;
      default:
        // Clearing the order keeps an unknown column from reversing the list.
        sortOrder = "";
        break;
    }
    if ("desc".equalsIgnoreCase(sortOrder)) {
      Collections.reverse(transactions);
    }
  }

  /**
   * Resolves all transactions of the given type for these payouts and updates them by id. Results
   * are reported per payout, and the response is always SUCCESS, with each entry carrying its own
   * message. The period is read from the first payout id only, and if that payout is missing
   * nothing is updated and the list is empty. Successful payouts may then get payslips (PROCESSED)
   * or invoices (PET_APPROVED on MONTHLY_TRANSACTION_2).
   */
  @Override
  public Response<List<Pair<Long, String>>> updatePilotPayoutTransactionStatus(
          List<Long> pilotPayoutIds, PilotPayoutTransactionType type, PilotPayoutStatus newStatus,
          String comments, Long actionUserId) throws PrimeException {
    log.info("Update payout transaction status for payout ids: {} :: new status : {} :: comments :"
                    + " {} :: actionTakenBy : {}",
            pilotPayoutIds, newStatus, comments, actionUserId);
    List<Pair<Long, String>> responseMsgList = new ArrayList<>();
    if (!CollectionUtils.isEmpty(pilotPayoutIds)) {
      List<Long> payoutIdsWithStatusUpdated = new ArrayList<>();

      Optional<PilotPayout> pilotPayout = pilotPayoutService.getById(pilotPayoutIds.get(0));

      if (pilotPayout.isPresent()) {
        Long periodId = pilotPayout.get().getPilotPayoutPeriodId();

        List<PilotPayoutTransaction> pilotPayoutTransactions =
                getPayoutTransactionsByPayoutIdsAndTransactionType(pilotPayoutIds, type);

        Response<List<Pair<Long, String>>> response = updatePayoutTransactionStatusByIds(
                pilotPayoutTransactions.stream().map(PilotPayoutTransaction::getId).distinct()
                        .collect(Collectors.toList()), newStatus, comments, actionUserId);

        // Keys are transaction ids, so each id must appear once in the list; it maps every result
        // back to its payout.
        Map<Long, Long> transactionIdToPayoutIdMap = pilotPayoutTransactions.stream()
                .collect(Collectors.toMap(PilotPayoutTransaction::getId,
                        PilotPayoutTransaction::getPilotPayoutId));

        response.getResponse().forEach(pair -> {
                  Long transactionId = pair.getLeft();
                  String resp = pair.getRight();

                  responseMsgList.add(Pair.of(transactionIdToPayoutIdMap.get(transactionId), resp));

                  // Reads the flag after the first colon of a result string: for example,
                  // "<message>Status updated :true" splits into two parts, the second being
                  // "true".
                  boolean statusChangeSuccessful = Boolean.parseBoolean(Arrays.asList(resp.split(":"))
                          .get(1));

                  if (statusChangeSuccessful) {
                    payoutIdsWithStatusUpdated.add(transactionIdToPayoutIdMap.get(transactionId));
                  }
                });

        if (!CollectionUtil.isEmpty(payoutIdsWithStatusUpdated)) {
          triggerPayslipGeneration(payoutIdsWithStatusUpdated, periodId, newStatus, type);
        }

        if (!CollectionUtils.isEmpty(payoutIdsWithStatusUpdated)
                && newStatus.equals(PilotPayoutStatus.PET_APPROVED)
                && PilotPayoutTransactionType.MONTHLY_TRANSACTION_2.equals(type)
                && periodId != null) {
          generateInvoiceForPayouts(payoutIdsWithStatusUpdated);
        }

      }
    }
    Response<List<Pair<Long, String>>> response =
            new Response<>(responseMsgList, Response.RequestStatus.SUCCESS, "");
    log.info("Update payoutAmount status for payoutAmount ids: {} :: response : {}",
            pilotPayoutIds, response);
    return response;
  }

  /**
   * Payslips are generated only for a move to PROCESSED with a known period and at least one
   * payout id.
   */
  private void triggerPayslipGeneration(List<Long> payoutIds,
                                        Long periodId,
                                        PilotPayoutStatus newStatus,
                                        PilotPayoutTransactionType type) throws PrimeException {
    if (!CollectionUtils.isEmpty(payoutIds) &&
            periodId != null &&
            newStatus.equals(PilotPayoutStatus.PROCESSED)) {
      payoutSlipGeneratorService.generatePayslip(payoutIds, periodId, type);
    }
  }

  /**
   * Each found transaction is updated on its own through the Spring proxy, so every one is
   * validated, locked and saved separately. A rejected transition does not stop the rest. Ids with
   * no row produce no entry. Successes are those whose message contains the NO_ERROR text. Their
   * ids go to the duty expense report update on the executor, which runs even when that list is
   * empty.
   */
  @Override
  public Response<List<Pair<Long, String>>> updatePayoutTransactionStatusByIds(
          List<Long> payoutTransactionIds, PilotPayoutStatus newStatus,
          String comments, Long actionUserId) throws PrimeException {

    log.info("Update payout transaction status for transaction ids: {} :: new status : {} :: comments : "
                    + "{} :: actionTakenBy : {}",
            payoutTransactionIds, newStatus, comments, actionUserId);

    List<Pair<Long, String>> responseMsgList = new ArrayList<>();

    if (!CollectionUtils.isEmpty(payoutTransactionIds)) {

      List<PilotPayoutTransaction> pilotPayoutTransactions = getTransactionsByIds(payoutTransactionIds);

      for (PilotPayoutTransaction x : pilotPayoutTransactions) {

        String response = getSpringProxy()
                .updatePilotPayoutTransactionStatus(x, newStatus, comments, actionUserId);

        responseMsgList.add(Pair.of(x.getId(), response));
      }

      List<Long> successPayoutTransactionIds =
              responseMsgList.stream().filter(
                      responseEntry -> responseEntry.getValue().contains(PilotPayoutErrorCode.NO_ERROR.getErrorMsg()))
                      .map(Pair::getKey).collect(Collectors.toList());

      log.info("successPayoutTransactionIds size is {}", successPayoutTransactionIds);


      // Runs asynchronously; this method returns without waiting, and an exception inside the task
      // does not reach this caller.
      executorService.submit(() -> {
        dutyExpenseReportService.updateTransactionStatusByIds(successPayoutTransactionIds,
                newStatus, comments, actionUserId);
      });

    }

    Response<List<Pair<Long, String>>> response =
            new Response<>(responseMsgList, Response.RequestStatus.SUCCESS, "");
    log.info("Update payoutAmount status for payoutAmount ids: {} :: response : {}",
            payoutTransactionIds, response);
    return response;
  }

  /**
   * Invoices are created for the payouts first, and their URLs are generated after, in that order.
   */
  private void generateInvoiceForPayouts(List<Long> pilotPayoutIds) {
    List<PilotPayout> payouts = pilotPayoutService.getPayoutsById(pilotPayoutIds);

    invoiceService.createInvoicesForPayouts(payouts);
    invoiceService.generateInvoiceUrlForPayouts(payouts);

  }

  /**
   * Runs under a lock in the PAYOUT_STATUS_UPDATE namespace keyed by this transaction's id, when
   * invoked through the proxy. Only a valid transition saves the new status, user and comments,
   * and then appends a history row. The result is the formatted string read by the callers, whose
   * flag is true only when that save happened.
   */
  @Override
  @Locks(@Lock(ns = LockNamespace.PAYOUT_STATUS_UPDATE, key = "#{#args[0].id}"))
  public String updatePilotPayoutTransactionStatus(PilotPayoutTransaction transaction,
           PilotPayoutStatus newStatus, String comments, Long actionUserId) {

    PilotPayoutErrorCode errorCode = isPayoutStateTransitionValid(
            transaction.getStatus(), newStatus, transaction.getPilotPayoutTransactionType(),
            transaction.getTotalAmount());

    boolean statusUpdated = false;

    if (errorCode.equals(PilotPayoutErrorCode.NO_ERROR)) {
      updateAndSavePilotPayoutStatus(newStatus, transaction, actionUserId, comments);
      saveToPayoutHistory(transaction.getPilotPayoutId(), transaction.getId(), newStatus,
              comments, actionUserId);
      statusUpdated = true;
    }

    return String.format(UPDATE_STATUS_FORMAT,
                    errorCode.getErrorMsg() + "Status updated ",
            statusUpdated);
  }

  /**
   * The same status as now gives DUPLICATE_APPROVAL_REQUEST. Otherwise HOLD is allowed unless the
   * current status is in NO_HOLD_STATUSES. The status that approval leads to from the current one,
   * for this transaction type, is allowed only when an amount is present. Anything else gives
   * INVALID_APPROVAL_REQUEST, and any exception, such as from a null newStatus or currentStatus,
   * is logged and returned as UNKNOWN_ERROR.
   */
  @Override
  public PilotPayoutErrorCode isPayoutStateTransitionValid(PilotPayoutStatus currentStatus,
                                                           PilotPayoutStatus newStatus,
                                                           PilotPayoutTransactionType txnType,
                                                           Double amount) {
    PilotPayoutErrorCode errorCode;
    try {
      if (!newStatus.equals(currentStatus)) {
        List<PilotPayoutStatus> noHoldStatuses = PilotPayoutGeneralConstants
                .NO_HOLD_STATUSES;
        List<PilotPayoutStatus> newValidStatus = new ArrayList<>();

        if (!noHoldStatuses.contains(currentStatus)) {
          newValidStatus.add(PilotPayoutStatus.HOLD);
        }

        // Without an amount, only a move to HOLD can pass the check below.
        if (amount != null) {
          OptionalConsumer.of(currentStatus.getNextStatusOnApproval(txnType))
                  .ifPresent(newValidStatus::add);
        }

        if (newValidStatus.contains(newStatus)) {
          errorCode = PilotPayoutErrorCode.NO_ERROR;
        } else {
          errorCode = PilotPayoutErrorCode.INVALID_APPROVAL_REQUEST;
        }

      } else {
        errorCode = PilotPayoutErrorCode.DUPLICATE_APPROVAL_REQUEST;
      }
    } catch (Exception e) {
      log.error("Exception:", e);
      errorCode = PilotPayoutErrorCode.UNKNOWN_ERROR;
    }
    return errorCode;
  }

  /**
   * Overwrites the comments field with the latest comment; earlier comments remain only in the
   * history rows.
   */
  private void updateAndSavePilotPayoutStatus(PilotPayoutStatus status,
                                              PilotPayoutTransaction pilotPayoutTransaction,
                                              Long actionUserId, String comments) {
    pilotPayoutTransaction.setStatus(status);
    pilotPayoutTransaction.setLastUpdatedBy(actionUserId);
    pilotPayoutTransaction.setComments(comments);

    save(pilotPayoutTransaction);
  }

  /**
   * One history row is written per successful transition, linking payout, transaction, new status
   * and remarks.
   */
  private void saveToPayoutHistory(Long pilotPayoutId, Long pilotPayoutTransactionId,
                                   PilotPayoutStatus newStatus, String comments,
                                   Long actionUserId) {
    PilotPayoutHistory history = new PilotPayoutHistory();
    history.setPilotPayoutId(pilotPayoutId);
    history.setPilotPayoutTransactionId(pilotPayoutTransactionId);
    history.setStatus(newStatus);
    history.setRemarks(comments);
    history.setCreatedBy(actionUserId);
    history.setLastUpdatedBy(actionUserId);
    pilotPayoutHistoryService.save(history);
  }

  /**
   * Totals are gathered over the active transactions of the given type, one count per transaction,
   * with processed ones also summed apart. Component amounts (getAmount) are grouped by name.
   * PENALTY and DEDUCTION go to deductions. ARREARS, ALLOWANCE and REFUND go to arrears, except
   * CARRY_FORWARD_DEDUCTION, which feeds a separate total. Pay days come from per-pilot metrics
   * for the period and sub-period.
   */
  @Override
  public PilotPayoutSummaryDto calculateSummary(List<Long> pilotPayoutsIds,
        PilotPayoutTransactionType transactionType, PilotPayoutType payoutType,
        Long payoutPeriodId) {

    Double totalPayout = 0.0;
    Double totalProcessedPayout = 0.0;
    Double totalCFD = 0.0;
    Long avgPaydays = 0L;
    Long avgPaydaysForProcessedPayouts = 0L;
    Integer totalPilots = 0;
    Integer totalPilotsWithProcessedPayouts = 0;

    PilotPayoutSubPeriodType subPeriodType = PilotPayoutSubPeriodType
      .getSubPeriodFromPayoutTypeAndTransactionType(payoutType, transactionType);

    List<PilotPayout> pilotPayouts = pilotPayoutService.getPayoutsById(pilotPayoutsIds);
    Map<Long, List<PilotPayoutComponent>> payoutIdToComponentsMap = pilotPayoutComponentService
      .getPayoutIdToComponentsMapByTransactionType(pilotPayoutsIds, transactionType);
    Map<Long, PilotPayoutMetrics> pilotIdToMetricsMap = pilotPayoutMetricsService
      .getPilotIdToMetricsMap(pilotPayouts.stream().map(x -> x.getPilotId())
        .collect(Collectors.toList()), payoutPeriodId, subPeriodType);

    List<PilotPayoutTransaction> transactions = getPayoutTransactionsByPayoutIdsAndTransactionType
      (pilotPayoutsIds, transactionType);

    Map<ComponentName, Double> deductionsMap = new HashMap<>();
    Map<ComponentName, Double> arrearsMap = new HashMap<>();

    for (PilotPayoutTransaction p : transactions) {
      totalPayout += p.getTotalAmount();
      totalPilots += 1;
      totalProcessedPayout += p.getStatus().equals(PilotPayoutStatus.PROCESSED)
          ? p.getTotalAmount() : 0.0;
      totalPilotsWithProcessedPayouts += p.getStatus().equals(PilotPayoutStatus.PROCESSED)
          ? 1 : 0;

      if (payoutIdToComponentsMap.containsKey(p.getPilotPayoutId())) {

        for (PilotPayoutComponent component : payoutIdToComponentsMap.get(p.getPilotPayoutId())) {
          Double value = 0.0;
          switch (component.getComponentCategory()) {
            case PENALTY: case DEDUCTION:
              if (deductionsMap.containsKey(component.getComponentName())) {
                value = deductionsMap.get(component.getComponentName());
              }
              deductionsMap.put(component.getComponentName(), value + component.getAmount());

              break;
            case ARREARS: case ALLOWANCE: case REFUND:
              if (component.getComponentName().equals(ComponentName.CARRY_FORWARD_DEDUCTION)) {
                totalCFD += component.getAmount();
              } else {
                if (arrearsMap.containsKey(component.getComponentName())) {
                  value = arrearsMap.get(component.getComponentName());
                }
                arrearsMap.put(component.getComponentName(), value + component.getAmount());
              }
              break;
            default:
              break;
          }
        }
      }

      // Pilots without metrics, or with null pay days, add 0 to the sum but still count in the
      // divisor used below.
      if (pilotIdToMetricsMap.containsKey(p.getPilotId())) {
        avgPaydays += pilotIdToMetricsMap.get(p.getPilotId())
            .getTotalPayDaysInMillis() != null
            ? pilotIdToMetricsMap.get(p.getPilotId()).getTotalPayDaysInMillis() : 0L;
        avgPaydaysForProcessedPayouts += p.getStatus().equals(PilotPayoutStatus.PROCESSED)
            && pilotIdToMetricsMap.get(p.getPilotId()).getTotalPayDaysInMillis() != null
            ? pilotIdToMetricsMap.get(p.getPilotId()).getTotalPayDaysInMillis() : 0L;
      }
    }

    // Money totals are rounded to whole ints. Average pay days use long integer division before
    // formatting as days and time: for example, 3 transactions with 2, 3 and 4 days of millis
    // average exactly 3 days. With no transactions both averages are empty strings.
    return PilotPayoutSummaryDto.builder()
      .totalPayoutAmount((int)Math.round(totalPayout))
        .totalProcessedPayouts((int)Math.round(totalProcessedPayout))
      .totalPilots(totalPilots)
        .totalPilotsWithProcessedPayouts(totalPilotsWithProcessedPayouts)
      .totalCarryForwardDeduction((int)Math.round(totalCFD))
      .averagePayDays((totalPilots > 0) ? StringUtilsPrime
        .getDurationStringFromMillis(avgPaydays / totalPilots, PeriodType.dayTime()) : "")
      .averagePayDaysForProcessedPayouts((totalPilotsWithProcessedPayouts > 0)
          ? StringUtilsPrime.getDurationStringFromMillis(
              (avgPaydaysForProcessedPayouts / totalPilotsWithProcessedPayouts),
              PeriodType.dayTime())
          : "")
      .deductions(deductionsMap)
      .arrears(arrearsMap)
      .build();

  }

  /**
   * Returns the repository's result, which callers should use as the saved entity.
   */
  @Override
  public PilotPayoutTransaction save(PilotPayoutTransaction transaction) {
    return pilotPayoutTransactionRepository.save(transaction);
  }

  /**
   * Builds one transfer log entry per processed transaction in the window. The amount is the sum
   * of the transaction's components, with 0.0 when it has none. The time is the processed date, or
   * the last update time when that is absent. The reference id is the BASE_PAYOUT reference, or
   * null when missing. The type is always "DUTY_PAYOUT".
   */
  @Override
  public List<PaymentTransferLogDto> getPaymentTransferLogForPilotBetween(Long pilotId,
                                                                          DateTime startTime,
                                                                          DateTime endTime) {
    List<PilotPayoutTransaction> pilotPayoutTransactions =
        getPilotPayoutTransactionForPilotBetween(pilotId, startTime, endTime);

    List<Long> pilotPayoutTransactionIds = pilotPayoutTransactions.stream()
        .map(PilotPayoutTransaction::getId).collect(Collectors.toList());

    // Despite the variable name, keys are transaction ids, since components are grouped by
    // getPayoutTransactionId.
    Map<Long, List<PilotPayoutComponent>> payoutIdToComponentsMap = payoutComponentService
        .getComponentsByTransactionIds(pilotPayoutTransactionIds).stream()
        .collect(Collectors.groupingBy(PilotPayoutComponent::getPayoutTransactionId));

    List<PayoutReference> payoutReferences =
        payoutReferenceService.getByTransactionIdInAndReferenceTypeIn(pilotPayoutTransactionIds,
            Collections.singletonList(ReferenceType.BASE_PAYOUT));

    // Collectors.toMap throws if a transaction has two BASE_PAYOUT references or a null reference
    // id.
    Map<Long, Long> payoutTransactionIdToDutyIdMap = payoutReferences.stream().collect(
        Collectors.toMap(PayoutReference::getTransactionId, PayoutReference::getReferenceId)
    );

    List<PaymentTransferLogDto> paymentTransferLogDtos = new ArrayList<>();

    for (PilotPayoutTransaction payoutTransaction : pilotPayoutTransactions) {
      Long transactionTime = null != payoutTransaction.getProcessedDate()
          ? payoutTransaction.getProcessedDate().getMillis()
          : payoutTransaction.getLastUpdatedTimestamp().getMillis();
      Double amount = getTransactionAmount(
          payoutIdToComponentsMap.get(payoutTransaction.getId()));

      paymentTransferLogDtos.add(PaymentTransferLogDto.builder().amount(amount)
          .transactionTime(transactionTime)
          .refId(payoutTransactionIdToDutyIdMap.get(payoutTransaction.getId()))
          .transactionType("DUTY_PAYOUT")
          .build());
    }

    return paymentTransferLogDtos;
  }

  /**
   * The repository query is narrowed again in memory. A transaction is kept when its processed
   * date is null or lies strictly inside the window.
   */
  private List<PilotPayoutTransaction> getPilotPayoutTransactionForPilotBetween(Long pilotId,
                                                                               DateTime startTime,
                                                                               DateTime endTime) {
    List<PilotPayoutTransaction> pilotPayoutTransactions = pilotPayoutTransactionRepository
        .findByPilotIdAndStatusInAndLastUpdatedTimestampBetweenOrProcessedDateBetweenAndIsActiveIsTrue(
            pilotId, Collections.singletonList(PilotPayoutStatus.PROCESSED.name()),
            startTime.getMillis(), endTime.getMillis());

    return pilotPayoutTransactions.stream()
        .filter(x -> isPayoutStateTransitionBetween(x, startTime, endTime))
        .collect(Collectors.toList());
  }

  /**
   * Both bounds are exclusive: a processed date equal to startTime or endTime fails isAfter or
   * isBefore and is dropped. A null processed date always passes.
   */
  private boolean isPayoutStateTransitionBetween(PilotPayoutTransaction transaction,
                                                 DateTime startTime, DateTime endTime) {
    return null == transaction.getProcessedDate()
        || (transaction.getProcessedDate().isAfter(startTime)
        && transaction.getProcessedDate().isBefore(endTime));
  }

  /**
   * Null or empty component lists give 0.0; otherwise getAmountForCalc is summed as a primitive
   * double.
   */
  private double getTransactionAmount(List<PilotPayoutComponent> pilotPayoutComponents) {
    if (CollectionUtils.isEmpty(pilotPayoutComponents)) {
      return 0.0;
    }

    return pilotPayoutComponents.stream().mapToDouble(PilotPayoutComponent::getAmountForCalc).sum();
  }
}
