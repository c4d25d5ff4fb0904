/*
 * Loads pilots' cash debits from an external cashbook service for a payout period, keeps those
 * that fall within the pilot's payout type, and stores them as rows linked to the period and
 * sub-period. loadAndSaveCashbookTransaction drives this: it reads the period and derives a date
 * window from the sub-period's transaction type. It then fetches debits over REST in chunks,
 * filters them against each pilot's onboarding history, deactivates earlier active rows and saves
 * the new ones. The read methods return only active rows, either grouped by pilot or turned into
 * breakup lines and deduction components. Separately, payout adjustments are posted to cashbook,
 * and a later debit calculation can be scheduled through the command executor.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.eda.service.CommandExecutor;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.dto.PilotOnBoardingInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PayoutAdjustmentRequestDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PayoutAdjustmentResponseDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCashbookDebitBreakUpDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCashbookDebitDataDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutComponentDto;
import com.dortavik.prime.tracking.pilot.common.enums.erp.PayoutType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutCashbookDebit;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutCashbookDebitRepository;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutCashbookDebitService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutPeriodService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.PayoutCashbookDebitCalculationEvent;
import com.dortavik.prime.tracking.pilot.common.util.ListUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

@Service
public class PilotPayoutCashbookDebitServiceImpl implements PilotPayoutCashbookDebitService {

  private static final Logger log = LoggerFactory.getLogger(PilotPayoutCashbookDebitServiceImpl.class);

  /**
   * Base address of the cashbook service. Request paths are appended to it with no separator, so
   * the configured value must end with a slash.
   */
  @Value("${cashbook.base.url}")
  public String cashbookUrl;

  @Autowired
  ObjectMapper mapper;

  @Autowired
  RestTemplate restTemplate;

  @Autowired
  PilotPayoutCashbookDebitRepository pilotPayoutCashbookDebitRepository;

  @Autowired
  PilotPayoutPeriodService pilotPayoutPeriodService;

  @Autowired
  UserService userService;

  @Autowired
  private DriverErpService erpService;

  @Autowired
  private CommandExecutor commandExecutor;

  @Autowired
  private PrimeRestClient primeRestClient;

  /**
   * Replaces the stored debits for the given pilots in one sub-period of a period and returns the
   * newly saved rows. Any failure during the fetch propagates before anything is deactivated or
   * saved.
   */
  @Override
  public List<PilotPayoutCashbookDebit> loadAndSaveCashbookTransaction(Long pilotPayoutPeriodId, List<Long> pilotIds,
      PilotPayoutSubPeriodType subPeriodType, PayoutType payoutType) {
    PilotPayoutPeriod period = pilotPayoutPeriodService.getById(pilotPayoutPeriodId);
    // For the second monthly transaction, the window moves past the period end; for any other
    // transaction type, the period's own bounds are used.
    Pair<DateTime, DateTime> time = getDatesForCashbookDebitCalculation(period.getStartTimestamp(),
        period.getEndTimestamp(), subPeriodType.getTransactionType());

    List<PilotPayoutCashbookDebitDataDto> cashbookDebitDataDtos = getCashbookDebitsForPilotsAndPayoutType(
        time.getLeft(), time.getRight(), pilotIds, payoutType);

    List<PilotPayoutCashbookDebit> entries = pilotPayoutCashbookDebitRepository
        .findByPilotPayoutPeriodIdAndSubPeriodTypeAndPilotIdInAndIsActiveIsTrue(pilotPayoutPeriodId, subPeriodType,
            pilotIds);

    // Earlier active rows for these pilots and this sub-period are deactivated before the reload,
    // so a rerun replaces them rather than adding duplicates. The deactivation is saved after the
    // fetch succeeds, so a fetch that returns nothing leaves these pilots with no active rows.
    entries.forEach(x -> x.setIsActive(Boolean.FALSE));
    pilotPayoutCashbookDebitRepository.saveAll(entries);

    // The new rows are built only from debits that passed the payout-type filter, so a pilot whose
    // debits were all filtered out ends up with no active rows.
    return saveData(period.getId(), cashbookDebitDataDtos, subPeriodType);
  }


  /**
   * Fetches all debits in the window, then keeps a debit only if it has a creation time and falls
   * inside one of the pilot's onboarding spans for the requested payout type. A pilot missing from
   * the history map is treated as having an empty history.
   */
  @Override
  public List<PilotPayoutCashbookDebitDataDto> getCashbookDebitsForPilotsAndPayoutType(DateTime start,
      DateTime end, List<Long> pilotIds, PayoutType payoutType) {
    List<PilotPayoutCashbookDebitDataDto> cashbookDebitDataDtos = getCashBookDebitsForPilots(start, end, pilotIds);

    Map<Long, List<PilotOnBoardingInfoDto>> pilotIdToOnBoardingInfoDtosMap = erpService
        .getPilotOnBoardingTypeHistory(pilotIds, start, end, true);

    List<PilotPayoutCashbookDebitDataDto> result = new ArrayList<>();

    // Each debit is checked on its own. If the check throws, for example because a @NonNull
    // argument such as the pilot id is null, the error is logged and that debit is dropped without
    // stopping the rest.
    cashbookDebitDataDtos.forEach(c -> {
      try {
        if (c.getTransactionCreatedAt() != null
            && isTrasactionCreatedForPayoutTypeAndPilotBetween(
            pilotIdToOnBoardingInfoDtosMap.getOrDefault(c.getPilotId(), new ArrayList<>()),
            payoutType, c.getTransactionCreatedAt(), c.getPilotId(), start, end))
          result.add(c);

      } catch (Exception ex) {
        log.error("Cashbook filtering error: pilot id: {}, onboarding histoory:{}, cashbook debit entry{}",
            c.getPilotId(),
            (pilotIdToOnBoardingInfoDtosMap.containsKey(c.getPilotId())) ?
                pilotIdToOnBoardingInfoDtosMap.get(c.getPilotId()) : "", c, ex);
      }
    });
    return result;
  }

  /**
   * Decides whether one debit counts for the payout type. With no history, only MONTHLY qualifies.
   * Otherwise a span matches when it has the same payout type and the creation time lies within
   * it, both ends inclusive. The start and end times are used only in the log message.
   */
  private boolean isTrasactionCreatedForPayoutTypeAndPilotBetween(List<PilotOnBoardingInfoDto> onBoardingInfoDtos,
      @NonNull PayoutType payoutType, @NonNull DateTime transactionCreatedAt, @NonNull Long pilotId,
      @NonNull DateTime startTime, @NonNull DateTime endTime) {
    boolean result = false;
    PayoutType defaultPayoutType = PayoutType.MONTHLY;
    if (CollectionUtils.isEmpty(onBoardingInfoDtos)) {
      if (defaultPayoutType.equals(payoutType)) {
        log.info("Regular pilot:{} with no recorded on-boarding history", pilotId);
        result = true;
      } else {
        log.error("Non-regular pilot:{} with unpopulated doj", pilotId);
      }
    } else if (onBoardingInfoDtos.stream()
        .filter(x -> payoutType.equals(x.getPayoutType()))
        .anyMatch(x -> !transactionCreatedAt.isBefore(x.getStartTimestamp())
            && !transactionCreatedAt.isAfter(x.getEndTimestamp()))) {
      result = true;
    } else {
      log.info("No cash transaction for pilot:{} during his payout type: {} in given time period:{}-{}",
          pilotId, payoutType, startTime, endTime);
    }
    return result;
  }

  /**
   * Sends the adjustment requests to cashbook in one call and returns its response list. It
   * returns null without calling when the input is null or empty, and also returns null when the
   * response is empty.
   */
  @Override
  public List<PayoutAdjustmentResponseDto> createPayoutAdjustmentTxns(List<PayoutAdjustmentRequestDTO> payoutAdjustmentRequestDTOS) {
    if(!CollectionUtils.isEmpty(payoutAdjustmentRequestDTOS)) {
      try {
        log.info("Adjusting wallet for {}", payoutAdjustmentRequestDTOS);
        ParameterizedTypeReference<List<PayoutAdjustmentResponseDto>>
            typeRef = new ParameterizedTypeReference<List<PayoutAdjustmentResponseDto>>() {
        };
        String url = cashbookUrl + "transaction/payout_adjustment";
        log.info("fetching data from cashbook : {}", url);
        List<PayoutAdjustmentResponseDto> response =
            primeRestClient.post(url, null, payoutAdjustmentRequestDTOS, typeRef, false, true);
        if (CollectionUtils.isEmpty(response))
          return null;
        return response;

      } catch (Exception ex) {
        log.warn("Unable to make payout adjustment on cashBook side");
        throw new PrimeException("Unable to send data to Cashbook", ex);
      }
    }
    return null;
  }


  /**
   * Returns the raw cashbook debits for the pilots in the window, gathered across all chunks. A
   * null or empty pilot list yields an empty list with no remote call.
   */
  @Override
  public List<PilotPayoutCashbookDebitDataDto> getCashBookDebitsForPilots(DateTime startTime,
      DateTime endTime, List<Long> pilotIds) {
    List<PilotPayoutCashbookDebitDataDto> result = new ArrayList<>();

    if (!CollectionUtils.isEmpty(pilotIds)) {
      // Pilot ids are sent in chunks of at most 1000. A chunk whose call fails is logged and
      // rethrown as a PrimeException.
      List<List<Long>> pilotIdBatches = ListUtils.getChunkList(pilotIds, 1000);

      pilotIdBatches.forEach(pilotIdBatch -> {
        try {
          log.info("Fetching cashbook debits for {}", pilotIds);
          // Both dates go to cashbook as epoch milliseconds in the query string, and the chunk of
          // pilot ids goes as the request body.
          String url = cashbookUrl + "transaction/_debits?startDate=" + startTime.getMillis()
              + "&endDate=" + endTime.getMillis();
          log.info("fetching data from cashbook : {}", url);

          // The body is read as a raw list of maps and each map is converted field by field with
          // the ObjectMapper. A null body adds nothing for that chunk.
          List<LinkedHashMap> response =
              restTemplate.postForEntity(url, pilotIdBatch, List.class).getBody();

          if (response != null) {
            List<PilotPayoutCashbookDebitDataDto> pilotPayoutCashbookDebitData = new ArrayList<>();
            for (LinkedHashMap x : response) {
              PilotPayoutCashbookDebitDataDto dto = mapper.convertValue(x, PilotPayoutCashbookDebitDataDto.class);
              pilotPayoutCashbookDebitData.add(dto);
            }
            log.info("Return list size {}", pilotPayoutCashbookDebitData.size());
            result.addAll(pilotPayoutCashbookDebitData);
          }
        } catch (Exception e) {
          log.error("Exception in fetching cashbook debits between {}- {}", startTime, endTime, e);
          // Throwing inside forEach stops the remaining chunks, and the debits gathered from
          // earlier chunks are discarded with the exception.
          throw new PrimeException("Unable to fetch cashbook debits", e);
        }
      });
    }

    return result;
  }

  /**
   * Builds one new row per debit, copying the cashbook fields and stamping the period id and
   * sub-period. It then saves them in one batch and returns them. For a null or empty input, it
   * saves and returns an empty list.
   */
  @Override
  public List<PilotPayoutCashbookDebit> saveData(Long pilotPayoutPeriodId,
      List<PilotPayoutCashbookDebitDataDto> debitDataDtos, PilotPayoutSubPeriodType subPeriodType) {
    List<PilotPayoutCashbookDebit> cashbookDebits = new ArrayList<>();
    if (!CollectionUtils.isEmpty(debitDataDtos)) {
      debitDataDtos.forEach(x -> {
        PilotPayoutCashbookDebit cashbookDebit = new PilotPayoutCashbookDebit();
        cashbookDebit.setPilotId(x.getPilotId());
        cashbookDebit.setDebitAmount(x.getDebitAmount());
        cashbookDebit.setPilotPayoutPeriodId(pilotPayoutPeriodId);
        cashbookDebit.setSectionName(x.getSectionName());
        cashbookDebit.setTransactionCreatedAt(x.getTransactionCreatedAt());
        cashbookDebit.setTransactionDoneByUserId(x.getTransactionDoneByUserId());
        cashbookDebit.setTransactionId(x.getCashTransactionId());
        cashbookDebit.setTransactionType(x.getTransactionType());
        cashbookDebit.setTripCode(x.getTripCode());
        cashbookDebit.setVehicleNumber(x.getVehicleNumber());
        cashbookDebit.setRemarks(x.getDebitRemarks());
        cashbookDebit.setSubPeriodType(subPeriodType);
        cashbookDebits.add(cashbookDebit);
      });
    }
    pilotPayoutCashbookDebitRepository.saveAll(cashbookDebits);
    return cashbookDebits;
  }

  /**
   * Groups the active rows of one period and sub-period by pilot id. Pilots with no active rows
   * are absent from the map rather than mapped to an empty list.
   */
  @Override
  public Map<Long, List<PilotPayoutCashbookDebit>> getPayoutDebitMap(Long pilotPayoutPeriodId,
      PilotPayoutSubPeriodType subPeriodType) {
    List<PilotPayoutCashbookDebit> debits = pilotPayoutCashbookDebitRepository
        .findByPilotPayoutPeriodIdAndSubPeriodTypeAndIsActiveIsTrue(pilotPayoutPeriodId, subPeriodType);

    return debits.stream().collect(Collectors.groupingBy(x -> x.getPilotId()));
  }

  /**
   * Resolves the sub-period from the payout type and transaction type, loads that pilot's active
   * rows, and looks up their creators in a single batch. The creator lookup ignores the user's
   * active flag, so lines created by deactivated users still show who created them.
   */
  @Override
  public List<PilotPayoutCashbookDebitBreakUpDto> getCashbookBreakup(Long pilotId, Long periodId,
      PilotPayoutType payoutType, PilotPayoutTransactionType transactionType) {
    PilotPayoutSubPeriodType subPeriodType = PilotPayoutSubPeriodType.getSubPeriodFromPayoutTypeAndTransactionType(payoutType,
        transactionType);
    List<PilotPayoutCashbookDebit> cashbookDebits = getByPilotIdAndPeriodIdAndSubPeriodType(pilotId, periodId,
        subPeriodType);

    Map<Long, User> userMap = userService
        .getUserMapIgnoreIsActive(cashbookDebits.stream().map(x -> x.getCreatedBy()).collect(Collectors.toList()));

    return cashbookDebits.stream()
        .map(x -> convertToBreakupFormat(x, (x.getCreatedBy() != null) ? userMap.get(x.getCreatedBy()) : null))
        .collect(Collectors.toList());
  }

  private PilotPayoutCashbookDebitBreakUpDto convertToBreakupFormat(PilotPayoutCashbookDebit cashbookDebit,
      User user) {
    PilotPayoutCashbookDebitBreakUpDto result = PilotPayoutCashbookDebitBreakUpDto.builder()
        .tripCode(cashbookDebit.getTripCode())
        .transactionId(cashbookDebit.getTransactionId())
        .vehicleNumber(cashbookDebit.getVehicleNumber())
        .amount(cashbookDebit.getDebitAmount())
        .createdBy((user != null) ? user.getFirstName() + "|" + user.getEmpCode() : null)
        .transactionCreatedTimestamp(cashbookDebit.getTransactionCreatedAt())
        .deductionType(cashbookDebit.getTransactionType())
        .section(cashbookDebit.getSectionName())
        .build();
    return result;
  }

  /**
   * Turns one stored debit into a CASHBOOK deduction component. Its description is the creation
   * time in IST, the remarks and the amount, joined by hyphens. When no transaction type is given,
   * the deduction is charged to MONTHLY_TRANSACTION_1.
   */
  @Override
  public PilotPayoutComponentDto convertToPayoutComponentDto(PilotPayoutCashbookDebit debit,
      String pilotCode, PilotPayoutTransactionType transactionType) {
    PilotPayoutComponentDto dto = PilotPayoutComponentDto.builder().amount(debit.getDebitAmount())
        .componentCategory(ComponentCategory.DEDUCTION).componentName(ComponentName.CASHBOOK)
        .description(debit.getTransactionCreatedAt().withZone(ChronosConstants.IST).toString() + "-" + debit.getRemarks()
            + "-" + debit.getDebitAmount().toString())
        .deductFromTransaction((transactionType == null) ? PilotPayoutTransactionType.MONTHLY_TRANSACTION_1 : transactionType)
        .build();
    return dto;
  }

  /**
   * Only MONTHLY_TRANSACTION_2 changes the bounds. Example: if end is the last second of month M
   * in IST, start becomes the first instant of month M+1. The new end is then built as start plus
   * one month, moved to day 11, minus one second, which gives the last second of day 10 of month
   * M+2.
   */
  @Override
  public Pair<DateTime, DateTime> getDatesForCashbookDebitCalculation(DateTime start,
      DateTime end, PilotPayoutTransactionType transactionType) {
    if (transactionType == PilotPayoutTransactionType.MONTHLY_TRANSACTION_2) {
      start = end.plusSeconds(1).toDateTime(ChronosConstants.IST);
      end = start.plusMonths(1).withDayOfMonth(11).minusSeconds(1).toDateTime(ChronosConstants.IST);
    }
    return Pair.of(start, end);
  }

  @Override
  public List<PilotPayoutCashbookDebit> getByPilotIdAndPeriodIdAndSubPeriodType(Long pilotId, Long periodId,
      PilotPayoutSubPeriodType subPeriodType) {
    return pilotPayoutCashbookDebitRepository
        .findByPilotIdAndPilotPayoutPeriodIdAndSubPeriodTypeAndIsActiveTrue(pilotId, periodId,
            subPeriodType);
  }

  /**
   * Builds an event carrying the pilot duty id and hands it to the command executor to run at the
   * given time.
   */
  @Override
  public void createPayoutCashbookDebitCalculationEvent(Long pilotDutyId, DateTime executionTimestamp) {
    PayoutCashbookDebitCalculationEvent payoutCashbookDebitCalculationEvent =
        new PayoutCashbookDebitCalculationEvent(pilotDutyId);
    payoutCashbookDebitCalculationEvent.setScheduledTimestamp(executionTimestamp);
    try {
      // A scheduling failure is logged and rethrown as a PrimeException.
      commandExecutor.command(payoutCashbookDebitCalculationEvent, true);
    } catch (SchedulerException ex) {
      log.error("Failed to schedule {} event {}", payoutCashbookDebitCalculationEvent.getClass(), ex);
      throw new PrimeException("Unable to schedule cashbook debit calculation event", ex);
    }
    log.info("Scheduled event: {}", payoutCashbookDebitCalculationEvent);
  }
}
