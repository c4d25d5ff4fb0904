/*
 * Builds the answers a chatbot gives a pilot about payouts. One answer is the details of the
 * latest monthly payout whose transactions are processed or on hold. The others are counts and
 * totals of penalties, trips and cashbook debits from the latest processed payout date up to now.
 * The payout lookup narrows payouts to matching transactions, picks one payout by period, then
 * gathers that payout's history, components and metrics for the converter. The three performance
 * methods share one pattern: they take the window from the data processing service, build a
 * zero-valued DTO, and fill in values only when records exist.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutCalculationConstants;
import com.dortavik.prime.tracking.pilot.common.converter.payout.PilotPayoutConverter;
import com.dortavik.prime.tracking.pilot.common.converter.payout.PilotPayoutDutyReportConverter;
import com.dortavik.prime.tracking.pilot.common.dto.payout.DurationWisePenaltyDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCashbookDebitDataDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.chatbot.ChatbotCashbookDebitDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.chatbot.ChatbotMonthlyPerformanceDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.chatbot.ChatbotPayoutDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PenaltyReportV2Dto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDutyReport;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutCashbookDebitService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutChatbotService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDataProcessingUtilService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDutyReportService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutMetricsService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutPeriodService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean whose fields are all collaborators injected by Spring; no method writes to any
 * field, so nothing is kept between calls.
 */
@Service
public class PilotPayoutChatbotServiceImpl implements PilotPayoutChatbotService {

  @Autowired PilotPayoutService pilotPayoutService;

  @Autowired PilotPayoutTransactionService pilotPayoutTransactionService;

  @Autowired PilotPayoutHistoryService pilotPayoutHistoryService;

  @Autowired PilotPayoutConverter pilotPayoutConverter;

  @Autowired PilotPayoutDataProcessingUtilService dataProcessingUtilService;

  @Autowired PilotPayoutCashbookDebitService cashbookDebitService;

  @Autowired PilotPayoutComponentService pilotPayoutComponentService;

  @Autowired PilotPayoutPeriodService pilotPayoutPeriodService;

  @Autowired PilotPayoutMetricsService pilotPayoutMetricsService;

  @Autowired PilotPayoutDutyReportService pilotPayoutDutyReportService;

  /**
   * Details of the most recent processed/held monthly payout of a pilot, for the chatbot.
   */
  @Override
  public ChatbotPayoutDetailsDto getMostRecentPayoutDetails(Long pilotId) throws Exception {
    // Stays null whenever a step below finds nothing, which sends the method to the placeholder
    // result at the end.
    ChatbotPayoutDetailsDto dto = null;
    // get monthly payouts only, from period 8 onwards
    List<PilotPayout> payouts =
        pilotPayoutService.getPayoutsByPilotIdAndPeriodIdsIn(pilotId, null).stream()
            .filter(
                x ->
                    x.getPilotPayoutType().equals(PilotPayoutType.MONTHLY_PAYOUT)
                        && x.getPilotPayoutPeriodId() >= 8L)
            .collect(Collectors.toList());
    // Without qualifying monthly payouts there are no transactions to fetch, so the placeholder is
    // returned.
    if (!CollectionUtils.isEmpty(payouts)) {
      // keep transactions which are processed or held
      List<PilotPayoutTransaction> transactions =
          pilotPayoutTransactionService
              .getTransactionsByPayoutIds(
                  payouts.stream().map(x -> x.getId()).collect(Collectors.toList()))
              .stream()
              .filter(
                  x ->
                      Arrays.asList(PilotPayoutStatus.PROCESSED, PilotPayoutStatus.HOLD)
                          .contains(x.getStatus()))
              .collect(Collectors.toList());
      // groupingBy fills each list in encounter order, so after the descending sort each payout's
      // list starts with its highest transaction id; for example, ids 12, 40 and 31 become 40, 31,
      // 12.
      if (!CollectionUtils.isEmpty(transactions)) {
        // sort transactions in desc order on basis of transaction id and group by pilotPayoutId
        Map<Long, List<PilotPayoutTransaction>> payoutIdToTransactionsMap =
            transactions.stream()
                .sorted((t1, t2) -> Long.compare(t2.getId(), t1.getId()))
                .collect(Collectors.groupingBy(x -> x.getPilotPayoutId()));
        // filter payouts which have txn record
        payouts =
            payouts.stream()
                .filter(x -> payoutIdToTransactionsMap.containsKey(x.getId()))
                .collect(Collectors.toList());
        // get most recent payout with processed/held detail on its transactions
        PilotPayout selectedPayout =
            getMostRecentPayoutByTransactionStatus(payouts, payoutIdToTransactionsMap);
        // Null only when no remaining payout has a processed or held transaction.
        if (selectedPayout != null) {
          // get most recent processed/held history entry per transaction
          Map<Long, PilotPayoutHistory> historyMap =
              pilotPayoutHistoryService.getPayoutTransactionIdToMostRecentPayoutHistoryByStatusMap(
                  payoutIdToTransactionsMap.get(selectedPayout.getId()).stream()
                      .map(x -> x.getId())
                      .collect(Collectors.toList()),
                  Arrays.asList(PilotPayoutStatus.PROCESSED, PilotPayoutStatus.HOLD));
          // Components, metrics and the end timestamp all come from the single selected payout, so
          // the DTO describes one payout only.
          List<PilotPayoutComponent> pilotPayoutComponents =
              pilotPayoutComponentService.getPilotPayoutComponentsForPayoutIdOrderByCategory(
                  selectedPayout.getId());
          // Only sub period 1 metrics are read; the period id is passed first and the pilot id
          // second.
          PilotPayoutMetrics pilotPayoutMetrics =
              pilotPayoutMetricsService.getMetricsByPayoutPeriodIdAndSubPeriodTypeAndPilotId(
                  selectedPayout.getPilotPayoutPeriodId(),
                  selectedPayout.getPilotId(),
                  PilotPayoutSubPeriodType.SUB_PERIOD_1);
          // convert to payout dto
          dto =
              pilotPayoutConverter.convertToPayoutChatbotDto(
                  selectedPayout.getPilotId(),
                  payoutIdToTransactionsMap.get(selectedPayout.getId()),
                  historyMap,
                  selectedPayout.getId(),
                  pilotPayoutComponents,
                  pilotPayoutMetrics,
                  selectedPayout.getEndTimestamp());
        }
      }
    }
    // The fallback gives both phases a zero amount and the same reason text, so callers always
    // receive a non-null DTO that carries the pilot id.
    return (dto == null)
        ? ChatbotPayoutDetailsDto.builder()
            .phase2HoldReason("No processed/held payout exists for pilot")
            .phase1HoldReason("No processed/held payout exists for pilot")
            .phase1Amount(0)
            .phase2Amount(0)
            .pilotId(pilotId)
            .build()
        : dto;
  }

  /**
   * Returns the payout with the highest period id that has at least one PROCESSED or HOLD
   * transaction, or null if none has. Every payout in the list needs an entry in the map, because
   * calling stream() on a missing (null) list throws NullPointerException; the caller meets this
   * by filtering payouts against the map first.
   */
  @Override
  public PilotPayout getMostRecentPayoutByTransactionStatus(
      List<PilotPayout> recentPayoutPerPeriod,
      Map<Long, List<PilotPayoutTransaction>> payoutIdToTransactionsMap) {
    List<PilotPayoutStatus> payoutValidStatuses =
        Arrays.asList(PilotPayoutStatus.PROCESSED, PilotPayoutStatus.HOLD);
    // The sort is stable, so payouts sharing a period id keep their input order; periods 8, 11 and
    // 9 are tried as 11, 9, 8.
    recentPayoutPerPeriod =
        recentPayoutPerPeriod.stream()
            .sorted((p1, p2) -> Long.compare(p2.getPilotPayoutPeriodId(), p1.getPilotPayoutPeriodId()))
            .collect(Collectors.toList());
    for (PilotPayout payout : recentPayoutPerPeriod) {
      // toMap throws IllegalStateException when two transactions of one payout share a transaction
      // type, so each payout must have at most one transaction per type.
      Map<PilotPayoutTransactionType, PilotPayoutTransaction> map =
          payoutIdToTransactionsMap.get(payout.getId()).stream()
              .collect(
                  Collectors.toMap(PilotPayoutTransaction::getPilotPayoutTransactionType, z -> z));
      for (Map.Entry<PilotPayoutTransactionType, PilotPayoutTransaction> entry : map.entrySet()) {
        // The status check only changes the result when the map holds transactions in other
        // statuses; with the caller's pre-filtered map, the first payout tried is returned.
        if (payoutValidStatuses.contains(entry.getValue().getStatus())
        ) {
          return payout;
        }
      }
    }
    return null;
  }

  /**
   * penaltyType picks the branch, and any other value leaves zero frequency and total with no
   * details. Switching on a String calls its hashCode, so a null penaltyType throws
   * NullPointerException once reports exist.
   */
  @Override
  public ChatbotMonthlyPerformanceDto getRecentPenaltyDetailsForChatBot(
      Long pilotId, String penaltyType) {
    DateTime end = DateTime.now();
    // The window runs from the latest processed payout date, derived from now, up to now; every
    // penalty figure below covers only this window.
    DateTime start = dataProcessingUtilService.getLatestProcessedPayoutDate(end);
    List<PenaltyReportV2Dto> reports =
        dataProcessingUtilService.getPenaltyReportForDurationForPilot(
            start.getMillis(), end.getMillis(), Arrays.asList(pilotId));
    // Defaults of zero mean an empty window still returns the window times with zero counts.
    ChatbotMonthlyPerformanceDto dto =
        ChatbotMonthlyPerformanceDto.builder().startTime(start).endTime(end).frequency(0).totalValue(0).build();
    if (!CollectionUtils.isEmpty(reports)) {
      switch (penaltyType) {
        case "NOT_CONFIRMED":
        case "NOT_REPORTED":
          // Duty reports already stored for the most recent payout period go to the duty report
          // service together with the current window's reports.
          List<PilotPayoutDutyReport> previousDutyReports =
              getDutyReportsForMostRecentPayoutPeriod(pilotId);
          // Each window report is converted with both extra converter arguments null.
          List<PilotPayoutDutyReport> dutyReports =
              reports
                  .stream()
                  .map(x -> PilotPayoutDutyReportConverter.convert(x, null, null))
                  .collect(Collectors.toList());
          List<DurationWisePenaltyDetailsDto> penaltyDetails =
              pilotPayoutDutyReportService.getDurationWisePenaltyDetails(
                  previousDutyReports, dutyReports, penaltyType, start, end);
          // Total and frequency are derived from the same summed unavailability time; for example,
          // details of 3,600,000 and 1,800,000 ms pass 5,400,000 ms to both getPenaltyAmount and
          // getTotalNumberOfPenalties.
          dto.setTotalValue(
              pilotPayoutDutyReportService.getPenaltyAmount(
                  penaltyDetails
                      .stream()
                      .collect(
                          Collectors.summingLong(x -> x.getUnavailabilityTimeInMillis()))));
          dto.setDetails(penaltyDetails);
          dto.setFrequency(
              dataProcessingUtilService.getTotalNumberOfPenalties(
                  penaltyDetails
                      .stream()
                      .collect(
                          Collectors.summingLong(x -> x.getUnavailabilityTimeInMillis()))));
          break;
        case "LATE_REPORTED":
          // Only reports whose state type string equals penaltyType are kept, and their start
          // times are converted to IST, so the frequency set below equals the number of late
          // reports.
          List<DateTime> dates =
              reports
                  .stream()
                  .filter(
                      x ->
                          x.getPilotStateType() != null
                              && x.getPilotStateType().equals(penaltyType))
                  .map(x -> TimeUtilsPrime.getISTDateTime(new DateTime(x.getModifiedStartTime())))
                  .collect(Collectors.toList());
          // Each late report is charged DUTY_NOT_CONFIRMED_PENALTY per started 6 hours of lateness,
          // as the payout deducts it, and the total is rounded.
          dto.setTotalValue(
              (int)
                  Math.round(
                      reports.stream()
                              .filter(x -> penaltyType.equals(x.getPilotStateType()))
                              .mapToDouble(x -> Math.ceil((x.getModifiedStartTime()
                                  - x.getExpectedReportTime()) / (3600000 * 6d)))
                              .sum()
                          * PilotPayoutCalculationConstants.DUTY_NOT_CONFIRMED_PENALTY
                              .doubleValue()));
          // Worked example: lateness of 7 and 13 hours gives ceil values of 2 and 3, so the total
          // is 5 times DUTY_NOT_CONFIRMED_PENALTY rounded to int; exactly 6 hours late counts
          // once, and reporting on time adds zero.
          dto.setDetails(dates);
          dto.setFrequency(dates.size());
          break;
      }
    }
    return dto;
  }

  // returns the pilot's duty reports of the most recent payout period
  private List<PilotPayoutDutyReport> getDutyReportsForMostRecentPayoutPeriod(Long pilotId) {
    // Starts as an empty list rather than null, so the duty report service always receives a list
    // even when no payout period exists.
    List<PilotPayoutDutyReport> result = new ArrayList<>();
    // get most recent payout period
    PilotPayoutPeriod period = pilotPayoutPeriodService.getMostRecentPayoutPeriod();
    // fetch duty reports of that period
    if (period != null) {
      // Arguments go in the order period id, sub period 1, pilot id.
      result =
          pilotPayoutDutyReportService.getDutyReportsByPilotIdAndPeriodIdAndType(
              period.getId(), PilotPayoutSubPeriodType.SUB_PERIOD_1, pilotId);
    }
    return result;
  }

  /**
   * The distance for the window is set whether or not penalty records exist; frequency and
   * totalValue both end up holding the summed trip count of DUTY records.
   */
  @Override
  public ChatbotMonthlyPerformanceDto getRecentTripDetailsForChatBot(Long pilotId) {
    DateTime end = DateTime.now();
    DateTime start = dataProcessingUtilService.getLatestProcessedPayoutDate(end);
    List<PenaltyReportV2Dto> penaltyRecords =
        dataProcessingUtilService.getPenaltyReportForDurationForPilot(
            start.getMillis(), end.getMillis(), Arrays.asList(pilotId));
    Double distance =
        dataProcessingUtilService.getTotalRunningKmByPilotId(pilotId, start, end);
    ChatbotMonthlyPerformanceDto dto =
        ChatbotMonthlyPerformanceDto.builder().startTime(start).endTime(end).distance(distance).frequency(0).totalValue(0).build();
    if (!CollectionUtils.isEmpty(penaltyRecords)) {
      // Only DUTY state records count; two DUTY records with 3 and 4 trips give a frequency and
      // total of 7.
      penaltyRecords =
          penaltyRecords.stream()
              .filter(x -> x.getPilotState().equals(PilotPayoutDutyState.DUTY))
              .collect(Collectors.toList());
      // Checked again because the filter can empty the list, and in that case the zero defaults
      // remain.
      if (!CollectionUtils.isEmpty(penaltyRecords)) {
        dto.setFrequency(penaltyRecords.stream().collect(Collectors.summingInt(x -> x.getNoOfTrips())));
        dto.setTotalValue(dto.getFrequency());
      }
    }
    return dto;
  }

  /**
   * Frequency is the number of debits, totalValue is the sum of the per-debit rounded amounts, and
   * details hold one entry per debit in the order fetched.
   */
  @Override
  public ChatbotMonthlyPerformanceDto getRecentCashbookDebitsForChatBot(Long pilotId) {
    DateTime end = DateTime.now();
    DateTime start = dataProcessingUtilService.getLatestProcessedPayoutDate(end);
    List<PilotPayoutCashbookDebitDataDto> debits =
        cashbookDebitService.getCashBookDebitsForPilots(start, end, Arrays.asList(pilotId));
    ChatbotMonthlyPerformanceDto dto =
        ChatbotMonthlyPerformanceDto.builder().startTime(start).endTime(end).frequency(0).totalValue(0).build();
    if (!CollectionUtils.isEmpty(debits)) {
      dto.setFrequency(debits.size());
      // Each amount is rounded before summing, as in the details. For example, 10.6 and 20.6 sum
      // to 32.
      dto.setTotalValue(
          debits.stream()
              .collect(
                  Collectors.summingInt(x -> (int) Math.round(x.getDebitAmount().doubleValue()))));
      dto.setDetails(
          debits.stream().map(x -> converToChatbotCashbookDebitDto(x)).collect(Collectors.toList()));
    }
    return dto;
  }

  /**
   * Math.round rounds halves up, so 12.5 becomes 13, 12.49 becomes 12 and -12.5 becomes -12; the
   * long result is cast to int, matching the per-debit rounding used for the total.
   */
  private ChatbotCashbookDebitDto converToChatbotCashbookDebitDto(
      PilotPayoutCashbookDebitDataDto dto) {
    return ChatbotCashbookDebitDto.builder()
        .incidentDate(dto.getTransactionCreatedAt())
        .vehicleNumber(dto.getVehicleNumber())
        .debitAmount((int) Math.round(dto.getDebitAmount().doubleValue()))
        .build();
  }
}
