/*
 * Builds bonus views for pilots from stored trip bonuses, detention bonuses and payout
 * transactions. One path serves back-office listings and exports: the filter is validated and
 * normalised, matching bonuses become PilotBonusDTO rows, and the rows get trip or duty times,
 * node codes and pilot details before being paged or extended with bank, POD and CWH action
 * fields. The other path serves the pilot app: for one pilot's duties completed in a window,
 * payout rows are indexed by transaction and duty, incentives are kept by applicable reference
 * type and mapped to app components, and detention amounts are merged per type. The results are
 * split into processed and under-process cards, then translated and totalled. Helpers change the
 * filters, DTOs and components they are given in place, so the order of calls matters.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotBankDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.ReportHeaderDto;
import com.dortavik.prime.tracking.pilot.common.dto.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.LocationDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.BonusFinanceDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.BonusPaymentsDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotAppBonusAmountDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotAppBonusDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusPayoutHoldReason;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.RelayCategoryDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.RelayIncentiveDetailDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.DestinationCwhPodUploadInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.PodUploadInfoDto;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotBonusDisplayType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotBonusType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotBonusTypeDetail;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.DetentionBonus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.TripBonus;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.BonusCustomMysqlRepository;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.PrimeNodeService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppLocationService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PayoutUtils;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.DetentionBonusService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.TripBonusService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CategoryDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CovidBonusDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.DeductionLateReportingDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.DeductionSecurityDepositDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.DeductionVehicleDenialDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveAllocatedRestDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveBaseDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveBeatExtensionDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveClientWareHouseDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveDutyDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveDutyHardshipDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveFestivalDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveMileageDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveNightAllowanceDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveOnTimeReportDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveTatDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveTotalDistanceDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveTyreCareDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutReferenceDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.ReferenceData;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.IncentiveDoubleDriverDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.IncentiveSectionHardshipDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.BonusTransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutReferenceService;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;
import com.dortavik.prime.tracking.pilot.common.util.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class BonusDisplayServiceImpl implements BonusDisplayService {

  private static final Logger log = LoggerFactory.getLogger(BonusDisplayServiceImpl.class);

  /**
   * Rows per page for both listing endpoints, passed straight to ListUtils.paginateList.
   */
  private static final int PAGE_SIZE = 50;
  @Autowired
  PrimePropertyService primePropertyService;
  @Autowired
  UserService userService;
  @Autowired
  PilotTripService pilotTripService;
  @Autowired
  PilotAppLocationService pilotAppLocationService;
  @Autowired
  DriverErpService driverErpService;
  @Autowired
  DetentionBonusService detentionBonusService;
  @Autowired
  TranslationService translationService;
  @Autowired
  PrimeNodeService primeNodeService;
  @Autowired
  TripBonusService tripBonusService;
  @Autowired
  DetentionBonusReportService detentionBonusReportService;
  @Autowired
  VehicleTrackingTriggerService vehicleTrackingTriggerService;
  @Autowired
  private BonusCustomMysqlRepository bonusCustomMysqlRepository;
  @Autowired
  private DutyService dutyService;
  @Autowired
  private PayoutReferenceService referenceService;
  /**
   * A second PilotTripService injection; it is only used to build the section texts on the
   * duty-level app cards.
   */
  @Autowired
  private PilotTripService tripService;
  /**
   * Key into PayoutV2Constants.txnTypeToPilotAppComponentMappingMap. Only convertToPilotComponent
   * reads it, so app incentive grouping always uses the RELAY mapping, whatever the type of the
   * transactions being shown.
   */
  private static final PilotPayoutTransactionType transactionType = PilotPayoutTransactionType.RELAY;

  /**
   * Reduces a payout reference to a base rate, which getFilteredIncentiveMap only tests for being
   * positive. For TAT and mileage data the nested base DTO is returned as it is, and it may be
   * null. Expression-driven types get 1 when an expression exists and 0 otherwise. Rate-driven
   * types copy their stored rate. Non-incentive references and data classes not listed here fall
   * through with the freshly built DTO, which gets no rate here.
   */
  private static IncentiveBaseDto getBaseDto(PayoutReference payoutReference) {
    IncentiveBaseDto baseDto = IncentiveBaseDto.builder().build();
    // Only incentive reference types are inspected; for any other type the empty DTO from the
    // builder is returned unchanged.
    if (payoutReference.getReferenceType().isIncentive()) {
      ReferenceData referenceData = payoutReference.getReferenceData();
      if (referenceData instanceof IncentiveTatDto) {
        baseDto = ((IncentiveTatDto) referenceData).getBaseDto();
      } else if (referenceData instanceof IncentiveOnTimeReportDto) {
        IncentiveOnTimeReportDto data = (IncentiveOnTimeReportDto) referenceData;
        // On-time reporting counts as active when it has an expression or a non-zero base rate.
        // When the expression is null, the nested base DTO and its rate must be present, because
        // they are dereferenced in that case.
        baseDto.setBaseRate(
            data.getExpression() != null || data.getBaseDto().getBaseRate().floatValue() != 0
                ? 1f : 0f);
      } else if (referenceData instanceof IncentiveMileageDto) {
        baseDto = ((IncentiveMileageDto) referenceData).getBaseDto();
      } else if (referenceData instanceof IncentiveNightAllowanceDto) {
        baseDto.setBaseRate(((IncentiveNightAllowanceDto) referenceData).getBaseRate());
      } else if (referenceData instanceof IncentiveDoubleDriverDto) {
        baseDto.setBaseRate(((IncentiveDoubleDriverDto) referenceData).getBaseRate());
      } else if (referenceData instanceof IncentiveTotalDistanceDto) {
        baseDto.setBaseRate(
            ((IncentiveTotalDistanceDto) referenceData).getExpression() != null ? 1F : 0f);
      } else if (referenceData instanceof IncentiveBeatExtensionDto) {
        baseDto.setBaseRate(
            ((IncentiveBeatExtensionDto) referenceData).getExpression() != null ? 1F : 0f);
      } else if (referenceData instanceof IncentiveDutyDto) {
        baseDto.setBaseRate(((IncentiveDutyDto) referenceData).getBaseRate());
      } else if (referenceData instanceof IncentiveFestivalDto) {
        baseDto.setBaseRate(
            ((IncentiveFestivalDto) referenceData).getExpression() != null ? 1F : 0f);
      } else if (referenceData instanceof CovidBonusDto) {
        baseDto.setBaseRate(((CovidBonusDto) referenceData).getExpression() != null ? 1F : 0f);
      } else if (referenceData instanceof IncentiveAllocatedRestDto) {
        baseDto.setBaseRate(((IncentiveAllocatedRestDto) referenceData).getBaseRate());
      } else if (referenceData instanceof IncentiveSectionHardshipDto) {
        baseDto.setBaseRate(((IncentiveSectionHardshipDto) referenceData).getBaseRate());
      } else if (referenceData instanceof IncentiveDutyHardshipDto) {
        baseDto.setBaseRate(
            ((IncentiveDutyHardshipDto) referenceData).getExpression() != null ? 1F : 0f);
      } else if (referenceData instanceof IncentiveClientWareHouseDto) {
        baseDto.setBaseRate(
            ((IncentiveClientWareHouseDto) referenceData).getExpression() != null ? 1F : 0f);
      } else if (referenceData instanceof DeductionLateReportingDto) {
        baseDto.setBaseRate(
            ((DeductionLateReportingDto) referenceData).getExpression() != null ? 1F : 0f);
      } else if (referenceData instanceof DeductionVehicleDenialDto) {
        baseDto.setBaseRate(((DeductionVehicleDenialDto) referenceData).getBaseRate());
      } else if (referenceData instanceof IncentiveTyreCareDto) {
        baseDto.setBaseRate(((IncentiveTyreCareDto) referenceData).getBaseRate());
      } else if (referenceData instanceof DeductionSecurityDepositDto) {
        baseDto.setBaseRate(
            ((DeductionSecurityDepositDto) referenceData).getExpression() != null ? 1F : 0f);
      }
    }
    return baseDto;
  }

  /**
   * Header set for ALL_BONUSES and for any unmatched display type. It is the trip-bonus columns
   * followed by the detention columns, so a column added to either of those lists usually belongs
   * here too. Each entry pairs a row field key with its display label.
   */
  private static List<ReportHeaderDto> getHeadersForAllBonusReport() {
    List<ReportHeaderDto> r = new ArrayList<>();
    r.add(new ReportHeaderDto("id", "Id"));
    r.add(new ReportHeaderDto("name", "Name"));
    r.add(new ReportHeaderDto("empCode", "Pilot Code"));
    r.add(new ReportHeaderDto("pilotRole", "PilotRole"));

    r.add(new ReportHeaderDto("pilotTripId", "Pilot Trip Id"));
    r.add(new ReportHeaderDto("startNode", "Start Node"));
    r.add(new ReportHeaderDto("endNode", "End Node"));
    r.add(new ReportHeaderDto("tat", "TAT"));
    r.add(new ReportHeaderDto("tripCompletionTimestamp", "Trip Completion Time"));
    r.add(new ReportHeaderDto("payoutAmount", "Payout Amount"));
    r.add(new ReportHeaderDto("status", "Status"));
    r.add(new ReportHeaderDto("comments", "Comments"));
    r.add(new ReportHeaderDto("creationTimestamp", "Creation Timestamp"));

    r.add(new ReportHeaderDto("vehicleNo", "Vehicle No"));
    r.add(new ReportHeaderDto("distance", "Distance"));
    r.add(new ReportHeaderDto("startNodeType", "Start Node Type"));
    r.add(new ReportHeaderDto("endNodeType", "End Node Type"));
    r.add(new ReportHeaderDto("tripStartTimestamp", "Trip Start Timestamp"));

    r.add(new ReportHeaderDto("panCardNumber", "Pancard"));
    r.add(new ReportHeaderDto("bankAccount", "Bank Account"));
    r.add(new ReportHeaderDto("bankIFSC", "Bank IFSC"));

    r.add(new ReportHeaderDto("bonusType", "Bonus Type"));
    r.add(new ReportHeaderDto("bonusUID", "Bonus UID"));
    r.add(new ReportHeaderDto("festivalBonus", "Festival Bonus"));
    r.add(new ReportHeaderDto("tripBonus", "Trip Bonus"));
    r.add(new ReportHeaderDto("cwhTouchingAmount", "Cwh Touching Amount"));
    r.add(new ReportHeaderDto("finalFestivalBonus", "Final Festival Bonus"));
    r.add(new ReportHeaderDto("finalTripBonus", "Final Trip Bonus"));

    r.add(new ReportHeaderDto("detentionType", "Detention Type"));
    r.add(new ReportHeaderDto("cwhName", "Cwh Name"));
    r.add(new ReportHeaderDto("cwhInTime", "Cwh In Time"));
    r.add(new ReportHeaderDto("cwhInTimeSource", "Cwh In Time Source"));
    r.add(new ReportHeaderDto("finalCwhOutTime", "Final Cwh Out Time"));
    r.add(new ReportHeaderDto("finalCwhOutTimeSource", "Final Cwh Out Time Source"));
    r.add(new ReportHeaderDto("cwhAmount", "Cwh Amount"));
    r.add(new ReportHeaderDto("wflAmount", "Wfl Amount"));
    r.add(new ReportHeaderDto("podUploadedAtTime", "Pod Uploaded Time"));
    r.add(new ReportHeaderDto("nextActivityStartTime", "Next Activity Start Time"));
    r.add(new ReportHeaderDto("nextActivityId", "Next Activity Id"));
    r.add(new ReportHeaderDto("cwhOutTime", "Cwh Out Time"));
    r.add(new ReportHeaderDto("cwhOutTimeSource", "Cwh Out Time Source"));
    r.add(new ReportHeaderDto("detentionTimePaidInHours", "Detention Paid In Hours"));
    r.add(new ReportHeaderDto("medianDetentionTime", "Median Detention Time"));
    r.add(new ReportHeaderDto("ignoreTimeInHours", "Ignore Time In Hours"));
    r.add(new ReportHeaderDto("clientCode", "Client Code"));
    r.add(new ReportHeaderDto("cwhLatitude", "Cwh Latitude"));
    r.add(new ReportHeaderDto("cwhLongitude", "Cwh Longitude"));
    r.add(new ReportHeaderDto("nextActivityCreationTime", "Next Activity Creation Time"));
    r.add(new ReportHeaderDto("isPodApprovedAtCalculation", "Is Pod Approved At Calc"));
    r.add(new ReportHeaderDto("isPodApprovedNow", "Is Pod Approved Now"));
    r.add(new ReportHeaderDto("vehicleNodeTrackingId", "Vnt Id"));
    r.add(new ReportHeaderDto("responsibleHubId", "Responsible Hub Id"));
    r.add(new ReportHeaderDto("cwhLocationAccuracy", "Cwh Location Accuracy"));
    r.add(new ReportHeaderDto("vehicleJourneyId", "Vehicle Journey Id"));
    r.add(new ReportHeaderDto("mergeId", "Merge Id"));
    r.add(new ReportHeaderDto("cwhInByPilot", "CWH In by Pilot"));
    r.add(new ReportHeaderDto("cwhOutByPilot", "CWH Out by Pilot"));
    r.add(new ReportHeaderDto("lrUploadedByPilot", "LR Upload by Pilot"));
    r.add(new ReportHeaderDto("lrApprovedTimestamp", "LR Approved Time"));
    r.add(new ReportHeaderDto("podUploadedByPilot", "POD Uploaded By Pilot"));


    return r;
  }

  /**
   * Header set for TRIP_BONUS exports: identity, trip, bank and bonus-amount columns, with no
   * detention or CWH fields.
   */
  private static List<ReportHeaderDto> getHeadersForTripBonusReport() {
    List<ReportHeaderDto> r = new ArrayList<>();
    r.add(new ReportHeaderDto("id", "Id"));
    r.add(new ReportHeaderDto("name", "Name"));
    r.add(new ReportHeaderDto("empCode", "Pilot Code"));
    r.add(new ReportHeaderDto("pilotRole", "PilotRole"));

    r.add(new ReportHeaderDto("pilotTripId", "Pilot Trip Id"));
    r.add(new ReportHeaderDto("startNode", "Start Node"));
    r.add(new ReportHeaderDto("endNode", "End Node"));
    r.add(new ReportHeaderDto("tat", "TAT"));
    r.add(new ReportHeaderDto("tripCompletionTimestamp", "Trip Completion Time"));
    r.add(new ReportHeaderDto("payoutAmount", "Payout Amount"));
    r.add(new ReportHeaderDto("status", "Status"));
    r.add(new ReportHeaderDto("comments", "Comments"));
    r.add(new ReportHeaderDto("creationTimestamp", "Creation Timestamp"));

    r.add(new ReportHeaderDto("vehicleNo", "Vehicle No"));
    r.add(new ReportHeaderDto("distance", "Distance"));
    r.add(new ReportHeaderDto("startNodeType", "Start Node Type"));
    r.add(new ReportHeaderDto("endNodeType", "End Node Type"));
    r.add(new ReportHeaderDto("tripStartTimestamp", "Trip Start Timestamp"));

    r.add(new ReportHeaderDto("panCardNumber", "Pancard"));
    r.add(new ReportHeaderDto("bankAccount", "Bank Account"));
    r.add(new ReportHeaderDto("bankIFSC", "Bank IFSC"));

    r.add(new ReportHeaderDto("bonusType", "Bonus Type"));
    r.add(new ReportHeaderDto("bonusUID", "Bonus UID"));
    r.add(new ReportHeaderDto("festivalBonus", "Festival Bonus"));
    r.add(new ReportHeaderDto("tripBonus", "Trip Bonus"));
    r.add(new ReportHeaderDto("cwhTouchingAmount", "Cwh Touching Amount"));
    r.add(new ReportHeaderDto("finalFestivalBonus", "Final Festival Bonus"));
    r.add(new ReportHeaderDto("finalTripBonus", "Final Trip Bonus"));


    return r;
  }

  /**
   * Header set shared by the three detention display types. It has the same leading columns as the
   * trip set but no festival, trip or touching amounts, and then the CWH, POD and activity columns
   * that are filled by DetentionBonusReportService and fillPilotActionFields.
   */
  private static List<ReportHeaderDto> getHeadersForDetentionBonusReport() {
    List<ReportHeaderDto> r = new ArrayList<>();
    r.add(new ReportHeaderDto("id", "Id"));
    r.add(new ReportHeaderDto("name", "Name"));
    r.add(new ReportHeaderDto("empCode", "Pilot Code"));
    r.add(new ReportHeaderDto("pilotRole", "PilotRole"));

    r.add(new ReportHeaderDto("pilotTripId", "Pilot Trip Id"));
    r.add(new ReportHeaderDto("startNode", "Start Node"));
    r.add(new ReportHeaderDto("endNode", "End Node"));
    r.add(new ReportHeaderDto("tat", "TAT"));
    r.add(new ReportHeaderDto("tripCompletionTimestamp", "Trip Completion Time"));
    r.add(new ReportHeaderDto("payoutAmount", "Payout Amount"));
    r.add(new ReportHeaderDto("status", "Status"));
    r.add(new ReportHeaderDto("comments", "Comments"));
    r.add(new ReportHeaderDto("creationTimestamp", "Creation Timestamp"));

    r.add(new ReportHeaderDto("vehicleNo", "Vehicle No"));
    r.add(new ReportHeaderDto("distance", "Distance"));
    r.add(new ReportHeaderDto("startNodeType", "Start Node Type"));
    r.add(new ReportHeaderDto("endNodeType", "End Node Type"));
    r.add(new ReportHeaderDto("tripStartTimestamp", "Trip Start Timestamp"));

    r.add(new ReportHeaderDto("panCardNumber", "Pancard"));
    r.add(new ReportHeaderDto("bankAccount", "Bank Account"));
    r.add(new ReportHeaderDto("bankIFSC", "Bank IFSC"));

    r.add(new ReportHeaderDto("bonusType", "Bonus Type"));
    r.add(new ReportHeaderDto("bonusUID", "Bonus UID"));

    r.add(new ReportHeaderDto("detentionType", "Detention Type"));
    r.add(new ReportHeaderDto("cwhName", "Cwh Name"));
    r.add(new ReportHeaderDto("cwhInTime", "Cwh In Time"));
    r.add(new ReportHeaderDto("cwhInTimeSource", "Cwh In Time Source"));
    r.add(new ReportHeaderDto("finalCwhOutTime", "Final Cwh Out Time"));
    r.add(new ReportHeaderDto("finalCwhOutTimeSource", "Final Cwh Out Time Source"));
    r.add(new ReportHeaderDto("cwhAmount", "Cwh Amount"));
    r.add(new ReportHeaderDto("wflAmount", "Wfl Amount"));
    r.add(new ReportHeaderDto("podUploadedAtTime", "Pod Uploaded Time"));
    r.add(new ReportHeaderDto("nextActivityStartTime", "Next Activity Start Time"));
    r.add(new ReportHeaderDto("nextActivityId", "Next Activity Id"));
    r.add(new ReportHeaderDto("cwhOutTime", "Cwh Out Time"));
    r.add(new ReportHeaderDto("cwhOutTimeSource", "Cwh Out Time Source"));
    r.add(new ReportHeaderDto("detentionTimePaidInHours", "Detention Paid In Hours"));
    r.add(new ReportHeaderDto("medianDetentionTime", "Median Detention Time"));
    r.add(new ReportHeaderDto("ignoreTimeInHours", "Ignore Time In Hours"));
    r.add(new ReportHeaderDto("clientCode", "Client Code"));
    r.add(new ReportHeaderDto("cwhLatitude", "Cwh Latitude"));
    r.add(new ReportHeaderDto("cwhLongitude", "Cwh Longitude"));
    r.add(new ReportHeaderDto("nextActivityCreationTime", "Next Activity Creation Time"));
    r.add(new ReportHeaderDto("isPodApprovedAtCalculation", "Is Pod Approved At Calc"));
    r.add(new ReportHeaderDto("isPodApprovedNow", "Is Pod Approved Now"));
    r.add(new ReportHeaderDto("vehicleNodeTrackingId", "Vnt Id"));
    r.add(new ReportHeaderDto("responsibleHubId", "Responsible Hub Id"));
    r.add(new ReportHeaderDto("cwhLocationAccuracy", "Cwh Location Accuracy"));
    r.add(new ReportHeaderDto("vehicleJourneyId", "Vehicle Journey Id"));
    r.add(new ReportHeaderDto("mergeId", "Merge Id"));
    r.add(new ReportHeaderDto("cwhInByPilot", "CWH In by Pilot"));
    r.add(new ReportHeaderDto("cwhOutByPilot", "CWH Out by Pilot"));
    r.add(new ReportHeaderDto("lrUploadedByPilot", "LR Upload by Pilot"));
    r.add(new ReportHeaderDto("lrApprovedTimestamp", "LR Approved Time"));
    r.add(new ReportHeaderDto("podUploadedByPilot", "POD Uploaded By Pilot"));

    return r;
  }

  /**
   * Fixed header set for the finance export, whose rows are the BonusFinanceDTO objects built in
   * getBonusFinanceReport.
   */
  private static List<ReportHeaderDto> getHeadersForBonusFinanceReport() {
    List<ReportHeaderDto> r = new ArrayList<>();
    r.add(new ReportHeaderDto("clientCode", "Client Code"));
    r.add(new ReportHeaderDto("productCode", "Product Code"));
    r.add(new ReportHeaderDto("paymentType", "Payment Type"));
    r.add(new ReportHeaderDto("paymentRefNo", "Payment Ref No"));
    r.add(new ReportHeaderDto("paymentDate", "Payment Date"));
    r.add(new ReportHeaderDto("drAcNo", "Dr Ac No"));
    r.add(new ReportHeaderDto("amount", "Amount"));
    r.add(new ReportHeaderDto("beneficiaryCode", "Beneficiary Code"));
    r.add(new ReportHeaderDto("beneficiaryName", "Beneficiary Name"));
    r.add(new ReportHeaderDto("ifscCode", "IFSC Code"));
    r.add(new ReportHeaderDto("beneficiaryAccountNumber", "Beneficiary Account No"));
    r.add(new ReportHeaderDto("beneficiaryEmail", "Beneficiary Email"));
    r.add(new ReportHeaderDto("beneficiaryMobile", "Beneficiary Mobile"));
    r.add(new ReportHeaderDto("debitNarration", "Debit Narration"));
    r.add(new ReportHeaderDto("creditNarration", "Credit Narration"));
    r.add(new ReportHeaderDto("enrichment_1", "Enrichment 1"));
    r.add(new ReportHeaderDto("enrichment_2", "Enrichment 2"));
    r.add(new ReportHeaderDto("enrichment_3", "Enrichment 3"));
    return r;
  }

  /**
   * Listing without extra incentives: it fetches every matching bonus and then cuts out one page
   * of PAGE_SIZE rows. An empty result or a page past the end surfaces as PrimeException.
   */
  @Override
  public PaginationDto getBonusDetails(TransactionFilter filters, int page, String sortColumn,
      String sortOrder) {
    List<PilotBonusDTO> pilotBonusDTOList = createBonusDTOListForFilters(filters, false);
    return getPaginationDto(page, pilotBonusDTOList, PAGE_SIZE);
  }

  /**
   * Same as getBonusDetails, except the trip-bonus branch also pulls extra incentive rows from
   * TripBonusService.
   */
  @Override
  public PaginationDto getBonusDetailsV2(TransactionFilter filters, int page, String sortColumn,
      String sortOrder) {
    List<PilotBonusDTO> pilotBonusDTOList = createBonusDTOListForFilters(filters, true);
    return getPaginationDto(page, pilotBonusDTOList, PAGE_SIZE);
  }

  private PaginationDto getPaginationDto(int page, List<PilotBonusDTO> pilotBonusDTOList,
      int pageSize) {
    PaginationDto finalPaginationDto = ListUtils
        .paginateList(pilotBonusDTOList, page, pageSize);
    // The page must be below totalPages. If paginateList reports 3 pages, page 2 passes and page 3
    // throws. An empty list never gets here because the fetch step already threw.
    if (finalPaginationDto.getTotalPages() <= page) {
      throw new PrimeException("Page number specified is greater than total number of pages");
    }
    return finalPaginationDto;
  }

  /**
   * Logs the window and delegates. The cast means callers must pass a BonusTransactionFilter, and
   * the log line needs non-null start and end dates.
   */
  private List<PilotBonusDTO> createBonusDTOListForFilters(TransactionFilter filters,
      Boolean includeExtraIncentive) throws PrimeException {
    log.info("BONUS: Fetch bonus details between start and end dates: {}- {}",
        filters.getStartDate().getMillis(), filters.getEndDate().getMillis());
    List<PilotBonusDTO> pilotBonusDTOList;
    pilotBonusDTOList = bonusDTOListForFiltersWithoutPilotTripAndUserInfo(
        (BonusTransactionFilter) filters, includeExtraIncentive);
    if (CollectionUtils.isEmpty(pilotBonusDTOList)) {
      throw new PrimeException("Pilot bonuses in specified time period do not exist!");
    }
    return pilotBonusDTOList;
  }

  /**
   * Main fetch for the back-office paths. The filter is validated and normalised in place first,
   * so callers see the defaults afterwards. Then each storage type chosen by the display type is
   * loaded and turned into rows, and enrichPilotBonusDto adds trip, duty and user data.
   */
  private List<PilotBonusDTO> bonusDTOListForFiltersWithoutPilotTripAndUserInfo(
      BonusTransactionFilter bonusFilter, Boolean includeExtraIncentive) throws PrimeException {

    List<PilotBonusDTO> pilotBonusDTOList = new ArrayList<>();
    // Must run before getBonusTypes. It replaces a null bonus type with ALL_BONUSES; a switch on a
    // null enum would throw a NullPointerException.
    updateDefaultFilters(bonusFilter);
    List<PilotBonusType> bonusTypes = getBonusTypes(bonusFilter.getBonusType());
    for (PilotBonusType type : bonusTypes) {
      switch (type) {
        case TRIP_BONUS:
          List<TripBonus> filteredTripBonusList = tripBonusService.filterTripBonus(bonusFilter);
          // Extra incentive rows go in before the trip-bonus rows; the sort below reorders them
          // anyway.
          if (includeExtraIncentive) {
            pilotBonusDTOList.addAll(tripBonusService.fetchExtraIncentive(bonusFilter));
          }
          if (!CollectionUtils.isEmpty(filteredTripBonusList)) {
            pilotBonusDTOList.addAll(filteredTripBonusList
                .stream()
                .map(PilotBonusDTO::new)
                .collect(Collectors.toList()));
          }
          // Sorts everything gathered so far with the newest trip start first. Because nullsFirst
          // is reversed, rows without a start time end up last. Start times here come only from
          // the DTO constructors, since enrichment runs later.
          pilotBonusDTOList.sort(
              Comparator.comparing(PilotBonusDTO::getTripStartTimestamp,
                  Comparator.nullsFirst(Comparator.naturalOrder()))
                  .reversed());
          break;
        case DETENTION_BONUS:
          List<DetentionBonus> filteredDetentionBonusList = detentionBonusService
              .filterDetentionBonus(bonusFilter);

          if (!CollectionUtils.isEmpty(filteredDetentionBonusList)) {
            // Detentions returned by getMergedInvisibleDetentions are grouped by the id they merge
            // into, so each covering bonus can find its followers by looking up its own id.
            Map<Long, List<DetentionBonus>> detentionIdToMergedDetentionsList = detentionBonusService
                .getMergedInvisibleDetentions(filteredDetentionBonusList)
                .stream()
                .collect(Collectors.groupingBy(DetentionBonus::getMergeDetentionId));
            for (DetentionBonus db : filteredDetentionBonusList) {
              // Only covering bonuses become rows. Detentions merged into another appear only
              // through mergeDetentions on the row of the bonus they merge into.
              if (isCoveringBonus(db)) {
                PilotBonusDTO bonusDTO = new PilotBonusDTO(db);
                if (detentionIdToMergedDetentionsList.containsKey(db.getId())) {
                  bonusDTO.mergeDetentions(detentionIdToMergedDetentionsList.get(db.getId()));
                }
                pilotBonusDTOList.add(bonusDTO);
              }
            }
          }
          break;
      }
    }
    // Reached when no branch produced a row, for example a TRIP_BONUS filter that matches neither
    // a trip bonus nor an extra incentive.
    if (CollectionUtils.isEmpty(pilotBonusDTOList)) {
      throw new PrimeException("Bonuses do not exist in specified filters!");
    }
    enrichPilotBonusDto(pilotBonusDTOList);

    return pilotBonusDTOList;
  }

  /**
   * Fixed epoch-millis cutoff on the completion time. Before it, the CWH touching amount is added
   * to the final festival bonus; from it onward, it is added to the final trip bonus. Example:
   * touching 100, festival 200, trip 500 gives festival 300 / trip 500 before, and festival 200 /
   * trip 600 after. A missing amount counts as 0 in the sum.
   */
  private static void splitCwhTouchingAmount(PilotBonusDTO bonusDTO, DateTime completionTime) {
    // The side that does not receive the touching amount is copied unchanged, so a null festival
    // or trip bonus stays null there.
    int touching = bonusDTO.getCwhTouchingAmount() == null ? 0 : bonusDTO.getCwhTouchingAmount();
    if (completionTime.isBefore(1541874599001L)) {
      bonusDTO.setFinalFestivalBonus(
          touching + (bonusDTO.getFestivalBonus() == null ? 0 : bonusDTO.getFestivalBonus()));
      bonusDTO.setFinalTripBonus(bonusDTO.getTripBonus());
    } else {
      bonusDTO.setFinalFestivalBonus(bonusDTO.getFestivalBonus());
      bonusDTO.setFinalTripBonus(
          touching + (bonusDTO.getTripBonus() == null ? 0 : bonusDTO.getTripBonus()));
    }
  }

  /**
   * Loads duties, trips and users with one call each, then fills every row. Trip data takes
   * priority: duty data is used only when the row's trip id finds no trip. Collectors.toMap throws
   * on duplicate keys, so each lookup service must return at most one entity per id.
   */
  private void enrichPilotBonusDto(List<PilotBonusDTO> pilotBonusDTOList) {

    List<Long> pilotIdList = pilotBonusDTOList
        .stream()
        .map(PilotBonusDTO::getPilotId)
        .collect(Collectors.toList());
    List<Long> tripIdList = pilotBonusDTOList
        .stream()
        .map(PilotBonusDTO::getPilotTripId)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    List<Long> dutyIds = pilotBonusDTOList
        .stream()
        .map(PilotBonusDTO::getDutyId)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    Map<Long, PilotDuty> idToDutyMap = dutyService.getPilotDutiesById(dutyIds).stream().collect(
        Collectors.toMap(PilotDuty::getId, x -> x));
    List<PilotTrip> pilotTrips = pilotTripService.getByIdIn(
        tripIdList);
    Map<Long, PilotTrip> idToTripMap = pilotTrips.stream()
        .collect(Collectors.toMap(PilotTrip::getId, x -> x));
    List<User> userList = userService.findByIdInIgnoreActiveFlag(pilotIdList);
    Map<Long, User> pilotMap = userList.stream().collect(Collectors.toMap(User::getId, x -> x));

    pilotBonusDTOList.forEach(bonusDTO -> {
      PilotTrip pilotTrip = idToTripMap.get(bonusDTO.getPilotTripId());
      PilotDuty duty = idToDutyMap.get(bonusDTO.getDutyId());
      if (null != pilotTrip) {
        // Manual start and completion times override the recorded actual ones. TAT is in whole
        // hours, truncated: a start of 08:00 and a completion of 21:45 give 13.
        DateTime completionTime =
            pilotTrip.getManualCompletionTime() == null ? pilotTrip.getActualCompletionTime()
                : pilotTrip.getManualCompletionTime();
        bonusDTO.setTat(
            new Duration(pilotTrip.getManualStartTime() == null ? pilotTrip.getActualStartTime()
                : pilotTrip.getManualStartTime(), completionTime)
                .getStandardHours());
        // Creation and completion timestamps are both set to the completion time, replacing
        // whatever the DTO constructor put in them.
        bonusDTO.setCreationTimestamp(completionTime.getMillis());
        bonusDTO.setTripCompletionTimestamp(completionTime.getMillis());
        // The split runs only when at least one of the three amounts exists, so a row with none
        // keeps its final amounts as constructed.
        if (bonusDTO.getCwhTouchingAmount() != null || bonusDTO.getFestivalBonus() != null
            || bonusDTO
            .getTripBonus() != null) {
          splitCwhTouchingAmount(bonusDTO, completionTime);
        }
        bonusDTO.setStartNodeType(pilotTrip.getStartNodeType());
        bonusDTO.setEndNodeType(pilotTrip.getEndNodeType());
        // The start timestamp always uses the actual start, even when a manual start was used for
        // the TAT above.
        bonusDTO.setTripStartTimestamp(pilotTrip.getActualStartTime().getMillis());
        bonusDTO.setVehicleNo(pilotTrip.getVehicleNumber());
        bonusDTO.setDistance(pilotTrip.getDistance());
        LocationDTO startLocation = pilotAppLocationService
            .getLocation(pilotTrip.getStartNodeId(),
                pilotTrip.getStartNodeType());
        LocationDTO endLocation = pilotAppLocationService
            .getLocation(pilotTrip.getEndNodeId(),
                pilotTrip.getEndNodeType());
        // Node codes are written only when both locations resolve; otherwise the start and end
        // node stay as they were.
        if (startLocation != null && endLocation != null) {
          bonusDTO.setStartNode(startLocation.getCode());
          bonusDTO.setEndNode(endLocation.getCode());
        }
      } else if (duty != null) {
        // For duty rows the start is the actual report time, falling back to the expected one.
        // Without a completion time, the TAT, the timestamps and the amount split are all skipped.
        DateTime completionTime = duty.getActualCompletionTimestamp();
        DateTime startTime =
            null != duty.getActualReportTimestamp() ? duty.getActualReportTimestamp()
                : duty.getExpectedReportTimestamp();
        if (null != completionTime) {
          bonusDTO.setTat(new Duration(startTime, completionTime).getStandardHours());
          bonusDTO.setCreationTimestamp(completionTime.getMillis());
          bonusDTO.setTripCompletionTimestamp(completionTime.getMillis());
        }

        if ((bonusDTO.getCwhTouchingAmount() != null || bonusDTO.getFestivalBonus() != null
            || bonusDTO.getTripBonus() != null) && null != completionTime) {
          splitCwhTouchingAmount(bonusDTO, completionTime);
        }
        // A duty has a single reporting node, so it serves as both start and end, for the node
        // type and for the code. An expected report time must exist whenever the actual one is
        // missing, because its millis are read here.
        bonusDTO.setStartNodeType(duty.getReportingNodeType());
        bonusDTO.setEndNodeType(duty.getReportingNodeType());
        bonusDTO.setTripStartTimestamp(startTime.getMillis());
        LocationDTO startLocation = pilotAppLocationService
            .getLocation(duty.getReportingNodeId(),
                duty.getReportingNodeType());
        LocationDTO endLocation = startLocation;
        if (startLocation != null) {
          bonusDTO.setStartNode(startLocation.getCode());
          bonusDTO.setEndNode(endLocation.getCode());
        }
      }
      // Each row's pilot must be among the users loaded above. Users are fetched ignoring the
      // active flag, so inactive pilots still get a name, employee code and home location.
      User pilot = pilotMap.get(bonusDTO.getPilotId());
      bonusDTO.setName(pilot.getFirstName());
      bonusDTO.setEmpCode(pilot.getEmpCode());
      bonusDTO.setHomePS(pilot.getCurrentLocation());

    });
  }

  /**
   * A detention is covering when it stands alone and is not WFL, or when it heads its merge group.
   * Examples: id 7 with merge null and type LOADING is covering; id 7 with merge null and type WFL
   * is not; id 8 with merge 7 is not; id 7 with merge 7 is.
   */
  private boolean isCoveringBonus(DetentionBonus db) {
    return (db.getMergeDetentionId() == null && db.getDetentionType() != DetentionType.WFL) ||
        (db.getMergeDetentionId() != null && db.getId().equals(db.getMergeDetentionId()));
  }

  /**
   * Validates the filter and then normalises it in place. Bonus UIDs are split on commas. Empty
   * pieces, such as the middle of two adjacent commas, are ignored, and every other piece must
   * pass PilotBonusDTO.isBonusUIDValid or the whole request is rejected.
   */
  private void updateDefaultFilters(BonusTransactionFilter incentiveFilter) throws PrimeException {
    if (incentiveFilter.getBonusUIDList() != null && Arrays
        .stream(incentiveFilter.getBonusUIDList().split(",")).filter(x -> !x.isEmpty())
        .anyMatch(x -> !PilotBonusDTO.isBonusUIDValid(x))) {
      throw new PrimeException("Invalid bonusUID present in bonusUIDList filter");
    }
    // The limit is 31 × 86,400,000 = 2,678,400,000 ms. A window of exactly 31 days passes, and one
    // millisecond more throws.
    if (incentiveFilter.getEndDate().getMillis() - incentiveFilter.getStartDate().getMillis() >
        DateTimeConstants.MILLIS_PER_DAY * 31L) {
      throw new PrimeException("Bonus data fetch duration cannot exceed 31 days");
    }
    if (incentiveFilter.getBonusType() == null) {
      incentiveFilter.setBonusType(PilotBonusDisplayType.ALL_BONUSES);
    }
    // Empty text filters become null, so the bonus services only ever receive null or non-empty
    // values for these fields.
    if (incentiveFilter.getBonusUIDList() != null && incentiveFilter.getBonusUIDList().isEmpty()) {
      incentiveFilter.setBonusUIDList(null);
    }
    if (incentiveFilter.getPartialComment() != null && incentiveFilter.getPartialComment()
        .isEmpty()) {
      incentiveFilter.setPartialComment(null);
    }
    if (incentiveFilter.getPartialTripCode() != null && incentiveFilter.getPartialTripCode()
        .isEmpty()) {
      incentiveFilter.setPartialTripCode(null);
    }
    if (incentiveFilter.getHubCode() != null && incentiveFilter.getHubCode().isEmpty()) {
      incentiveFilter.setHubCode(null);
    }
    if (incentiveFilter.getPartialPilotCode() != null && incentiveFilter.getPartialPilotCode()
        .isEmpty()) {
      incentiveFilter.setPartialPilotCode(null);
    }
  }

  /**
   * Maps the display type to the storage types to query. ALL_BONUSES expands to every
   * PilotBonusType constant, and the three detention display types all map to DETENTION_BONUS, so
   * one detention query serves each of them. Any other display type gives an empty list: nothing
   * is fetched and the caller throws for lack of bonuses.
   */
  private List<PilotBonusType> getBonusTypes(PilotBonusDisplayType bonusType) {
    List<PilotBonusType> pilotBonusTypes = new ArrayList<>();
    switch (bonusType) {
      case ALL_BONUSES:
        Collections.addAll(pilotBonusTypes, PilotBonusType.values());
        break;
      case TRIP_BONUS:
        pilotBonusTypes.add(PilotBonusType.TRIP_BONUS);
        break;
      case LOADING_DETENTION_BONUS:
      case UNLOADING_DETENTION_BONUS:
      case TOUCHING_DETENTION_BONUS:
        pilotBonusTypes.add(PilotBonusType.DETENTION_BONUS);
        break;
      default:
        break;
    }
    return pilotBonusTypes;
  }

  /**
   * Picks the header set for the display type; anything unmatched falls back to the full set.
   */
  private List<ReportHeaderDto> getReportHeaderListForBonusTypes(
      PilotBonusDisplayType bonusDisplayType) {
    List<ReportHeaderDto> result;
    switch (bonusDisplayType) {
      case ALL_BONUSES:
        result = getHeadersForAllBonusReport();
        break;
      case TRIP_BONUS:
        result = getHeadersForTripBonusReport();
        break;
      case LOADING_DETENTION_BONUS:
      case UNLOADING_DETENTION_BONUS:
      case TOUCHING_DETENTION_BONUS:
        result = getHeadersForDetentionBonusReport();
        break;
      default:
        result = getHeadersForAllBonusReport();
    }
    return result;
  }

  /**
   * Export path. The common fetch throws when there is no data. Rows are then regrouped by their
   * display type in the order from getBonusTypes, and detention rows get report-only fields. Bank
   * details and the POD and CWH flags are attached last. Rows whose bonus type is neither
   * TRIP_BONUS nor one of the three detention types are not carried into the report.
   */
  @Override
  public ReportWrapperDto getBonusReport(TransactionFilter filters, Boolean ignoreZeroAmount,
      Boolean includeExtraIncentive) {
    List<PilotBonusDTO> pilotBonusDTOList = createBonusDTOListForFilters(filters,
        includeExtraIncentive);
    List<PilotBonusDTO> returnList = new ArrayList<PilotBonusDTO>();
    // This is the same filter instance the fetch normalised, so its bonus type is already non-null
    // here.
    BonusTransactionFilter transactionFilter = (BonusTransactionFilter) filters;
    List<PilotBonusType> bonusTypes = getBonusTypes(transactionFilter.getBonusType());
    for (PilotBonusType type : bonusTypes) {
      switch (type) {
        case TRIP_BONUS:
          List<PilotBonusDTO> tripBonuses = pilotBonusDTOList
              .stream().filter(x -> PilotBonusDisplayType.TRIP_BONUS.equals(x.getBonusType()))
              .collect(Collectors.toList());
          returnList.addAll(tripBonuses);
          break;
        case DETENTION_BONUS:
          List<PilotBonusDTO> detentionBonuses = pilotBonusDTOList
              .stream()
              .filter(x -> Arrays.asList(PilotBonusDisplayType.LOADING_DETENTION_BONUS,
                  PilotBonusDisplayType.UNLOADING_DETENTION_BONUS,
                  PilotBonusDisplayType.TOUCHING_DETENTION_BONUS).contains(x.getBonusType()))
              .collect(Collectors.toList());
          detentionBonuses = detentionBonusReportService
              .populateDetentionBonusFieldsForReport(detentionBonuses);
          returnList.addAll(detentionBonuses);
          break;
      }

    }

    // Bank details are looked up once per distinct pilot. Rows whose pilot has no entry keep their
    // finance fields unset.
    List<Long> pilotIdList = returnList.stream().map(PilotBonusDTO::getPilotId).distinct()
        .collect(Collectors.toList());
    Map<Long, PilotBankDetailsDto> pilotBankDetails = driverErpService
        .getPilotBankDetails(pilotIdList);
    returnList.stream().filter(x -> pilotBankDetails.containsKey(x.getPilotId()))
        .forEach(bonus -> bonus.populateFinanceFields(pilotBankDetails.get(bonus.getPilotId())));
    fillPilotActionFields(returnList);
    // ignoreZeroAmount is unboxed, so it must be non-null. In the filter below a null payout
    // amount keeps the row in the report.
    if (ignoreZeroAmount) {
      // We now need to filter out the bonus DTO's which have payoutAmount = 0.
      returnList = returnList.stream().filter(x -> x.getPayoutAmount() == null || !x
          .getPayoutAmount().equals(0))
          .collect(Collectors.toList());
    }
    // The final order puts the newest completion first. Comparator.comparing has no null handling
    // here, so every row needs a completion timestamp, which enrichment sets from the trip or from
    // a completed duty.
    returnList.sort(Comparator.comparing(PilotBonusDTO::getTripCompletionTimestamp).reversed());
    return ReportWrapperDto.builder().pilotPayoutReportList(returnList)
        .headerList(getReportHeaderListForBonusTypes(transactionFilter.getBonusType())).build();
  }

  /**
   * Adds the POD and CWH action fields. The previous and next activity ids of all rows go into one
   * lookup of CWH in and out actions. POD upload info is loaded once for all vehicle journey ids
   * and grouped by the trip id on each entry, and that key is then matched against each row's
   * vehicle journey id. A row with no match gets an empty list.
   */
  private void fillPilotActionFields(List<PilotBonusDTO> pilotBonusDTOS) {
    List<Long> activityIds = new ArrayList<>();
    pilotBonusDTOS.stream().map(PilotBonusDTO::getPreviousActivityId).filter(Objects::nonNull)
        .forEach(activityIds::add);
    pilotBonusDTOS.stream().map(PilotBonusDTO::getNextActivityId).filter(Objects::nonNull)
        .forEach(activityIds::add);

    Map<Long, List<PilotAction>> activityIdVsPilotActions = detentionBonusService
        .getActivityIdVsCwhInOutActions(activityIds);

    List<Long> journeyIds = pilotBonusDTOS.stream().map(PilotBonusDTO::getVehicleJourneyId)
        .filter(Objects::nonNull).collect(Collectors.toList());
    Map<Long, List<PodUploadInfoDto>> journeyIdVsPodUploadInfoDtos = vehicleTrackingTriggerService
        .getOriginAndDestinationCwhPodUploadInfo(journeyIds)
        .stream().collect(Collectors.groupingBy(DestinationCwhPodUploadInfoDto::getTripId));

    for (PilotBonusDTO pilotBonusDTO : pilotBonusDTOS) {
      // The current POD approval flag is set on every row, trip and detention alike; the other
      // fields below apply only to detention rows.
      pilotBonusDTO.setIsPodApprovedNow(detentionBonusService.isPodApproved(
          journeyIdVsPodUploadInfoDtos.getOrDefault(pilotBonusDTO.getVehicleJourneyId(),
              Collections.emptyList())));
      // CWH in is judged from the previous activity's actions and CWH out from the next activity's
      // actions.
      if (PilotBonusDisplayType.detentionBonusTypes().contains(pilotBonusDTO.getBonusType())) {
        boolean cwhInDoneByPilot = detentionBonusService.isCwhInDoneByPilot(activityIdVsPilotActions,
            pilotBonusDTO.getPreviousActivityId());
        boolean cwhOutDoneByPilot = detentionBonusService
            .isCwhOutDoneByPilot(activityIdVsPilotActions, pilotBonusDTO.getNextActivityId());
        pilotBonusDTO.setCwhInByPilot(cwhInDoneByPilot);
        pilotBonusDTO.setCwhOutByPilot(cwhOutDoneByPilot);
        // Loading rows read the origin warehouse entry and unloading rows read the destination
        // entry. Other detention types get neither the upload flag nor the approval time.
        if (DetentionType.LOADING.equals(pilotBonusDTO.getDetentionType())) {
          pilotBonusDTO.setLrUploadedByPilot(detentionBonusService.isPodUploadedByPilot(
              journeyIdVsPodUploadInfoDtos.getOrDefault(pilotBonusDTO.getVehicleJourneyId(),
                  Collections.emptyList()), ClientWarehouseType.ORIGIN));
          pilotBonusDTO.setLrApprovedTimestamp(getPodApprovedTimestamp(
              journeyIdVsPodUploadInfoDtos.getOrDefault(pilotBonusDTO.getVehicleJourneyId(),
                  Collections.emptyList()), ClientWarehouseType.ORIGIN));
        } else if (DetentionType.UNLOADING.equals(pilotBonusDTO.getDetentionType())) {
          pilotBonusDTO.setPodUploadedByPilot(detentionBonusService.isPodUploadedByPilot(
              journeyIdVsPodUploadInfoDtos.getOrDefault(pilotBonusDTO.getVehicleJourneyId(),
                  Collections.emptyList()), ClientWarehouseType.DESTINATION));
          pilotBonusDTO.setLrApprovedTimestamp(getPodApprovedTimestamp(
              journeyIdVsPodUploadInfoDtos.getOrDefault(pilotBonusDTO.getVehicleJourneyId(),
                  Collections.emptyList()), ClientWarehouseType.DESTINATION));
        }
      }

    }
  }

  /**
   * Returns the approval time of the first entry for the given warehouse type, or null when the
   * list has no such entry or is empty.
   */
  private Long getPodApprovedTimestamp(List<PodUploadInfoDto> podUploadInfoDtos,
      ClientWarehouseType cwhType) {
    return podUploadInfoDtos.stream().filter(x -> cwhType.equals(x.getCwhType())).findFirst()
        .map(PodUploadInfoDto::getPodApprovedTimestamp).orElse(null);
  }

  /**
   * Finance export: one BonusFinanceDTO for each row with a non-zero amount whose pilot has both a
   * user record and bank details. Other rows are skipped silently. Unlike getBonusReport, rows
   * keep the order from the fetch step.
   */
  @Override
  public ReportWrapperDto getBonusFinanceReport(TransactionFilter filters,
      Boolean includeExtraIncentive) throws PrimeException {
    List<BonusFinanceDTO> tripBonusDTOList = new ArrayList<>();
    List<PilotBonusDTO> filteredBonusList = createBonusDTOListForFilters(filters,
        includeExtraIncentive);
    if (CollectionUtils.isEmpty(filteredBonusList)) {
      throw new PrimeException("Trip bonuses in specified time period do not exist!");
    }

    List<Long> pilotIdList = filteredBonusList.stream()
        .map(PilotBonusDTO::getPilotId)
        .distinct()
        .collect(Collectors.toList());
    List<User> userList = userService.findByIdInIgnoreActiveFlag(pilotIdList);
    Map<Long, User> pilotMap = userList.stream().collect(Collectors.toMap(User::getId, x -> x));
    Map<Long, PilotBankDetailsDto> pilotBankDetails = driverErpService
        .getPilotBankDetails(pilotIdList);

    filteredBonusList.forEach(tripBonus -> {
      if (pilotMap.get(tripBonus.getPilotId()) != null && pilotBankDetails
          .get(tripBonus.getPilotId()) != null) {
        // This return only ends the lambda call for the current row; the forEach carries on with
        // the next bonus.
        if (tripBonus.getPayoutAmount() == null || tripBonus.getPayoutAmount().equals(0)) {
          return;
        }
        BonusFinanceDTO tripBonusDTO = new BonusFinanceDTO(tripBonus,
            pilotMap.get(tripBonus.getPilotId()),
            pilotBankDetails.get(tripBonus.getPilotId()));
        tripBonusDTOList.add(tripBonusDTO);
      }
    });
    return ReportWrapperDto.builder().pilotPayoutReportList(tripBonusDTOList)
        .headerList(getHeadersForBonusFinanceReport())
        .build();
  }

  /**
   * Pilot app earnings for a time window. It loads the duties the pilot completed in the window
   * and their trips, then builds per-duty bonus cards in setBonusList. Cards are translated into
   * the requested language before the totals are computed. numTrips ends up as the number of
   * duties that produced at least one amount.
   */
  @Override
  public BonusPaymentsDTO getBonusPaymentsByPilotIdBetween(Long pilotId, DateTime startTime,
      DateTime endTime, String language) {
    BonusPaymentsDTO result = new BonusPaymentsDTO();
    // These defaults give zero totals and empty lists whenever there are no trips or no card is
    // produced.
    initializeBonusPaymentsDto(result);
    List<PilotDuty> duties = dutyService
        .getDutiesCompletedBetweenForPilotIds(startTime, endTime,
            Collections.singletonList(pilotId));
    List<PilotTrip> trips = pilotTripService.getByDutyIdIn(
        duties.stream().map(PilotDuty::getId).collect(Collectors.toList()));
    if (!CollectionUtils.isEmpty(trips)) {
      Integer tripCount = 0;
      List<Long> tripIds = trips.stream().map(PilotTrip::getId).collect(Collectors.toList());
      List<PilotAppBonusDTO> processedBonuses = new ArrayList<>();
      List<PilotAppBonusDTO> underProcessBonuses = new ArrayList<>();
      // tripCount goes in as 0 and is replaced by the returned count, since the callee cannot
      // change the caller's Integer.
      tripCount = setBonusList(trips, tripCount, tripIds, processedBonuses, underProcessBonuses);
      List<PilotAppBonusDTO> pilotAppBonusDtoList = new ArrayList<>();
      // The combined list feeds translation and the grand total; the separate lists give their own
      // sums and sorted views.
      pilotAppBonusDtoList.addAll(processedBonuses);
      pilotAppBonusDtoList.addAll(underProcessBonuses);
      if (!CollectionUtils.isEmpty(pilotAppBonusDtoList)) {
        translatePilotBonusDto(language, pilotAppBonusDtoList);
        enrichBonusPaymentsDto(result, tripCount, processedBonuses, underProcessBonuses,
            pilotAppBonusDtoList);
      }
    }
    return result;
  }

  /**
   * The total equals the processed sum plus the under-process sum, because the combined list is
   * their concatenation. Both card lists are ordered by app display timestamp, newest first:
   * timestamps 100, 300 and 200 come out as 300, 200, 100.
   */
  private void enrichBonusPaymentsDto(BonusPaymentsDTO result, Integer tripCount,
      List<PilotAppBonusDTO> processedBonuses, List<PilotAppBonusDTO> underProcessBonuses,
      List<PilotAppBonusDTO> pilotAppBonusDtoList) {
    result.setTotalAmount(
        pilotAppBonusDtoList.stream().mapToInt(PilotAppBonusDTO::getPayoutAmount).sum());
    result.setNumTrips(tripCount);
    result.setProcessedBonus(processedBonuses.stream().sorted(
        (b1, b2) -> Long.compare(b2.getAppDisplayTimestamp(), b1.getAppDisplayTimestamp()))
        .collect(Collectors.toList()));
    result.setUnderProcessBonus(underProcessBonuses.stream().sorted(
        (b1, b2) -> Long.compare(b2.getAppDisplayTimestamp(), b1.getAppDisplayTimestamp()))
        .collect(Collectors.toList()));
    result.setProcessedAmount(
        processedBonuses.stream().mapToInt(PilotAppBonusDTO::getPayoutAmount).sum());
    result.setUnderProcessAmount(
        underProcessBonuses.stream().mapToInt(PilotAppBonusDTO::getPayoutAmount).sum());
  }

  /**
   * Core of the app view. It loads detention bonuses for the trips and payout rows for the trips
   * and duties, and indexes the payout rows by transaction and by duty. Then, for each duty, it
   * gathers that duty's transactions and components, builds one trip-bonus amount, adds one merged
   * amount per detention type, and files each amount into a processed or an under-process card.
   * The counter goes up for each duty and back down for duties with nothing to show.
   */
  private Integer setBonusList(List<PilotTrip> trips, Integer dutyCount, List<Long> tripIds,
      List<PilotAppBonusDTO> processedBonuses, List<PilotAppBonusDTO> underProcessBonuses) {
    List<DetentionBonus> detentionBonuses = detentionBonusService
        .getByPilotTripIds(tripIds);

    // groupingBy throws on a null key, so every detention bonus here needs a pilot trip id, and
    // every merged detention below needs a mergeDetentionId.
    Map<Long, List<DetentionBonus>> tripIdToDetentionBonusesMap = detentionBonuses.stream()
        .collect(Collectors.groupingBy(DetentionBonus::getPilotTripId));
    Map<Long, List<DetentionBonus>> detentionIdToMergedDetentionsMap = detentionBonusService
        .getMergedInvisibleDetentions(detentionBonuses).stream().collect(
            Collectors.groupingBy(DetentionBonus::getMergeDetentionId));
    // Grouping trips by duty drives the loop below, which means every trip needs a non-null duty
    // id at this point.
    Map<Long, List<PilotTrip>> dutyIdToTrip = trips.stream()
        .collect(Collectors.groupingBy(PilotTrip::getPilotDutyId));
    // Trip-to-duty lookup that PayoutUtils.getDutyId uses to resolve each payout reference to a
    // duty; toMap needs each trip id to appear once.
    Map<Long, Long> tripIdToDutyIdMap = trips.stream()
        .filter(t -> null != t.getPilotDutyId())
        .collect(Collectors
            .toMap(PilotTrip::getId, PilotTrip::getPilotDutyId));
    // Each row holds the transaction at index 0, a component at 1 and a reference at 2. The same
    // transaction can come back in several rows, and each row adds its component.
    List<Object[]> pilotExtraIncentive = bonusCustomMysqlRepository
        .findPilotExtraIncentive2(tripIds, new ArrayList<>(dutyIdToTrip.keySet()));
    log.info("pilotExtraIncentive size:{}", pilotExtraIncentive.size());
    /**
     * Load the transactions found for these trips and duties, with their components and
     * references, into maps keyed by transaction id, and link each duty to its transactions.
     * These maps are used below when the bonus amounts are computed duty by duty.
     */
    Map<Long, List<PilotPayoutComponent>> tranxIdToComponentMap = new HashMap<>();
    Map<Long, PilotPayoutTransaction> tranxIdToTransactionMap = new HashMap<>();
    Map<Long, Set<Long>> dutyIdToTranxIdMap = new HashMap<>();
    pilotExtraIncentive.forEach(
        pilotPayout ->
        {
          Long tranxId = ((PilotPayoutTransaction) pilotPayout[0]).getId();
          if (tranxIdToComponentMap.containsKey(tranxId)) {
            tranxIdToComponentMap.get(tranxId).add((PilotPayoutComponent) pilotPayout[1]);
          } else {
            List<PilotPayoutComponent> pilotPayoutComponents = new ArrayList<>();
            pilotPayoutComponents.add(((PilotPayoutComponent) pilotPayout[1]));
            tranxIdToComponentMap.put(tranxId, pilotPayoutComponents);
          }
          // A reference that resolves to no duty leaves its transaction unlinked, so none of the
          // duties below sees it.
          Long dutyId = PayoutUtils
              .getDutyId((PayoutReference) pilotPayout[2], tripIdToDutyIdMap);

          if (null != dutyId) {
            if (!dutyIdToTranxIdMap.containsKey(dutyId)) {
              dutyIdToTranxIdMap.put(dutyId, new HashSet<>());
            }
            dutyIdToTranxIdMap.get(dutyId).add(tranxId);
          }
          // The transaction is stored by id; a later row with the same id replaces the entity
          // stored earlier.
          tranxIdToTransactionMap.put(tranxId, (PilotPayoutTransaction) pilotPayout[0]);
        }
    );
    log.info("tranxIdToComponentMap size:{}", tranxIdToComponentMap.size());
    log.info("tranxIdToTransactionMap size:{}", tranxIdToTransactionMap.size());
    log.info("dutyIdToTranxIdMap size:{}", dutyIdToTranxIdMap.size());
    // Duties come from the trip grouping, not from the payout rows. Payouts resolved to a duty
    // that has no trip in this set are never shown.
    for (Long dutyId : dutyIdToTrip.keySet()) {
      log.info("duty id: {}", dutyId);
      List<PilotTrip> pilotTrips = dutyIdToTrip.get(dutyId);
      List<PilotAppBonusAmountDTO> processedBonusAmounts = new ArrayList<PilotAppBonusAmountDTO>();
      List<PilotAppBonusAmountDTO> underProcessBonusAmounts = new ArrayList<PilotAppBonusAmountDTO>();
      // Counted up front and taken back at the continue below when the duty produces no amounts.
      dutyCount++;
      /**
       * Get the txns and components linked to this duty.
       */
      List<PilotPayoutComponent> components = new ArrayList<>();
      List<PilotPayoutTransaction> transactions = new ArrayList<>();
      if (dutyIdToTranxIdMap.containsKey(dutyId)) {
        // Components of all the duty's transactions are pooled into one list. Iteration follows
        // HashSet order, so which transaction comes first, and later supplies the status and
        // comments, is not fixed.
        dutyIdToTranxIdMap.get(dutyId).forEach(t -> {
          components.addAll(tranxIdToComponentMap.getOrDefault(t, new ArrayList<>()));
          transactions.add(tranxIdToTransactionMap.get(t));
          log.info("components:{}, txns:{}", tranxIdToComponentMap.getOrDefault(t, new ArrayList<>()),
              tranxIdToTransactionMap.get(t));
        });
      }
      // Reference types allowed for this duty: those of its transaction references with a positive
      // base rate, plus a fixed default set.
      Set<ReferenceType> applicableReferenceType = getFilteredIncentiveMap(
          new ArrayList<>(dutyIdToTranxIdMap.getOrDefault(dutyId, Collections.emptySet())));
      log.info("applicableReferenceType:{}", applicableReferenceType);
      /**
       * Add overflow deduction references to the components of this duty.
       * Calculate trip bonus using the duty's transactions
       */
      if (!components.isEmpty()) {
        // The duty counts as processed only if every transaction is PROCESSED, FINANCE_APPROVED or
        // PET_HEAD_APPROVED. For example, two processed and one HOLD give a count of 2 against 3,
        // so the amounts go under process.
        boolean processed = transactions.stream()
            .filter(
                t -> Arrays.asList(PilotPayoutStatus.PROCESSED, PilotPayoutStatus.FINANCE_APPROVED,
                    PilotPayoutStatus.PET_HEAD_APPROVED).contains(t.getStatus())).count()
            == transactions.size();
        // Must run before the amount mapping: it can add overflow deduction components and
        // reference types that getBonusAmountsFromTripBonus then filters on.
        getOverflowReferences(components, applicableReferenceType,
            new ArrayList<>(dutyIdToTranxIdMap.getOrDefault(dutyId,
                Collections.emptySet())));
        List<PilotAppBonusAmountDTO> bonusAmountsFromTripBonus = getBonusAmountsFromTripBonus(
            processed, transactions, components,
            applicableReferenceType);
        log.info("bonusAmountsFromTripBonus size:{}", bonusAmountsFromTripBonus);
        if (processed) {
          processedBonusAmounts.addAll(bonusAmountsFromTripBonus);
        } else {
          underProcessBonusAmounts.addAll(bonusAmountsFromTripBonus);
        }
      }
      List<PilotAppBonusAmountDTO> detentionBonusAmountDtos = new ArrayList<>();
      // Detention amounts are built per trip, one for each covering bonus together with its merged
      // followers; a null result means that bonus has nothing to show.
      pilotTrips.forEach(pilotTrip -> {
        if (tripIdToDetentionBonusesMap.containsKey(pilotTrip.getId())) {
          tripIdToDetentionBonusesMap.get(pilotTrip.getId())
              .stream()
              .filter(this::isCoveringBonus)
              .forEach(x -> {
                PilotAppBonusAmountDTO bonusAmountsFromDetentionBonus = getBonusAmountsFromDetentionBonus(
                    x, detentionIdToMergedDetentionsMap);
                if (bonusAmountsFromDetentionBonus != null) {
                  detentionBonusAmountDtos.add(bonusAmountsFromDetentionBonus);
                }
              });
        }
      });
      // Amounts are grouped by display name, which is the detention type's bonus name. Several
      // loading detentions in one duty therefore merge into a single loading amount, which is then
      // filed by the same status set used for transactions.
      detentionBonusAmountDtos
          .stream()
          .collect(Collectors.groupingBy(PilotAppBonusAmountDTO::getDisplayName))
          .forEach((detentionType, bonuses) -> {
            PilotAppBonusAmountDTO x = mergeDetentionBonusesAtDutyAtDetentionTypeLevel(bonuses);
            if (Arrays.asList(PilotPayoutStatus.PROCESSED, PilotPayoutStatus.FINANCE_APPROVED,
                PilotPayoutStatus.PET_HEAD_APPROVED).contains(x.getStatus())) {
              processedBonusAmounts.add(x);
            } else {
              underProcessBonusAmounts.add(x);
            }
          });
      if (CollectionUtils.isEmpty(processedBonusAmounts) && CollectionUtils
          .isEmpty(underProcessBonusAmounts)) {
        dutyCount--;
        continue;
      }
      // The first amount's status becomes the card status. A duty with both processed and
      // under-process amounts yields two cards built from the same trips.
      if (!CollectionUtils.isEmpty(processedBonusAmounts)) {
        PilotAppBonusDTO pilotAppBonusDto = getBonusDtoWithSectionNamesAndStatus(pilotTrips,
            processedBonusAmounts.get(0).getStatus());
        pilotAppBonusDto.setBonusAmountDTOList(processedBonusAmounts); //processed status
        processedBonuses.add(pilotAppBonusDto);
      }

      if (!CollectionUtils.isEmpty(underProcessBonusAmounts)) {
        PilotAppBonusDTO pilotAppBonusDto = getBonusDtoWithSectionNamesAndStatus(pilotTrips,
            underProcessBonusAmounts.get(0).getStatus());
        pilotAppBonusDto.setBonusAmountDTOList(underProcessBonusAmounts); //is under process
        // Under-process cards are reduced before they reach the app, so the pilot does not see
        // their amounts yet.
        setOutStandingBonusToBeingGenerated(pilotAppBonusDto);
        underProcessBonuses.add(pilotAppBonusDto);
      }
    }
    return dutyCount;
  }

  /**
   * Adds the amounts of overflow late-reporting, vehicle-denial and not-reported deduction
   * references to the given components, and their reference types to the applicable set.
   */
  private void getOverflowReferences(List<PilotPayoutComponent> components,
      Set<ReferenceType> applicableReferenceType, List<Long> tranxIds) {
    List<PayoutReference> references = referenceService.getByTransactionIdIn(tranxIds);
    List<CategoryDto> overflowCategories = Arrays.asList(
        new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.LATE_REPORTING_PENALTY),
        new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.VEHICLE_DENIAL_PENALTY),
        new CategoryDto(ComponentCategory.DEDUCTION, ComponentName.NOT_REPORTED)
    );
    // Only OVERFLOW references whose category is one of the three deductions count, and the cast
    // requires such references to carry a PayoutReferenceDto. The type of the inner reference data
    // is what becomes applicable, not OVERFLOW itself.
    references.stream()
        .filter(reference -> ReferenceType.OVERFLOW.equals(reference.getReferenceType())).forEach(
        pr -> {
          PayoutReferenceDto payoutReferenceDto = PayoutReferenceDto
              .class
              .cast(pr.getReferenceData());
          if (overflowCategories.contains(payoutReferenceDto.getCategoryDto())) {
            applicableReferenceType.add(
                payoutReferenceDto.getReferenceData().getReferenceType());
            Double amount = payoutReferenceDto.getAmountToBeDeducted();
            // The overflow is added to the first component with the same name: a late-reporting
            // component of 200 plus an overflow of 50 becomes 250. With no such component, a new
            // one is appended with the overflow's category and amount.
            if (components.stream().anyMatch(
                x -> payoutReferenceDto.getCategoryDto().getName().equals(x.getComponentName()))) {
              components.stream().filter(
                  x -> payoutReferenceDto.getCategoryDto().getName().equals(x.getComponentName()))
                  .findFirst().ifPresent(x -> x.setAmount(x.getAmount() + amount));
            } else {
              components.add(
                  PilotPayoutComponent.builder()
                      .componentName(payoutReferenceDto.getCategoryDto().getName())
                      .componentCategory(payoutReferenceDto.getCategoryDto().getCategory())
                      .amount(amount)
                      .build());
            }
          }
        }
    );
  }

  /**
   * Hides the figures on an under-process card. Each amount gets payout 0, a fixed comment key and
   * an empty display name, and its incentives are cut down to performance bonus entries with value
   * 0. It runs before translation, so display names still hold the untranslated
   * PilotAppComponentName values that the filter compares against.
   */
  private void setOutStandingBonusToBeingGenerated(PilotAppBonusDTO pilotAppBonusDto) {
    pilotAppBonusDto.getBonusAmountDTOList().forEach(dto -> {
      dto.setPayoutAmount(0);
      dto.setComments("PAYOUT_YET_TO_BE_PROCESSED");
      dto.setDisplayName("");

      if (!CollectionUtils
          .isEmpty(dto.getIncentives())) {

        List<RelayIncentiveDetailDto> collect = dto.getIncentives().stream().filter(m ->
            PilotAppComponentName.PERFORMANCE_BONUS.getValue().equals(m.getDisplayName()))
            .collect(Collectors.toList());
        collect.forEach(k -> k.setValue(0));
        dto.setIncentives(collect);
      }
      pilotAppBonusDto.setBonusAmountDTOList(Collections.singletonList(dto));
    });
  }

  /**
   * Collapses one duty's amounts of a single detention type. The status is PROCESSED only if every
   * input is PROCESSED, which is stricter than the card split; otherwise it is NEW if any amount
   * is null, and otherwise the first input's status. The total is null if any amount is null, and
   * otherwise the sum: 120 and 80 give 200, while 120 and null give null with status NEW.
   */
  private PilotAppBonusAmountDTO mergeDetentionBonusesAtDutyAtDetentionTypeLevel(
      List<PilotAppBonusAmountDTO> detentionBonusAmounts) {
    boolean processed = detentionBonusAmounts.stream()
        .filter(t -> PilotPayoutStatus.PROCESSED.equals(t.getStatus())).count()
        == detentionBonusAmounts.size();
    Integer totalAmount =
        detentionBonusAmounts.stream().anyMatch(b -> b.getPayoutAmount() == null)
            ? null
            : detentionBonusAmounts.stream()
                .mapToInt(PilotAppBonusAmountDTO::getPayoutAmount).sum();
    // The first entry supplies the role and display name, and its comments are kept only when it
    // is on HOLD.
    PilotAppBonusAmountDTO firstDetentionBonusAmountDTO = detentionBonusAmounts.get(0);
    return PilotAppBonusAmountDTO.builder()
        .payoutAmount(totalAmount)
        .pilotRole(firstDetentionBonusAmountDTO.getPilotRole())
        .status(processed
            ? PilotPayoutStatus.PROCESSED
            : totalAmount == null
                ? PilotPayoutStatus.NEW
                : firstDetentionBonusAmountDTO.getStatus())
        .comments(firstDetentionBonusAmountDTO
            .getStatus().equals(PilotPayoutStatus.HOLD) ? firstDetentionBonusAmountDTO
            .getComments() : null)
        .displayName(firstDetentionBonusAmountDTO.getDisplayName())
        .build();
  }

  private Set<ReferenceType> getFilteredIncentiveMap(List<Long> tranxIds) {
    // Only those incentives are required in the output that have a positive base rate, i.e.
    // a non-zero rate or an evaluate-able expression. Remove the rest.
    Set<ReferenceType> referenceTypes = new HashSet<>();
    List<PayoutReference> references = referenceService.getByTransactionIdIn(tranxIds);
    for (PayoutReference payoutReference : references) {
      IncentiveBaseDto baseDto = getBaseDto(payoutReference);
      // References whose base DTO or rate is null are left out here, for example TAT or mileage
      // data without a nested base DTO. They can still pass if their type is in the default set.
      if (baseDto != null && baseDto.getBaseRate() != null && baseDto.getBaseRate() > 0.0f) {
        referenceTypes.add(payoutReference.getReferenceType());
      }
    }
    /**
     * Adding some reference-types by default.
     */
    referenceTypes.addAll(Arrays
        .asList(ReferenceType.PAYOUT_UPLOAD_COMPONENT, ReferenceType.DUTY_CASHBOOK_DEBIT,
            ReferenceType.ADVANCE, ReferenceType.PERF, ReferenceType.BONUS_EARNED,
            ReferenceType.BONUS_LOST, ReferenceType.VEHICLE_DENIAL, ReferenceType.NOT_REPORTED,
            ReferenceType.TYRE_CARE, ReferenceType.UNS_BONUS,
            ReferenceType.INCENTIVE_MILEAGE, ReferenceType.INCENTIVE_TAT,
            ReferenceType.MILEAGE_LOST));
    return referenceTypes;
  }

  /**
   * Builds the duty's single TRIP_BONUS amount. The value is the rounded sum of all transaction
   * totals (1200.4 + 299.7 = 1500.1, which rounds to 1500). The status is PROCESSED for a
   * processed duty and otherwise the first transaction's status, and the comments come from the
   * first transaction. Its incentives keep, for each category the INCENTIVE type depends on, the
   * first component of that category.
   */
  private List<PilotAppBonusAmountDTO> getBonusAmountsFromTripBonus(Boolean processed,
      List<PilotPayoutTransaction> pilotPayoutTransactions,
      List<PilotPayoutComponent> pilotPayoutComponents, Set<ReferenceType> referenceTypes) {
    List<PilotAppBonusAmountDTO> bonusAmounts = new ArrayList<>();
    if (pilotPayoutTransactions != null && !CollectionUtils.isEmpty(pilotPayoutComponents)) {
      Integer amount = (int) Math.round(
          pilotPayoutTransactions
              .stream()
              .mapToDouble(PilotPayoutTransaction::getTotalAmount).sum());
      PilotAppBonusAmountDTO bonusAmount = new PilotAppBonusAmountDTO(
          amount,
          PilotBonusTypeDetail.TRIP_BONUS.getTypeName(),
          processed ? PilotPayoutStatus.PROCESSED : pilotPayoutTransactions.get(0).getStatus(),
          pilotPayoutTransactions.get(0).getComments(),
          null);
      List<PilotPayoutComponent> payoutComponents = new ArrayList<>();
      PayoutV2Constants.txnTypeToDependentCategoriesMap.get(PilotPayoutTransactionType.INCENTIVE)
          .forEach(categoryDto -> {
            List<ReferenceType> mappedTypes = PayoutV2Constants.categoryToReferenceKeyMap
                .get(categoryDto);
            // A category is kept only when at least one of its mapped reference types is
            // applicable to the duty; otherwise its component is not shown even if it exists.
            if (!CommonUtils.intersection(new ArrayList(referenceTypes), mappedTypes).isEmpty()) {
              pilotPayoutComponents.stream()
                  .filter(c -> categoryDto.equals(c.getCategoryDto()))
                  .findFirst()
                  .ifPresent(payoutComponents::add);
            }
          });
      bonusAmount.setIncentives(convertToPilotComponent(payoutComponents));
      bonusAmounts.add(bonusAmount);
    }
    return bonusAmounts;
  }


  /**
   * Groups components into app-level components using the RELAY mapping, ordered by each app
   * component's priority. An app component appears only when at least one component's category is
   * in its list.
   */
  private List<RelayIncentiveDetailDto> convertToPilotComponent(
      List<PilotPayoutComponent> pilotPayoutComponent) {
    List<RelayIncentiveDetailDto> incentiveDetailDtos = new LinkedList<>();
    Map<PilotAppComponentName, List<CategoryDto>> pilotAppComponentToConstituentComponentListMap = PayoutV2Constants.txnTypeToPilotAppComponentMappingMap
        .get(transactionType);
    // Re-collected into a LinkedHashMap so that iteration follows priority order rather than the
    // constants map's own order.
    pilotAppComponentToConstituentComponentListMap = getSortedMapByPilotAppComponentName(
        pilotAppComponentToConstituentComponentListMap);
    for (Map.Entry<PilotAppComponentName, List<CategoryDto>> entry : pilotAppComponentToConstituentComponentListMap
        .entrySet()) {
      PilotAppComponentName pilotAppComponentName = entry.getKey();
      List<CategoryDto> categoryDtos = entry.getValue();
      List<PilotPayoutComponent> pilotPayoutComponents = pilotPayoutComponent.stream()
          .filter(c -> categoryDtos.contains(c.getCategoryDto())
          )
          .collect(Collectors.toList());
      if (!CollectionUtils.isEmpty(pilotPayoutComponents)) {
        RelayIncentiveDetailDto incentiveDetailDto = convertToPilotAppComponent(
            pilotAppComponentName,
            pilotPayoutComponents);
        incentiveDetailDtos.add(incentiveDetailDto);
      }
    }
    return incentiveDetailDtos;
  }

  /**
   * The value is the absolute integer part of the summed calc amounts: -350.7 gives -350 and then
   * 350. The sign instead goes to addComponent, taken from the category of any one component and
   * defaulting to true.
   */
  private RelayIncentiveDetailDto convertToPilotAppComponent(
      PilotAppComponentName pilotAppComponentName,
      List<PilotPayoutComponent> pilotPayoutComponents) {
    RelayIncentiveDetailDto incentiveDetailDto = new RelayIncentiveDetailDto();
    List<ComponentName> bonusComponentName = Arrays
        .asList(ComponentName.TAT_ADHERENCE, ComponentName.UNS_BONUS,
            ComponentName.MILEAGE_ADHERENCE);
    List<RelayCategoryDetailDto> relayCategoryDetailDtos = new ArrayList<>();
    if (!CollectionUtils.isEmpty(pilotPayoutComponents)) {
      Double amount = pilotPayoutComponents
          .stream()
          .mapToDouble(PilotPayoutComponent::getAmountForCalc).sum();
      incentiveDetailDto.setDisplayName(pilotAppComponentName.getValue());
      incentiveDetailDto.setRelayCategoryDetailDtos(null);
      incentiveDetailDto.setValue(Math.abs(amount.intValue()));
      incentiveDetailDto
          .setAddComponent(
              pilotPayoutComponents.stream()
                  .map(PilotPayoutComponent::getComponentCategory)
                  .map(ComponentCategory::isAddComponent)
                  .findAny()
                  .orElse(true));
    }

    // Performance bonus always lists the three fixed sub-items, each marked valid only if a
    // component with that name is present.
    if (PilotAppComponentName.PERFORMANCE_BONUS.equals(pilotAppComponentName)) {
      for (ComponentName componentName : bonusComponentName) {
        RelayCategoryDetailDto relayCategoryDetailDto = new RelayCategoryDetailDto();
        relayCategoryDetailDto.setComponentName(componentName);
        relayCategoryDetailDto.setName(componentName.getValue());
        relayCategoryDetailDto
            .setValid(pilotPayoutComponents.stream()
                .anyMatch(c -> c.getCategoryDto().getName().equals(componentName)));
        relayCategoryDetailDtos.add(relayCategoryDetailDto);
      }
    }
    // These app components list every underlying component with its own integer amount and name.
    if ((PilotAppComponentName.PENALTY.equals(pilotAppComponentName)
        || PilotAppComponentName.DEDUCTIONS.equals(pilotAppComponentName)
        || PilotAppComponentName.JIMMEDARI_BONUS.equals(pilotAppComponentName)
        || PilotAppComponentName.TRIP_EXPENSE_ADJUSTMENT.equals(pilotAppComponentName))
        && !CollectionUtils.isEmpty(pilotPayoutComponents)) {
      pilotPayoutComponents.forEach(x -> {
        RelayCategoryDetailDto relayCategoryDetailDto1 = new RelayCategoryDetailDto();
        relayCategoryDetailDto1.setComponentName(x.getComponentName());
        relayCategoryDetailDto1.setAmount(x.getAmount().intValue());
        relayCategoryDetailDto1.setName(x.getComponentName().getName());
        relayCategoryDetailDtos.add(relayCategoryDetailDto1);
      });
    }
    incentiveDetailDto.setRelayCategoryDetailDtos(relayCategoryDetailDtos);
    return incentiveDetailDto;
  }

  private void setTripIdToPilotPayoutMap(List<Object[]> pilotExtraIncentive,
      Map<Long, List<PilotPayoutComponent>> tripIdToPilotPayoutComponentMap,
      Map<Long, PilotPayoutTransaction> tripIdToPilotPayoutTransactionMap) {
    pilotExtraIncentive.forEach(
        pilotPayout -> {
          PilotPayoutTransaction pilotPayoutTransaction = (PilotPayoutTransaction) pilotPayout[0];
          PilotPayoutComponent pilotPayoutComponent = (PilotPayoutComponent) pilotPayout[1];
          PayoutReference payoutReference = (PayoutReference) pilotPayout[2];
          if (tripIdToPilotPayoutComponentMap.containsKey(payoutReference.getReferenceId())) {
            tripIdToPilotPayoutComponentMap.get(payoutReference.getReferenceId())
                .add((PilotPayoutComponent) pilotPayout[1]);
          } else {
            List<PilotPayoutComponent> pilotPayoutComponents = new ArrayList<>();
            pilotPayoutComponents.add(pilotPayoutComponent);
            tripIdToPilotPayoutComponentMap
                .put(payoutReference.getReferenceId(), pilotPayoutComponents);
            tripIdToPilotPayoutTransactionMap
                .put(payoutReference.getReferenceId(), pilotPayoutTransaction);
          }
        }
    );

  }

  /**
   * Zero totals and empty lists, which is what the pilot app gets when nothing qualifies.
   */
  private void initializeBonusPaymentsDto(BonusPaymentsDTO result) {
    result.setNumTrips(0);
    result.setProcessedAmount(0);
    result.setUnderProcessAmount(0);
    result.setProcessedBonus(new ArrayList<>());
    result.setUnderProcessBonus(new ArrayList<>());
    result.setTotalAmount(0);
  }

  /**
   * Collects every text that may need translating: all bonus type names, all hold reason
   * descriptions, and the distinct incentive and sub-item names present on the cards. One
   * translation map is fetched for the language, and comments, display names, incentive names and
   * sub-item names are then rewritten in place. Texts without an entry stay as they are.
   */
  private void translatePilotBonusDto(String language,
      List<PilotAppBonusDTO> pilotAppBonusDtoList) {
    List<String> fromTextList = new ArrayList<>();
    fromTextList.addAll(Arrays.stream(PilotBonusTypeDetail.values())
        .map(PilotBonusTypeDetail::getTypeName)
        .collect(Collectors.toList()));
    fromTextList.addAll(Arrays.stream(PilotBonusPayoutHoldReason.values())
        .map(PilotBonusPayoutHoldReason::getReasonDescription)
        .collect(Collectors.toList()));
    fromTextList.addAll(pilotAppBonusDtoList
        .stream()
        .filter(b -> null != b.getBonusAmountDTOList())
        .map(PilotAppBonusDTO::getBonusAmountDTOList)
        .flatMap(Collection::stream)
        .filter(b -> null != b.getIncentives())
        .map(PilotAppBonusAmountDTO::getIncentives)
        .flatMap(Collection::stream)
        .map(RelayIncentiveDetailDto::getDisplayName)
        .distinct()
        .collect(Collectors.toList()));
    fromTextList.addAll(pilotAppBonusDtoList
        .stream()
        .filter(b -> null != b.getBonusAmountDTOList())
        .map(PilotAppBonusDTO::getBonusAmountDTOList)
        .flatMap(Collection::stream)
        .filter(b -> null != b.getIncentives())
        .map(PilotAppBonusAmountDTO::getIncentives)
        .flatMap(Collection::stream)
        .filter(x -> x.getRelayCategoryDetailDtos() != null)
        .map(RelayIncentiveDetailDto::getRelayCategoryDetailDtos)
            .flatMap(Collection::stream)
        .map(RelayCategoryDetailDto::getName)
            .distinct()
            .collect(Collectors.toList()));
    Map<String, String> translationMap = translationService
        .getTranslationMap(fromTextList, language);

    pilotAppBonusDtoList.stream().map(PilotAppBonusDTO::getBonusAmountDTOList)
        .flatMap(Collection::stream).forEach(x -> {
          if (translationMap.containsKey(x.getComments())) {
            x.setComments(translationMap.get(x.getComments()), language);
          }
          if (translationMap.containsKey(x.getDisplayName())) {
            x.setDisplayName(translationMap.get(x.getDisplayName()));
          }
          if (null != x.getIncentives()) {
            for (RelayIncentiveDetailDto incentiveDetailDto : x.getIncentives()) {
              if (translationMap.containsKey(incentiveDetailDto.getDisplayName())) {
                incentiveDetailDto.setDisplayName(
                    translationMap.get(incentiveDetailDto.getDisplayName()));
              }
              if (!CollectionUtils.isEmpty(incentiveDetailDto.getRelayCategoryDetailDtos())) {
                incentiveDetailDto.getRelayCategoryDetailDtos().forEach(relayCategoryDetailDto -> {
                  if (translationMap.containsKey(relayCategoryDetailDto.getName())) {
                    relayCategoryDetailDto.setName(
                        translationMap.get(relayCategoryDetailDto.getName()));
                  }
                });
              }
            }
          }

        });
  }

  private List<PilotAppBonusAmountDTO> getBonusAmountsFromTripBonus(TripBonus tripBonus) {
    List<PilotAppBonusAmountDTO> bonusAmounts = new ArrayList<>();
    if (tripBonus.getFestivalBonusAmount() != null && !tripBonus.getFestivalBonusAmount()
        .equals(0)) {
      PilotAppBonusAmountDTO bonusAmount = new PilotAppBonusAmountDTO(
          tripBonus.getFestivalBonusAmount(),
          PilotBonusTypeDetail.FESTIVAL_BONUS.getTypeName(),
          tripBonus.getStatus(), tripBonus.getComments(), tripBonus.getPilotRole());
      bonusAmounts.add(bonusAmount);
    }
    if (tripBonus.getTripBonusAmount() != null && !tripBonus.getTripBonusAmount().equals(0)) {
      Integer amount = tripBonus.getTripBonusAmount();
      amount = amount + (
          tripBonus.getCwhTouchingAmount() != null && !tripBonus.getCwhTouchingAmount().equals(0)
              ? tripBonus.getCwhTouchingAmount()
              : 0);
      PilotAppBonusAmountDTO bonusAmount = new PilotAppBonusAmountDTO(
          amount,
          PilotBonusTypeDetail.TRIP_BONUS.getTypeName(),
          tripBonus.getStatus(), tripBonus.getComments(), tripBonus.getPilotRole());
      bonusAmounts.add(bonusAmount);
    }
    return bonusAmounts;
  }

  /**
   * LOADING, UNLOADING and TOUCHING map to their bonus detail. Any other type, WFL included, gives
   * null, and the caller then builds no amount.
   */
  private PilotBonusTypeDetail getBonusTypeDetailFromDetentionType(DetentionType detentionType) {
    PilotBonusTypeDetail result = null;
    switch (detentionType) {
      case LOADING:
        result = PilotBonusTypeDetail.DETENTION_LOADING_BONUS;
        break;
      case UNLOADING:
        result = PilotBonusTypeDetail.DETENTION_UNLOADING_BONUS;
        break;
      case TOUCHING:
        result = PilotBonusTypeDetail.DETENTION_TOUCHING_BONUS;
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * Builds one app amount for a covering detention plus the detentions merged into it. If the
   * group is not eligible for display, every member is reset to NEW with no allowance, which gives
   * a null amount with status NEW. Otherwise an amount is built only when some member has a
   * non-zero allowance, and allowances of 40.4 and 10.3 round to 50. These entity objects are
   * modified in place by the reset.
   */
  private PilotAppBonusAmountDTO getBonusAmountsFromDetentionBonus(DetentionBonus detentionBonus,
      Map<Long, List<DetentionBonus>> detentionIdToMergedDetentionsMap) {

    List<DetentionBonus> bonusesToBeMerged = new ArrayList<>();
    bonusesToBeMerged.add(detentionBonus);
    if (detentionIdToMergedDetentionsMap.containsKey(detentionBonus.getId())) {
      bonusesToBeMerged.addAll(detentionIdToMergedDetentionsMap.get(detentionBonus.getId()));
    }
    PilotAppBonusAmountDTO bonusAmount = null;
    PilotBonusTypeDetail bonusTypeDetail = getBonusTypeDetailFromDetentionType(
        detentionBonus.getDetentionType());
    boolean createBonusAmount = false;
    if (!isAmountEligibleForDisplay(bonusesToBeMerged)) { // Set amount to null and status to NEW
      bonusesToBeMerged.forEach(db -> {
        db.setStatus(PilotPayoutStatus.NEW);
        db.setDetentionAllowanceAmount(null);
      });
      createBonusAmount = true;
    } else if (bonusesToBeMerged.stream().anyMatch(
        db -> db.getDetentionAllowanceAmount() != 0.0)) { // At least one non-zero amount
      createBonusAmount = true;
    }
    if (createBonusAmount && bonusTypeDetail != null) {
      List<DetentionBonus> bonusesWithNonNullAmount = bonusesToBeMerged
          .stream()
          .filter(x -> x.getDetentionAllowanceAmount() != null)
          .collect(Collectors.toList());
      Integer amountForDisplay = null;
      if (!CollectionUtils.isEmpty(bonusesWithNonNullAmount)) {
        amountForDisplay = (int) Math.round(bonusesWithNonNullAmount.stream()
            .mapToDouble(DetentionBonus::getDetentionAllowanceAmount).sum());
      }
      bonusAmount = new PilotAppBonusAmountDTO(
          amountForDisplay,
          bonusTypeDetail.getTypeName(),
          detentionBonus.getStatus(), detentionBonus.getComments(), detentionBonus.getPilotRole());
    }
    return bonusAmount;
  }

  /**
   * The group is eligible when the covering member's status is not NEW, HOLD or AUTO_HOLD. If it
   * is one of those, the group is eligible only when every non-WFL member has an allowance and
   * none is AUTO_HOLD. For example, a covering HOLD with allowances 30 and null is not eligible,
   * while a covering PROCESSED is always eligible.
   */
  private boolean isAmountEligibleForDisplay(List<DetentionBonus> bonusesToBeMerged) {
    // Evaluate status of visible detention bonus only, all other status of invisible bonuses
    // can be anything
    List<PilotPayoutStatus> statuses = Arrays
        .asList(PilotPayoutStatus.NEW, PilotPayoutStatus.HOLD, PilotPayoutStatus.AUTO_HOLD);
    // The caller always includes a covering bonus in the list, and that bonus's status is the one
    // taken here.
    PilotPayoutStatus visibleDetentionStatus = bonusesToBeMerged.stream()
        .filter(this::isCoveringBonus).findFirst().orElse(null)
        .getStatus();
    return !statuses.contains(visibleDetentionStatus) || bonusesToBeMerged.stream()
        .filter(x -> !DetentionType.WFL.equals(x.getDetentionType()))
        .allMatch(db -> db.getDetentionAllowanceAmount() != null && !PilotPayoutStatus.AUTO_HOLD
            .equals(db.getStatus()));
  }

  private PilotAppBonusDTO getBonusDtoWithSectionNamesAndStatus(PilotTrip trip,
      PilotPayoutStatus status) {
    PilotAppBonusDTO dto = new PilotAppBonusDTO(trip);
    dto.setStartNode(primeNodeService
        .getDisplayAddressFromTypeAndId(trip.getStartNodeType(), trip.getStartNodeId()));
    dto.setEndNode(primeNodeService
        .getDisplayAddressFromTypeAndId(trip.getEndNodeType(), trip.getEndNodeId()));
    dto.setStatus(status);
    return dto;
  }

  /**
   * Builds one card for a whole duty. Trips are sorted in place by actual completion time, so all
   * of them need one. The first trip gives the start node and start time, the last gives the end
   * node and the completion time used for all three timestamps, and tripId is set to the duty id.
   * TAT sums each trip's whole hours: 5h50 and 3h20 give 5 + 3 = 8. Mileage averages the trips
   * that report it, giving 0.0 when none do, and distance sums the non-null distances.
   */
  private PilotAppBonusDTO getBonusDtoWithSectionNamesAndStatus(List<PilotTrip> trips,
      PilotPayoutStatus status) {
    PilotAppBonusDTO dto = new PilotAppBonusDTO();
    trips.sort(Comparator.comparing(PilotTrip::getActualCompletionTime));
    PilotTrip firstTrip = trips.get(0);
    PilotTrip lastTrip = trips.get(trips.size() - 1);
    DateTime completionTime = lastTrip.getActualCompletionTime();

    dto.setTripId(firstTrip.getPilotDutyId());
    dto.setTat((long) trips.stream()
        .map(t -> new Duration(t.getActualStartTime(), t.getActualCompletionTime())
            .getStandardHours())
        .mapToInt(Long::intValue).sum());
    dto.setMileage(trips.stream().filter(t -> t.getActualMileage() != null)
        .collect(Collectors.averagingDouble(PilotTrip::getActualMileage)));
    dto.setCreationTimestamp(completionTime.getMillis());
    dto.setTripCompletionTimestamp(completionTime.getMillis());
    dto.setStartNodeType(firstTrip.getStartNodeType());
    dto.setEndNodeType(lastTrip.getEndNodeType());
    dto.setTripStartTimestamp(firstTrip.getActualStartTime().getMillis());
    dto.setDistance(trips.stream().filter(t -> t.getDistance() != null)
        .mapToDouble(PilotTrip::getDistance)
        .sum());
    dto.setBonusAmountDTOList(new ArrayList<>());
    dto.setAppDisplayTimestamp(completionTime.getMillis());
    dto.setStartNode(primeNodeService
        .getDisplayAddressFromTypeAndId(
            firstTrip.getStartNodeType(), firstTrip.getStartNodeId()));
    dto.setEndNode(primeNodeService.getDisplayAddressFromTypeAndId(
        lastTrip.getEndNodeType(), lastTrip.getEndNodeId()));
    dto.setMinimisedSection(tripService.getMinimisedSectionForPilotApp(trips));
    dto.setSection(tripService.getSectionForPilotApp(trips));
    dto.setStatus(status);
    return dto;
  }

  /**
   * Returns a copy ordered by ascending getPriority. The keys come from a map and are already
   * unique, so the merge function is never reached.
   */
  private Map<PilotAppComponentName, List<CategoryDto>> getSortedMapByPilotAppComponentName(
      Map<PilotAppComponentName, List<CategoryDto>> pilotAppComponentToConstituentComponentListMap) {
    Comparator<PilotAppComponentName> byPriority = Comparator
        .comparing(PilotAppComponentName::getPriority);

    return pilotAppComponentToConstituentComponentListMap.entrySet().stream()
        .sorted(Map.Entry.comparingByKey(byPriority))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
            (e1, e2) -> e1, LinkedHashMap::new));
  }


}
