/*
 * Builds the read-only payout views for the pilot app: a summary of one payout and breakdown
 * tables for each deduction or unavailability category. getPilotPayoutDetails loads a payout, its
 * components and its processed transactions, splits the components between the two monthly
 * transactions, translates the component names and attaches SUB_PERIOD_1 metrics.
 * getDeductionDetails and getUnavailabilityDetails fetch report, duty or cashbook rows and flatten
 * each into three strings (field1..field3). They pair those rows with headers whose keys name the
 * fields and with footers that carry totals, then translate the header and footer labels in place.
 * Apart from the injected services the class holds no fields, so calls share no state.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutCalculationConstants;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppPayoutComponentDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppPayoutDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppPayoutHeaderDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppPayoutWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.DurationWisePenaltyDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PayoutDetailComponentType;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDataType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutCashbookDebit;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDutyReport;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutAppService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutCashbookDebitService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDutyReportService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutMetricsService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutPeriodService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * A Spring singleton whose only fields are the injected collaborators, so concurrent requests
 * share no mutable data here.
 */
@Service
public class PilotPayoutAppServiceImpl implements PilotPayoutAppService {

  @Autowired PilotPayoutTransactionService pilotPayoutTransactionService;

  @Autowired PilotPayoutService pilotPayoutService;

  @Autowired PilotPayoutComponentService pilotPayoutComponentService;

  @Autowired PilotPayoutMetricsService pilotPayoutMetricsService;

  @Autowired PilotPayoutDutyReportService pilotPayoutDutyReportService;

  @Autowired PilotPayoutCashbookDebitService pilotPayoutCashbookDebitService;

  @Autowired DutyService dutyService;

  @Autowired TranslationService translationService;

  @Autowired PilotPayoutPeriodService pilotPayoutPeriodService;

  @Override
  public PilotAppPayoutDetailsDto getPilotPayoutDetails(Long pilotPayoutId, String language) {
    // An unknown payout id yields null instead of an exception, so callers must check for null.
    Optional<PilotPayout> pilotPayoutOptional = pilotPayoutService.getById(pilotPayoutId);
    if (pilotPayoutOptional.isPresent()) {
      PilotPayout pilotPayout = pilotPayoutOptional.get();
      // Stays 0.0 when no processed transaction is found, so the reported total is then 0.
      Double totalProcessedPayoutAmount = 0.0;
      PilotAppPayoutDetailsDto pilotAppPayoutDetailsDto =
          PilotAppPayoutDetailsDto.builder()
              .pilotPayoutId(pilotPayout.getId())
              .endDate(pilotPayout.getEndTimestamp())
              .periodId(pilotPayout.getPilotPayoutPeriodId())
              .build();

      // Components are converted once, up front; each transaction case below filters its own
      // entries out of this single converted list.
      List<PilotPayoutComponent> pilotPayoutComponentList =
          pilotPayoutComponentService.getPilotPayoutComponentsForPayoutIdOrderByCategory(
              pilotPayoutId);
      List<PilotAppPayoutComponentDto> pilotAppPayoutComponentList =
          convertToPilotAppPayoutComponents(pilotPayoutComponentList);
      // Only PROCESSED transactions are requested, and the type argument is passed as null.
      List<PilotPayoutTransaction> pilotPayoutTransactionList =
          pilotPayoutTransactionService.getPayoutTransactionsByPayoutIdsAndTransactionTypeAndStatus(
              Collections.singletonList(pilotPayoutId), null, PilotPayoutStatus.PROCESSED);
      // The component list, the translated names and the pay slip URL are only filled when at
      // least one processed transaction exists.
      if (!CollectionUtils.isEmpty(pilotPayoutTransactionList)) {
        pilotAppPayoutDetailsDto.setComponentList(new ArrayList<>());
        for (PilotPayoutTransaction pilotPayoutTransaction : pilotPayoutTransactionList) {
          // A transaction of any other type adds nothing to the phase amounts or the component
          // list, but it still counts in the total computed below.
          switch (pilotPayoutTransaction.getPilotPayoutTransactionType()) {
            case MONTHLY_TRANSACTION_1:
              pilotAppPayoutDetailsDto.setPhase1PayoutAmount(
                  (int) Math.round(pilotPayoutTransaction.getTotalAmount()));
              pilotAppPayoutDetailsDto
                  .getComponentList()
                  .addAll(
                      pilotAppPayoutComponentList
                          .stream()
                          .filter(
                              x ->
                                  x.getDeductFromTransaction()
                                      .equals(
                                          PilotAppPayoutComponentDto.getOldTransactionName(
                                              PilotPayoutTransactionType.MONTHLY_TRANSACTION_1)))
                          .collect(Collectors.toList()));
              break;

            case MONTHLY_TRANSACTION_2:
              pilotAppPayoutDetailsDto.setPhase2PayoutAmount(
                  (int) Math.round(pilotPayoutTransaction.getTotalAmount()));
              pilotAppPayoutDetailsDto
                  .getComponentList()
                  .addAll(
                      pilotAppPayoutComponentList
                          .stream()
                          .filter(
                              x ->
                                  x.getDeductFromTransaction()
                                      .equals(
                                          PilotAppPayoutComponentDto.getOldTransactionName(
                                              PilotPayoutTransactionType.MONTHLY_TRANSACTION_2)))
                          .collect(Collectors.toList()));
              break;
          }
        }
        // The total is summed from unrounded amounts and rounded once, so it can differ from the
        // two phase amounts added together: 100.4 and 100.4 show as 100 and 100, but the total is
        // 201.
        totalProcessedPayoutAmount =
            pilotPayoutTransactionList
                .stream()
                .collect(Collectors.summingDouble(x -> x.getTotalAmount()));

        // Names are gathered after the filtering, so only components attached to a processed
        // transaction are sent for translation.
        List<String> fromTextList =
            pilotAppPayoutDetailsDto
                .getComponentList()
                .stream()
                .map(x -> x.getComponentName())
                .collect(Collectors.toList());

        HashMap<String, String> translationMap =
            (HashMap<String, String>)
                translationService.getTranslationMap(fromTextList, language);

        // Names are overwritten in place on the DTOs that are returned.
        for (PilotAppPayoutComponentDto componentDto :
            pilotAppPayoutDetailsDto.getComponentList()) {
          componentDto.setComponentName(
              translationService.getTranslatedString(
                  componentDto.getComponentName(), translationMap));
        }

        // the pay slip is only exposed once both monthly transactions are processed
        if (pilotAppPayoutDetailsDto.getPhase1PayoutAmount() != null
            && pilotAppPayoutDetailsDto.getPhase2PayoutAmount() != null
            && pilotPayout.getPaySlipUrl() != null) {
          pilotAppPayoutDetailsDto.setPayoutSlipUrl(pilotPayout.getPaySlipUrl());
        }
      }
      pilotAppPayoutDetailsDto.setTotalPayoutAmount(
          (int) Math.round(totalProcessedPayoutAmount.doubleValue()));
      // Metrics are always read for SUB_PERIOD_1, keyed by the payout's own period and pilot ids
      // rather than by anything in the request.
      PilotPayoutMetrics metrics =
          pilotPayoutMetricsService.getMetricsByPayoutPeriodIdAndSubPeriodTypeAndPilotId(
              pilotPayout.getPilotPayoutPeriodId(),
              pilotPayout.getPilotId(),
              PilotPayoutSubPeriodType.SUB_PERIOD_1);
      pilotAppPayoutDetailsDto.addPayoutMetrics(metrics);
      pilotAppPayoutDetailsDto.setTotalDuties(metrics.getTotalDuties());
      pilotAppPayoutDetailsDto.setTotalTrips(metrics.getTotalTrips());
      return pilotAppPayoutDetailsDto;
    } else return null;
  }

  /**
   * Turns stored components into app DTOs. Basic salary is split across both monthly transactions
   * and every cashbook entry is merged into one deduction, while each other component keeps a
   * one-to-one mapping.
   */
  private List<PilotAppPayoutComponentDto> convertToPilotAppPayoutComponents(
      List<PilotPayoutComponent> pilotPayoutComponentList) {
    List<PilotAppPayoutComponentDto> pilotAppPayoutComponentList = new ArrayList<>();
    Double totalCashbookAmount = 0.0;
    if (!CollectionUtils.isEmpty(pilotPayoutComponentList)) {
      for (PilotPayoutComponent pilotPayoutComponent : pilotPayoutComponentList) {
        // basic salary is listed under both monthly transactions
        if (pilotPayoutComponent.getComponentName().equals(ComponentName.BASIC_SALARY)) {
          // Two DTOs carry the same amount, one per monthly transaction, so the filter in each
          // transaction case picks up basic salary.
          pilotAppPayoutComponentList.add(
              new PilotAppPayoutComponentDto(
                  pilotPayoutComponent.getAmount(),
                  PilotPayoutTransactionType.MONTHLY_TRANSACTION_1));
          pilotAppPayoutComponentList.add(
              new PilotAppPayoutComponentDto(
                  pilotPayoutComponent.getAmount(),
                  PilotPayoutTransactionType.MONTHLY_TRANSACTION_2));
        } else if (pilotPayoutComponent.getComponentName().equals(ComponentName.CASHBOOK)) {
          // Cashbook entries are only summed here, not added as rows; entries of 150 and 50 become
          // one row of 200 below.
          totalCashbookAmount += pilotPayoutComponent.getAmount();
        } else
          pilotAppPayoutComponentList.add(new PilotAppPayoutComponentDto(pilotPayoutComponent));
      }

      // all cashbook amounts are shown as a single deduction from the first transaction
      if (totalCashbookAmount > 0) {
        // A cashbook total of zero or less produces no row. The merged row is appended after all
        // other components and marked as not additive, that is, as a deduction.
        PilotAppPayoutComponentDto cashbookComponent = new PilotAppPayoutComponentDto();
        cashbookComponent.setComponentName(ComponentName.CASHBOOK.getName());
        cashbookComponent.setAddComponent(false);
        cashbookComponent.setComponentAmount(totalCashbookAmount);
        cashbookComponent.setDeductFromTransaction(
            PilotAppPayoutComponentDto.getOldTransactionName(
                PilotPayoutTransactionType.MONTHLY_TRANSACTION_1));
        cashbookComponent.setPenaltyType(
            PayoutDetailComponentType.getByComponentName(ComponentName.CASHBOOK));
        pilotAppPayoutComponentList.add(cashbookComponent);
      }
    }
    // A null or empty input list gives an empty list.
    return pilotAppPayoutComponentList;
  }

  /**
   * Builds the breakdown table for one deduction type. NOT_REPORTED and NOT_CONFIRMED use
   * duration-based rows, LATE_REPORTED uses one row per late report, and CASHBOOK_DEBIT uses one
   * row per debit, each with its own headers and footers.
   */
  @Override
  public PilotAppPayoutWrapperDto getDeductionDetails(
      Long pilotId,
      Long periodId,
      PayoutDetailComponentType penaltyName,
      String language) {
    // These stay null when penaltyName matches none of the cases, and the wrapper is then built
    // with nulls.
    List<PilotAppDetailsDto> penaltyData = null;
    List<PilotAppPayoutHeaderDto> headers = null;
    List<PilotAppBlockDto> footers = null;
    PilotPayoutPeriod period = pilotPayoutPeriodService.getById(periodId);
    // Footer values stay as empty strings when no rows are found, unlike getUnavailabilityDetails,
    // which shows "0" for an empty table.
    String penaltyAmount = "";
    String hours = "";
    switch (penaltyName) {
      case NOT_REPORTED:
      case NOT_CONFIRMED:
        penaltyData = getDurationWisePenaltyDetails(pilotId, period, penaltyName.toString());
        headers = getReportHeadersForDNA();
        if (!CollectionUtils.isEmpty(penaltyData)) {
          // The penalty is computed from the summed raw milliseconds before field3 is rewritten
          // into hours; doing it after the loop below would parse hours as milliseconds.
          penaltyAmount =
              pilotPayoutDutyReportService
                  .getPenaltyAmount(
                      penaltyData
                          .stream()
                          .collect(Collectors.summingLong(x -> Long.parseLong(x.getField3()))))
                  .toString();
          // unavailability is converted from milliseconds to whole hours
          penaltyData.stream()
              .forEach(
                  x -> {
                    // Each row is rounded to the nearest hour: 5,400,000 ms is 1.5 h and becomes
                    // 2, while 1,700,000 ms is about 0.47 h and becomes 0.
                    Integer h = (int) Math.round(Long.parseLong(x.getField3()) / (1000.0 * 60 * 60));
                    x.setField3(h.toString());
                  });
          // The footer adds up the per-row rounded hours, so two rows of 1.4 h show 2 hours, not
          // 3.
          hours =
              penaltyData
                  .stream()
                  .collect(Collectors.summingInt(x -> Integer.parseInt(x.getField3())))
                  .toString();
        }
        footers = getReportFootersForDNA(penaltyAmount, hours);
        break;

      case LATE_REPORTED:
        penaltyData = getInstanceWisePenaltyDetails(pilotId, periodId, penaltyName.toString());
        headers = getReportHeadersForLR();
        // Each row's field3 already holds that report's penalty, so the footer is a plain sum of
        // the rows.
        if (!CollectionUtils.isEmpty(penaltyData))
          penaltyAmount =
              penaltyData
                  .stream()
                  .collect(Collectors.summingInt(x -> Integer.parseInt(x.getField3())))
                  .toString();
        footers = getReportFootersForLR(penaltyAmount);
        break;

      case CASHBOOK_DEBIT:
        penaltyData = getCashbookDetails(pilotId, periodId);
        headers = getReportHeadersForCashbookDebit();
        // Debits were truncated to whole units per row, so this total is the sum of the truncated
        // values.
        if (!CollectionUtils.isEmpty(penaltyData)) {
          penaltyAmount =
              penaltyData
                  .stream()
                  .collect(Collectors.summingInt(x -> Integer.parseInt(x.getField3())))
                  .toString();
        }
        footers = getReportFootersForCashbookDebit(penaltyAmount);
        break;
    }
    // Translation mutates the header and footer DTOs, so the wrapper built next carries the
    // translated labels.
    translateBreakupHeadersAndFooters(language, headers, footers);
    return new PilotAppPayoutWrapperDto(penaltyData, headers, footers);
  }

  /**
   * Replaces header and footer labels with their translations in place. A null language skips
   * translation entirely and leaves the English labels.
   */
  private void translateBreakupHeadersAndFooters(
      String language,
      List<PilotAppPayoutHeaderDto> headers,
      List<PilotAppBlockDto> footers) {
    if (language != null) {
      List<String> fromTextList = new ArrayList<>();
      // Null or empty lists are swapped for local empty lists so the streams below never see null;
      // the caller's own references are unaffected.
      if (CollectionUtils.isEmpty(headers)) {
        headers = new ArrayList<>();
      }
      if (CollectionUtils.isEmpty(footers)) {
        footers = new ArrayList<>();
      }
      fromTextList.addAll(headers.stream().map(x -> x.getHeaderLabel()).collect(Collectors.toList()));
      fromTextList.addAll(footers.stream().map(x -> x.getLabel()).collect(Collectors.toList()));

      Map<String, String> translationMap =
          translationService.getTranslationMap(fromTextList, language);

      headers.forEach(
          header -> {
            // Labels are trimmed only for the lookup. A label with no translation keeps its
            // original text, surrounding spaces included.
            String key = header.getHeaderLabel().trim();
            if (translationMap.containsKey(key)) {
              header.setHeaderLabel(translationMap.get(key));
            }
          });
      footers.forEach(
          footer -> {
            String key = footer.getLabel().trim();
            if (translationMap.containsKey(key)) {
              footer.setLabel(translationMap.get(key));
            }
          });
    }
  }

  /**
   * Builds one row per penalised report of the given type. field1 and field2 hold the duty's
   * expected and actual report times in milliseconds, and field3 holds the penalty amount.
   */
  private List<PilotAppDetailsDto> getInstanceWisePenaltyDetails(Long pilotId, Long periodId,
      String penaltyType) {
    // Only reports in PENALTY state whose state-type string equals penaltyType are kept; reports
    // with a null state type are dropped.
    List<PilotPayoutDutyReport> reports =
        pilotPayoutDutyReportService
            .getDutyReportsByPilotIdAndStateInDuration(
                periodId,
                PilotPayoutSubPeriodType.SUB_PERIOD_1,
                pilotId,
                PilotPayoutDutyState.PENALTY)
            .stream()
            .filter(x -> x.getPilotStateType() != null && x.getPilotStateType().equals(penaltyType))
            .collect(Collectors.toList());

    // Duties are fetched in one batch for all kept reports and then indexed by id for the row
    // mapping.
    List<PilotDuty> pilotDuties =
        dutyService.getPilotDutiesById(
            reports.stream().map(x -> x.getPilotDutyId()).collect(Collectors.toList()));
    // Lateness is measured from the report's own expected and modified start timestamps, not from
    // the duty times shown in the row. For example, 7 hours late gives ceil(7/6) = 2 penalties,
    // and exactly 6 hours gives 1.
    Map<Long, PilotDuty> dutyMap =
        pilotDuties.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
    // Each row's penalty in field3 is one DUTY_NOT_CONFIRMED_PENALTY per started 6 hours of
    // lateness, as the payout deducts it, so the footer total matches the deduction.
    return reports
        .stream()
        .map(
            x ->
                new PilotAppDetailsDto(
                    Long.toString(dutyMap.get(x.getPilotDutyId()).getExpectedReportTimestamp().getMillis()),
                    Long.toString(dutyMap.get(x.getPilotDutyId()).getActualReportTimestamp().getMillis()),
                    Integer.toString(
                        (int) Math.ceil(
                                (x.getModifiedStartTimestamp().getMillis()
                                        - x.getExpectedReportTimestamp().getMillis())
                                    / (3600000 * 6d))
                            * PilotPayoutCalculationConstants.DUTY_NOT_CONFIRMED_PENALTY.intValue())))
        .collect(Collectors.toList());
  }

  /**
   * Builds rows of duty id, expected report time and unavailability for the given penalty type,
   * all as strings, with unavailability left in milliseconds for the caller to convert.
   */
  private List<PilotAppDetailsDto> getDurationWisePenaltyDetails(
      Long pilotId, PilotPayoutPeriod period, String penaltyType) {
    PilotPayoutSubPeriodType subPeriodType = PilotPayoutSubPeriodType.SUB_PERIOD_1;
    Long previousPeriodId = subPeriodType.getPreviousPayoutPeriodId(period.getId());
    if (previousPeriodId != period.getId())
      previousPeriodId = pilotPayoutPeriodService.getPreviousPayoutPeriodId(period.getId());
    // Reports from the previous period and the current period are both handed to the report
    // service along with the current period's start and end; the rows keep the order in which the
    // service returns them.
    List<PilotPayoutDutyReport> previousReports =
        pilotPayoutDutyReportService.getDutyReportsByPilotIdAndPeriodIdAndType(
            previousPeriodId, subPeriodType, pilotId);
    List<PilotPayoutDutyReport> reports =
        pilotPayoutDutyReportService.getDutyReportsByPilotIdAndPeriodIdAndType(
            period.getId(), subPeriodType, pilotId);

    List<DurationWisePenaltyDetailsDto> penaltyDetails =
        pilotPayoutDutyReportService.getDurationWisePenaltyDetails(
            previousReports,
            reports,
            penaltyType,
            period.getStartTimestamp(),
            period.getEndTimestamp());
    return penaltyDetails
        .stream()
        .map(
            x ->
                new PilotAppDetailsDto(
                    x.getDutyId().toString(),
                    x.getExpectedReportTimeInMillis().toString(),
                    x.getUnavailabilityTimeInMillis().toString()))
        .collect(Collectors.toList());
  }

  /**
   * Builds one row per SUB_PERIOD_1 cashbook debit: vehicle number, creation time in milliseconds,
   * and the debit amount.
   */
  private List<PilotAppDetailsDto> getCashbookDetails(Long pilotId, Long periodId) {
    List<PilotPayoutCashbookDebit> debits =
        pilotPayoutCashbookDebitService.getByPilotIdAndPeriodIdAndSubPeriodType(
            pilotId, periodId, PilotPayoutSubPeriodType.SUB_PERIOD_1);

    // intValue drops any fraction of the debit, so 99.9 is shown and totalled as 99.
    return debits
        .stream()
        .map(
            x ->
                new PilotAppDetailsDto(
                    x.getVehicleNumber(),
                    Long.toString(x.getTransactionCreatedAt().getMillis()),
                    Integer.toString(x.getDebitAmount().intValue())))
        .collect(Collectors.toList());
  }

  /**
   * Builds the leave or absence table: one row per matching report, with start, end and whole-hour
   * duration, plus a footer with the total hours.
   */
  @Override
  public PilotAppPayoutWrapperDto getUnavailabilityDetails(
      Long pilotId, Long periodId, PayoutDetailComponentType unavailabilityType, String language) {
    List<PilotAppDetailsDto> unavailabilityData =
        getUnavailabilityDetails(pilotId, periodId, unavailabilityType.toString());
    List<PilotAppPayoutHeaderDto> headers = getReportHeadersForUnavailability();
    // Summing an empty stream gives 0, so an empty table shows a total of "0".
    List<PilotAppBlockDto> footers =
        getReportFootersForUnavailability(
            unavailabilityData
                .stream()
                .collect(Collectors.summingInt(x -> Integer.parseInt(x.getField3())))
                .toString());
    translateBreakupHeadersAndFooters(language, headers, footers);
    return new PilotAppPayoutWrapperDto(unavailabilityData, headers, footers);
  }

  /**
   * Maps the requested category to the report state types it covers, then keeps the matching
   * LEAVE-state reports as rows of start, end and rounded hours.
   */
  private List<PilotAppDetailsDto> getUnavailabilityDetails(
      Long pilotId, Long periodId, String unavailabilityType) {
    List<String> types = new ArrayList<>();
    // Any other category leaves the type list empty, so no row matches and the result is empty.
    switch (unavailabilityType) {
      case "LEAVE":
        types.add("UNPLANNED_LEAVE");
        types.add("PLANNED_LEAVE");
        break;
      case "ABSENT":
        types.add("ABSENT");
        break;
    }
    // Only reports in LEAVE state are fetched, so an ABSENT state type shows up only on reports
    // that are also in LEAVE state.
    List<PilotPayoutDutyReport> reports =
        pilotPayoutDutyReportService.getDutyReportsByPilotIdAndStateInDuration(
            periodId, PilotPayoutSubPeriodType.SUB_PERIOD_1, pilotId, PilotPayoutDutyState.LEAVE);
    List<PilotAppDetailsDto> result = new ArrayList<>();
    for (PilotPayoutDutyReport report : reports) {
      if (types.contains(report.getPilotStateType())) {
        // Duration is rounded to the nearest hour: 09:00 to 17:30 is 8.5 h and shows as 9.
        result.add(
            new PilotAppDetailsDto(
                Long.toString(report.getModifiedStartTimestamp().getMillis()),
                Long.toString(report.getModifiedEndTimestamp().getMillis()),
                Integer.toString(
                    (int)
                        Math.round(
                            (report.getModifiedEndTimestamp().getMillis()
                                    - report.getModifiedStartTimestamp().getMillis())
                                / (1000.0 * 60 * 60)))));
      }
    }
    return result;
  }

  /**
   * Each header's key names the PilotAppDetailsDto field it reads. For late reporting, field1 is
   * the expected time, field2 the actual time and field3 the penalty.
   */
  List<PilotAppPayoutHeaderDto> getReportHeadersForLR() {
    List<PilotAppPayoutHeaderDto> r = new ArrayList<>();
    r.add(new PilotAppPayoutHeaderDto("field1", "Expected Reporting Time", PilotAppDataType.DATE));
    r.add(new PilotAppPayoutHeaderDto("field3", "Penalty", PilotAppDataType.AMOUNT));
    r.add(new PilotAppPayoutHeaderDto("field2", "Actual Reporting Time", PilotAppDataType.DATE));
    return r;
  }

  /**
   * The footer's English label also serves as its translation key.
   */
  List<PilotAppBlockDto> getReportFootersForLR(String penaltyAmount) {
    List<PilotAppBlockDto> r = new ArrayList<>();
    r.add(new PilotAppBlockDto("Total Penalty", penaltyAmount, PilotAppDataType.AMOUNT));
    return r;
  }

  /**
   * These columns read the duration-wise rows: field1 is the duty id, field2 the expected report
   * time, and field3 the hours after conversion.
   */
  List<PilotAppPayoutHeaderDto> getReportHeadersForDNA() {
    List<PilotAppPayoutHeaderDto> r = new ArrayList<>();
    r.add(new PilotAppPayoutHeaderDto("field2", "Reporting Time", PilotAppDataType.DATE));
    r.add(new PilotAppPayoutHeaderDto("field3", "Unavailability", PilotAppDataType.DAYS_HOURS));
    r.add(new PilotAppPayoutHeaderDto("field1", "Round Trip Id", PilotAppDataType.NUMBER));
    return r;
  }

  /**
   * The hours footer comes first and the penalty footer second; both values may be empty strings
   * when there are no rows.
   */
  List<PilotAppBlockDto> getReportFootersForDNA(String penaltyAmount, String hours) {
    List<PilotAppBlockDto> r = new ArrayList<>();
    r.add(new PilotAppBlockDto("Total Unavailability", hours, PilotAppDataType.DAYS_HOURS));
    r.add(new PilotAppBlockDto("Total Penalty", penaltyAmount, PilotAppDataType.AMOUNT));
    return r;
  }

  /**
   * The cashbook columns map field1 to the vehicle, field2 to the debit time and field3 to the
   * debit amount.
   */
  List<PilotAppPayoutHeaderDto> getReportHeadersForCashbookDebit() {
    List<PilotAppPayoutHeaderDto> r = new ArrayList<>();
    r.add(new PilotAppPayoutHeaderDto("field2", "Date", PilotAppDataType.DATE));
    r.add(new PilotAppPayoutHeaderDto("field3", "Debit", PilotAppDataType.AMOUNT));
    r.add(new PilotAppPayoutHeaderDto("field1", "Vehicle", PilotAppDataType.TEXT));
    return r;
  }

  /**
   * The footer reuses the "Total Penalty" label, so it shares a translation key with the
   * late-reporting and duration footers.
   */
  List<PilotAppBlockDto> getReportFootersForCashbookDebit(String penaltyAmount) {
    List<PilotAppBlockDto> r = new ArrayList<>();
    r.add(new PilotAppBlockDto("Total Penalty", penaltyAmount, PilotAppDataType.AMOUNT));
    return r;
  }

  /**
   * Start and end read the modified report timestamps in milliseconds, and field3 holds the
   * rounded hours.
   */
  List<PilotAppPayoutHeaderDto> getReportHeadersForUnavailability() {
    List<PilotAppPayoutHeaderDto> r = new ArrayList<>();
    r.add(new PilotAppPayoutHeaderDto("field1", "Start Time", PilotAppDataType.DATE));
    r.add(new PilotAppPayoutHeaderDto("field3", "Duration", PilotAppDataType.DAYS_HOURS));
    r.add(new PilotAppPayoutHeaderDto("field2", "End Time", PilotAppDataType.DATE));
    return r;
  }

  /**
   * The label's lowercase "unavailability" makes it a different translation key from the "Total
   * Unavailability" footer above.
   */
  List<PilotAppBlockDto> getReportFootersForUnavailability(String unavailability) {
    List<PilotAppBlockDto> r = new ArrayList<>();
    r.add(new PilotAppBlockDto("Total unavailability", unavailability, PilotAppDataType.DAYS_HOURS));
    return r;
  }
}
