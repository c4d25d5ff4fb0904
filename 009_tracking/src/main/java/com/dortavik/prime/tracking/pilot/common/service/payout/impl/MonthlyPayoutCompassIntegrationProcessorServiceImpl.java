/*
 * Spring bean named PILOT_MONTHLY_PAYOUT_EXPENSE that turns monthly payout report rows into
 * Compass requests. getCompassData runs two MONTHLY_PAYOUT filters over the same window, one for
 * MONTHLY_TRANSACTION_1 and one for MONTHLY_TRANSACTION_2. It concatenates their report rows and
 * maps each PilotPayoutReportDto to a CompassRequest keyed by the pilot payout transaction id,
 * with a payload copied from the DTO and marked REGULAR and active. getCompassDataOnPayoutDelete
 * reissues earlier requests under the same codes with the payload flagged inactive.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.pilot.common.dto.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutReportDto;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassEntityType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mongo.CompassRequest;
import com.dortavik.prime.tracking.pilot.common.pojo.payout.MonthlyCompassIntegrationIntermediatePOJO;
import com.dortavik.prime.tracking.pilot.common.service.payout.CompassIntegrationProcessorService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutReportService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.MonthlyTransactionFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component(value = "PILOT_MONTHLY_PAYOUT_EXPENSE")
@Slf4j
public class MonthlyPayoutCompassIntegrationProcessorServiceImpl
    implements CompassIntegrationProcessorService {

  @Autowired private PilotPayoutReportService pilotPayoutReportService;

  @Override
  public List<CompassRequest> getCompassData(DateTime startDateTime, DateTime endDateTime) {
    // Both bounds are required; a missing one yields an empty list and no report is fetched.
    if (null == startDateTime || null == endDateTime) {
      log.error(
          "MonthlyPayoutCompassIntegrationProcessorService null params {} {}",
          startDateTime,
          endDateTime);
      return Collections.emptyList();
    }

    List<MonthlyTransactionFilter> filters =
        getMonthlyTransactionFilters(startDateTime, endDateTime);

    List<PilotPayoutReportDto> pilotPayoutReportDtoList = new ArrayList<>();

    // Filters run in list order, so rows for MONTHLY_TRANSACTION_1 come before rows for
    // MONTHLY_TRANSACTION_2 in the result.
    for (MonthlyTransactionFilter filter : filters) {
      ReportWrapperDto reportWrapperDto;
      // A failure for one filter is logged and skipped. The other filter's rows are still
      // returned, so the output can silently lack one transaction type.
      try {
        reportWrapperDto = pilotPayoutReportService.getPilotPayoutReportForCompass(filter);
      } catch (Exception e) {
        log.error(
            "getDataToPush: entityType - exception: {} - {}",
            CompassEntityType.PILOT_MONTHLY_PAYOUT_EXPENSE.name(),
            e.toString());
        continue;
      }
      Collection pilotPayoutReportDtoCollection =
          reportWrapperDto.getPilotPayoutReportList();
      // An empty report is only logged; the loop still goes on to the next filter.
      if (CollectionUtils.isEmpty(pilotPayoutReportDtoCollection)) {
        log.info("Empty pilotPayoutReportDtoCollection");
      }
      // The raw collection is appended unchecked. Its elements must be PilotPayoutReportDto or the
      // mapping below fails with a ClassCastException.
      pilotPayoutReportDtoList.addAll(pilotPayoutReportDtoCollection);
    }

    return pilotPayoutReportDtoList
        .stream()
        .map(this::convertToCompassRequest)
        .collect(Collectors.toList());
  }

  @Override
  public List<CompassRequest> getCompassDataOnPayoutDelete(
      List<CompassRequest> compassRequestList) {
    // A null list and an empty list get the same result.
    if (CollectionUtils.isEmpty(compassRequestList)) {
      log.info("Empty or null compassRequestList");
      return Collections.emptyList();
    }

    return compassRequestList
        .stream()
        .map(
            req -> {
              // The cast only holds for payloads built by this class. The flag is changed on the
              // existing object, so the input request is altered too.
              MonthlyCompassIntegrationIntermediatePOJO pojo =
                  (MonthlyCompassIntegrationIntermediatePOJO) req.getFieldValues();
              pojo.setIsActive(Boolean.FALSE);
              // Entity code and row code are reused, so the inactive payload replaces the original
              // Compass row.
              return CompassRequest.getNewCompassRequest(
                  req.getEntityCode(), req.getEntityRowCode(), pojo);
            })
        .collect(Collectors.toList());
  }

  private String getEntityCode() {
    return CompassEntityType.PILOT_MONTHLY_PAYOUT_EXPENSE.getEntityCode();
  }

  private String getEntityRowCode(PilotPayoutReportDto pilotPayoutReportDto) {
    // Transaction id 1001 gives row code "1001". A report row keeps this key both when created and
    // when deleted.
    return String.valueOf(pilotPayoutReportDto.getPilotPayoutTransactionId());
  }

  private List<MonthlyTransactionFilter> getMonthlyTransactionFilters(
      DateTime startDateTime, DateTime endDateTime) {
    // Returns a fixed-size list of the two filters; they differ only in transaction type.
    return Arrays.asList(
        MonthlyTransactionFilter.childBuilder()
            .startDate(startDateTime)
            .endDate(endDateTime)
            .payoutType(PilotPayoutType.MONTHLY_PAYOUT)
            .transactionType(PilotPayoutTransactionType.MONTHLY_TRANSACTION_1)
            .build(),
        MonthlyTransactionFilter.childBuilder()
            .startDate(startDateTime)
            .endDate(endDateTime)
            .payoutType(PilotPayoutType.MONTHLY_PAYOUT)
            .transactionType(PilotPayoutTransactionType.MONTHLY_TRANSACTION_2)
            .build());
  }

  private MonthlyCompassIntegrationIntermediatePOJO convertToIntermediatePOJO(
      PilotPayoutReportDto pilotPayoutReportDto) {
    MonthlyCompassIntegrationIntermediatePOJO monthlyCompassIntegrationIntermediatePOJO =
        new MonthlyCompassIntegrationIntermediatePOJO();
    BeanUtils.copyProperties(
        pilotPayoutReportDto, monthlyCompassIntegrationIntermediatePOJO);
    // Monthly rows are REGULAR onboarding, while the hourly processor marks its rows TEMP; the
    // flag overrides any copied value.
    monthlyCompassIntegrationIntermediatePOJO.setOnBoardingType(OnBoardingType.REGULAR);
    monthlyCompassIntegrationIntermediatePOJO.setIsActive(Boolean.TRUE);
    return monthlyCompassIntegrationIntermediatePOJO;
  }

  /**
   * Combines the fixed monthly entity code, the transaction id row code and the converted payload
   * into one request.
   */
  private CompassRequest convertToCompassRequest(PilotPayoutReportDto pilotPayoutReportDto) {
    return CompassRequest.getNewCompassRequest(
        getEntityCode(),
        getEntityRowCode(pilotPayoutReportDto),
        convertToIntermediatePOJO(pilotPayoutReportDto));
  }
}
