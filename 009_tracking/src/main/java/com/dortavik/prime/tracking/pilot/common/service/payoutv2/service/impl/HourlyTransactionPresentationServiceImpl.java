/*
 * Turns hourly pilot payout transactions into three views: paginated detail rows for listing, a
 * downloadable report, and a pilot-app payout summary. getPaginatedResult does the core work. It
 * fetches raw transaction rows through the inherited getTransactionsForFilters, groups them by
 * transaction id, loads all components in one batch, and builds one HourlyTransactionDetailDto per
 * transaction, reading duty hours, rest hours and trip sequence from each row's reference data.
 * getPayoutReport and getPayoutForPilot both call it for page 0 with Integer.MAX_VALUE as page
 * size, so they see every match. They then add bank details, carry-forward references and update
 * eligibility, or trips, translations and totals.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import static com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants.IST;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants.txnToStatusesEligibleForUpdateMap;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants.txnTypeToPilotAppComponentMappingMap;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant.DUTY_COMPLETION_TIME_TEXT;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant.DUTY_HOURS;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant.DUTY_TEXT;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant.EMPTY_PROCESSED_LIST;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant.EMPTY_UNPROCESSED_LIST;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant.HEADER_TEXT;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant.PROCESSED_TEXT;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant.REST_HOURS;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant.TOTAL_AMOUNT_TEXT;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant.TRIP_TEXT;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant.UNPROCESSED_TEXT;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceKey.DUTY_HOURS_IN_MILLIS;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceKey.REST_HOURS_IN_MILLIS;
import static com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceKey.TRIP_SEQUENCE;

import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotBankDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.ReportHeaderDto;
import com.dortavik.prime.tracking.pilot.common.dto.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDataType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutHoldReason;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.custom.CustomPilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.ComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.HourlyComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.HourlyTransactionDetailDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutTransactionReportDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.TransactionDetailDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppHourlyPayoutDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppHourlyTransactionDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppInputDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppPayoutDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.HourlyTransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutPresentationService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutReferenceService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutTransactionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * The qualifier lets injection points select this implementation of PayoutPresentationService by
 * name.
 */
@Service
@Qualifier("hourlyTransactionPresentationService")
public class HourlyTransactionPresentationServiceImpl extends PayoutPresentationService {

  private static final Logger LOG =
      LoggerFactory.getLogger(HourlyTransactionPresentationServiceImpl.class);

  /**
   * Fixed to HOURLY. It is written into the pilot-app filters and is the key for the app component
   * mapping lookup.
   */
  private static final PilotPayoutTransactionType transactionType =
      PilotPayoutTransactionType.HOURLY;

  @Autowired
  private PayoutReferenceService referenceService;

  @Autowired
  private PayoutComponentService componentService;

  @Autowired
  private DriverErpService driverErpService;

  @Autowired
  private PayoutTransactionService transactionService;

  @Override
  public PaginationDto getPaginatedResult(TransactionFilter filter, int page, int pageSize) {
    // The cast throws ClassCastException for any other TransactionFilter subtype, so callers must
    // pass an HourlyTransactionFilter.
    HourlyTransactionFilter hourlyFilter = HourlyTransactionFilter.class.cast(filter);

    validateFilters(hourlyFilter, hourlyFilter.getDutyIdList());

    List<String> statuses = getStatusListFromFilters(hourlyFilter);
    List<String> dutyIdList = getDutyListFromFilter(hourlyFilter.getDutyIdList());
    List<Long> pilotIds = getUserIdFromFilter(hourlyFilter);

    // Duty ids are matched against PILOT_DUTY references. At this point the page objects are raw
    // CustomPilotPayoutTransaction rows, which are replaced below.
    PaginationDto paginationDto = getTransactionsForFilters(hourlyFilter.getStartDate(),
        hourlyFilter.getEndDate(), hourlyFilter.getIsCompassReport(), hourlyFilter
            .getUpdatedStartDate(), hourlyFilter.getUpdatedEndDate(), hourlyFilter
            .getPartialComment(), hourlyFilter.getTransactionType(), dutyIdList, ReferenceType
            .PILOT_DUTY, statuses, pilotIds, hourlyFilter.getHubCode(), hourlyFilter.getIsActive(),
        page, pageSize);

    // When the query returns nothing, the pagination result is returned unchanged with its empty
    // or null object list.
    if (!CollectionUtils.isEmpty(paginationDto.getObjects())) {
      List<CustomPilotPayoutTransaction> transactions =
          (List<CustomPilotPayoutTransaction>) paginationDto.getObjects();
      // Several rows can carry the same transaction id. Keeping them together lets
      // convertToDetailDto read reference data from each of them.
      Map<Long, List<CustomPilotPayoutTransaction>> transactionIdToCustomtransactionsMap =
          transactions.stream()
              .collect(Collectors.groupingBy(x -> x.getTransactionId().longValue()));

      // distinct keeps the first-seen order, so the output follows the row order of the query.
      List<Long> transactionIds = transactions.stream().map(x -> x.getTransactionId().longValue())
          .distinct().collect(Collectors.toList());

      // One batch lookup for all transactions. Transactions without components get an empty list
      // through getOrDefault below.
      Map<Long, List<PilotPayoutComponent>> payoutComponentMap =
          componentService.getComponentsByTransactionIds(transactionIds).stream()
              .collect(Collectors.groupingBy(PilotPayoutComponent::getPayoutTransactionId));

      // Conversions that fail return null and are filtered out, so the page can hold fewer objects
      // than there are distinct transaction ids.
      List<TransactionDetailDto> dtoList =
          transactionIds.stream().map(t -> convertToDetailDto(
              payoutComponentMap.getOrDefault(t, new ArrayList<>()),
              transactionIdToCustomtransactionsMap.get(t), t)).filter(Objects::nonNull).collect
              (Collectors.toList());
      // Callers cast these objects to HourlyTransactionDetailDto, which holds because
      // convertToDetailDto only ever builds that subtype.
      paginationDto.setObjects(dtoList);
    }

    return paginationDto;
  }


  /**
   * Returns null unless the row list is non-empty, the id is non-null and every row carries
   * exactly that transaction id. Conversion exceptions also yield null.
   */
  private TransactionDetailDto convertToDetailDto(List<PilotPayoutComponent> components,
      List<CustomPilotPayoutTransaction> transactions, Long transactionId) {

    TransactionDetailDto result = null;
    if (!CollectionUtils.isEmpty(transactions) && transactionId != null && transactions.stream()
        .allMatch(x -> transactionId.equals(x.getTransactionId().longValue()))) {
      try {
        // These defaults remain when no row's reference data holds the key or the value is null,
        // so the DTO shows 0 ms and an empty section.
        Long dutyHours = 0L;
        Long restHours = 0L;
        String section = "";

        // Rows are scanned in order, and a later non-null value overwrites an earlier one. For
        // example, rows carrying duty hours 3600000 and then 7200000 give 7200000.
        for (CustomPilotPayoutTransaction transaction : transactions) {
          if (!StringUtils.isEmpty(transaction.getReferenceData())) {
            Map<String, Object> refDataMap =
                referenceService.getKeyValueMapFromReferenceData(transaction.getReferenceData());
            if (refDataMap.containsKey(DUTY_HOURS_IN_MILLIS.getValue()) && null != refDataMap.get
                (DUTY_HOURS_IN_MILLIS.getValue())) {
              // A non-numeric value makes parseLong throw. The catch below then drops the whole
              // transaction, not just this field.
              dutyHours = Long.parseLong(refDataMap.get(DUTY_HOURS_IN_MILLIS.getValue())
                  .toString());
            }
            if (refDataMap.containsKey(REST_HOURS_IN_MILLIS.getValue()) && null != refDataMap.get
                (REST_HOURS_IN_MILLIS.getValue())) {
              restHours = Long.parseLong(refDataMap.get(REST_HOURS_IN_MILLIS.getValue())
                  .toString());
            }
            if (refDataMap.containsKey(TRIP_SEQUENCE.getValue()) && null != refDataMap.get
                (TRIP_SEQUENCE.getValue())) {
              section = refDataMap.get(TRIP_SEQUENCE.getValue()).toString();
            }

          }
        }
        // Pilot, duty, status and timing fields come from the first row only.
        CustomPilotPayoutTransaction transaction = transactions.get(0);

        // Status and type go through valueOf, which throws IllegalArgumentException on unknown
        // names. A non-empty comment is read as a hold-reason name and shown as its description.
        // Both holdUpdatedBy and updatedBy take lastUpdatedBy. The total amount is truncated to
        // int.
        result = HourlyTransactionDetailDto.builder()
            .payoutTransactionId(transaction.getTransactionId().longValue())
            .pilotName(transaction.getPilotName()).pilotCode(transaction.getPilotCode())
            .pilotContact((transaction.getContact() != null)
                ? transaction.getContact().toString() : "")
            .hubCode(transaction.getHub()).status(PilotPayoutStatus.valueOf(transaction
                .getStatus())).transactionType(PilotPayoutTransactionType.valueOf(transaction
                .getTransactionType())).holdReason((!StringUtils.isEmpty(transaction.getComments()))
                ? PilotPayoutHoldReason.valueOf(transaction.getComments()).getReasonDescription() :
                "")
            .holdUpdatedBy(transaction.getLastUpdatedBy().longValue()).updatedBy(transaction
                .getLastUpdatedBy().longValue())
            .payoutAmount(transaction.getTotalAmount().intValue())
            .dutyId(transaction.getDutyId().longValue())
            .dutyHours(dutyHours).restHours(restHours)
            .tripCompletionTime(transaction.getTransactionEndTime().longValue()).firstActivityStartTime
            (transaction.getTransactionStartTime().longValue()).componentsList(
            getComponentDtos(components)).pilotId(transaction.getPilotId().longValue())
            .section(section).build();
      } catch (Exception ex) {
        // The rows and components are logged with the exception. result stays null, so this
        // transaction is omitted from the page.
        LOG.warn("Exception in conversion{}, {}", transactions, components, ex);
      }
    }
    return result;

  }

  /**
   * Builds report rows for every transaction matching the filters, then marks which rows may still
   * be updated.
   */
  @Override
  public ReportWrapperDto getPayoutReport(TransactionFilter filters) {
    List<PayoutTransactionReportDto> result = new ArrayList<>();
    // Page 0 with Integer.MAX_VALUE as size fetches every matching transaction in one call.
    PaginationDto paginationDto = getPaginatedResult(filters, 0, Integer.MAX_VALUE);
    if (!CollectionUtils.isEmpty(paginationDto.getObjects())) {
      // The cast holds because getPaginatedResult replaces the page objects with
      // HourlyTransactionDetailDto instances.
      List<HourlyTransactionDetailDto> transactionDetailDtos =
          (List<HourlyTransactionDetailDto>) paginationDto.getObjects();
      List<Long> pilotIdList = transactionDetailDtos.stream()
          .map(TransactionDetailDto::getPilotId).distinct().collect(Collectors.toList());
      // Bank details are fetched once for all distinct pilots. A pilot absent from the map gets
      // null passed into the report row.
      Map<Long, PilotBankDetailsDto> pilotBankDetails = driverErpService.getPilotBankDetails
          (pilotIdList);

      List<Long> transactionIds = transactionDetailDtos.stream()
          .map(TransactionDetailDto::getPayoutTransactionId).distinct().collect(Collectors.toList
              ());

      // Only CARRY_FORWARD references are loaded. Transactions without any get an empty list.
      Map<Long, List<PayoutReference>> txnIdToCarryForwardReferencesMap =
          referenceService.getByTransactionIdInAndReferenceTypeIn(transactionIds, Arrays.asList
              (ReferenceType.CARRY_FORWARD)).stream().collect(Collectors.groupingBy
              (PayoutReference::getTransactionId));

      result = transactionDetailDtos
          .stream().map(x -> new PayoutTransactionReportDto(x, pilotBankDetails.get(x.getPilotId()),
              txnIdToCarryForwardReferencesMap.getOrDefault(x.getPayoutTransactionId(), new
                  ArrayList<>())))
          .collect(Collectors.toList());

      // Maps each pilot to the DateTime of their latest transaction of this type that can no
      // longer be updated. The filter's transaction type is used, not the HOURLY constant.
      Map<Long, DateTime> pilotIdToLatestInEligibleTxnIdMap =
          transactionService.getPilotToLatestUnUpdatableTransactionMapForPilotsAndTxnType
              (pilotIdList, filters.getTransactionType());

      // A row is eligible only if its status is listed for its transaction type and the pilot has
      // no blocking entry or that entry is earlier than the row's end time. Example: a blocking
      // time of 1000 ms with an end time of 2000 gives true, and an end time of 500 gives false.
      result.forEach(t -> {
        if (txnToStatusesEligibleForUpdateMap.getOrDefault(t.getTransactionType(), new
            ArrayList<>()).contains(t.getStatus())) {
          if (!pilotIdToLatestInEligibleTxnIdMap.containsKey(t.getPilotId()) ||
              pilotIdToLatestInEligibleTxnIdMap.get(t.getPilotId()).isBefore(t
                  .getTransactionEndTime().longValue())) {
            t.setIsTransactionEligibleForUpdate(true);
          } else {
            t.setIsTransactionEligibleForUpdate(false);
          }
        } else {
          t.setIsTransactionEligibleForUpdate(false);
        }
      });

    }


    return ReportWrapperDto.builder()
        .pilotPayoutReportList(result)
        .headerList(getHeadersForReport())
        .build();
  }

  /**
   * Each entry pairs a row key with its display label. The list is built in a fixed order, and the
   * report carries it as its header list.
   */
  public static List<ReportHeaderDto> getHeadersForReport() {
    List<ReportHeaderDto> r = new ArrayList<>();
    r.add(new ReportHeaderDto("transactionId", "Transaction id"));
    r.add(new ReportHeaderDto("pilotName", "Pilot name"));
    r.add(new ReportHeaderDto("pilotCode", "Pilot code"));
    r.add(new ReportHeaderDto("transactionStartTime", "First Activity Start Time"));
    r.add(new ReportHeaderDto("dutyId", "Duty id"));
    r.add(new ReportHeaderDto("section", "Section"));
    r.add(new ReportHeaderDto("transactionEndTime", "Duty completion time"));
    r.add(new ReportHeaderDto("dutyHours", "Duty hours"));
    r.add(new ReportHeaderDto("restHours", "Rest hours"));
    r.add(new ReportHeaderDto("hub", "Home PS"));
    r.add(new ReportHeaderDto("status", "Status"));
    r.add(new ReportHeaderDto("lastUpdatedBy", "Update by"));
    r.add(new ReportHeaderDto("comments", "Hold reason"));
    r.add(new ReportHeaderDto("transactionType", "Transaction type"));
    r.add(new ReportHeaderDto("contact", "Pilot contact"));
    r.add(new ReportHeaderDto("cashbookAmountBySystem", "Cashbook Amount- Tech"));
    r.add(new ReportHeaderDto("cashbookArrearsAmountUploadedManually", "Uploaded " +
        "Sheet Arrears-Cashbook"));
    r.add(new ReportHeaderDto("cashbookDeductionAmountUploadedManually",
        "Uploaded Sheet Deduction- Cashbook"));
    r.add(new ReportHeaderDto("totalUploadedDeductionExcludingCashbook",
        "Uploaded Sheet Deduction- Others"));
    r.add(new ReportHeaderDto("totalUploadedArrearsExcludingCashbook",
        "Uploaded Sheet Arrears- Others"));
    r.add(new ReportHeaderDto("totalOverflowDeduction", "Overflow Deduction"));
    r.add(new ReportHeaderDto("totalCashbookCarryForwardDeduction",
        "Carry forward Deduction- Cashbook"));
    r.add(new ReportHeaderDto("totalCarryForwardDeductionExcludingCashbook",
        "Carry forward Deduction- Others"));
    r.add(new ReportHeaderDto("totalAmountBeforeManualIntervention", "Initial Payout"));
    r.add(new ReportHeaderDto("totalUpdatedAmount", "Updated Payout"));
    r.add(new ReportHeaderDto("ifscCode", "IFSC code"));
    r.add(new ReportHeaderDto("bankAccountNumber", "Bank Account Number"));
    r.add(new ReportHeaderDto("panNumber", "PAN Number"));
    r.add(new ReportHeaderDto("isTransactionEligibleForUpdate", "Eligible For Update"));
    return r;
  }

  /**
   * Deduction components become negative: the amount is kept when the category is an add component
   * and negated otherwise. For example, a deduction of 200 becomes -200.
   */
  private List<HourlyComponentDto> getComponentDtos(List<PilotPayoutComponent> components) {

    return components.stream()
        .map(c -> HourlyComponentDto.builder()
            .amount((c.getComponentCategory().isAddComponent() ? 1 : -1) * c.getAmount())
            .category(c.getCategoryDto())
            .isEditable(c.getComponentName().isEditable())
            .build()).collect(Collectors.toList());
  }

  /**
   * Builds the app payout summary for one pilot over the input time window, with translated
   * labels, counts and amounts.
   */
  @Override
  public PilotAppPayoutDto getPayoutForPilot(PilotAppInputDto inputDto, String language) {
    PilotAppHourlyPayoutDto payoutDto = new PilotAppHourlyPayoutDto();

    // Only type, date window and pilot id are set. Every other filter keeps the default of a new
    // HourlyTransactionFilter.
    HourlyTransactionFilter filters = getFiltersForPilotApp(inputDto);

    // Fetches all of the pilot's hourly transactions in the window in a single page.
    PaginationDto paginationDto = getPaginatedResult(filters, 0, Integer.MAX_VALUE);
    Map<String, String> translationMap =
        getTranslationMapForPilotApp(language, inputDto.getEndTimestamp(),
            PilotPayoutTransactionType.HOURLY);

    List<PilotAppHourlyTransactionDto> appHourlyTransactionList =
        convertToPilotAppTransactions(((List<HourlyTransactionDetailDto>) (paginationDto
                .getObjects())), translationMap);

    // The duty count is one per converted transaction.
    Integer dutyCount = appHourlyTransactionList.size();

    String dutyText =
        translationService.getTranslatedString(DUTY_TEXT.stringValue(), translationMap);

    // Trip counts come from the trips loaded per duty id, so a duty with no trips adds 0.
    Integer tripCount = appHourlyTransactionList.stream().mapToInt
        (PilotAppHourlyTransactionDto::getTripCount).sum();

    String tripText =
        translationService.getTranslatedString(TRIP_TEXT.stringValue(), translationMap);

    // The header text is formatted with the full month name of the end timestamp and then
    // translated.
    DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("MMMM");

    String headerText = translationService.getTranslatedString(
        String.format(HEADER_TEXT.stringValue(),
            dateTimeFormatter.print(inputDto.getEndTimestamp().longValue())), translationMap);

    String emptyProcessedListErrorMsg =
        translationService.getTranslatedString(EMPTY_PROCESSED_LIST.stringValue(), translationMap);

    String emptyUnprocessedListErrorMsg =
        translationService
            .getTranslatedString(EMPTY_UNPROCESSED_LIST.stringValue(), translationMap);



    Integer processedAmount = 0;
    String processedText =
        translationService.getTranslatedString(PROCESSED_TEXT.stringValue(), translationMap);

    // Only PROCESSED counts as processed. Every other status, including held ones, goes to the
    // unprocessed list below.
    List<PilotAppHourlyTransactionDto> processedList = appHourlyTransactionList.stream()
        .filter(t -> t.getStatus().equals(PilotPayoutStatus.PROCESSED)).collect(Collectors.toList());

    if (!CollectionUtils.isEmpty(processedList)) {
      // Each app transaction's total amount holds the detail DTO's integer payout as a string, so
      // parsing it back gives that integer.
      processedAmount = processedList.stream().mapToInt(t -> Integer.parseInt(t.getTotalAmount()
          .getValue())).sum();
    }

    Integer unprocessedAmount = 0;
    String unprocessedText =
        translationService.getTranslatedString(UNPROCESSED_TEXT.stringValue(), translationMap);

    List<PilotAppHourlyTransactionDto> unprocessedList = appHourlyTransactionList.stream()
        .filter(t -> !t.getStatus().equals(PilotPayoutStatus.PROCESSED))
        .collect(Collectors.toList());

    if (!CollectionUtils.isEmpty(unprocessedList)) {
      unprocessedAmount = unprocessedList.stream()
          .mapToInt(t -> Integer.parseInt(t.getTotalAmount().getValue())).sum();
    }

    // The header total is processed plus unprocessed, which equals the sum over all duties. For
    // example, 1200 processed and 300 unprocessed give 1500.
    Integer totalAmount = processedAmount + unprocessedAmount;

    payoutDto.setProcessedList(processedList);
    payoutDto.setProcessedAmount(new PilotAppBlockDto(processedText, processedAmount.toString(),
        PilotAppDataType.AMOUNT));
    payoutDto.setUnprocessedList(unprocessedList);
    payoutDto.setUnprocessedAmount(new PilotAppBlockDto(unprocessedText,
        unprocessedAmount.toString(), PilotAppDataType.AMOUNT));
    payoutDto.setDutyCount(new PilotAppBlockDto(dutyText, dutyCount.toString(), PilotAppDataType
        .NUMBER));
    payoutDto.setTripCount(new PilotAppBlockDto(tripText, tripCount.toString(), PilotAppDataType
        .NUMBER));
    payoutDto.setTotalAmount(new PilotAppBlockDto(headerText, totalAmount.toString(),
        PilotAppDataType.AMOUNT));
    // Both empty-list messages are set whatever the list sizes.
    payoutDto.setEmptyProcessedPayoutListErrorMessage(new PilotAppBlockDto
        (emptyProcessedListErrorMsg, PilotAppDataType.TEXT));
    payoutDto.setEmptyUnProcessedPayoutListErrorMessage(new PilotAppBlockDto
        (emptyUnprocessedListErrorMsg, PilotAppDataType.TEXT));

    return payoutDto;
  }

  /**
   * Builds the pilot-app filter from the input window and pilot id.
   */
  private HourlyTransactionFilter getFiltersForPilotApp(PilotAppInputDto inputDto) {
    HourlyTransactionFilter filters = new HourlyTransactionFilter();
    filters.setTransactionType(transactionType);
    // Start and end timestamps are converted to DateTimes in the IST zone before they are used as
    // the filter window.
    filters.setStartDate(new DateTime(inputDto.getStartTimestamp()).withZone(IST));
    filters.setEndDate(new DateTime(inputDto.getEndTimestamp()).withZone(IST));
    filters.setPilotId(inputDto.getPilotId());

    return filters;
  }

  /**
   * Converts detail DTOs to app transactions in input order, sharing one batch trip lookup.
   */
  private List<PilotAppHourlyTransactionDto> convertToPilotAppTransactions(List<HourlyTransactionDetailDto>
      dtoList, Map<String, String> translationMap) {
    // Duties are deduplicated so each duty's trips are fetched once.
    List<Long> dutyIds =
        dtoList.stream().map(HourlyTransactionDetailDto::getDutyId).distinct().collect(Collectors.toList());

    // Trips are grouped by duty id. Duties with no trips get an empty list through getOrDefault
    // below.
    Map<Long, List<PilotTrip>> tripMap =
        tripService.getByDutyIdIn(dutyIds).stream().collect(Collectors.groupingBy(PilotTrip::getPilotDutyId));

    List<PilotAppHourlyTransactionDto> transactionDtos = new ArrayList<>();

    for(HourlyTransactionDetailDto transaction : dtoList) {
      transactionDtos.add(convertToPilotAppTransaction(transaction, translationMap, tripMap.getOrDefault
          (transaction.getDutyId(), new ArrayList<>())));
    }
    return transactionDtos;
  }

  /**
   * Builds one app transaction from a detail DTO and its duty's trips.
   */
  private PilotAppHourlyTransactionDto convertToPilotAppTransaction(HourlyTransactionDetailDto dto,
                                                                    Map<String, String> translationMap, List<PilotTrip> trips) {

    String dutyCompletionText = translationService.getTranslatedString(DUTY_COMPLETION_TIME_TEXT.stringValue(), translationMap);

    String payoutAmountText = translationService.getTranslatedString(TOTAL_AMOUNT_TEXT
        .stringValue(), translationMap);

    // The section label is derived from the duty's trips by the inherited getSectionForPilotApp,
    // not from the section read out of reference data.
    String section = translationService.getTranslatedString(getSectionForPilotApp(trips), translationMap);

    List<PilotAppComponentDto> pilotAppComponentList = convertToPilotAppComponentList(dto
        .getComponentsList(), translationMap);

    // Both the display timestamp and the duty completion time use tripCompletionTime. The hold
    // reason becomes the error message block, and it is empty when there is none.
    PilotAppHourlyTransactionDto result = PilotAppHourlyTransactionDto.builder()
        .appDisplayTimestamp(new PilotAppBlockDto(dto.getTripCompletionTime().toString(),
            PilotAppDataType.DATE))
        .dutyCompletionTime(new PilotAppBlockDto(dutyCompletionText, dto.getTripCompletionTime()
            .toString(), PilotAppDataType.DATE))
        .dutyId(new PilotAppBlockDto(dto.getDutyId().toString(), PilotAppDataType.NUMBER))
        .status(dto.getStatus())
        .totalAmount(new PilotAppBlockDto(payoutAmountText, dto.getPayoutAmount().toString(),
            PilotAppDataType.AMOUNT))
        .section(new PilotAppBlockDto(section, PilotAppDataType.TEXT))
        .errorMessage(new PilotAppBlockDto(dto.getHoldReason(), PilotAppDataType.TEXT))
        .tripCount(trips.size())
        .componentList(pilotAppComponentList).build();

    // The calculation details are attached after build, as duty and rest hours rounded to whole
    // hours.
    List<PilotAppBlockDto> calculationDetailList = new ArrayList<>();

    String dutyDuration =
        translationService.getTranslatedString(DUTY_HOURS.stringValue(), translationMap);

    // Milliseconds are divided by 3600000 and rounded half up. For example, 9000000 ms is 2.5
    // hours and shows as 3, while 5400000 ms is 1.5 hours and shows as 2.
    calculationDetailList.add(new PilotAppBlockDto(dutyDuration,
        Long.toString(Math.round(dto.getDutyHours() / 3600000D)), PilotAppDataType.DAYS_HOURS));

    String restDuration =
        translationService.getTranslatedString(REST_HOURS.stringValue(), translationMap);

    calculationDetailList.add(new PilotAppBlockDto(restDuration,
        Long.toString(Math.round(dto.getRestHours() / 3600000D)), PilotAppDataType.DAYS_HOURS));

    result.setCalculationDetailList(calculationDetailList);
    return result;
  }

  /**
   * Rolls the hourly components up into the app component names configured for HOURLY.
   */
  private List<PilotAppComponentDto> convertToPilotAppComponentList(List<HourlyComponentDto>
      componentDtos, Map<String, String> translationMap) {
    Map<PilotAppComponentName, List<CategoryDto>>
        pilotAppComponentToConstituentComponentListMap =
        txnTypeToPilotAppComponentMappingMap.get(transactionType);
    List<PilotAppComponentDto> result = new ArrayList<>();

    // Output order follows the mapping's entry iteration order.
    for (Map.Entry<PilotAppComponentName, List<CategoryDto>> entry :
        pilotAppComponentToConstituentComponentListMap.entrySet()) {
      PilotAppComponentName appComponentName = entry.getKey();
      List<CategoryDto> categoryDtos = entry.getValue();

      // A component is counted under every app component whose category list contains its
      // category.
      List<HourlyComponentDto> constituentComponents =
          componentDtos.stream().filter(c -> categoryDtos.contains(c.getCategory()))
              .collect(Collectors.toList());

      PilotAppComponentDto appComponentDto =
          convertToPilotAppComponent(appComponentName, constituentComponents, translationMap);
      // App components with no matching components are omitted rather than shown as zero.
      if (appComponentDto != null) {
        result.add(appComponentDto);
      }

    }

    return result;
  }

  /**
   * Returns null when no constituent components match.
   */
  @Nullable
  private PilotAppComponentDto convertToPilotAppComponent(PilotAppComponentName componentName,
                                                          List<HourlyComponentDto> constituentComponents, Map<String, String> translationMap) {
    PilotAppComponentDto result = null;
    if (!CollectionUtils.isEmpty(constituentComponents)) {
      // Signed amounts are summed as doubles and then rounded. For example, 150.0 and -40.4 sum to
      // 109.6, which is sent as 110.
      Double amount =
          constituentComponents.stream().mapToDouble(ComponentDto::getAmount).sum();

      result = PilotAppComponentDto.builder()
          .amount((int) (Math.round(amount)))
          .name(translationService.getTranslatedString(componentName.getValue(), translationMap)).build();
    }
    return result;
  }


}
