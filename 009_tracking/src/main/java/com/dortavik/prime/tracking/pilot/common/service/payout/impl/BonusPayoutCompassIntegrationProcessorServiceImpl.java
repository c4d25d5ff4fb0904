/*
 * Turns pilot bonus payouts into Compass requests for the PILOT_BONUS_PAYOUT_EXPENSE entity.
 * getCompassData fetches a bonus report for a time window and maps each bonus row to a request.
 * Each request gets a fixed entity code, a row code taken from the bonus UID, and a payload copied
 * from the bonus row. The payload also carries the pilot's onboarding type from the ERP service
 * and an active flag. getCompassDataOnPayoutDelete rebuilds earlier requests with the same codes
 * but with the payload marked inactive.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.pilot.common.dto.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusDTO;
import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassEntityType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotBonusDisplayType;
import com.dortavik.prime.tracking.pilot.common.model.mongo.CompassRequest;
import com.dortavik.prime.tracking.pilot.common.pojo.payout.BonusCompassIntegrationIntermediatePOJO;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.payout.CompassIntegrationProcessorService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.impl.BonusDisplayService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.BonusTransactionFilter;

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
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * The bean name is the same text as the CompassEntityType constant that getEntityCode uses.
 */
@Component("PILOT_BONUS_PAYOUT_EXPENSE")
public class BonusPayoutCompassIntegrationProcessorServiceImpl implements CompassIntegrationProcessorService {

  private static final Logger log = LoggerFactory.getLogger(BonusPayoutCompassIntegrationProcessorServiceImpl.class);

  @Autowired
  private BonusDisplayService bonusDisplayService;

  @Autowired
  private DriverErpService driverErpService;

  @Override
  public List<CompassRequest> getCompassData(DateTime startDateTime, DateTime endDateTime) {

    // If either bound is missing, the method logs and returns an empty list without querying the
    // report.
    if (null == startDateTime || null == endDateTime) {
      log.error("BonusPayoutCompassIntegrationProcessorService null params {} {}", startDateTime, endDateTime);
      return Collections.emptyList();
    }

    BonusTransactionFilter filter = getBonusTransactionFilters(startDateTime, endDateTime);

    ReportWrapperDto reportWrapperDto = bonusDisplayService.getBonusReport(filter, false, true);
    Collection pilotBonusDtoCollection = reportWrapperDto.getPilotPayoutReportList();
    // An empty report is only logged, not returned early; the stream below then yields an empty
    // list.
    if (CollectionUtils.isEmpty(pilotBonusDtoCollection)) {
      log.error("Empty pilotPayoutReportDtoCollection");
    }
    // The raw collection is copied into a typed list, so every report element is expected to be a
    // PilotBonusDTO.
    List<PilotBonusDTO> pilotBonusDTOList = new ArrayList<>(pilotBonusDtoCollection);
    return pilotBonusDTOList.stream().map(this::convertToCompassRequest).collect(Collectors.toList());
  }

  @Override
  public List<CompassRequest> getCompassDataOnPayoutDelete(List<CompassRequest> compassRequestList) {
    if (CollectionUtils.isEmpty(compassRequestList)) {
      log.info("Empty or null compassRequestList");
      return Collections.emptyList();
    }
    return compassRequestList.stream().map( req -> {
        // The cast requires each incoming request to hold the payload type this processor builds.
        // The payload object itself is changed and reused, not copied.
        BonusCompassIntegrationIntermediatePOJO pojo = (BonusCompassIntegrationIntermediatePOJO)req.getFieldValues();
        pojo.setIsActive(Boolean.FALSE);
        return CompassRequest.getNewCompassRequest(req.getEntityCode(), req.getEntityRowCode(), pojo);
    }).collect(Collectors.toList());
  }

  private String getEntityCode() {
    return CompassEntityType.PILOT_BONUS_PAYOUT_EXPENSE.getEntityCode();
  }

  private String getEntityRowCode(PilotBonusDTO pilotBonusDTO) {
    // For example, UID "123" becomes "EIB_123" for an extra-incentive bonus and stays "123"
    // otherwise, so the two kinds get different row codes.
    if (pilotBonusDTO.getIsExtraIncentive()) {
      return "EIB_" + pilotBonusDTO.getBonusUID();
    }
    return pilotBonusDTO.getBonusUID();
  }

  private BonusTransactionFilter getBonusTransactionFilters(DateTime startDateTime, DateTime endDateTime) {
    // The same window bounds both the bonus dates and the update dates, and all bonus types are
    // included.
    return BonusTransactionFilter.childBuilder()
            .startDate(startDateTime)
            .endDate(endDateTime)
            .updatedStartDate(startDateTime)
            .updatedEndDate(endDateTime)
            .bonusType(PilotBonusDisplayType.ALL_BONUSES)
            .isCompassReport(Boolean.TRUE)
            .build();
  }

  private BonusCompassIntegrationIntermediatePOJO convertToIntermediatePOJO(PilotBonusDTO pilotBonusDTO) {
    BonusCompassIntegrationIntermediatePOJO bonusCompassIntegrationIntermediatePOJO = new BonusCompassIntegrationIntermediatePOJO();
    // Only properties whose names match on both classes are copied; the fields set below are
    // written after the copy, so they override any copied value.
    BeanUtils.copyProperties(pilotBonusDTO, bonusCompassIntegrationIntermediatePOJO);
    // The ERP service is called once per bonus row, using the trip completion timestamp as the
    // reference time.
    bonusCompassIntegrationIntermediatePOJO.setOnBoardingType(driverErpService.getOnBoardingType(pilotBonusDTO.getPilotId(), new DateTime(pilotBonusDTO.getTripCompletionTimestamp())));
    bonusCompassIntegrationIntermediatePOJO.setIsActive(Boolean.TRUE);
    return bonusCompassIntegrationIntermediatePOJO;
  }

  private CompassRequest convertToCompassRequest(PilotBonusDTO pilotBonusDTO) {
    return CompassRequest.getNewCompassRequest(getEntityCode(), getEntityRowCode(pilotBonusDTO), convertToIntermediatePOJO(pilotBonusDTO));
  }

}
