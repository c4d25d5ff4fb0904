/*
 * Serves pilot payout records: a filtered, sorted and paged listing for the UI, creation of a
 * payout together with its component breakup, and thin lookups and saves over the payout
 * repository. The listing path runs from getPilotPayouts into getFilteredPilotPayouts. That method
 * narrows periods and payout types, loads payouts, then trims them through
 * filterUsersByQueryFilterDetails (pilot code, bank and PAN state via filterByBankDetails, hub,
 * active flag), a zero-trip duty window and a trip-count range. Survivors are optionally sorted,
 * paged and converted to DTOs. A metrics map keyed by pilot id and period id is passed between
 * filtering, sorting and conversion.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.converter.payout.PilotPayoutConverter;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotBankDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutComponentDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutWrapperDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutRepository;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDutyReportService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutMetricsService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutPeriodService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.MonthlyTransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;
import com.dortavik.prime.tracking.pilot.common.util.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;

@Service
public class PilotPayoutServiceImpl implements PilotPayoutService {
  private static final Logger log = LoggerFactory.getLogger(PilotPayoutServiceImpl.class);

  @Autowired PilotPayoutRepository pilotPayoutRepository;

  @Autowired PilotPayoutPeriodService pilotPayoutPeriodService;

  @Autowired UserService userService;

  @Autowired PilotPayoutConverter pilotPayoutConverter;

  @Autowired PilotPayoutComponentService pilotPayoutComponentService;

  /**
   * Supplies the configurable page size read in getPilotPayouts.
   */
  @Autowired PrimePropertyService primePropertyService;

  @Autowired PilotPayoutMetricsService pilotPayoutMetricsService;

  @Autowired DriverErpService driverErpService;

  @Autowired PilotPayoutDutyReportService dutyReportService;

  /**
   * Builds one page of payout DTOs: filters payouts against all known periods, sorts only when a
   * sort column is given, pages with the PILOT_PAYOUT_PAGE_SIZE property (default 50) and converts
   * just that page. Empty filter results, a page number equal to or above the reported total page
   * count, and an empty conversion each throw PrimeException rather than returning an empty page.
   */
  @Override
  public PaginationDto getPilotPayouts(
      final TransactionFilter filterTransactionsDto,
      final int page,
      final String sortColumn,
      final String sortOrder)
      throws Exception {
    // Starts empty, so the filter and sort steps fetch metrics only when they need them; the
    // converter receives this same map.
    Map<Pair<Long, Long>, PilotPayoutMetrics> pilotIdToMetricsMap = new HashMap<>();
    List<PilotPayoutPeriod> payoutPeriods = pilotPayoutPeriodService.getAllPayoutPeriods();
    List<PilotPayout> pilotPayouts =
        getFilteredPilotPayouts(filterTransactionsDto, pilotIdToMetricsMap, payoutPeriods);
    if (CollectionUtils.isEmpty(pilotPayouts)) {
      throw new PrimeException("Payouts of chosen filters do not exist!");
    }
    // Ids of every period, not only the filtered ones, are what a trips sort passes to its metrics
    // lookup.
    List<Long> payoutPeriodIds =
        payoutPeriods.stream().map(x -> x.getId()).collect(Collectors.toList());
    // The cast requires callers to pass a MonthlyTransactionFilter; any other TransactionFilter
    // makes it throw ClassCastException.
    MonthlyTransactionFilter filter = MonthlyTransactionFilter.class.cast(filterTransactionsDto);
    Map<Long, List<PilotPayoutComponent>> payoutIdToComponentsMap = null;
    // A null or empty column name skips sorting and keeps payouts in the order filtering returned
    // them.
    if (null != sortColumn && !sortColumn.isEmpty()) {
      // The sub-period type is derived from payout type and transaction type and decides which
      // metrics rows back a trips sort.
      PilotPayoutSubPeriodType subPeriodType =
          PilotPayoutSubPeriodType.getSubPeriodFromPayoutTypeAndTransactionType(
              filter.getPayoutType(), filter.getTransactionType());
      sortPayoutsBasedOnSortColumn(
          pilotPayouts,
          payoutIdToComponentsMap,
          pilotIdToMetricsMap,
          sortOrder,
          sortColumn,
          payoutPeriodIds,
          subPeriodType);
    }
    int pageSize =
        primePropertyService.getInteger(PrimePropertyName.PILOT_PAYOUT_PAGE_SIZE, 50);
    PaginationDto finalPaginationDto = ListUtils.paginateList(pilotPayouts, page, pageSize);
    if (finalPaginationDto.getTotalPages() <= page) {
      throw new PrimeException("Page number specified is greater than total number of pages");
    }
    // Only the current page's objects are converted, not the whole filtered list.
    List<PilotPayoutDto> pilotPayoutDtos =
        pilotPayoutConverter.convertToPilotPayoutDtoList(
            new ArrayList<>(finalPaginationDto.getObjects()),
            payoutPeriods,
            payoutIdToComponentsMap,
            pilotIdToMetricsMap);
    finalPaginationDto.setObjects(pilotPayoutDtos);
    // Tested after setObjects, so the emptiness check is on the converter output rather than on
    // the page.
    if (CollectionUtils.isEmpty(pilotPayoutDtos)) {
      throw new PrimeException("Error in conversion to format specified by UI");
    }

    return finalPaginationDto;
  }

  /**
   * Applies the filter in stages: choose periods, choose payout types, load payouts for both, keep
   * pilots passing the user filters, drop pilots flagged in the zero-trip window, then keep
   * payouts whose trip count lies in range. payoutPeriods is normally the full period list and is
   * narrowed here. A non-empty pilotIdToMetricsMap is reused; otherwise metrics are loaded only
   * when a minimum trip count is set.
   */
  @Override
  public List<PilotPayout> getFilteredPilotPayouts(
      final TransactionFilter filterTransactionsDto,
      Map<Pair<Long, Long>, PilotPayoutMetrics> pilotIdToMetricsMap,
      List<PilotPayoutPeriod> payoutPeriods)
      throws Exception {
    final StopWatch stopwatch = new StopWatch();
    stopwatch.start();
    final MonthlyTransactionFilter filter =
        MonthlyTransactionFilter.class.cast(filterTransactionsDto);
    // A null flag is written back onto the caller's filter object as false, so later reads of the
    // same filter see false too.
    if (filter.getSelectAllPayoutPeriods() == null) {
      filter.setSelectAllPayoutPeriods(false);
    }
    if (filter.getSelectAllPayoutPeriods().equals(false)) {
      if (filter.getPayoutPeriodId() != null) {
        // With a period id only that period is kept; an id matching no period leaves the list
        // empty and reaches the exception below.
        payoutPeriods =
            payoutPeriods
                .stream()
                .filter(x -> x.getId().equals(filter.getPayoutPeriodId()))
                .collect(Collectors.toList());
      } else {
        // Without a period id the period with the highest id is used; get() throws
        // NoSuchElementException if the period list is empty.
        payoutPeriods =
            Collections.singletonList(
                payoutPeriods.stream().max(Comparator.comparing(x -> x.getId())).get());
      }
    }

    // Reached when select-all is on and there are no periods, or when a given period id matched
    // none.
    if (CollectionUtils.isEmpty(payoutPeriods)) {
      log.error("No entry in pilot payout period table!");
      throw new Exception("Payouts of chosen period do not exist!");
    }
    List<Long> payoutPeriodIds =
        payoutPeriods.stream().map(PilotPayoutPeriod::getId).collect(Collectors.toList());
    List<PilotPayoutType> payoutTypes;
    // A null flag falls to the else branch and uses the single payout type from the filter.
    if (filter.getSelectAllTransactionTypes() == Boolean.TRUE) {
      payoutTypes = Arrays.asList(PilotPayoutType.values());
    } else {
      payoutTypes = Collections.singletonList(filter.getPayoutType());
    }
    List<PilotPayout> pilotPayouts =
        getPayoutsByPayoutPeriodIdInAndPayoutTypeIn(payoutPeriodIds, payoutTypes);
    // Distinct ids, so each pilot is checked once by the user filters.
    List<Long> pilotIds =
        pilotPayouts
            .stream()
            .map(PilotPayout::getPilotId)
            .distinct()
            .collect(Collectors.toList());
    // Returns the subset of these ids passing the code, bank, PAN, hub and active filters.
    List<Long> filteredUserIds = filterUsersByQueryFilterDetails(filterTransactionsDto, pilotIds);

    // The contains filter runs only when fewer ids survived than there are payouts; for example 4
    // payouts and 2 surviving ids trigger it.
    if (filteredUserIds.size() < pilotPayouts.size()) {
      pilotPayouts =
          pilotPayouts
              .stream()
              .filter(x -> filteredUserIds.contains(x.getPilotId()))
              .collect(Collectors.toList());
    }
    // Both ends are epoch-millisecond values turned into Joda DateTime objects; the step runs only
    // when both are present.
    Long zeroTripStartTime = filter.getZeroTripsStartTime(),
        zeroTripEndTime = filter.getZeroTripsEndTime();
    if (zeroTripEndTime != null && zeroTripStartTime != null) {
      // The returned map's keys are pilot ids, matched against payout pilot ids below.
      Map<Long, List<Long>> pilotToDutyIdsMap =
          dutyReportService.getPilotsWithNoDutiesBetween(
              new DateTime(zeroTripStartTime), new DateTime(zeroTripEndTime));
      // Payouts are grouped by pilot, so a pilot may have several payouts across periods and types.
      Map<Long, List<PilotPayout>> payoutMap =
          pilotPayouts.stream().collect(Collectors.groupingBy(PilotPayout::getPilotId));
      for (Map.Entry<Long, List<Long>> entry : pilotToDutyIdsMap.entrySet()) {
        if (!CollectionUtils.isEmpty(entry.getValue())) {
          // Pilots whose duty list is non-empty are dropped with all their payouts. Pilots without a
          // payout map to an empty list here, and removing it is a no-op.
          pilotPayouts.removeAll(payoutMap.getOrDefault(entry.getKey(), Collections.emptyList()));
        }
      }
    }
    // The range filter runs only when a minimum is set; a missing maximum becomes
    // Integer.MAX_VALUE, so a minimum alone means at least that many trips.
    Integer minTrips = filter.getMinimumNumberOfTrips(),
        maxTrips = filter.getMaximumNumberOfTrips();
    if (null != minTrips) {
      maxTrips = (maxTrips == null) ? Integer.MAX_VALUE : maxTrips;
      // Copies that the lambda below can capture, because maxTrips is reassigned and so is not
      // effectively final.
      Integer max = maxTrips;
      Integer min = minTrips;
      // Rebuilt from the payouts left after the hub, code and duty steps, so the metrics lookup
      // covers only those pilots.
      pilotIds = pilotPayouts.stream().map(PilotPayout::getPilotId).collect(Collectors.toList());
      // Metrics are loaded only when the caller passed an empty map.
      if (CollectionUtils.isEmpty(pilotIdToMetricsMap)) {
        PilotPayoutSubPeriodType subPeriodType =
            PilotPayoutSubPeriodType.getSubPeriodFromPayoutTypeAndTransactionType(
                filter.getPayoutType(), filter.getTransactionType());
        pilotIdToMetricsMap =
            pilotPayoutMetricsService.getPilotIdAndPeriodIdToMetricsMap(
                pilotIds, payoutPeriodIds, subPeriodType);
      }
      final Map<Pair<Long, Long>, PilotPayoutMetrics> metricsMap = pilotIdToMetricsMap;
      // A payout passes when it has no metrics row and the minimum is 0, or when its row's total
      // trips lie within min and max inclusive. Example: min 5 and no max keeps a payout with 7
      // trips, drops one with 3, and drops one with no row because min is not 0.
      pilotPayouts =
          pilotPayouts
              .stream()
              .filter(
                  x ->
                      (!metricsMap.containsKey(Pair.of(x.getPilotId(), x.getPilotPayoutPeriodId()))
                          && minTrips.equals(0))
                      || (metricsMap.get(Pair.of(x.getPilotId(), x.getPilotPayoutPeriodId()))
                              != null
                          && (min
                              <= metricsMap
                                  .get(Pair.of(x.getPilotId(), x.getPilotPayoutPeriodId()))
                                  .getTotalTrips())
                          && (max
                              >= metricsMap
                                  .get(Pair.of(x.getPilotId(), x.getPilotPayoutPeriodId()))
                                  .getTotalTrips())))
              .collect(Collectors.toList());
    }

    stopwatch.stop();
    // The logged time covers the whole filter, including user lookups and any metrics fetch.
    log.info(
        "Time taken to fetch filtered payouts : {} ",
        stopwatch.getTotalTimeMillis());

    return pilotPayouts;
  }

  /**
   * Narrows the given pilot ids through four optional filters in order: pilot code, bank and PAN
   * state, home hub, active flag. Each null filter field leaves the list unchanged. Without a code
   * filter the returned list can be the very userIds instance, which filterByBankDetails edits in
   * place.
   */
  @Override
  public List<Long> filterUsersByQueryFilterDetails(
      final TransactionFilter filterTransactionsDto, final List<Long> userIds)
      throws PrimeException {
    final StopWatch stopwatch = new StopWatch("bonus display");
    stopwatch.start();
    List<Long> filteredUserIds = userIds;
    List<User> users = null;
    // One code goes as the raw string to findLikeEmpCodeAndIgnoreActiveFlag; several go as the
    // split list to findByEmpCode. Codes are not trimmed, so "A1, B2" yields "A1" and " B2".
    if (null != filterTransactionsDto.getPartialPilotCode()) {
      List<String> codeList =
          Arrays.stream(filterTransactionsDto.getPartialPilotCode().split(","))
              .collect(Collectors.toList());
      if (codeList.size() == 1) {
        users =
            userService.findLikeEmpCodeAndIgnoreActiveFlag(
                filterTransactionsDto.getPartialPilotCode(), Boolean.TRUE);
      } else {
        users = userService.findByEmpCode(codeList);
      }
      // A code that matches no user is an error rather than an empty result.
      if (CollectionUtils.isEmpty(users)) {
        log.warn("Invalid pilot code!");
        throw new PrimeException("Incorrect pilot code!");
      }
      // Keeps only users found by code who are also among the passed pilot ids; this builds a new
      // list, so later in-place removals no longer touch userIds.
      filteredUserIds =
          users
              .stream()
              .filter(x -> userIds.contains(x.getId()))
              .map(User::getId)
              .collect(Collectors.toList());
    }
    stopwatch.stop();
    log.info("Time taken to get filtered user ids:{}", stopwatch.getLastTaskTimeMillis());
    // The same StopWatch is restarted per stage, and getLastTaskTimeMillis reports just that
    // stage.
    stopwatch.start();
    filteredUserIds =
        filterByBankDetails(
            filterTransactionsDto.getBankDetailsUpdated(),
            filterTransactionsDto.getPanDetailsUpdated(),
            filteredUserIds);
    stopwatch.stop();
    log.info(
        "Time taken to filter user ids by bank filters:{}", stopwatch.getLastTaskTimeMillis());
    stopwatch.start();
    String hubCode = filterTransactionsDto.getHubCode();
    if (null != hubCode) {
      Map<Long, String> pilotIdToHomeHubMap;
      // Users already loaded by code supply their current locations directly; otherwise pilots are
      // fetched by id and parent hub code. Collectors.toMap throws IllegalStateException if a user
      // id repeats.
      if (!CollectionUtils.isEmpty(users)) {
        pilotIdToHomeHubMap =
            users.stream()
                .filter(x -> x.getCurrentLocation() != null)
                .collect(Collectors.toMap(User::getId, User::getCurrentLocation));
      } else {
        List<User> pilots =
            userService.findByIdInAndParentHubCodeIgnoreIsActive(
                filteredUserIds, hubCode, Boolean.TRUE);
        pilotIdToHomeHubMap =
            pilots.stream()
                .filter(x -> x.getCurrentLocation() != null)
                .collect(Collectors.toMap(User::getId, User::getCurrentLocation));
      }
      // A pilot stays only when its current location equals the hub code; pilots without a
      // location or absent from the map are dropped.
      filteredUserIds =
          filteredUserIds
              .stream()
              .filter(x -> hubCode.equals(pilotIdToHomeHubMap.get(x)))
              .collect(Collectors.toList());
    }
    stopwatch.stop();
    log.info("Time taken to filter user ids by parent hub:{}", stopwatch.getLastTaskTimeMillis());
    stopwatch.start();
    // With the flag set, the list is replaced by the ids the user service returns, so order
    // follows that service.
    Boolean isActive = filterTransactionsDto.getIsActive();
    if (null != isActive) {
      filteredUserIds =
          userService
              .findByIdInAndIsActive(filteredUserIds, isActive)
              .stream()
              .map(User::getId)
              .collect(Collectors.toList());
    }
    stopwatch.stop();
    log.info(
        "Time taken to filter user ids by active/inactive:{}", stopwatch.getLastTaskTimeMillis());
    return filteredUserIds;
  }

  /**
   * Removes pilots whose bank or PAN state disagrees with the flag: FALSE keeps pilots lacking the
   * detail, TRUE keeps pilots having it, null skips that check. Bank details count as present only
   * when both IFSC code and account number are non-null. userIds is edited in place and returned,
   * so it must be mutable when a flag is set; pilots absent from the ERP result are never removed.
   */
  @Override
  public List<Long> filterByBankDetails(
      final Boolean isBankDetailsUpdated,
      final Boolean isPancardDetailsUpdated,
      List<Long> userIds) {
    // Starts empty so whichever check runs first loads the details, and the PAN check can reuse
    // the bank check's map.
    Map<Long, PilotBankDetailsDto> pilotBankDetails = new HashMap<>();
    if (null != isBankDetailsUpdated) {
      if (CollectionUtils.isEmpty(pilotBankDetails)) {
        pilotBankDetails = driverErpService.getPilotBankDetails(userIds);
      }
      for (Map.Entry<Long, PilotBankDetailsDto> entry : pilotBankDetails.entrySet()) {
        // Example: with FALSE, a pilot having both IFSC and account number is removed, while a
        // pilot with only IFSC set stays.
        if ((Boolean.FALSE == isBankDetailsUpdated)
            && entry.getValue().getIfscCode() != null
            && entry.getValue().getBankAccountNumber() != null) {
          userIds.removeAll(Collections.singletonList(entry.getKey()));
        } else if ((Boolean.TRUE == isBankDetailsUpdated)
            && (entry.getValue().getIfscCode() == null
                || entry.getValue().getBankAccountNumber() == null)) {
          userIds.removeAll(Collections.singletonList(entry.getKey()));
        }
      }
    }
    if (null != isPancardDetailsUpdated) {
      // Loaded here only when the bank check did not run or returned nothing; a reused map still
      // lists pilots the bank check removed, and removing them again changes nothing.
      if (CollectionUtils.isEmpty(pilotBankDetails)) {
        pilotBankDetails = driverErpService.getPilotBankDetails(userIds);
      }
      for (Map.Entry<Long, PilotBankDetailsDto> entry : pilotBankDetails.entrySet()) {
        if ((Boolean.FALSE == isPancardDetailsUpdated) && entry.getValue().getPancardNumber() != null) {
          userIds.removeAll(Collections.singletonList(entry.getKey()));
        } else if ((Boolean.TRUE == isPancardDetailsUpdated)
            && entry.getValue().getPancardNumber() == null) {
          userIds.removeAll(Collections.singletonList(entry.getKey()));
        }
      }
    }
    return userIds;
  }

  /**
   * Sorts payouts in place, ascending by total amount, by summed penalty-type components, or by
   * trip count, then reverses for a desc order. An unknown column leaves the list unsorted and
   * clears sortOrder so no reversal happens. Components and metrics are fetched only when the
   * passed maps are empty.
   */
  private void sortPayoutsBasedOnSortColumn(
      List<PilotPayout> pilotPayouts,
      Map<Long, List<PilotPayoutComponent>> payoutIdToComponentsMap,
      Map<Pair<Long, Long>, PilotPayoutMetrics> pilotIdToMetricsMap,
      String sortOrder,
      String sortColumn,
      List<Long> payoutPeriodIds,
      PilotPayoutSubPeriodType subPeriodType) {
    switch (sortColumn) {
      case "payout":
        {
          // Ascending by total amount before any reversal.
          pilotPayouts.sort(Comparator.comparing(PilotPayout::getTotalAmount));
        }
        break;
      case "penalties":
        {
          List<Long> pilotPayoutIds =
              pilotPayouts.stream().map(x -> x.getId()).collect(Collectors.toList());
          // With an empty map, components of every listed payout are fetched in one call.
          if (CollectionUtils.isEmpty(payoutIdToComponentsMap)) {
            payoutIdToComponentsMap =
                pilotPayoutComponentService.getPayoutIdToComponentsMap(pilotPayoutIds, null);
          }
          final Map<Long, List<PilotPayoutComponent>> componentsMap = payoutIdToComponentsMap;
          // The sort key is the sum of amountForCalc over these five categories, refunds and
          // allowances included. Example: a 100 PENALTY row and a 40 REFUND row give a key of 140.
          List<ComponentCategory> penaltyCategoryList =
              Arrays.asList(
                  ComponentCategory.ARREARS,
                  ComponentCategory.PENALTY,
                  ComponentCategory.DEDUCTION,
                  ComponentCategory.REFUND,
                  ComponentCategory.ALLOWANCE);
          // A payout with no entry in the components map counts as 0. Any other comparator
          // failure is only logged and never reaches the caller.
          try {
            // Each comparison recomputes both sums from the map rather than caching them per
            // payout.
            pilotPayouts.sort(
                (l1, l2) ->
                    Double.compare(
                        componentsMap
                            .getOrDefault(l1.getId(), Collections.emptyList())
                            .stream()
                            .filter(x -> penaltyCategoryList.contains(x.getComponentCategory()))
                            .collect(Collectors.summingDouble(x -> x.getAmountForCalc())),
                        componentsMap
                            .getOrDefault(l2.getId(), Collections.emptyList())
                            .stream()
                            .filter(x -> penaltyCategoryList.contains(x.getComponentCategory()))
                            .collect(Collectors.summingDouble(x -> x.getAmountForCalc()))));
          } catch (Exception e) {
            log.error("Exception raised while comparing penalties: {}", e);
          }
        }
        break;
      case "trips":
        {
          List<Long> pilotIds =
              pilotPayouts.stream().map(x -> x.getPilotId()).collect(Collectors.toList());
          if (CollectionUtils.isEmpty(pilotIdToMetricsMap)) {
            pilotIdToMetricsMap =
                pilotPayoutMetricsService.getPilotIdAndPeriodIdToMetricsMap(
                    pilotIds, payoutPeriodIds, subPeriodType);
          }
          final Map<Pair<Long, Long>, PilotPayoutMetrics> metricsMap = pilotIdToMetricsMap;
          try {
            // Payouts without a metrics row for their pilot and period sort as 0 trips; exceptions
            // are logged, not rethrown.
            pilotPayouts.sort(
                (l1, l2) ->
                    Long.compare(
                        metricsMap.containsKey(
                                Pair.of(l1.getPilotId(), l1.getPilotPayoutPeriodId()))
                            ? metricsMap
                                .get(Pair.of(l1.getPilotId(), l1.getPilotPayoutPeriodId()))
                                .getTotalTrips()
                            : 0,
                        metricsMap.containsKey(
                                Pair.of(l2.getPilotId(), l2.getPilotPayoutPeriodId()))
                            ? metricsMap
                                .get(Pair.of(l2.getPilotId(), l2.getPilotPayoutPeriodId()))
                                .getTotalTrips()
                            : 0));
          } catch (Exception e) {
            log.error("Exception raised while comparing trips: {}", e);
          }
        }
        break;
      default:
        sortOrder = "";
    }
    // Descending is the ascending result reversed, so ties end up in the reverse of their
    // ascending order.
    if ("desc".equalsIgnoreCase(sortOrder)) {
      Collections.reverse(pilotPayouts);
    }
  }

  @Override
  public List<PilotPayout> getPayoutsByPilotIdsInAndPeriodIdsInAndPayoutType(
      List<Long> pilotIds, List<Long> periodIds, PilotPayoutType payoutType) {
    return pilotPayoutRepository.findByPilotIdInAndPilotPayoutPeriodIdInAndPilotPayoutTypeAndIsActiveTrue(
        pilotIds, periodIds, payoutType);
  }

  /**
   * Creates the payout when none is passed, seeding it from the period's timestamps and id with a
   * total of 0.0, then hands payout and component data to the component service for the breakup.
   * When called through the Spring proxy, any Exception rolls back the whole transaction,
   * including a new payout's save. pilotPayoutPeriod must be non-null when pilotPayout is null.
   */
  @Override
  @Transactional(rollbackFor = {Exception.class})
  public PilotPayoutWrapperDto createAndUpdatePilotPayout(
      final Long pilotId,
      PilotPayout pilotPayout,
      final List<PilotPayoutComponent> pilotComponentList,
      final List<PilotPayoutComponentDto> componentDtos,
      final PilotPayoutPeriod pilotPayoutPeriod,
      final Long actionUserId,
      final PilotPayoutType payoutType) {
    if (null == pilotPayout) {
      log.info(
          "Creating new pilot payout pilotId :{} :: payout period id :{}",
          pilotId,
          pilotPayoutPeriod.getId());
      pilotPayout = new PilotPayout();
      pilotPayout.setPilotId(pilotId);
      pilotPayout.setStartTimestamp(pilotPayoutPeriod.getStartTimestamp());
      pilotPayout.setEndTimestamp(pilotPayoutPeriod.getEndTimestamp());
      pilotPayout.setPilotPayoutPeriodId(pilotPayoutPeriod.getId());
      pilotPayout.setTotalAmount(0.0);
      pilotPayout.setPilotPayoutType(payoutType);
      pilotPayout.setCreatedBy(actionUserId);
      pilotPayout.setLastUpdatedBy(actionUserId);
      // Saved before the component service runs, so that call receives a persisted payout.
      save(pilotPayout);
    }

    final List<PilotPayoutComponent> components =
        pilotPayoutComponentService.createAndUpdatePayoutBreakup(
            pilotId, pilotPayout, pilotComponentList, componentDtos, actionUserId);

    // Carries the pilot id, the passed or newly created payout, and the components the service
    // returned.
    return new PilotPayoutWrapperDto(pilotId, pilotPayout, components);
  }

  @Override
  public Optional<PilotPayout> getById(Long pilotPayoutId) {
    return pilotPayoutRepository.findById(pilotPayoutId);
  }

  @Override
  public List<PilotPayout> getPayoutsByPayoutPeriodIdAndPayoutType(
      Long payoutPeriodId, PilotPayoutType payoutType) {
    return pilotPayoutRepository.findByPilotPayoutPeriodIdAndPilotPayoutTypeAndIsActiveTrue(
        payoutPeriodId, payoutType);
  }

  @Override
  public List<PilotPayout> getPayoutsByPayoutPeriodIdInAndPayoutTypeIn(
      List<Long> payoutPeriodIds, List<PilotPayoutType> payoutTypes) {
    // The repository method takes payout types before period ids, the reverse of this method's
    // parameter order.
    return pilotPayoutRepository.findByPilotPayoutTypeInAndPilotPayoutPeriodIdInAndIsActiveTrue(
        payoutTypes, payoutPeriodIds);
  }

  @Override
  public List<PilotPayout> getPayoutsByPilotIdAndPeriodIdsIn(Long pilotId, List<Long> periodIds) {
    List<PilotPayout> result;
    // A null or empty period list means every payout of the pilot rather than none.
    if (CollectionUtils.isEmpty(periodIds)) {
      result = pilotPayoutRepository.findByPilotIdAndIsActiveTrue(pilotId);
    } else {
      result = pilotPayoutRepository.findByPilotIdAndPilotPayoutPeriodIdInAndIsActiveTrue(pilotId, periodIds);
    }
    return result;
  }

  @Override
  public void save(PilotPayout pilotPayout) {
    // A null payout returns without touching the repository.
    if (null == pilotPayout) {
      return;
    }
    pilotPayoutRepository.save(pilotPayout);
  }

  @Override
  public void save(List<PilotPayout> pilotPayouts) {
    pilotPayoutRepository.saveAll(pilotPayouts);
  }

  @Override
  public List<PilotPayout> getPayoutsById(List<Long> ids) {
    return pilotPayoutRepository.findByIdIn(ids);
  }

  @Override
  public PilotPayout getPayoutOfPilotByPeriodIdAndPayoutType(
      Long pilotId, Long periodId, PilotPayoutType payoutType) {
    // Arguments follow the query method's order: period, type, then pilot.
    return pilotPayoutRepository.findByPilotPayoutPeriodIdAndPilotPayoutTypeAndPilotIdAndIsActiveTrue(
        periodId, payoutType, pilotId);
  }

  @Override
  public List<PilotPayout> getPayoutsByPilotIdsAndPayoutTypeAndPeriodId(
      List<Long> pilotIds, PilotPayoutType payoutType, Long periodId) {
    // A null period id widens the query to every period of this type for these pilots.
    if (periodId == null) {
      return pilotPayoutRepository.findByPilotPayoutTypeAndPilotIdInAndIsActiveIsTrue(
          payoutType, pilotIds);
    }
    return pilotPayoutRepository
        .findByPilotPayoutTypeAndPilotIdInAndPilotPayoutPeriodIdAndIsActiveIsTrue(
            payoutType, pilotIds, periodId);
  }
}
