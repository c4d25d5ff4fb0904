/*
 * Builds Compass requests for the relay-payout expense entity from relay payout transactions in a
 * date window, and turns earlier requests into inactive copies when payouts are deleted.
 * getCompassData makes a relay filter, asks the relay transaction presentation service for the
 * report, and maps every report row to a request. A request is keyed by the entity code and the
 * row's duty id, and carries the row's properties marked RELAY and active.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.pilot.common.dto.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassEntityType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mongo.CompassRequest;
import com.dortavik.prime.tracking.pilot.common.pojo.payout.CompassIntegrationIntermediatePOJO;
import com.dortavik.prime.tracking.pilot.common.service.payout.CompassIntegrationProcessorService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutTransactionReportDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.RelayTransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutPresentationService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * The bean name matches the CompassEntityType constant whose entity code getEntityCode puts into
 * every request.
 */
@Component("PILOT_RELAY_PAYOUT_EXPENSE")
public class RelayPayoutCompassIntegrationProcessorServiceImpl
    implements CompassIntegrationProcessorService {

  private static final Logger log =
      LoggerFactory.getLogger(RelayPayoutCompassIntegrationProcessorServiceImpl.class);

  @Qualifier("relayTransactionPresentationService")
  @Autowired
  private PayoutPresentationService payoutPresentationService;

  @Override
  public List<CompassRequest> getCompassData(DateTime startDateTime, DateTime endDateTime) {
    // A null start or end is logged and returns an empty list without querying the report.
    if (null != startDateTime && null != endDateTime) {
      RelayTransactionFilter filter = getRelayTransactionFilter(startDateTime, endDateTime);
      ReportWrapperDto reportWrapperDto = payoutPresentationService.getPayoutReport(filter);
      Collection pilotBonusDtoCollection =
          reportWrapperDto.getPilotPayoutReportList();
      // An empty report is logged as an error but not treated as a failure; the stream below
      // returns an empty list.
      if (CollectionUtils.isEmpty(pilotBonusDtoCollection)) {
        log.error("Empty pilotPayoutReportDtoCollection");
      }
      // Copying the raw collection is unchecked: rows are assumed to be
      // PayoutTransactionReportDto, and any other type throws ClassCastException only once the
      // stream maps it.
      List<PayoutTransactionReportDto> pilotBonusDTOList =
          new ArrayList<>(pilotBonusDtoCollection);
      return pilotBonusDTOList
          .stream()
          .map(this::convertToCompassRequestDump)
          .collect(Collectors.toList());
    } else {
      log.error(
          "RelayPayoutCompassIntegrationProcessorServiceImpl null params {} {}",
          startDateTime,
          endDateTime);
      return Collections.emptyList();
    }
  }

  @Override
  public List<CompassRequest> getCompassDataOnPayoutDelete(
      List<CompassRequest> compassRequestList) {
    if (CollectionUtils.isEmpty(compassRequestList)) {
      log.info("Empty or null compassRequestList");
      return Collections.emptyList();
    }
    // Each deleted payout becomes a new request with the old entity and row code and field values
    // flagged inactive.
    return compassRequestList
        .stream()
        .map(
            req -> {
              // The cast assumes field values built by convertToIntermediatePOJO; setting the flag
              // mutates that object, so the caller's request sees isActive false too.
              CompassIntegrationIntermediatePOJO pojo =
                  (CompassIntegrationIntermediatePOJO) req.getFieldValues();
              pojo.setIsActive(Boolean.FALSE);
              return CompassRequest.getNewCompassRequest(
                  req.getEntityCode(), req.getEntityRowCode(), pojo);
            })
        .collect(Collectors.toList());
  }

  private RelayTransactionFilter getRelayTransactionFilter(
      DateTime startDateTime, DateTime endDateTime) {
    // The created and updated date ranges are both set to the given window, with transaction type
    // RELAY and the Compass report flag on.
    return RelayTransactionFilter.builder()
        .startDate(startDateTime)
        .endDate(endDateTime)
        .updatedStartDate(startDateTime)
        .updatedEndDate(endDateTime)
        .transactionType(PilotPayoutTransactionType.RELAY)
        .isCompassReport(Boolean.TRUE)
        .build();
  }

  private String getEntityCode() {
    return CompassEntityType.PILOT_RELAY_PAYOUT_EXPENSE.getEntityCode();
  }

  private String getEntityRowCode(PayoutTransactionReportDto payoutTransactionReportDto) {
    // Row code is the duty id converted to text, so requests for the same duty share it.
    return String.valueOf(payoutTransactionReportDto.getDutyId());
  }

  private CompassIntegrationIntermediatePOJO convertToIntermediatePOJO(
      PayoutTransactionReportDto payoutTransactionReportDto) {
    CompassIntegrationIntermediatePOJO compassIntegrationIntermediatePOJO =
        new CompassIntegrationIntermediatePOJO();
    // Same-named properties are copied first, then onboarding type and active flag are set so they
    // cannot be overwritten by the copy.
    BeanUtils.copyProperties(payoutTransactionReportDto, compassIntegrationIntermediatePOJO);
    compassIntegrationIntermediatePOJO.setOnBoardingType(OnBoardingType.RELAY);
    compassIntegrationIntermediatePOJO.setIsActive(Boolean.TRUE);
    return compassIntegrationIntermediatePOJO;
  }

  private CompassRequest convertToCompassRequestDump(
      PayoutTransactionReportDto payoutTransactionReportDto) {
    return CompassRequest.getNewCompassRequest(
        getEntityCode(),
        getEntityRowCode(payoutTransactionReportDto),
        convertToIntermediatePOJO(payoutTransactionReportDto));
  }
}
