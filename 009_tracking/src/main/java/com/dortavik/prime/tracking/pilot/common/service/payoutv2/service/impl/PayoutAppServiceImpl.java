/*
 * Builds the payout views a pilot app shows. The summary list groups repository rows by month,
 * newest month first. For each month it records which payout types occur (monthly, hourly, relay),
 * with translated labels, and then trims months that start before a fixed cutoff. Payout detail
 * requests go to a presentation service picked by transaction type, and security requests go to
 * the security transaction service. Primary pilot payout records are mapped to response DTOs that
 * carry a date-range title.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot.PrimaryPilotPayoutResponseDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppPayoutType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PrimaryPilotPayout;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.PayoutCustomRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PrimaryPilotPayoutRepository;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.CustomTransactionMonthlySummaryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppInputDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppPayoutDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppPayoutSummaryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppPayoutTypeDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppSecurityDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutAppService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutPresentationService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PilotSecurityTransactionService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PayoutAppServiceImpl implements PayoutAppService {

  private static final Logger log = LoggerFactory.getLogger(PayoutAppServiceImpl.class);

  @Autowired
  private PayoutCustomRepository payoutCustomRepository;

  /**
   * Resolves the presentation service for each transaction type in
   * getPayoutForPilotAndTransactionType.
   */
  @Autowired
  private PayoutPresentationServiceFactory payoutPresentationServiceFactory;

  @Autowired
  private TranslationService translationService;

  @Autowired
  private PilotSecurityTransactionService securityTransactionService;

  @Autowired
  private PrimaryPilotPayoutRepository primaryPilotPayoutRepository;

  @Override
  public List<PilotAppPayoutSummaryDto> getPayoutSummaryListForPilot(Long pilotId,
      String language) {
    List<PilotAppPayoutSummaryDto> summaryList = new ArrayList<>();
    // Each row carries a month start in seconds, a transaction type name, a status name and a
    // payout id. A month can have several rows, one per transaction type.
    List<CustomTransactionMonthlySummaryDto> customTransactionMonthlySummaryDtoList =
        payoutCustomRepository.getTransactionSummaryListForPilotId(pilotId);
    // Keys are month starts converted from seconds to milliseconds, for example 1600000000 becomes
    // 1600000000000, so they can be passed straight to Joda DateTime.
    Map<Long, List<CustomTransactionMonthlySummaryDto>>
        startOfMonthToTransactionSummaryListMap =
        customTransactionMonthlySummaryDtoList.stream().collect(Collectors
            .groupingBy(t -> t.getStartOfMonthInSeconds().longValue() * 1000L));
    // Reverse order puts the newest month first in the returned list.
    List<Long> sortedStartOfMonthList = startOfMonthToTransactionSummaryListMap.keySet().stream()
        .sorted(Comparator.reverseOrder()).collect(Collectors.toList());
    for (Long startOfMonthTimestamp : sortedStartOfMonthList) {
      PilotAppPayoutSummaryDto summaryDto = getPayoutSummaryForMonth(startOfMonthTimestamp,
          startOfMonthToTransactionSummaryListMap,
          language);
      if (summaryDto != null) {
        summaryList.add(summaryDto);
      }
    }
    // The cutoff filter runs after every month is built, so it sees final start times and payout
    // type lists.
    return filterOutMonthsForTempPilots(summaryList);
  }

  /**
   * Mutates the DTOs in place and returns the same list; months starting at or after the cutoff
   * are left untouched.
   */
  private List<PilotAppPayoutSummaryDto> filterOutMonthsForTempPilots(
      List<PilotAppPayoutSummaryDto> summaryDtoList) {
    DateTime october21st =
        new DateTime(1571596200000L)
            .withZone(ChronosConstants.IST);
    // For a month that starts before the cutoff, relay entries are always dropped and MONTHLY
    // entries are always kept. HOURLY entries are kept only if the month ends after the cutoff.
    // For such a straddling month, the start is also moved up to the cutoff, while a month wholly
    // before it keeps its start.
    summaryDtoList.forEach(s -> {
      if (october21st.isAfter(s.getStartTime())) {
        s.setPayoutTypeList(s.getPayoutTypeList().stream()
            .filter(pt -> pt.getPayoutType().equals(PilotAppPayoutType.MONTHLY) ||
                (pt.getPayoutType().equals(PilotAppPayoutType.HOURLY)
                    && october21st.isBefore(s.getEndDate())))
            .collect(Collectors
                .toList()));
        if (october21st.isBefore(s.getEndDate())) {
          s.setStartTime(october21st.getMillis());
        }
      }
    });
    return summaryDtoList;
  }

  /**
   * Returns null only when the key is absent; the caller passes keys taken from the same map, so
   * in that path a summary is always built.
   */
  @Nullable
  private PilotAppPayoutSummaryDto getPayoutSummaryForMonth(Long transactionStartTimestamp,
      Map<Long, List<CustomTransactionMonthlySummaryDto>> startOfMonthToTransactionSumaryList,
      String language) {
    PilotAppPayoutSummaryDto payoutSummaryDto = null;
    if (startOfMonthToTransactionSumaryList.containsKey(transactionStartTimestamp)) {
      // Both bounds are computed in ChronosConstants.IST. The start is day 1 at 00:00:00.000, and
      // the end is the first instant of the next month minus 1 ms, i.e. the last millisecond of
      // the month.
      Long startTime =
          new DateTime(transactionStartTimestamp).withZone(ChronosConstants.IST).withDayOfMonth(1)
              .withTimeAtStartOfDay().getMillis();
      Long endTime = new DateTime(transactionStartTimestamp).withZone(ChronosConstants.IST)
          .plusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay().minusMillis(1).getMillis();
      Long monthlyPayoutId = null;
      boolean processedTransactionPresent = false;
      List<PilotAppPayoutTypeDto> pilotAppPayoutTypeDtoList = new ArrayList<>();
      List<CustomTransactionMonthlySummaryDto> transactionSummaryList =
          startOfMonthToTransactionSumaryList.get(transactionStartTimestamp);
      // Only the presence of an hourly row matters; none of its fields are read later.
      CustomTransactionMonthlySummaryDto hourlyPayoutSummary = transactionSummaryList.stream()
          .filter(d -> PilotPayoutTransactionType.valueOf(d.getTransactionType())
              .equals(PilotPayoutTransactionType.HOURLY)).findAny().orElse(null);
      CustomTransactionMonthlySummaryDto relayPayoutSummary = transactionSummaryList.stream()
          .filter(d -> PilotPayoutTransactionType.valueOf(d.getTransactionType())
              .equals(PilotPayoutTransactionType.RELAY)).findAny().orElse(null);
      // Both monthly transaction kinds feed one MONTHLY payout type entry.
      List<CustomTransactionMonthlySummaryDto> monthlySummaryList = transactionSummaryList.stream()
          .filter(d -> Arrays
              .asList(PilotPayoutTransactionType.MONTHLY_TRANSACTION_1,
                  PilotPayoutTransactionType.MONTHLY_TRANSACTION_2)
              .contains(PilotPayoutTransactionType.valueOf(d.getTransactionType())))
          .collect(Collectors.toList());

      // Fetch translation for respective tokens of each type
      List<String> fromTextList = Arrays
          .asList(PilotAppPayoutConstant.HOURLY_PAYOUT_TYPE_TEXT.stringValue(),
              PilotAppPayoutConstant.MONTHLY_PAYOUT_TYPE_TEXT.stringValue(),
              PilotAppPayoutConstant.RELAY_PAYOUT_TYPE_TEXT.stringValue());
      // The cast requires getTranslationMap to return a HashMap at runtime, otherwise a
      // ClassCastException is thrown.
      HashMap<String, String> translationMap = (HashMap<String, String>) this.translationService
          .getTranslationMap(fromTextList,
              language);

      // Entries are added in a fixed order (monthly, then hourly, then relay), which is the order
      // the app receives.
      if (!CollectionUtils.isEmpty(monthlySummaryList)) {
        PilotAppPayoutTypeDto monthlyPayoutTypeDto = getPayoutTypeDtoFromMonthlyTransactionSummary(
            monthlySummaryList, translationMap);
        pilotAppPayoutTypeDtoList.add(monthlyPayoutTypeDto);
        // When monthly rows carry different payout ids, any one of them is used; with no monthly
        // rows the id stays null.
        monthlyPayoutId = monthlySummaryList.stream()
            .map(t -> t.getPayoutId().longValue()).findAny().orElse(null);
        // Without monthly rows this flag stays false even if hourly or relay rows exist.
        processedTransactionPresent = monthlyPayoutTypeDto.getProcessedTransactionPresent();
      }
      if (hourlyPayoutSummary != null) {
        pilotAppPayoutTypeDtoList
            .add(getPayoutTypeDtoFromHourlyTransactionSummary(translationMap));
      }
      if (relayPayoutSummary != null) {
        pilotAppPayoutTypeDtoList
            .add(getPayoutTypeDtoFromRelayTransactionSummary(translationMap));
      }
      payoutSummaryDto = PilotAppPayoutSummaryDto.builder()
          .startTime(startTime)
          .endDate(endTime)
          .pilotPayoutId(monthlyPayoutId)
          .processedTransactionPresent(processedTransactionPresent)
          .payoutTypeList(pilotAppPayoutTypeDtoList)
          .build();
    }
    return payoutSummaryDto;
  }


  /**
   * The hourly and relay entries carry only a type and a translated label, with no processed flag.
   */
  private PilotAppPayoutTypeDto getPayoutTypeDtoFromHourlyTransactionSummary(
      Map<String, String> translationMap) {
    return PilotAppPayoutTypeDto.builder()
        .payoutType(PilotAppPayoutType.HOURLY)
        .payoutTypeText(this.translationService.getTranslatedString(
            PilotAppPayoutConstant.HOURLY_PAYOUT_TYPE_TEXT
                .stringValue(), translationMap))
        .build();
  }

  private PilotAppPayoutTypeDto getPayoutTypeDtoFromRelayTransactionSummary(
      Map<String, String> translationMap) {
    return PilotAppPayoutTypeDto.builder()
        .payoutType(PilotAppPayoutType.RELAY)
        .payoutTypeText(this.translationService.getTranslatedString(
            PilotAppPayoutConstant.RELAY_PAYOUT_TYPE_TEXT
                .stringValue(), translationMap))
        .build();
  }

  private PilotAppPayoutTypeDto getPayoutTypeDtoFromMonthlyTransactionSummary(
      List<CustomTransactionMonthlySummaryDto> monthlySummaryList,
      Map<String, String> translationMap) {
    return PilotAppPayoutTypeDto.builder()
        .payoutType(PilotAppPayoutType.MONTHLY)
        .payoutTypeText(this.translationService.getTranslatedString(
            PilotAppPayoutConstant.MONTHLY_PAYOUT_TYPE_TEXT.stringValue(), translationMap))
        .processedTransactionPresent(monthlySummaryList.stream()
            .anyMatch(t -> PilotPayoutStatus.valueOf(t.getStatus())
                .equals(PilotPayoutStatus.PROCESSED)))
        .build();
  }

  @Override
  public PilotAppPayoutDto getPayoutForPilotAndTransactionType(PilotAppPayoutType payoutType,
      PilotAppInputDto inputDto, String language) {
    // Each app payout type maps to a transaction type, and that transaction type selects which
    // presentation service builds the detail.
    PilotPayoutTransactionType transactionType = payoutType.getTransactionType();
    PayoutPresentationService payoutPresentationService =
        this.payoutPresentationServiceFactory
            .getPayoutPresentationServiceByTxnType(transactionType);
    return payoutPresentationService.getPayoutForPilot(inputDto, language);
  }

  @Override
  public PilotAppSecurityDto getSecurityTransactionForPilot(PilotAppInputDto inputDto,
      String language) {
    return this.securityTransactionService.getSecurityTransactionForPilotApp(inputDto, language);
  }

  @Override
  public PilotAppSecurityDto getSecurityTransactionForDutyId(Long pilotId, Long dutyId,
      String language) {
    return this.securityTransactionService.getSecurityTransactionForDutyId(pilotId, dutyId,
        language);
  }

  @Override
  public List<PrimaryPilotPayoutResponseDto> getPrimaryPilotPayout(String pilotId,
      String language) {
    // Each record returned by the repository is mapped in order; pilotId and language are passed
    // through unchanged.
    return convertToResponseDto(primaryPilotPayoutRepository.
        findLastTenPrimaryPilotPayoutWithLanguage(pilotId, language));
  }

  private List<PrimaryPilotPayoutResponseDto> convertToResponseDto(
      List<PrimaryPilotPayout> last10PrimaryPilotPaytouts) {
    List<PrimaryPilotPayoutResponseDto> primaryPilotPayoutResponseDtoList = new ArrayList<>();
    // An empty repository result yields an empty list.
    for (PrimaryPilotPayout primaryPilotPayout : last10PrimaryPilotPaytouts) {
      PrimaryPilotPayoutResponseDto primaryPilotPayoutResponseDto = PrimaryPilotPayoutResponseDto
          .builder()
          .pilotCode(primaryPilotPayout.getPilotCode())
          .s3url(primaryPilotPayout.getS3url())
          .urlTitle(getPayoutTitle(primaryPilotPayout.getStartDate()
              , primaryPilotPayout.getEndDate())).build();
      primaryPilotPayoutResponseDtoList.add(primaryPilotPayoutResponseDto);
    }
    return primaryPilotPayoutResponseDtoList;
  }

  /**
   * Produces "dd MMM - dd MMM yyyy": the year is printed only for the end date. SimpleDateFormat
   * here uses the JVM default time zone and locale, not IST. A null startDate or endDate fails
   * when it is unboxed for new Date.
   */
  private String getPayoutTitle(Long startDate, Long endDate) {
    Date startPayoutDate = new Date(startDate);
    Date endPayoutDate = new Date(endDate);
    SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd MMM");
    SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd MMM yyyy");
    String sd = dateFormat1.format(startPayoutDate);
    String ed = dateFormat2.format(endPayoutDate);
    return sd + " - " + ed;
  }

}
