/*
 * Spring component that builds payout list rows and chatbot payout summaries from stored payouts,
 * components, transactions, history and metrics. convertToPilotPayoutDtoList loads users and
 * transactions for all payouts in bulk, and loads components and metrics only when the caller did
 * not pass them. It then derives per-payout figures such as basic earning, penalty total, phase
 * amounts and pay days. convertToPayoutChatbotDto works on one payout: it picks out the two
 * monthly transactions and reads hold reasons and processed dates from a history map keyed by
 * transaction id. It totals only the amounts and components tied to processed transactions.
 * Amounts are rounded to whole units before they go into the DTOs.
 */
package com.dortavik.prime.tracking.pilot.common.converter.payout;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.chatbot.ChatbotPayoutDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutHoldReason;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayout;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutMetricsService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.util.StringUtilsPrime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.PeriodType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class PilotPayoutConverter {

  private static final Logger log = LoggerFactory.getLogger(PilotPayoutConverter.class);

  @Autowired UserService userService;
  @Autowired PilotPayoutHistoryService pilotPayoutHistoryService;
  @Autowired PilotPayoutComponentService pilotPayoutComponentService;
  @Autowired PilotPayoutTransactionService pilotPayoutTransactionService;
  @Autowired PilotPayoutMetricsService pilotPayoutMetricsService;

  /**
   * Returns null, not an empty list, when pilotPayoutList is null or empty. pilotPayoutPeriods
   * must hold every period the payouts reference, with no repeated id: Collectors.toMap throws
   * IllegalStateException on a repeated key, and a missing period makes that payout fail.
   */
  public List<PilotPayoutDto> convertToPilotPayoutDtoList(
      List<PilotPayout> pilotPayoutList,
      List<PilotPayoutPeriod> pilotPayoutPeriods,
      Map<Long, List<PilotPayoutComponent>> payoutIdToComponentsMap,
      Map<Pair<Long, Long>, PilotPayoutMetrics> pilotIdToMetricsMap) {

    if (CollectionUtils.isEmpty(pilotPayoutList)) return null;

    // Get user map
    List<Long> pilotIds = pilotPayoutList.stream().map(x -> x.getPilotId()).collect(Collectors.toList());
    Map<Long, User> pilotIdToUserInfoMap = userService.getUserMapIgnoreIsActive(pilotIds);

    // Get Components
    List<Long> pilotPayoutIds = pilotPayoutList.stream().map(x -> x.getId()).collect(Collectors.toList());
    // A caller-supplied components map is used as it is. Only a null or empty map triggers a load
    // for all payout ids, so a partial map is not topped up.
    if(CollectionUtils.isEmpty(payoutIdToComponentsMap))
      payoutIdToComponentsMap = pilotPayoutComponentService.getPayoutIdToComponentsMap(pilotPayoutIds, null);

    // Get Transactions
    Map<Long, List<PilotPayoutTransaction>> payoutIdToTransactionsMap = pilotPayoutTransactionService.getPayoutIdToTransactionsMap(pilotPayoutIds);

    // Get Metrics
    Map<Long, PilotPayoutPeriod> payoutPeriodMap = pilotPayoutPeriods.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
    // Metrics are loaded only when the caller did not supply them. The sub-period type comes from
    // the first payout's payout type alone, and it is applied to every pilot and period in the
    // list. The map is keyed by the pair of pilot id and period id.
    if(CollectionUtils.isEmpty(pilotIdToMetricsMap)) {
      PilotPayoutSubPeriodType subPeriodType = PilotPayoutSubPeriodType.getSubPeriodFromPayoutTypeAndTransactionType(pilotPayoutList.get(0).getPilotPayoutType(), null);
      pilotIdToMetricsMap = pilotPayoutMetricsService.getPilotIdAndPeriodIdToMetricsMap(pilotIds, new ArrayList<>(payoutPeriodMap.keySet()), subPeriodType);
    }

    // Calculate Payout fields
    List<PilotPayoutDto> pilotPayoutDtoList = new ArrayList<>();
    // These copies of the reassigned parameters are effectively final, which the lambda below
    // needs because Java lambdas can capture only effectively final locals.
    Map<Long, List<PilotPayoutComponent>> componentsMap = payoutIdToComponentsMap;
    Map<Pair<Long, Long>, PilotPayoutMetrics> metricsMap = pilotIdToMetricsMap;
    // Every category in this list, including arrears, refunds and allowances, is summed into
    // totalPenaltiesAmount through getAmountForCalc rather than getAmount.
    List<ComponentCategory> penaltyCategoryList = Arrays.asList(ComponentCategory.ARREARS, ComponentCategory.PENALTY, ComponentCategory.DEDUCTION, ComponentCategory.REFUND, ComponentCategory.ALLOWANCE);
    pilotPayoutList.forEach(
        pilotPayout -> {
          // Each payout is converted inside its own try block. Any exception, such as a
          // NullPointerException from a missing user or period, is logged and that payout is left
          // out of the result while the rest continue.
          try {
              Double basicEarnings = 0D;
              Double totalPenaltiesAmount = 0D;
              // Payouts with no components keep zero basic earnings and zero penalties. If there
              // are several BASIC_EARNING components, only the first is taken.
              if (componentsMap.containsKey(pilotPayout.getId())) {
                Optional<PilotPayoutComponent> basicEarningComponent = componentsMap
                    .get(pilotPayout.getId()).stream()
                    .filter(x -> x.getComponentCategory().equals(ComponentCategory.BASIC_EARNING))
                    .findFirst();
                basicEarnings = basicEarningComponent.isPresent() ? basicEarningComponent.get().getAmount().doubleValue() : 0D;
                totalPenaltiesAmount =  componentsMap
                        .get(pilotPayout.getId()).stream().filter(x->penaltyCategoryList.contains(x.getComponentCategory()))
                        .collect(Collectors.summingDouble(x -> x.getAmountForCalc()));
              }

              Integer phase1Amount = 0;
              Integer phase2Amount = 0;
              // Each phase amount comes from the first MONTHLY_TRANSACTION_1 or
              // MONTHLY_TRANSACTION_2 transaction, rounded half up to int whatever its status. A
              // missing phase stays 0.
              if (payoutIdToTransactionsMap.containsKey(pilotPayout.getId())) {
                Optional<PilotPayoutTransaction> phase1 =
                    payoutIdToTransactionsMap.get(pilotPayout.getId()).stream()
                        .filter(
                            x ->
                                x.getPilotPayoutTransactionType()
                                    .equals(PilotPayoutTransactionType.MONTHLY_TRANSACTION_1))
                        .findFirst();

                phase1Amount = phase1.isPresent() ? (int) Math.round(phase1.get().getTotalAmount()) : 0;

                Optional<PilotPayoutTransaction> phase2 =
                    payoutIdToTransactionsMap.get(pilotPayout.getId()).stream()
                        .filter(
                            x ->
                                x.getPilotPayoutTransactionType()
                                    .equals(PilotPayoutTransactionType.MONTHLY_TRANSACTION_2))
                        .findFirst();

                phase2Amount = phase2.isPresent() ? (int) Math.round(phase2.get().getTotalAmount()) : 0;
              }

              Integer dutyCount = 0;
              Integer tripCount = 0;
              Integer availableDays = 0;
              Long payDaysInMillis = 0L;
              Pair<Long, Long> key =
                  Pair.of(pilotPayout.getPilotId(), pilotPayout.getPilotPayoutPeriodId());
              // Without metrics for this pilot and period, the duty count, trip count, available
              // days and pay days all stay zero.
              if (metricsMap.containsKey(key)) {
                dutyCount = metricsMap.get(key).getTotalDuties();
                tripCount = metricsMap.get(key).getTotalTrips();
                payDaysInMillis = metricsMap.get(key).getTotalPayDaysInMillis();
                availableDays = metricsMap.get(key).getMaxDaysInMonth();
              }

              // Available days are turned into milliseconds for the duration formatter. For 30
              // days, 30*24*60*60 gives 2,592,000 in int arithmetic, and multiplying by 1000L then
              // gives 2,592,000,000 as a long.
              PilotPayoutDto pilotPayoutDto =
                  PilotPayoutDto.builder()
                      .pilotPayoutId(pilotPayout.getId())
                      .pilotId(pilotPayout.getPilotId())
                      .pilotPayoutPeriodId(pilotPayout.getPilotPayoutPeriodId())
                      .startDate(payoutPeriodMap.get(pilotPayout.getPilotPayoutPeriodId()).getStartTimestamp())
                      .endDate(payoutPeriodMap.get(pilotPayout.getPilotPayoutPeriodId()).getEndTimestamp())
                      .payoutAmount((int) Math.round(pilotPayout.getTotalAmount()))
                      .pilotCode(pilotIdToUserInfoMap.get(pilotPayout.getPilotId()).getEmpCode())
                      .pilotContact(pilotIdToUserInfoMap.get(pilotPayout.getPilotId()).getContactNo())
                      .pilotName(pilotIdToUserInfoMap.get(pilotPayout.getPilotId()).getFirstName())
                      .hubCode(pilotIdToUserInfoMap.get(pilotPayout.getPilotId()).getCurrentLocation())
                      .dutyCount(dutyCount)
                      .tripCount(tripCount)
                      .updatedBy(pilotPayout.getLastUpdatedBy())
                      .basicEarning((int) Math.round(basicEarnings))
                      .phase1Amount(phase1Amount)
                      .phase2Amount(phase2Amount)
                      .totalPenaltiesAmount((int) Math.round(totalPenaltiesAmount))
                      .payDays(StringUtilsPrime.getDurationStringFromMillis(payDaysInMillis, PeriodType.dayTime()))
                      .availableDays(StringUtilsPrime.getDurationStringFromMillis(availableDays*24*60*60*1000L, PeriodType.dayTime()))
                      .build();
              pilotPayoutDtoList.add(pilotPayoutDto);
          } catch (Exception e) {
            log.error(
                "exception raised while populating pilotPayoutDetailsDto for {}",
                pilotPayout.toString(),
                e);
          }
        });
    // The list can be shorter than the input when the catch block dropped payouts.
    return pilotPayoutDtoList;

  }

  /**
   * Builds the chatbot summary for one payout. historyMap must hold an entry, keyed by transaction
   * id, for each monthly transaction present, or the status checks throw NullPointerException.
   */
  public ChatbotPayoutDetailsDto convertToPayoutChatbotDto(Long pilotId, List<PilotPayoutTransaction> transactions,
      Map<Long, PilotPayoutHistory> historyMap, Long pilotPayoutId,
      List<PilotPayoutComponent> pilotPayoutComponents,
      PilotPayoutMetrics pilotPayoutMetrics, DateTime payoutEndDate) {

    PilotPayoutTransaction transaction1 = null;
    PilotPayoutTransaction transaction2 = null;

    // If several transactions share a monthly type, the later one in the list wins.
    for (PilotPayoutTransaction x : transactions) {
      if (x.getPilotPayoutTransactionType().equals(PilotPayoutTransactionType.MONTHLY_TRANSACTION_1))
        transaction1 = x;
      else if (x.getPilotPayoutTransactionType().equals(PilotPayoutTransactionType.MONTHLY_TRANSACTION_2))
        transaction2 = x;
    }

    String phase1HoldReason = null;
    String phase2HoldReason = null;
    // Hold reasons are read by treating the history remarks as a PilotPayoutHoldReason constant
    // name. Remarks that are not an exact constant name make valueOf throw
    // IllegalArgumentException.
    if(transaction2 != null && historyMap.get(transaction2.getId()).getStatus().equals(PilotPayoutStatus.HOLD))
      phase2HoldReason = PilotPayoutHoldReason.valueOf(historyMap.get(transaction2.getId()).getRemarks()).getReasonDescription();
    if(transaction1 != null && historyMap.get(transaction1.getId()).getStatus().equals(PilotPayoutStatus.HOLD))
      phase1HoldReason = PilotPayoutHoldReason.valueOf(historyMap.get(transaction1.getId()).getRemarks()).getReasonDescription();

    Double totalAmount = 0.0d;
    List<PilotPayoutComponent> componentsOfProcessedTransactions = new ArrayList<>();
    // The BASIC_SALARY component, if any, is always counted, even when no transaction has been
    // processed yet.
    pilotPayoutComponents.stream().filter(x -> x.getComponentName().equals(ComponentName.BASIC_SALARY)).findAny().ifPresent(componentsOfProcessedTransactions::add);

    // Only processed transactions add to the total and bring in the components whose
    // deductFromTransaction points at them. A component with a null deductFromTransaction is
    // included only when it is the BASIC_SALARY component.
    if(transaction1 != null && transaction1.getStatus().equals(PilotPayoutStatus.PROCESSED)) {
      totalAmount += transaction1.getTotalAmount();
      componentsOfProcessedTransactions.addAll(pilotPayoutComponents.stream().filter(x -> (x.getDeductFromTransaction() != null &&
          x.getDeductFromTransaction().equals(PilotPayoutTransactionType.MONTHLY_TRANSACTION_1))).collect(Collectors.toList()));
    }

    if(transaction2 != null && transaction2.getStatus().equals(PilotPayoutStatus.PROCESSED)) {
      totalAmount += transaction2.getTotalAmount();
      componentsOfProcessedTransactions.addAll(
          pilotPayoutComponents.stream()
              .filter(
                  x ->
                      (x.getDeductFromTransaction() != null &&
                          x.getDeductFromTransaction()
                              .equals(PilotPayoutTransactionType.MONTHLY_TRANSACTION_2)))
              .collect(Collectors.toList()));
    }

    // Penalty and deduction sum the raw getAmount of the selected components. If nothing was
    // selected, both stay 0.
    Double penalty = 0.0d;
    if(!CollectionUtils.isEmpty(componentsOfProcessedTransactions))
      penalty = componentsOfProcessedTransactions.stream()
              .filter(x -> x.getComponentCategory().equals(ComponentCategory.PENALTY))
              .mapToDouble(x -> x.getAmount()).sum();

    Double deduction = 0.0d;
    if (!CollectionUtils.isEmpty(componentsOfProcessedTransactions))
      deduction = componentsOfProcessedTransactions.stream().filter(x -> x.getComponentCategory().equals(ComponentCategory.DEDUCTION))
              .mapToDouble(x -> x.getAmount()).sum();

    // Adds penalty and deduction onto the processed total before rounding. A total of 8000.0, a
    // penalty of 150.0 and a deduction of 50.4 give round(8200.4) = 8200.
    Integer payableAmountWithoutDeductions = (int) Math.round(totalAmount + penalty + deduction);

    // Pay days are an empty string, not null, when there are no metrics.
    String payDays = pilotPayoutMetrics != null ? StringUtilsPrime.getDurationStringFromMillis(pilotPayoutMetrics.getTotalPayDaysInMillis(), PeriodType.dayTime()) : "";

    // A phase amount is reported for any transaction found, processed or not, and is null when
    // that phase is absent. Processed dates come from the history entry's last update time and are
    // null unless the phase is processed.
    ChatbotPayoutDetailsDto dto = ChatbotPayoutDetailsDto.builder()
        .phase1Amount(transaction1 != null ? (int)Math.round(transaction1.getTotalAmount()) : null)
        .phase2Amount(transaction2 != null ? (int)Math.round(transaction2.getTotalAmount()) : null)
        .phase1HoldReason(phase1HoldReason)
        .phase2HoldReason(phase2HoldReason)
        .pilotId(pilotId)
        .payableAmountWoDeductions(payableAmountWithoutDeductions)
        .deduction((int)Math.round(deduction))
        .penalty((int)Math.round(penalty))
        .payDays(payDays)
        .pilotPayoutId(pilotPayoutId)
        .phase1ProcessedDate(transaction1 != null && transaction1.getStatus().equals(PilotPayoutStatus.PROCESSED) ? historyMap.get(transaction1.getId()).getLastUpdatedTimestamp() : null)
        .phase2ProcessedDate(transaction2 != null && transaction2.getStatus().equals(PilotPayoutStatus.PROCESSED) ? historyMap.get(transaction2.getId()).getLastUpdatedTimestamp() : null)
        .payoutEndDate(payoutEndDate)
        .build();

    return dto;
  }

}
