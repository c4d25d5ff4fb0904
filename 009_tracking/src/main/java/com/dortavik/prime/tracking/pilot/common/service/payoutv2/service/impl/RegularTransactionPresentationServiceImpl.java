/*
 * Presents regular base-payout incentive transactions for a paged listing and for a report.
 * getPaginatedResult validates the filter and queries a page of transaction rows of type INCENTIVE
 * with reference type BASE_PAYOUT. It then groups the rows by transaction id, loads their
 * components and their duties' trips, and replaces the page's objects with
 * RegularTransactionDetailDto instances. getPayoutReport applies the same filters without a
 * practical page limit and passes the matching transaction ids to the duty expense report service.
 * Both methods cast the incoming filter to RegularTransactionFilter, so any other filter type
 * fails with a ClassCastException.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.dto.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutHoldReason;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.custom.CustomPilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.ActivityTransactionReportDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutTransactionReportDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.RegularComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.RegularTransactionDetailDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.TransactionDetailDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppInputDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppPayoutDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.RegularTransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutPresentationService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PilotDutyExpenseReportService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.Validator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
@Qualifier("regularTransactionPresentationService")
public class RegularTransactionPresentationServiceImpl extends PayoutPresentationService {

  private static final Logger log = LoggerFactory
      .getLogger(RegularTransactionPresentationServiceImpl.class);

  @Autowired
  private PayoutComponentService componentService;

  @Autowired
  private PilotDutyExpenseReportService pilotDutyExpenseReportService;

  @Override
  public PaginationDto getPaginatedResult(TransactionFilter filter, int page, int pageSize) {
    RegularTransactionFilter regularFilter = (RegularTransactionFilter) filter;
    // Both validations run before any query, so an invalid filter never reaches the database.
    validateFilters(regularFilter, regularFilter.getDutyIdList());
    validateDateFilter(regularFilter);
    List<String> statuses = getStatusListFromFilters(regularFilter);
    List<String> dutyIdList = getDutyListFromFilter(regularFilter.getDutyIdList());
    List<Long> pilotIds = getUserIdFromFilter(regularFilter);
    // The query returns raw rows, and several rows may share one transaction id.
    PaginationDto paginationDto = getTransactionsForFilters(
        regularFilter.getStartDate(),
        regularFilter.getEndDate(),
        regularFilter.getIsCompassReport(),
        regularFilter.getUpdatedStartDate(),
        regularFilter.getUpdatedEndDate(),
        regularFilter.getPartialComment(),
        PilotPayoutTransactionType.INCENTIVE,
        dutyIdList, ReferenceType.BASE_PAYOUT, statuses,
        pilotIds,
        regularFilter.getHubCode(),
        regularFilter.getIsActive(),
        page, pageSize);

    if (!CollectionUtils.isEmpty(paginationDto.getObjects())) {
      // The page objects are treated as CustomPilotPayoutTransaction rows through an unchecked raw
      // cast.
      List<CustomPilotPayoutTransaction> transactions =
          (List) paginationDto.getObjects();
      Map<Long, List<CustomPilotPayoutTransaction>> transactionIdToCustomTransactionsMap =
          transactions.stream().collect(
              Collectors.groupingBy(x -> x.getTransactionId().longValue()));
      // distinct keeps first-appearance order, and this order sets the order of the returned DTOs.
      List<Long> transactionIds = transactions.stream()
          .map(x -> x.getTransactionId().longValue())
          .distinct()
          .collect(Collectors.toList());

      // Components for the whole page are loaded in one call and grouped by their transaction id.
      Map<Long, List<PilotPayoutComponent>> payoutComponentMap = componentService
          .getComponentsByTransactionIds(transactionIds).stream()
          .collect(Collectors.groupingBy(PilotPayoutComponent::getPayoutTransactionId));
      getOverflowReferences(payoutComponentMap);
      // Trips for every duty on the page are loaded in one call and grouped by duty id.
      Map<Long, List<PilotTrip>> dutyIdToTripsMap = tripService
          .getByDutyIdIn(transactions.stream()
              .map(CustomPilotPayoutTransaction::getDutyId)
              .map(BigInteger::longValue).collect(Collectors.toList())).stream()
          .collect(Collectors.groupingBy(PilotTrip::getPilotDutyId));
      // Trips are looked up through the duty id of the transaction's first row. A transaction
      // whose conversion returns null is dropped, so a page can hold fewer DTOs than the query
      // found.
      List<TransactionDetailDto> dtoList = transactionIds.stream()
          .map(t -> convertToDto(payoutComponentMap.getOrDefault(t, new ArrayList<>()),
              transactionIdToCustomTransactionsMap.get(t), t,
              dutyIdToTripsMap.get(transactionIdToCustomTransactionsMap.get(t).get(0).getDutyId()
                  .longValue())))
          .filter(Objects::nonNull)
          .collect(Collectors.toList());
      // Only the objects are replaced; the pagination data returned by the query is kept as it is.
      paginationDto.setObjects(dtoList);
    }
    return paginationDto;
  }

  private void validateDateFilter(TransactionFilter transactionFilter) {
    // The check also fails when the start date is null. Otherwise the start date in millis must
    // not be before Constants.RELAY_SHIFT_DATE.
    Validator.of(transactionFilter, true)
        .validate(Function.identity(),
            f -> f.getStartDate() != null && !(f.getStartDate())
                .isBefore(Constants.RELAY_SHIFT_DATE.longValue()),
            "Start Date should be after April 01, 2020")
        .get();
  }

  /**
   * Converts only when the row list is non-empty, the id is non-null and every row carries that
   * same transaction id; otherwise it returns null. Any exception during building is logged and
   * also yields null.
   */
  private TransactionDetailDto convertToDto(List<PilotPayoutComponent> components,
      List<CustomPilotPayoutTransaction> transactions,
      Long transactionId, List<PilotTrip> trips) {
    TransactionDetailDto result = null;
    // Nothing assigns this value here, so the activity report field is always built as null.
    ActivityTransactionReportDto transactionReportDto = null;
    if (!CollectionUtils.isEmpty(transactions) && transactionId != null && transactions
        .stream().allMatch(x -> transactionId
            .equals(x.getTransactionId().longValue()))) {
      try {
        String section = "";
        if (!CollectionUtils.isEmpty(trips)) {
          // With no trips the section stays an empty string.
          section = tripService.getTripSequenceFromPilotTrips(trips);
        }
        CustomPilotPayoutTransaction transaction = transactions.get(0);
        result =
            RegularTransactionDetailDto.builder()
                .payoutTransactionId(transaction.getTransactionId().longValue())
                .pilotName(transaction.getPilotName())
                .pilotCode(transaction.getPilotCode())
                .pilotContact(
                    transaction.getContact() != null ? transaction.getContact().toString() : "")
                .hubCode(transaction.getHub())
                .status(PilotPayoutStatus.valueOf(transaction.getStatus()))
                .transactionType(PilotPayoutTransactionType.valueOf(
                    transaction.getTransactionType()))
                .holdReason(!StringUtils.isEmpty(transaction.getComments()) ?
                    PilotPayoutHoldReason.valueOf(transaction.getComments()).getReasonDescription()
                    :
                    "")
                .holdUpdatedBy(transaction.getLastUpdatedBy().longValue())
                .updatedBy(transaction.getLastUpdatedBy().longValue())
                .payoutAmount(transaction.getTotalAmount().intValue())
                .dutyId(transaction.getDutyId().longValue())
                .tripCompletionTime(transaction.getTransactionEndTime().longValue())
                .firstActivityStartTime(transaction.getTransactionStartTime().longValue())
                .componentsList(getComponentDtos(components))
                .pilotId(transaction.getPilotId().longValue())
                .section(section)
                .activityTransactionReportDto(transactionReportDto)
                .build();
      } catch (Exception e) {
        log.warn("Exception in conversion{}, {}", transactions, components, e);
      }
    }
    return result;
  }

  private List<RegularComponentDto> getComponentDtos(List<PilotPayoutComponent> components) {
    // The sign follows the component category: an amount of 200 stays 200 in an add category and
    // becomes -200 otherwise.
    return components.stream().map(c ->
        RegularComponentDto.builder()
            .amount((c.getComponentCategory().isAddComponent() ? 1 : -1) * c.getAmount())
            .category(c.getCategoryDto())
            .isEditable(c.getComponentName().isEditable())
            .build()
    ).collect(Collectors.toList());
  }

  @Override
  public ReportWrapperDto getPayoutReport(TransactionFilter filters) {
    RegularTransactionFilter regularFilter = (RegularTransactionFilter) filters;
    validateFilters(regularFilter, regularFilter.getDutyIdList());
    validateDateFilter(regularFilter);
    List<String> statuses = getStatusListFromFilters(regularFilter);
    List<String> dutyIdList = getDutyListFromFilter(regularFilter.getDutyIdList());
    List<Long> pilotIds = getUserIdFromFilter(regularFilter);
    // Page 0 with Integer.MAX_VALUE as the page size fetches every matching transaction id in one
    // call.
    List<BigInteger> transactionIds = getTransactionIdForFilters(
        regularFilter.getStartDate(),
        regularFilter.getEndDate(),
        regularFilter.getIsCompassReport(),
        regularFilter.getUpdatedStartDate(),
        regularFilter.getUpdatedEndDate(),
        regularFilter.getPartialComment(),
        PilotPayoutTransactionType.INCENTIVE,
        dutyIdList, ReferenceType.BASE_PAYOUT, statuses,
        pilotIds,
        regularFilter.getHubCode(), regularFilter.getIsActive(),
        0, Integer.MAX_VALUE);
    List<PayoutTransactionReportDto> result = new ArrayList<>();
    // The report service is called only when there are ids; otherwise the wrapper holds an empty
    // list along with the headers.
    if (!CollectionUtils.isEmpty(transactionIds)) {
      log.info("Get regular payout report for transactionIds of size {}", transactionIds.size());
      result = pilotDutyExpenseReportService.getPayoutReport(transactionIds);
    }
    return ReportWrapperDto
        .builder()
        .pilotPayoutReportList(result)
        .headerList(getHeadersForReport())
        .build();
  }

  @Override
  public PilotAppPayoutDto getPayoutForPilot(PilotAppInputDto inputDto, String language) {
    // Returns null for every input and language.
    return null;
  }
}
