/*
 * Serves RELAY payout transactions in three forms: a paged detail listing, a bulk report, and a
 * per-pilot summary for the pilot app. getPaginatedResult validates the filter, fetches
 * transaction rows through inherited query helpers, batch-loads their components and trips, and
 * folds them into one RelayTransactionDetailDto per transaction id. getPayoutForPilot builds a
 * single-pilot filter, reuses getPaginatedResult with an unbounded page size, then splits the
 * details by PROCESSED status into translated app blocks. getPayoutReport only collects matching
 * transaction ids and passes them to PilotDutyExpenseReportService. Every query fixes the type to
 * RELAY and the reference type to BASE_PAYOUT.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import static com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants.IST;

import com.dortavik.prime.tracking.pilot.common.dto.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDataType;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppPayoutType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutHoldReason;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.custom.CustomPilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.ComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutTransactionReportDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.RelayComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.RelayTransactionDetailDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppInputDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppPayoutDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppRelayPayoutDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppRelayTransactionDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.RelayTransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutPresentationService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PilotDutyExpenseReportService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.Validator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Presents RELAY transactions (relay pilots' base payout per duty), paged, as a full report (also
 * read by the Compass relay export) and as the pilot app relay summary.
 */
@Service
@Qualifier("relayTransactionPresentationService")
public class RelayTransactionPresentationServiceImpl extends PayoutPresentationService {

  private static final Logger log =
      LoggerFactory.getLogger(RelayTransactionPresentationServiceImpl.class);

  /**
   * Shared by the queries, the translation lookup and the app component mapping lookup, so all
   * three stay tied to RELAY.
   */
  private static final PilotPayoutTransactionType transactionType = PilotPayoutTransactionType.RELAY;

  @Autowired
  private PayoutComponentService componentService;

  @Autowired
  private PilotDutyExpenseReportService pilotDutyExpenseReportService;

  @Override
  public PaginationDto getPaginatedResult(TransactionFilter filter, int page, int pageSize) {
    // The cast throws ClassCastException if a caller passes any other TransactionFilter subtype.
    RelayTransactionFilter relayFilter = (RelayTransactionFilter) filter;
    validateFilters(relayFilter, relayFilter.getDutyIdList());
    // Runs after the shared checks, so a filter with no start date, or one before the relay shift
    // date, is stopped here before any query.
    validateDateFilter(relayFilter);
    PaginationDto paginationDto = getTransactionsForFilters(relayFilter.getStartDate(),
        relayFilter.getEndDate(), relayFilter.getIsCompassReport(),
        relayFilter.getUpdatedStartDate(), relayFilter.getUpdatedEndDate(),
        relayFilter.getPartialComment(), transactionType,
        getDutyListFromFilter(relayFilter.getDutyIdList()), ReferenceType.BASE_PAYOUT,
        getStatusListFromFilters(relayFilter), getUserIdFromFilter(relayFilter),
        relayFilter.getHubCode(), relayFilter.getIsActive(), page, pageSize);

    if (!CollectionUtils.isEmpty(paginationDto.getObjects())) {
      // The query may return several rows for one transaction, so rows are grouped by transaction
      // id before conversion.
      List<CustomPilotPayoutTransaction> transactions = (List) paginationDto.getObjects();
      Map<Long, List<CustomPilotPayoutTransaction>> transactionIdToCustomTransactionsMap =
          transactions.stream().collect(Collectors.groupingBy(x -> x.getTransactionId().longValue()));
      // distinct on an ordered stream keeps first-seen order, so the output follows the query's
      // row order.
      List<Long> transactionIds = transactions.stream()
          .map(x -> x.getTransactionId().longValue()).distinct().collect(Collectors.toList());
      // One batch lookup for all transactions on the page instead of one call per transaction.
      Map<Long, List<PilotPayoutComponent>> payoutComponentMap = componentService
          .getComponentsByTransactionIds(transactionIds).stream()
          .collect(Collectors.groupingBy(PilotPayoutComponent::getPayoutTransactionId));
      getOverflowReferences(payoutComponentMap);
      // Trips for every duty on the page in one call, grouped by duty; a duty with no trips is
      // absent from the map and later yields an empty section.
      Map<Long, List<PilotTrip>> dutyIdToTripsMap = tripService
          .getByDutyIdIn(transactions.stream().map(CustomPilotPayoutTransaction::getDutyId)
              .map(BigInteger::longValue).collect(Collectors.toList())).stream()
          .collect(Collectors.groupingBy(PilotTrip::getPilotDutyId));
      // A transaction with no components converts with an empty component list, and trips are
      // looked up by the duty of its first row. Failed conversions return null and are filtered
      // out, so the page can hold fewer entries than the query returned.
      paginationDto.setObjects(transactionIds.stream()
          .map(t -> convertToDto(payoutComponentMap.getOrDefault(t, new ArrayList<>()),
              transactionIdToCustomTransactionsMap.get(t), t, dutyIdToTripsMap.get(
                  transactionIdToCustomTransactionsMap.get(t).get(0).getDutyId().longValue())))
          .filter(Objects::nonNull)
          .collect(Collectors.toList()));
    }
    return paginationDto;
  }

  /**
   * Relay payouts exist from Constants.RELAY_SHIFT_DATE on.
   */
  private void validateDateFilter(TransactionFilter transactionFilter) {
    // Passes only when the start date is non-null and not strictly before
    // Constants.RELAY_SHIFT_DATE, compared as epoch millis; a start exactly at that instant
    // passes, because isBefore is strict.
    Validator.of(transactionFilter, true)
        .validate(Function.identity(),
            f -> f.getStartDate() != null && !(f.getStartDate())
                .isBefore(Constants.RELAY_SHIFT_DATE.longValue()),
            "Start Date should be after April 01, 2020")
        .get();
  }

  /**
   * Null (and logged) when the rows are not all of this transaction or building fails.
   */
  private RelayTransactionDetailDto convertToDto(List<PilotPayoutComponent> components,
      List<CustomPilotPayoutTransaction> transactions, Long transactionId, List<PilotTrip> trips) {
    // Stays null unless the guard below holds and the build completes.
    RelayTransactionDetailDto result = null;
    // Guard: the row list is non-empty, the id is non-null, and every row carries this transaction
    // id.
    if (!CollectionUtils.isEmpty(transactions) && transactionId != null && transactions.stream()
        .allMatch(x -> transactionId.equals(x.getTransactionId().longValue()))) {
      try {
        // The first row supplies every transaction and pilot field; other rows are only checked by
        // the guard.
        CustomPilotPayoutTransaction transaction = transactions.get(0);
        // valueOf on status, type and comments throws for unknown names, which the catch turns
        // into a null result. The comments column is read as a hold-reason enum name, and an empty
        // value gives "". Component amounts are signed: a deduction of 50 becomes -50. The total
        // amount is truncated by intValue.
        result = RelayTransactionDetailDto.builder()
            .payoutTransactionId(transactionId)
            .pilotName(transaction.getPilotName())
            .pilotCode(transaction.getPilotCode())
            .pilotContact(transaction.getContact() != null ? transaction.getContact().toString() : "")
            .hubCode(transaction.getHub())
            .status(PilotPayoutStatus.valueOf(transaction.getStatus()))
            .transactionType(PilotPayoutTransactionType.valueOf(transaction.getTransactionType()))
            .holdReason(!StringUtils.isEmpty(transaction.getComments())
                ? PilotPayoutHoldReason.valueOf(transaction.getComments()).getReasonDescription()
                : "")
            .holdUpdatedBy(transaction.getLastUpdatedBy().longValue())
            .updatedBy(transaction.getLastUpdatedBy().longValue())
            .payoutAmount(transaction.getTotalAmount().intValue())
            .dutyId(transaction.getDutyId().longValue())
            .tripCompletionTime(transaction.getTransactionEndTime().longValue())
            .firstActivityStartTime(transaction.getTransactionStartTime().longValue())
            .componentsList(components.stream().map(c -> RelayComponentDto.builder()
                .amount((c.getComponentCategory().isAddComponent() ? 1 : -1) * c.getAmount())
                .category(c.getCategoryDto())
                .isEditable(c.getComponentName().isEditable())
                .build()).collect(Collectors.toList()))
            .pilotId(transaction.getPilotId().longValue())
            .section(CollectionUtils.isEmpty(trips) ? "" : tripService.getTripSequenceFromPilotTrips(trips))
            .build();
      } catch (Exception e) {
        // SLF4J treats the trailing exception as the throwable, so its stack trace is logged with
        // the rows and components.
        log.warn("Exception in conversion{}, {}", transactions, components, e);
      }
    }
    return result;
  }

  @Override
  public ReportWrapperDto getPayoutReport(TransactionFilter filters) {
    RelayTransactionFilter relayFilter = (RelayTransactionFilter) filters;
    validateFilters(relayFilter, relayFilter.getDutyIdList());
    validateDateFilter(relayFilter);
    // Page 0 with Integer.MAX_VALUE fetches every matching id, so the report is never paged.
    List<BigInteger> transactionIds = getTransactionIdForFilters(relayFilter.getStartDate(),
        relayFilter.getEndDate(), relayFilter.getIsCompassReport(),
        relayFilter.getUpdatedStartDate(), relayFilter.getUpdatedEndDate(),
        relayFilter.getPartialComment(), transactionType,
        getDutyListFromFilter(relayFilter.getDutyIdList()), ReferenceType.BASE_PAYOUT,
        getStatusListFromFilters(relayFilter), getUserIdFromFilter(relayFilter),
        relayFilter.getHubCode(), relayFilter.getIsActive(), 0, Integer.MAX_VALUE);
    List<PayoutTransactionReportDto> result = new ArrayList<>();
    // With no matches, the report still carries its headers, with an empty row list.
    if (!CollectionUtils.isEmpty(transactionIds)) {
      log.info("Get relay payout report for transactionIds of size {}", transactionIds.size());
      result = pilotDutyExpenseReportService.getPayoutReport(transactionIds);
    }
    return ReportWrapperDto.builder()
        .pilotPayoutReportList(result)
        .headerList(getHeadersForReport())
        .build();
  }

  /**
   * The pilot's relay payouts in the input window, split into received (PROCESSED) and
   * outstanding.
   */
  @Override
  public PilotAppPayoutDto getPayoutForPilot(PilotAppInputDto inputDto, String language) {
    // Only type, pilot and window are set; the window is converted to IST. Because
    // getPaginatedResult validates dates, a window starting before the relay shift date fails.
    RelayTransactionFilter filter = RelayTransactionFilter.builder()
        .transactionType(transactionType)
        .pilotId(inputDto.getPilotId())
        .startDate(new DateTime(inputDto.getStartTimestamp()).withZone(IST))
        .endDate(new DateTime(inputDto.getEndTimestamp()).withZone(IST))
        .build();
    // Unbounded page size, so every relay transaction of the pilot in the window is returned.
    List<RelayTransactionDetailDto> details = (List) getPaginatedResult(filter, 0,
        Integer.MAX_VALUE).getObjects();
    // Translations depend on the language and the window's end timestamp.
    Map<String, String> translations =
        getTranslationMapForPilotApp(language, inputDto.getEndTimestamp(), transactionType);
    List<PilotAppRelayTransactionDto> processedList = new ArrayList<>();
    List<PilotAppRelayTransactionDto> unprocessedList = new ArrayList<>();
    int processedAmount = 0;
    int unprocessedAmount = 0;
    // A null object list is treated as empty, giving zero totals and empty lists.
    for (RelayTransactionDetailDto detail : null == details
        ? Collections.<RelayTransactionDetailDto>emptyList() : details) {
      // Only PROCESSED counts as received; every other status, including held ones, counts as
      // outstanding. Example: 300 processed and 200 on hold give processedAmount 300,
      // unprocessedAmount 200, and a total of 500.
      if (PilotPayoutStatus.PROCESSED.equals(detail.getStatus())) {
        processedList.add(convertToPilotAppTransaction(detail, translations));
        processedAmount += detail.getPayoutAmount();
      } else {
        unprocessedList.add(convertToPilotAppTransaction(detail, translations));
        unprocessedAmount += detail.getPayoutAmount();
      }
    }
    // The empty-list messages are always included, whether or not the lists are empty.
    PilotAppRelayPayoutDto payoutDto = PilotAppRelayPayoutDto.builder()
        .processedList(processedList)
        .unprocessedList(unprocessedList)
        .processedAmount(new PilotAppBlockDto(translate(PilotAppPayoutConstant.PROCESSED_TEXT,
            translations), String.valueOf(processedAmount), PilotAppDataType.AMOUNT))
        .unprocessedAmount(new PilotAppBlockDto(translate(PilotAppPayoutConstant.UNPROCESSED_TEXT,
            translations), String.valueOf(unprocessedAmount), PilotAppDataType.AMOUNT))
        .emptyProcessedPayoutListErrorMessage(new PilotAppBlockDto(
            translate(PilotAppPayoutConstant.EMPTY_PROCESSED_LIST, translations), PilotAppDataType.TEXT))
        .emptyUnProcessedPayoutListErrorMessage(new PilotAppBlockDto(
            translate(PilotAppPayoutConstant.EMPTY_UNPROCESSED_LIST, translations), PilotAppDataType.TEXT))
        .build();
    payoutDto.setPayoutType(PilotAppPayoutType.RELAY);
    // The total is the sum of both buckets, so it covers every transaction returned for the
    // window.
    payoutDto.setTotalAmount(new PilotAppBlockDto(translate(PilotAppPayoutConstant.RELAY_HEADER_TEXT,
        translations), String.valueOf(processedAmount + unprocessedAmount), PilotAppDataType.AMOUNT));
    return payoutDto;
  }

  private String translate(PilotAppPayoutConstant constant, Map<String, String> translations) {
    // The constant's string value is the lookup key into the translation map.
    return translationService.getTranslatedString(constant.stringValue(), translations);
  }

  private PilotAppRelayTransactionDto convertToPilotAppTransaction(RelayTransactionDetailDto dto,
      Map<String, String> translations) {
    // Each "-" in the trip sequence becomes "->", so "A-B-C" shows as "A->B->C". The timestamp is
    // the raw trip completion millis, typed DATE, and the error message carries the hold reason,
    // which is empty when there is none.
    return PilotAppRelayTransactionDto.builder()
        .section(new PilotAppBlockDto(dto.getSection().replaceAll("-", "->"), PilotAppDataType.TEXT))
        .appDisplayTimestamp(new PilotAppBlockDto(dto.getTripCompletionTime().toString(),
            PilotAppDataType.DATE))
        .totalAmount(new PilotAppBlockDto(translate(PilotAppPayoutConstant.TOTAL_AMOUNT_TEXT,
            translations), dto.getPayoutAmount().toString(), PilotAppDataType.AMOUNT))
        .dutyId(new PilotAppBlockDto(dto.getDutyId().toString(), PilotAppDataType.NUMBER))
        .componentList(convertToPilotAppComponentList(dto.getComponentsList(), translations))
        .status(dto.getStatus())
        .errorMessage(new PilotAppBlockDto(dto.getHoldReason(), PilotAppDataType.TEXT))
        .build();
  }

  /**
   * One app component per RELAY app mapping entry that has components, with their signed sum.
   */
  private List<PilotAppComponentDto> convertToPilotAppComponentList(
      List<RelayComponentDto> componentDtos, Map<String, String> translations) {
    // Entries follow the RELAY mapping. A component whose category appears under several entries
    // counts in each, and one matching no entry is left out.
    List<PilotAppComponentDto> result = new ArrayList<>();
    for (Map.Entry<PilotAppComponentName, List<CategoryDto>> entry :
        PayoutV2Constants.txnTypeToPilotAppComponentMappingMap.get(transactionType).entrySet()) {
      List<RelayComponentDto> constituents = componentDtos.stream()
          .filter(c -> entry.getValue().contains(c.getCategory())).collect(Collectors.toList());
      if (!constituents.isEmpty()) {
        // Signed amounts are summed as doubles and rounded: 120.4 plus -20 gives 100.4, which
        // rounds to 100 with addComponent true, while a net negative sum is shown as a deduction.
        long amount = Math.round(constituents.stream().mapToDouble(ComponentDto::getAmount).sum());
        result.add(PilotAppComponentDto.builder()
            .name(translationService.getTranslatedString(entry.getKey().getValue(), translations))
            .amount((int) amount)
            .addComponent(amount >= 0)
            .build());
      }
    }
    return result;
  }
}
