/*
 * Turns a batch of payout transactions into display DTOs, one per transaction, by joining each
 * with its payout, its payout period, the pilot's user record, the payout's components, the
 * pilot's metrics for that period and its latest hold history. Lookup maps that the caller passes
 * in are used as given. Empty ones are rebuilt from the lists or loaded through the injected
 * services. The work for each transaction runs inside a try block, so a failed lookup logs the
 * error and drops that transaction instead of aborting the batch. Money values are rounded to
 * whole ints and durations are rendered as strings.
 */
package com.dortavik.prime.tracking.pilot.common.converter.payout;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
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
import com.dortavik.prime.tracking.pilot.common.util.StringUtilsPrime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.PeriodType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class PilotPayoutTransactionConverter {

  private static final Logger log = LoggerFactory.getLogger(PilotPayoutTransactionConverter.class);

  @Autowired
  UserService userService;

  @Autowired
  PilotPayoutComponentService pilotPayoutComponentService;

  @Autowired
  PilotPayoutMetricsService pilotPayoutMetricsService;

  @Autowired
  PilotPayoutHistoryService pilotPayoutHistoryService;

  /**
   * Returns an empty list when either the payouts or the transactions are empty.
   * pilotPayoutPeriods must contain the period of every payout, and metrics are keyed by the pair
   * (pilotId, periodId).
   */
  public List<PilotPayoutDto> convertToPilotPayoutDtoList(List<PilotPayout> pilotPayoutList,
      List<PilotPayoutTransaction> pilotPayoutTransactions,
      List<PilotPayoutPeriod> pilotPayoutPeriods,
      Map<Long, PilotPayout> transactionIdToPayoutMap,
      Map<Long, List<PilotPayoutComponent>> payoutIdToComponentsMap,
      Map<org.apache.commons.lang3.tuple.Pair<Long, Long>, PilotPayoutMetrics> pilotIdToMetricsMap) {

    if(CollectionUtils.isEmpty(pilotPayoutList) || CollectionUtils.isEmpty(pilotPayoutTransactions)){
      return new ArrayList<>();
    }
    // Without a supplied map, payouts are indexed by id and each transaction is paired with the
    // payout its pilotPayoutId names. Every such id must therefore be present in pilotPayoutList,
    // since Collectors.toMap rejects null values and duplicate keys.
    if (CollectionUtils.isEmpty(transactionIdToPayoutMap)) {
      Map<Long, PilotPayout> payoutIdToPayoutMap = pilotPayoutList.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));
      transactionIdToPayoutMap = pilotPayoutTransactions.stream().collect(Collectors.toMap(x -> x.getId(), x -> payoutIdToPayoutMap.get(x.getPilotPayoutId())));
    }
    // This is an effectively-final alias of the reassigned parameter so the lambda below can
    // capture it; the aliases on the later lines exist for the same reason.
    Map<Long, PilotPayout> payoutByTransactionId = transactionIdToPayoutMap;

    // A pilot with several transactions appears here more than once; all ids go to the user
    // service in a single call.
    List<Long> pilotIds = transactionIdToPayoutMap.values().stream().map(x -> x.getPilotId()).collect(
        Collectors.toList());
    Map<Long, User> pilotIdToUserInfoMap = userService.getUserMapIgnoreIsActive(pilotIds);

    List<Long> pilotPayoutIds = transactionIdToPayoutMap.values().stream().map(x -> x.getId()).collect(
        Collectors.toList());

    if (CollectionUtils.isEmpty(payoutIdToComponentsMap)) {
      payoutIdToComponentsMap = pilotPayoutComponentService
          .getPayoutIdToComponentsMap(pilotPayoutIds, null);
    }

    Map<Long, PilotPayoutPeriod> payoutPeriodMap = pilotPayoutPeriods.stream().collect(
        Collectors.toMap(x -> x.getId(), x -> x));

    // The sub-period comes from the first payout's type, plus the first transaction's type for FNF
    // payouts only. The batch is therefore treated as sharing one payout type and, for FNF, one
    // transaction type.
    if (CollectionUtils.isEmpty(pilotIdToMetricsMap)) {
      PilotPayoutType payoutType = pilotPayoutList.get(0).getPilotPayoutType();
      PilotPayoutTransactionType transactionType = null;
      if (payoutType.equals(PilotPayoutType.FNF_PAYOUT)) {
        transactionType = pilotPayoutTransactions.get(0).getPilotPayoutTransactionType();
      }
      PilotPayoutSubPeriodType subPeriodType = PilotPayoutSubPeriodType
          .getSubPeriodFromPayoutTypeAndTransactionType(payoutType, transactionType);
      pilotIdToMetricsMap = pilotPayoutMetricsService
          .getPilotIdAndPeriodIdToMetricsMap(pilotIds, new ArrayList<>(payoutPeriodMap.keySet()), subPeriodType);
    }

    // Only HOLD history is loaded, giving the most recent entry per transaction id; it supplies
    // the hold reason and updater below.
    Map<Long, PilotPayoutHistory> payoutIdToUpdateHistoryMap = pilotPayoutHistoryService
        .getPayoutTransactionIdToMostRecentPayoutHistoryByStatusMap(new ArrayList<>(transactionIdToPayoutMap.keySet()),
            Arrays.asList(PilotPayoutStatus.HOLD));

    List<PilotPayoutDto> pilotPayoutDtoList = new ArrayList<>();
    Map<Long, List<PilotPayoutComponent>> componentsByPayoutId = payoutIdToComponentsMap;
    Map<org.apache.commons.lang3.tuple.Pair<Long, Long>,PilotPayoutMetrics> metricsByPilotAndPeriod = pilotIdToMetricsMap;
    pilotPayoutTransactions.forEach(pilotPayoutTransaction -> {
      try {

        // If no payout is mapped for this transaction, the next dereference throws, and the catch
        // block skips the transaction.
        PilotPayout payout = payoutByTransactionId.get(pilotPayoutTransaction.getId());
        Double basicEarnings = 0D;
        Double totalPenaltiesAmount = 0D;

        // When the payout has no components, both basic earnings and the penalty total stay 0.
        if (componentsByPayoutId.containsKey(payout.getId())) {
          // Only the first BASIC_EARNING component is used; any further ones are ignored.
          Optional<PilotPayoutComponent> basicEarningComponent = componentsByPayoutId
              .get(payout.getId()).stream().filter(x -> x.getComponentCategory().equals(
                  ComponentCategory.BASIC_EARNING)).findFirst();
          basicEarnings =
              basicEarningComponent.isPresent() ? basicEarningComponent.get().getAmount()
                  .doubleValue() :
                  0D;

          // Sums amountForCalc over every component, of any category, whose deductFromTransaction
          // equals this transaction's type. For example, components of 120.0 and 30.5 give 150.5,
          // which is later rounded to 151.
          totalPenaltiesAmount = componentsByPayoutId
              .get(payout.getId()).stream()
              .filter(x -> x.getDeductFromTransaction() == pilotPayoutTransaction.getPilotPayoutTransactionType())
              .collect(Collectors.summingDouble(x -> x.getAmountForCalc()));
        }

        Integer dutyCount = 0;
        Integer availableDays = 0;
        Integer tripCount = 0;
        Long payDaysInMillis = 0L;

        // A (pilotId, periodId) pair with no metrics leaves duty count, trip count, pay days and
        // available days all at 0.
        org.apache.commons.lang3.tuple.Pair<Long, Long> key = org.apache.commons.lang3.tuple.Pair.of(payout.getPilotId(), payout.getPilotPayoutPeriodId());
        if(metricsByPilotAndPeriod.containsKey(key)){
          dutyCount = metricsByPilotAndPeriod.get(key).getTotalDuties();
          tripCount = metricsByPilotAndPeriod.get(key).getTotalTrips();
          payDaysInMillis = metricsByPilotAndPeriod.get(key).getTotalPayDaysInMillis();
          availableDays = metricsByPilotAndPeriod.get(key).getMaxDaysInMonth();
        }

        // Non-hold transactions get an empty reason and updater 0. A HOLD transaction with no
        // history entry throws here and is skipped by the catch block.
        String holdReason = "";
        Long holdUpdatedBy = 0l;
        if(pilotPayoutTransaction.getStatus().equals(PilotPayoutStatus.HOLD)){
          holdReason = payoutIdToUpdateHistoryMap.get(pilotPayoutTransaction.getId()).getRemarks();
          holdUpdatedBy = payoutIdToUpdateHistoryMap.get(pilotPayoutTransaction.getId()).getLastUpdatedBy();
        }

        // Amounts are rounded with Math.round and then cast, so 1234.5 becomes 1235. Available
        // days are cast to long before multiplying, so 30 days gives 2,592,000,000 ms without int
        // overflow. Pilot code, contact, name and hub come from the user map and fail if the pilot
        // has no user record.
        PilotPayoutDto pilotPayoutDto = PilotPayoutDto.builder()
            .pilotPayoutId(payout.getId())
            .pilotId(payout.getPilotId())
            .pilotPayoutPeriodId(payout.getPilotPayoutPeriodId())
            .startDate(payoutPeriodMap.get(payout.getPilotPayoutPeriodId()).getStartTimestamp())
            .endDate(payoutPeriodMap.get(payout.getPilotPayoutPeriodId()).getEndTimestamp())
            .payoutAmount((int)Math.round(pilotPayoutTransaction.getTotalAmount().doubleValue()))
            .pilotCode(pilotIdToUserInfoMap.get(payout.getPilotId()).getEmpCode())
            .pilotContact(pilotIdToUserInfoMap.get(payout.getPilotId()).getContactNo())
            .pilotName(pilotIdToUserInfoMap.get(payout.getPilotId()).getFirstName())
            .hubCode(pilotIdToUserInfoMap.get(payout.getPilotId()).getCurrentLocation())
            .status(pilotPayoutTransaction.getStatus())
            .dutyCount(dutyCount)
            .tripCount(tripCount)
            .updatedBy(pilotPayoutTransaction.getLastUpdatedBy())
            .basicEarning((int)Math.round(basicEarnings.doubleValue()))
            .totalPenaltiesAmount((int)Math.round(totalPenaltiesAmount.doubleValue()))
            .payDays(StringUtilsPrime.getDurationStringFromMillis(payDaysInMillis, PeriodType.dayTime()))
            // days converted to milliseconds
            .availableDays(StringUtilsPrime.getDurationStringFromMillis((long)availableDays*86_400_000L, PeriodType.dayTime()))
            .holdReason(holdReason)
            .holdUpdatedBy(holdUpdatedBy)
            .transactionType(pilotPayoutTransaction.getPilotPayoutTransactionType())
            .payoutType(payout.getPilotPayoutType())
            .build();

        pilotPayoutDtoList.add(pilotPayoutDto);
      } catch (Exception e) {
        // The stack trace is logged with the transaction, and the loop moves on to the next
        // transaction, so the result can hold fewer entries than the input.
        log.error("exception raised while populating pilotPayoutDetailsDto for {}",
            pilotPayoutTransaction.toString(), e);
      }
    });
    // Entries keep the order of pilotPayoutTransactions, minus any transactions that failed.
    return pilotPayoutDtoList;
  }
}
