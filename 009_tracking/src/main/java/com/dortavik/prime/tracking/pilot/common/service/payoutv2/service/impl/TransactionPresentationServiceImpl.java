/*
 * Backs the payout transaction screens and the pilot app. It turns a TransactionFilter into
 * status, duty-id and pilot-id lists and checks the filter's required fields and date range. Pilot
 * ids come from the filter's own pilot id or from user lookups, then pass through the payout
 * service's bank/PAN filter. Transactions are fetched in two repository calls: first a page of
 * ids, then the rows for those ids. Only HOURLY and RELAY reach the second call. The pilot-app
 * helpers gather the text keys a transaction type needs, translate them in one call, and format a
 * trip sequence for display.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.PayoutCustomRepository;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutPresentationService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.TransactionPresentationService;
import com.dortavik.prime.tracking.pilot.common.util.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class TransactionPresentationServiceImpl implements TransactionPresentationService {

  private static final Logger log =
      LoggerFactory.getLogger(TransactionPresentationServiceImpl.class);
  @Autowired private UserService userService;
  @Autowired private PilotPayoutService payoutService;
  @Autowired private PayoutCustomRepository customRepository;
  @Autowired private TranslationService translationService;
  @Autowired private PilotTripService tripService;

  @Override
  public List<String> getStatusListFromFilters(TransactionFilter transactionFilter) {
    List<String> statuses = new ArrayList<>();
    // The comma-separated string wins over the single status enum. Parts are not trimmed, so
    // "PAID, PENDING" gives "PAID" and " PENDING". Arrays.asList returns a fixed-size list, so
    // callers cannot add to it. If neither field is set, the result is an empty list.
    if (!StringUtils.isEmpty(transactionFilter.getValidStatusesString())) {
      statuses = Arrays.asList(transactionFilter.getValidStatusesString().split(","));
    } else {
      if (transactionFilter.getStatus() != null) {
        statuses = Collections.singletonList(transactionFilter.getStatus().name());
      }
    }
    return statuses;
  }

  @Override
  public List<String> getDutyListFromFilter(String dutyList) {
    List<String> dutyIdList = new ArrayList<>();
    // Unlike statuses, each part is trimmed, so "12, 15" becomes ["12","15"]. A null or empty
    // input returns an empty list.
    if (!StringUtils.isEmpty(dutyList)) {
      dutyIdList = Arrays.stream(dutyList.split(",")).map(String::trim).collect(Collectors.toList());
    }
    return dutyIdList;
  }

  @Override
  public List<Long> getUserIdFromFilter(TransactionFilter transactionFilter) {

    List<User> users = new ArrayList<>();
    List<Long> pilotIds; // for which payouts will be filtered
    // This is a special case. If Pilot id is entered, we show payouts for that pilot id
    // only.
    // If not, we identify pilot IDs for pilot code, and filter their payout for
    // relevant PAN, BANK details criteria
    if (transactionFilter.getPilotId() != null) {
      pilotIds = Collections.singletonList(transactionFilter.getPilotId());
    } else {
      // When no pilot id is given, a partial code takes priority. Only if it is absent do the
      // bank/PAN flags trigger a lookup of every user with role 2, ignoring the active flag.
      if (!StringUtils.isEmpty(transactionFilter.getPartialPilotCode())) {
        users = userService.findLikeEmpCodeAndIgnoreActiveFlag(
                transactionFilter.getPartialPilotCode(), Boolean.TRUE);
      } else if (transactionFilter.getBankDetailsUpdated() != null
          || transactionFilter.getPanDetailsUpdated() != null) {
        users = userService.findByRoleIgnoreIsActive(2);
      }
      // If no pilot id, no code and neither flag is set, users stays empty and an empty id list is
      // passed to filterByBankDetails.
      pilotIds = users.stream().map(User::getId).collect(Collectors.toList());
    }

    return payoutService.filterByBankDetails(
        transactionFilter.getBankDetailsUpdated(),
        transactionFilter.getPanDetailsUpdated(),
        pilotIds);
  }

  @Override
  public void validateFilters(TransactionFilter filter, String dutyIdList) {
    // The date comparisons call methods on both dates, so they sit after the non-null check. The
    // range rule needs end minus 60 days to be strictly before start. For example, Jan 1 to Mar 1
    // of a non-leap year (59 days) passes, while Jan 1 to Mar 2 (60 days) fails. An equal start
    // and end fails the isAfter check. An empty duty list skips the duty-id format check.
    Validator.of(filter, true)
        .validate(
            Function.identity(),
            f -> f.getTransactionType() != null,
            "Transaction type can not be empty.")
        .validate(
            Function.identity(),
            f -> f.getEndDate() != null && f.getStartDate() != null,
            "Start and End times can not be empty.")
        .validate(
            Function.identity(),
            f -> f.getEndDate().isAfter(f.getStartDate()),
            "Start time cannot be greater than End time")
        .validate(
            Function.identity(),
            f -> f.getEndDate().minusDays(60).isBefore(f.getStartDate()),
            "Duration selected should not exceed 60 days")
        .validate(
            Function.identity(),
            f ->
                StringUtils.isEmpty(dutyIdList)
                    || PayoutPresentationService.isValidDutyIdList(dutyIdList),
            "Invalid duty id list entered")
        .get();
  }

  @Override
  public PaginationDto getTransactionsForFilters(
      DateTime start,
      DateTime end,
      Boolean isCompassReport,
      DateTime updatedStart,
      DateTime updatedEnd,
      String comments,
      PilotPayoutTransactionType transactionType,
      List<String> referenceIds,
      ReferenceType referenceType,
      List<String> statuses,
      List<Long> pilotIds,
      int page,
      int pageSize) {
    // This empty page is returned when the repository gives null, the id page is empty, or the
    // type is neither HOURLY nor RELAY.
    PaginationDto result = new PaginationDto();
    result.setPageSize(pageSize);
    result.setCurrentPage(page);
    result.setTotalPages(0);

    // The first query applies every filter and paging, returning only a page of transaction ids in
    // getObjects.
    PaginationDto dto =
        customRepository.getTransactionIdsForFilters(
            start,
            end,
            isCompassReport,
            updatedStart,
            updatedEnd,
            comments,
            transactionType,
            referenceIds,
            referenceType,
            statuses,
            pilotIds,
            page,
            pageSize);
    if (dto != null
        && !CollectionUtils.isEmpty(dto.getObjects())
        && PilotPayoutTransactionType.HOURLY.equals(transactionType)) {
      // Both branches load full rows for those ids. Each reuses the page counts from the id query
      // rather than the caller's arguments. The reference types come from the relay display map,
      // keyed by the transaction type.
      List<Long> transactionIds = (List<Long>) dto.getObjects();
      result =
          customRepository.getTransactionsForFilters(
              transactionIds,
              dto.getTotalPages(),
              dto.getPageSize(),
              dto.getCurrentPage(),
              PayoutV2Constants.txnTypeToReferenceTypesForDisplayForRelay.get(transactionType));
    } else if (dto != null
        && !CollectionUtils.isEmpty(dto.getObjects())
        && PilotPayoutTransactionType.RELAY.equals(transactionType)) {
      List<Long> transactionIds = (List<Long>) dto.getObjects();
      result =
          customRepository.getTransactionsForFilters(
              transactionIds,
              dto.getTotalPages(),
              dto.getPageSize(),
              dto.getCurrentPage(),
              PayoutV2Constants.txnTypeToReferenceTypesForDisplayForRelay.get(transactionType));
    }

    return result;
  }

  @Override
  public Map<String, String> getTranslationMapForPilotApp(
      String language, Long endTimestamp, PilotPayoutTransactionType transactionType) {
    // These keys are requested for every transaction type. The keys added next depend on whether
    // the type is HOURLY or RELAY.
    List<String> fromTextList = new ArrayList<>();
    fromTextList.add(PilotAppPayoutConstant.EMPTY_PROCESSED_LIST.stringValue());
    fromTextList.add(PilotAppPayoutConstant.EMPTY_UNPROCESSED_LIST.stringValue());
    // "MMMM" prints the full month name in the default locale. endTimestamp is read as epoch
    // millis in the default zone, so a mid-March value gives "March" in the header.
    DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("MMMM");
    fromTextList.add(PilotAppPayoutConstant.PROCESSED_TEXT.stringValue());
    fromTextList.add(PilotAppPayoutConstant.UNPROCESSED_TEXT.stringValue());
    fromTextList.add(PilotAppPayoutConstant.COVID_BONUS.stringValue());
    fromTextList.add(PilotAppPayoutConstant.PAYOUT_YET_TO_BE_PROCESSED.stringValue());
    if (PilotPayoutTransactionType.HOURLY.equals(transactionType)) {
      fromTextList.add(PilotAppPayoutConstant.DUTY_TEXT.stringValue());
      fromTextList.add(PilotAppPayoutConstant.TRIP_TEXT.stringValue());
      fromTextList.add(PilotAppPayoutConstant.DUTY_COMPLETION_TIME_TEXT.stringValue());
      fromTextList.add(PilotAppPayoutConstant.DUTY_HOURS.stringValue());
      fromTextList.add(PilotAppPayoutConstant.REST_HOURS.stringValue());
      fromTextList.add(
          String.format(
              PilotAppPayoutConstant.HEADER_TEXT.stringValue(),
              dateTimeFormatter.print(endTimestamp)));
      fromTextList.add(PilotAppPayoutConstant.TOTAL_AMOUNT_TEXT.stringValue());
    } else if (PilotPayoutTransactionType.RELAY.equals(transactionType)) {
      fromTextList.add(PilotAppPayoutConstant.RELAY_HEADER_TEXT.stringValue());
      fromTextList.add(PilotAppPayoutConstant.UNS_BONUS.stringValue());
      fromTextList.add(PilotAppPayoutConstant.MILEAGE_ADHERENCE.stringValue());
      fromTextList.add(PilotAppPayoutConstant.TAT_ADHERENCE.stringValue());
    }
    // The transaction type must have an entry in this map, because keySet is called straight on
    // the lookup result. A component's value is used as its translation key.
    List<String> componentNames = PayoutV2Constants.txnTypeToPilotAppComponentMappingMap.get(transactionType).keySet().stream().map(
        PilotAppComponentName::getValue).collect(Collectors.toList());
    fromTextList.addAll(componentNames);
    // All keys go to the translation service in a single call for the requested language.
    return translationService.getTranslationMap(fromTextList, language);
  }

  @Override
  public String getSectionForPilotApp(List<PilotTrip> trips) {
    // Every hyphen in the trip sequence becomes an arrow, so "A-B-C" turns into "A->B->C". Hyphens
    // inside a name are converted too.
    return tripService.getTripSequenceFromPilotTrips(trips).replaceAll("-", "->");
  }
}
