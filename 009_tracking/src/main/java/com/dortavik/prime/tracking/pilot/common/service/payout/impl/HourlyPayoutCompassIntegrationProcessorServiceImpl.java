/*
 * Spring bean named PILOT_TEMP_PAYOUT_EXPENSE that turns hourly payout transactions into Compass
 * requests. getCompassData asks the hourly presentation service for a report over a time window.
 * It maps each PayoutTransactionReportDto to a CompassRequest whose entity code comes from
 * CompassEntityType, whose row code is the duty id and whose payload is copied from the DTO,
 * marked TEMP and active. getCompassDataOnPayoutDelete reissues earlier requests under the same
 * codes with the payload marked inactive.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.pilot.common.dto.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassEntityType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mongo.CompassRequest;
import com.dortavik.prime.tracking.pilot.common.pojo.payout.HourlyCompassIntegrationIntermediatePOJO;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.payout.CompassIntegrationProcessorService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutTransactionReportDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.HourlyTransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutPresentationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component(value = "PILOT_TEMP_PAYOUT_EXPENSE")
@Slf4j
public class HourlyPayoutCompassIntegrationProcessorServiceImpl
    implements CompassIntegrationProcessorService {

  @Autowired
  @Qualifier("hourlyTransactionPresentationService")
  private PayoutPresentationService payoutPresentationService;

  @Autowired private DriverErpService driverErpService;

  @Override
  public List<CompassRequest> getCompassData(DateTime startDateTime, DateTime endDateTime) {
    // Both bounds are required; a missing one yields an empty list and the report service is never
    // called.
    if (null == startDateTime || null == endDateTime) {
      log.error(
          "BonusPayoutCompassIntegrationProcessorService null params {} {}",
          startDateTime,
          endDateTime);
      return Collections.emptyList();
    }
    // The one window bounds both the creation dates and the update dates in the filter.
    HourlyTransactionFilter filter = getHourlyTransactionFilter(startDateTime, endDateTime);
    ReportWrapperDto reportWrapperDto = payoutPresentationService.getPayoutReport(filter);
    Collection pilotBonusDtoCollection =
        reportWrapperDto.getPilotPayoutReportList();
    // An empty report is only logged; the method goes on and returns whatever the mapping yields.
    if (CollectionUtils.isEmpty(pilotBonusDtoCollection)) {
      log.error("Empty pilotPayoutReportDtoCollection");
    }
    // The report list is a raw Collection, so its elements are taken to be
    // PayoutTransactionReportDto; any other element type fails with a ClassCastException during
    // the mapping.
    List<PayoutTransactionReportDto> pilotBonusDTOList = new ArrayList<>(pilotBonusDtoCollection);
    return pilotBonusDTOList
        .stream()
        .map(this::convertToCompassRequestDump)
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
              // The cast only holds for payloads built by convertToIntermediatePOJO in this class.
              // The flag is set on the existing object, so the input request's payload becomes
              // inactive as well.
              HourlyCompassIntegrationIntermediatePOJO pojo =
                  (HourlyCompassIntegrationIntermediatePOJO) req.getFieldValues();
              pojo.setIsActive(Boolean.FALSE);
              // Entity code and row code are reused, so the new request addresses the same Compass
              // row as the original.
              return CompassRequest.getNewCompassRequest(
                  req.getEntityCode(), req.getEntityRowCode(), pojo);
            })
        .collect(Collectors.toList());
  }

  private String getEntityCode() {
    return CompassEntityType.PILOT_TEMP_PAYOUT_EXPENSE.getEntityCode();
  }

  private String getEntityRowCode(PayoutTransactionReportDto payoutTransactionReportDto) {
    // The row code is the duty id as text, so duty 42 becomes "42", and each duty keys a single
    // row.
    return String.valueOf(payoutTransactionReportDto.getDutyId());
  }

  private HourlyTransactionFilter getHourlyTransactionFilter(
      DateTime startDateTime, DateTime endDateTime) {
    // Sets the HOURLY transaction type and the Compass report flag, so the presentation service
    // builds the report meant for this integration.
    return HourlyTransactionFilter.builder()
        .startDate(startDateTime)
        .endDate(endDateTime)
        .updatedStartDate(startDateTime)
        .updatedEndDate(endDateTime)
        .transactionType(PilotPayoutTransactionType.HOURLY)
        .isCompassReport(Boolean.TRUE)
        .build();
  }

  private HourlyCompassIntegrationIntermediatePOJO convertToIntermediatePOJO(
      PayoutTransactionReportDto payoutTransactionReportDto) {
    HourlyCompassIntegrationIntermediatePOJO hourlyCompassIntegrationIntermediatePOJO =
        new HourlyCompassIntegrationIntermediatePOJO();
    // Copies every property whose name matches on both sides. The two setters below then override
    // onboarding type and active status whatever the DTO held.
    BeanUtils.copyProperties(
        payoutTransactionReportDto, hourlyCompassIntegrationIntermediatePOJO);
    hourlyCompassIntegrationIntermediatePOJO.setOnBoardingType(OnBoardingType.TEMP);
    hourlyCompassIntegrationIntermediatePOJO.setIsActive(Boolean.TRUE);
    return hourlyCompassIntegrationIntermediatePOJO;
  }

  /**
   * Builds the request from the fixed entity code, the duty id row code and the converted payload.
   */
  private CompassRequest convertToCompassRequestDump(
      PayoutTransactionReportDto payoutTransactionReportDto) {
    return CompassRequest.getNewCompassRequest(
        getEntityCode(),
        getEntityRowCode(payoutTransactionReportDto),
        convertToIntermediatePOJO(payoutTransactionReportDto));
  }
}
