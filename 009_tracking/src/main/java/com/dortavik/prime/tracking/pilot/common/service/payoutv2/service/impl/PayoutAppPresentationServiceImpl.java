/*
 * Builds the pilot app's payout screens from duties and their payout transactions. Both
 * getPayoutForPilot and getTransactionByDutyId start from duties.
 * getDutyIdPilotPayoutTransactionMap then joins each duty to its transaction through the reference
 * rows that the custom repository returns, and getDutyInfoDetailMap turns that join into earning
 * and processed amounts. The summary view counts and totals the matching duties, while the
 * single-duty view adds the transaction's components from the component service.
 * isNewPaymentEnabled is a separate check of the pilot's current hub against a configured list of
 * nodes.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDataType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.PayoutCustomRepository;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.DutyTransactionComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppDutyInfoDetailDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppDutyInfoDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppDutyTransactionDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppTransactionDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotPayoutDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutAppPresentationService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Pilot app payout views per duty for temp pilots, whose duties are paid in transactions holding
 * the duty's PILOT_DUTY reference. Labels are the configured PilotAppPayoutConstant texts.
 */
@Service
public class PayoutAppPresentationServiceImpl implements PayoutAppPresentationService {

  /**
   * Its rows pair a payout transaction with its reference, and getDutyIdPilotPayoutTransactionMap
   * reads them in that layout.
   */
  @Autowired
  private PayoutCustomRepository customRepository;

  @Autowired
  private DutyService dutyService;

  @Autowired
  private UserService userService;

  @Autowired
  private HubService hubService;

  @Autowired
  private PayoutComponentService componentService;

  /**
   * Duties completed in the window whose transaction is of the given type.
   */
  @Override
  public PilotPayoutDto getPayoutForPilot(Long pilotId, DateTime startTime, DateTime endTime,
      String transactionType) {
    // Loads the duties this single pilot completed in the window; the transaction type is applied
    // in the next step.
    List<PilotDuty> duties = dutyService.getDutiesCompletedBetweenForPilotIds(startTime, endTime,
        Collections.singletonList(pilotId));
    Map<Long, PilotPayoutTransaction> transactions = getDutyIdPilotPayoutTransactionMap(duties);
    // Drops duties that have no transaction, and duties whose transaction type's enum name is not
    // exactly transactionType. The comparison is case-sensitive, so "hourly" matches nothing while
    // "HOURLY" matches the HOURLY type.
    duties = duties.stream().filter(d -> transactions.containsKey(d.getId()) && transactions
        .get(d.getId()).getPilotPayoutTransactionType().name().equals(transactionType))
        .collect(Collectors.toList());
    // getDutyInfoDetailMap fetches the transactions again and adds an entry for every duty in the
    // list, so amounts.get(d) below always finds a pair.
    Map<PilotDuty, Pair<Double, Double>> amounts = getDutyInfoDetailMap(duties);
    // Rounds each amount to the nearest whole unit, so an earning of 1249.5 shows as 1250. The
    // duty's report and completion timestamps must be set, because getMillis() is called on both.
    // onHold is true only for HOLD and AUTO_HOLD.
    List<PilotAppDutyInfoDto> dutyInfos = duties.stream().map(d -> PilotAppDutyInfoDto.builder()
        .earningAmount(block(PilotAppPayoutConstant.EARNING, Math.round(amounts.get(d).getKey()),
            PilotAppDataType.AMOUNT))
        .processedAmount(Math.round(amounts.get(d).getValue()))
        .dutyId(block(PilotAppPayoutConstant.DUTY_ID, d.getId(), PilotAppDataType.NUMBER))
        .dutyStartDate(d.getActualReportTimestamp().getMillis())
        .dutyEndDate(d.getActualCompletionTimestamp().getMillis())
        .hrsDriven(hours(d))
        .onHold(Arrays.asList(PilotPayoutStatus.HOLD, PilotPayoutStatus.AUTO_HOLD)
            .contains(transactions.get(d.getId()).getStatus()))
        .build()).collect(Collectors.toList());

    PilotPayoutDto result = new PilotPayoutDto();
    // Sums the unrounded earnings and rounds the result once. For two duties earning 10.4 each,
    // the total shows 21, while the rows rounded one by one add up to 20.
    result.setTotalAmount(block(PilotAppPayoutConstant.PAYOUT, Math.round(amounts.values().stream()
        .mapToDouble(Pair::getKey).sum()), PilotAppDataType.AMOUNT));
    result.setDutyCount(block(PilotAppPayoutConstant.DUTIES, duties.size(), PilotAppDataType.NUMBER));
    // A duty counts as on time when it reported at or before its expected time. A duty with no
    // expected time is never counted.
    result.setOnTimeReportedDutyCount(block(PilotAppPayoutConstant.ON_TIME_REPORTING,
        duties.stream().filter(d -> null != d.getExpectedReportTimestamp()
            && !d.getActualReportTimestamp().isAfter(d.getExpectedReportTimestamp())).count(),
        PilotAppDataType.NUMBER));
    // Counts only an isConfirmed of TRUE, so null and false both count as not accepted.
    result.setDutyAcceptCount(block(PilotAppPayoutConstant.DUTY_ACCEPT,
        duties.stream().filter(d -> Boolean.TRUE.equals(d.getIsConfirmed())).count(),
        PilotAppDataType.NUMBER));
    // Sets the empty-list message only when no duty is left after filtering, and leaves it null
    // otherwise.
    result.setDutyInfoDetailDto(PilotAppDutyInfoDetailDto.builder()
        .displayName(PilotAppPayoutConstant.DUTIES_LIST.stringValue())
        .dutyInfoDtos(dutyInfos)
        .emptyListErrorMessage(dutyInfos.isEmpty()
            ? PilotAppPayoutConstant.NO_PAYOUT_GENERATED.stringValue() : null)
        .build());
    return result;
  }

  /**
   * String.valueOf turns a number into its digits and a null value into the text "null".
   */
  private static PilotAppBlockDto block(PilotAppPayoutConstant label, Object value,
      PilotAppDataType type) {
    return new PilotAppBlockDto(label.stringValue(), String.valueOf(value), type);
  }

  /**
   * Returns the whole hours between report and completion, rounded to the nearest hour, where
   * 3600000 is the number of millis in an hour. For example, 5h29m gives 5 and 5h30m gives 6.
   */
  private static Long hours(PilotDuty duty) {
    return Math.round((duty.getActualCompletionTimestamp().getMillis()
        - duty.getActualReportTimestamp().getMillis()) / 3600000D);
  }

  /**
   * The pair is (earning, processed amount): the duty's transaction total, and the same total
   * once the transaction is PROCESSED. A duty without a transaction has (0, 0).
   */
  @Override
  public Map<PilotDuty, Pair<Double, Double>> getDutyInfoDetailMap(List<PilotDuty> pilotDutyList) {
    Map<Long, PilotPayoutTransaction> transactions =
        getDutyIdPilotPayoutTransactionMap(pilotDutyList);
    // LinkedHashMap keeps the duties in the order the caller passed them.
    Map<PilotDuty, Pair<Double, Double>> result = new LinkedHashMap<>();
    pilotDutyList.forEach(d -> {
      PilotPayoutTransaction txn = transactions.get(d.getId());
      // An existing transaction with a null total also counts as an earning of 0.
      Double earning = null == txn || null == txn.getTotalAmount() ? 0D : txn.getTotalAmount();
      // The processed amount copies the earning only for PROCESSED, so an earning of 500 on HOLD
      // gives the pair (500, 0).
      result.put(d, Pair.of(earning, null != txn
          && PilotPayoutStatus.PROCESSED.equals(txn.getStatus()) ? earning : 0D));
    });
    return result;
  }

  @Override
  public Map<Long, PilotPayoutTransaction> getDutyIdPilotPayoutTransactionMap(
      List<PilotDuty> pilotDutyList) {
    // Each row is [transaction, reference], and the map key is the id the reference points to,
    // which is the duty id here. If two rows carry the same duty, HashMap.put keeps the later row.
    Map<Long, PilotPayoutTransaction> result = new HashMap<>();
    customRepository.fetchPilotPayoutTransactions(pilotDutyList.stream().map(PilotDuty::getId)
        .collect(Collectors.toList()))
        .forEach(row -> result.put(((PayoutReference) row[1]).getReferenceId(),
            (PilotPayoutTransaction) row[0]));
    return result;
  }

  /**
   * Only the pilot's own duty is shown; until its transaction exists the answer carries only the
   * "being generated" message.
   */
  @Override
  public PilotAppTransactionDto getTransactionByDutyId(Long dutyId, String pilotCode) {
    // An unknown pilot code, or a duty that belongs to another pilot, leaves the list empty. The
    // method then ends with the "yet to be processed" message rather than an error.
    User pilot = userService.findByEmpCode(pilotCode);
    List<PilotDuty> duties = dutyService.getPilotDutiesById(Collections.singletonList(dutyId))
        .stream().filter(d -> null != pilot && pilot.getId().equals(d.getPilotId()))
        .collect(Collectors.toList());
    PilotPayoutTransaction txn = getDutyIdPilotPayoutTransactionMap(duties).get(dutyId);
    if (null == txn) {
      return PilotAppTransactionDto.builder()
          .errorMessage(PilotAppPayoutConstant.PAYOUT_YET_TO_BE_PROCESSED.stringValue()).build();
    }
    // Transactions are looked up only for the duties in this list, so once one is found the list
    // holds the requested duty.
    PilotDuty duty = duties.get(0);
    // Each component gets its enum name, its calculation amount rounded and cast to int (99.5
    // becomes 100), and its category's isAddComponent flag.
    List<PilotAppComponentDto> components = componentService
        .getComponentsByTransactionIds(Collections.singletonList(txn.getId())).stream()
        .map(c -> PilotAppComponentDto.builder()
            .name(c.getComponentName().name())
            .amount((int) Math.round(c.getAmountForCalc()))
            .addComponent(c.getComponentCategory().isAddComponent())
            .build())
        .collect(Collectors.toList());
    // Rounds the earning the same way as the duty list does and shows a null total as 0. Hours use
    // the same rounding as the summary view but are tagged DAYS_HOURS.
    return PilotAppTransactionDto.builder()
        .earnings(block(PilotAppPayoutConstant.EARNING,
            Math.round(null == txn.getTotalAmount() ? 0D : txn.getTotalAmount()),
            PilotAppDataType.AMOUNT))
        .dutyHrs(block(PilotAppPayoutConstant.HOURS, hours(duty), PilotAppDataType.DAYS_HOURS))
        .dutyTransactionComponentDto(Collections.singletonList(DutyTransactionComponentDto.builder()
            .dutyTransactionDto(PilotAppDutyTransactionDto.builder()
                .displayName(PilotAppPayoutConstant.DUTY_TRANSACTIONS.stringValue())
                .dutyStartTimestamp(duty.getActualReportTimestamp().getMillis())
                .dutyCompletionTimestamp(duty.getActualCompletionTimestamp().getMillis())
                .build())
            .componentDtos(components)
            .build()))
        .build();
  }

  /**
   * New payments are switched on per node: the pilot's current hub must be listed in
   * NEW_PAYMENTS_ENABLED_NODES.
   */
  @Override
  public Boolean isNewPaymentEnabled(String pilotCode) {
    // A missing pilot, or a current location that matches no hub, makes the answer false.
    User pilot = userService.findByEmpCode(pilotCode);
    Hub hub = null == pilot ? null : hubService.findByHubCodeIgnoreIsActive(pilot.getCurrentLocation());
    // Reads the property as a raw List and compares it against the hub id with contains(), which
    // uses Long.equals. The list therefore has to hold Long values for a hub to match.
    List<Long> enabledNodes = (List) AllocationEnums.NEW_PAYMENTS_ENABLED_NODES.value();
    return null != hub && enabledNodes.contains(hub.getId());
  }
}
