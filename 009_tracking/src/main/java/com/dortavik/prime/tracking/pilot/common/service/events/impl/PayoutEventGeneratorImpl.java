/*
 * Turns pilot duties and finished pilot trips into payout event DTOs that a downstream handler
 * prices. The DTOs carry the configured rates, thresholds and measured values for each incentive
 * and deduction. On a duty end the duty, its activities, the pilot's home node and onboarding type
 * are loaded. One create* builder then runs per incentive or deduction type, and
 * generateSectionalIncentives adds events for each trip. Distance and duty hours are recomputed by
 * distanceDriven and getDutyHrsInMillis inside many builders, so one duty end runs many repeated
 * lookups. Rest completion and cashbook debit calculations are scheduled for later times and come
 * back through the two handle methods. Every event leaves through publish, which calls an
 * in-process handler or an SQS queue depending on the active profile.
 */
package com.dortavik.prime.tracking.pilot.common.service.events.impl;

import static com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType.DUTY_REPORT_ON_TIME;
import static com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType.MILEAGE;
import static com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType.NIGHT_ALLOWANCE;
import static com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType.TAT;
import static com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType.UNS;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.athena.utility.dto.BasePubSubDto;
import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.eda.util.JobUtils;
import com.dortavik.prime.tracking.pilot.common.constants.DutyConstant;
import com.dortavik.prime.tracking.pilot.common.dto.TicketMetaInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCashbookDebitDataDto;
import com.dortavik.prime.tracking.pilot.common.enums.DrivingBehaviourMetric;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.erp.PayoutType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveSubType;
import com.dortavik.prime.tracking.pilot.common.enums.incentive.IncentiveType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.BeatExtensionCategorization;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ActivityWiseDrivingBehaviour;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.MirrorPitStops;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripHistory.PilotDutyTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.incentive.SectionHardshipRate;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotSecurityTransaction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.SectionalAwayPitStops;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.MirrorPitStopsRepo;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.SectionalAwayPitStopsRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityWiseDrivingBehaviourService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.DoubleDriverService;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.TicketingService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleService;
import com.dortavik.prime.tracking.pilot.common.service.events.PayoutEventGenerator;
import com.dortavik.prime.tracking.pilot.common.service.incentive.IncentiveRateService;
import com.dortavik.prime.tracking.pilot.common.service.incentive.MedianTatService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutCashbookDebitService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDataProcessingUtilService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.BeatExtensionBucketDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.CovidBonusDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.DeductionLateReportingDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.DeductionNotReportedDto;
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
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentivePerDayHardshipDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveSectionBonusDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveTatDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveTotalDistanceDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveTyreCareDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutCashbookDebitDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutEventDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutPilotDutyDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutRestDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.IncentiveDoubleDriverDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.IncentiveSectionHardshipDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PayoutConstant;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutEventHandlingService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PilotSecurityTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.publisher.SQSPublisherService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.enums.AllocationEnums;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.PayoutCashbookDebitCalculationEvent;
import com.dortavik.prime.tracking.pilot.common.service.v2.event.RestCompletionEvent;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class PayoutEventGeneratorImpl implements PayoutEventGenerator {

  private static final Logger log = LoggerFactory.getLogger(PayoutEventGeneratorImpl.class);

  /**
   * Gives the next availability time after a previous duty (for allocated rest) and stores the
   * delayed rest completion event that later reaches handle(RestCompletionEvent).
   */
  @Autowired
  @Lazy
  private PilotRestService pilotRestService;

  /**
   * Used only to schedule the delayed cashbook debit calculation event; fetching the debits
   * themselves goes through pilotPayoutCashbookDebitService.
   */
  @Autowired
  @Lazy
  private PilotPayoutCashbookDebitService cashbookDebitService;

  /**
   * Serializes a PayoutEventDto into the JSON message body when publish sends to the queue.
   */
  @Autowired
  @Lazy
  private ObjectMapper objectMapper;

  /**
   * Sends the wrapped event to the queue at payoutQueueUrl on every profile other than unset,
   * local or staging.
   */
  @Autowired
  @Lazy
  private SQSPublisherService sqsPublisherService;

  @Autowired
  @Lazy
  private ActivityService activityService;

  @Autowired
  @Lazy
  private PilotTripService pilotTripService;

  @Autowired
  @Lazy
  private UserService userService;

  /**
   * Supplies the onboarding type as of a timestamp when the pilot cache has none, and the pay rate
   * used by duty-hours and rest events.
   */
  @Autowired
  @Lazy
  private DriverErpService driverErpService;

  @Autowired
  @Lazy
  private DutyService dutyService;

  /**
   * Returns the cashbook debits of one pilot in a time window, read when the scheduled cashbook
   * debit calculation fires.
   */
  @Autowired
  @Lazy
  private PilotPayoutCashbookDebitService pilotPayoutCashbookDebitService;

  @Autowired
  @Lazy
  private MedianTatService medianTatService;

  /**
   * Central source of every configured figure put into events: base rate, rate expression, maximum
   * value, minimum distance and minimum duty cycle, each looked up by incentive type, home node,
   * onboarding type, pilot and a timestamp.
   */
  @Autowired
  @Lazy
  private IncentiveRateService incentiveRateService;

  @Autowired
  @Lazy
  private ActivityWiseDrivingBehaviourService activityWiseDrivingBehaviourService;

  @Autowired
  @Lazy
  private ActivityPlanService activityPlanService;

  /**
   * Pilot cache consulted first for home node and onboarding type; the user record, hub lookup and
   * ERP are fallbacks when the pilot is not cached.
   */
  @Autowired
  @Lazy
  private PilotPoolCacheService pilotPoolCacheService;

  @Autowired
  @Lazy
  private PilotTripHistoryService pilotTripHistoryService;

  /**
   * Used by removeIncentive to delete incentive transactions that overlap a trip before payouts
   * are regenerated.
   */
  @Autowired
  @Lazy
  private PayoutTransactionService payoutTransactionService;

  @Autowired
  @Lazy
  private DoubleDriverService doubleDriverService;

  @Autowired
  @Lazy
  private VehicleService vehicleService;

  @Autowired
  @Lazy
  private VehicleInternalService vehicleInternalService;

  /**
   * In-process consumer that publish calls directly instead of the queue when the active profile
   * is unset, local or staging.
   */
  @Autowired
  private PayoutEventHandlingService payoutEventHandlingService;

  @Autowired
  private HubService hubService;

  /**
   * Backs the isMirrorPS predicate: a trip whose start and end node ids have an active row here is
   * categorized as a mirror pit stop trip.
   */
  @Autowired
  private MirrorPitStopsRepo mirrorPitStopsRepo;

  @Autowired
  private PilotPayoutDataProcessingUtilService payoutDataProcessingUtilService;

  @Autowired
  private TicketingService ticketingService;

  @Autowired
  private ClientWarehouseService clientWarehouseService;

  @Autowired
  private PrimePropertyService primePropertyService;

  /**
   * Gives the pilot's security wallet balance and any active security transaction already posted
   * for a duty.
   */
  @Autowired
  private PilotSecurityTransactionService securityService;

  /**
   * Holds per-section allowed away wait times; per-day hardship reports only the excess over this
   * allowance for sections found here.
   */
  @Autowired
  private SectionalAwayPitStopsRepository sectionalAwayPitStopsRepository;

  /**
   * Queue endpoint read from the pilot.payout.queue.endpoint property; only used on the queue path
   * of publish.
   */
  @Value("${pilot.payout.queue.endpoint}")
  private String payoutQueueUrl;

  /**
   * Maps trip time to an allowed UNS allowance in millis, using whole hours with the remainder
   * dropped. Example: 5 h 59 m gives 5 hours, which falls in the under-6 band, so 20 minutes are
   * allowed. Under 4 h gives 10 minutes, under 8 h gives 30, and 8 h or more gives 50. Negative
   * input also lands in the under-4 band. createTatUnsIncentiveDto passes section time minus
   * inner-node waits.
   */
  @Override
  public Long getAllowedUns(long tripMillis){
    long tripHrs = new Duration(tripMillis).getStandardHours();
    if(tripHrs < 4){
      return  10 * Constants.MILLIS_IN_MINUTE;
    }else if(tripHrs < 6){
      return 20 * Constants.MILLIS_IN_MINUTE;
    }else if(tripHrs < 8){
      return 30 * Constants.MILLIS_IN_MINUTE;
    }else{
      return 50 * Constants.MILLIS_IN_MINUTE;
    }
  }


  /**
   * A trip is final when it ends at a pit stop or its whole duty is already completed;
   * generateSectionalIncentives returns no events for trips that are not final.
   */
  private static boolean isTripFinal(PilotTrip pilotTrip, PilotDuty pilotDuty) {
    return NodeType.PITSTOP.equals(pilotTrip.getEndNodeType()) ||
        PilotDutyState.COMPLETED.equals(pilotDuty.getDutyState());
  }

  /**
   * TEMP pilots get a window from the earliest actual start to the latest actual completion among
   * the given activities, ignoring missing timestamps; either end is null if no activity has that
   * timestamp. Every other onboarding type uses the duty's report and completion timestamps. The
   * pair becomes the window of trip-level events.
   */
  static Pair<DateTime, DateTime> getIncentiveWindow(final List<PilotActivity> activities, PilotDuty duty, OnBoardingType onBoardingType) {
      return OnBoardingType.TEMP.equals(onBoardingType) ?
          new Pair<>(activities.stream()
          .map(PilotActivity::getActualStartTimestamp)
          .filter(Objects::nonNull)
          .min(DateTime::compareTo).orElse(null),
          activities.stream()
              .map(PilotActivity::getActualCompletionTime)
              .filter(Objects::nonNull)
              .max(DateTime::compareTo).orElse(null)) :
          new Pair<>(duty.getActualReportTimestamp(), duty.getActualCompletionTimestamp());
  }

  /**
   * Weight applied to an activity's distance by role. On a vehicle, PRIMARY counts fully,
   * DOUBLE_DRIVER half and DRY_RUN at 0.7, so 100 km gives 100, 50 and 70. Other roles log an
   * error and give 0. Off a vehicle only DRY_RUN can count, at 0.7, and only when includesDryRun
   * is set; otherwise 0.
   */
  static double getRoleMultiplier(PilotRole role, boolean onVehicle, boolean includesDryRun) {
    if (onVehicle) {
      switch (role) {
        case DOUBLE_DRIVER: return 0.5;
        case PRIMARY: return 1;
        case DRY_RUN: return 0.7;
        default: {
          log.error("Incentive subtype not defined for role:{}", role);
          return 0;
        }
      }
    } else {
      return (includesDryRun && role == PilotRole.DRY_RUN) ? 0.7 : 0;
    }
  }

  /**
   * Used by the batch generatePayout that takes an onboarding type: the caller's type replaces the
   * ERP lookup. Unlike onDutyEnd, this path does not require a completion timestamp before
   * building events.
   */
  @Override
  public void onDutyEndWithOnBoardingTypeOverride(final Long dutyId, final OnBoardingType onBoardingType, boolean ignoreInvalidUpdate) {
    PilotDuty duty = dutyService.findOne(dutyId);
    if(duty != null && PilotDutyState.COMPLETED.equals(duty.getDutyState())){
      final List<PilotActivity> activities = activityService.getPilotActivitiesByDuty(duty.getId());
      onDutyEndForOnBoardingType(duty, activities, onBoardingType, ignoreInvalidUpdate);
    }
  }

  /**
   * Regenerates every duty-end event with ignoreInvalidUpdate false. The onboarding type is read
   * from the ERP as of the completion time, which must be present. removeIncentive calls this
   * after deleting trip incentives.
   */
  @Override
  public void onDutyEnd(final Long dutyId) {
    PilotDuty duty = dutyService.findOne(dutyId);
    if(duty != null && PilotDutyState.COMPLETED.equals(duty.getDutyState()) &&
        duty.getActualCompletionTimestamp() != null){
      List<PilotActivity> activities = activityService.getPilotActivitiesByDuty(dutyId);
      OnBoardingType onBoardingType = driverErpService.getOnBoardingType(duty.getPilotId(), duty.getActualCompletionTimestamp());
      onDutyEndForOnBoardingType(duty, activities, onBoardingType,false);
    }
  }

  /**
   * Same as the single-argument onDutyEnd, but the flag is passed through and set on every
   * published event.
   */
  @Override
  public void onDutyEnd(final Long dutyId, boolean ignoreInvalidUpdate) {
    PilotDuty duty = dutyService.findOne(dutyId);
    if(duty != null && PilotDutyState.COMPLETED.equals(duty.getDutyState()) &&
        duty.getActualCompletionTimestamp() != null){
      log.info("Generating payout for dutyId {} and flag is {}",dutyId, ignoreInvalidUpdate);
      List<PilotActivity> activities = activityService.getPilotActivitiesByDuty(dutyId);
      OnBoardingType onBoardingType = driverErpService.getOnBoardingType(duty.getPilotId(), duty.getActualCompletionTimestamp());
      onDutyEndForOnBoardingType(duty, activities, onBoardingType,ignoreInvalidUpdate);
    }
  }

  /**
   * Publishes the not-reported deduction for a duty that the util service classifies as not
   * reported; other duties are ignored. The onboarding type comes from the cache, else from the
   * ERP as of the creation time, because a duty that never reported has no completion time.
   * Without a home node nothing is published.
   */
  @Override
  public void onDutyNotReported(final Long dutyId) {
    PilotDuty duty = dutyService.findOne(dutyId);
    if(duty == null || !payoutDataProcessingUtilService.isNotReported(duty))
      return;

    NodeDto homeNode = null;
    PilotCacheObject pilot = pilotPoolCacheService.get(duty.getPilotId(), true);
    OnBoardingType onBoardingType;
    if (pilot != null && pilot.getOnBoardingType() != null) {
      onBoardingType = pilot.getOnBoardingType();
    } else {
      onBoardingType = driverErpService.getOnBoardingType(duty.getPilotId(), duty.getCreatedTimestamp());
    }

    if (pilot != null && pilot.getHomeNode() != null) {
      homeNode = pilot.getHomeNode();
    } else {
      User user = userService.findById(duty.getPilotId());
      if (null != user) {
        // The user's current location is treated as a hub code, and that hub's node becomes the
        // home node.
        homeNode = hubService.findByHubCode(user.getCurrentLocation()).getNodeDto();
      }
    }
    if (homeNode == null) {
      log.error("Home node not available for pilotId {}", duty.getPilotId());
      return;
    }
    onDutyNotReportedPenaltyType(duty, onBoardingType, homeNode);
  }

  /**
   * Builds and publishes the single not-reported event. Only the publish step is inside the try,
   * so a failure while building the event reaches the caller, while a publish failure is only
   * logged.
   */
  private void onDutyNotReportedPenaltyType(final PilotDuty duty,
                                            final OnBoardingType onBoardingType,
                                            final NodeDto homeNode) {
    PayoutEventDto events = createNotReportedPayoutEvent(duty,  homeNode, onBoardingType);
    try {
      log.info("Payout event generation Duty id {}, event {}", duty.getId(), events);
      events.getRawData().setOnBoardingType(onBoardingType);
      publish(events, events.getReferenceType().name());
    }catch (Exception ex){
      log.error("Failed to publish event {}", events, ex);
    }
  }

  /**
   * Main duty-end assembly. Every event is built first and published afterwards, each publish in
   * its own try so one failed event does not stop the rest. An exception in any builder ends the
   * call before anything is published. Active completed duties get the full set; completed
   * inactive duties get only the late reporting and vehicle denial penalties.
   */
  private void onDutyEndForOnBoardingType(final PilotDuty duty, final List<PilotActivity>  activities,
                                          final OnBoardingType onBoardingType, boolean ignoreInvalidUpdate) {
    List<PayoutEventDto> events = new ArrayList<>();
    NodeDto homeNode = null;
    User user = userService.findById(duty.getPilotId());
    PilotCacheObject pilot= pilotPoolCacheService.get(duty.getPilotId(),true);
    // A cached pilot's home node is used as it is, even when null; the hub lookup runs only for
    // pilots missing from the cache.
    if(null != pilot)
      homeNode = pilot.getHomeNode();
    else if(null != user)
      homeNode = hubService.findByHubCode(user.getCurrentLocation()).getNodeDto();
    // Both the home node and the user are needed: rates are keyed by home node, and the user's
    // primary-pilot flag decides the next step.
    if(null == homeNode || null == user) {
      log.error("Home node not available for pilotId {}", duty.getPilotId());
      return;
    }
       // Users flagged as primary pilots get no payout events from this path at all.
       if (user.getIsPrimaryPilot()) {
        log.info("User is primary pilot so not generating payout for this");
        return;
      }

      if(duty.getIsActive() && PilotDutyState.COMPLETED.equals(duty.getDutyState())) {

        // Both flags are computed once from the duty's activities and passed into many builders,
        // so each event carries the same CWH and MTRF decision.
        Boolean doneCwhDuty = activityService.isCwhDutyChargeToBePaid(activities);
        Boolean doneMtrfDuty = activityService.isdoneMtrfDuty(activities);

        // Total duty distance weighted by role. Example: 200 km as PRIMARY on a vehicle plus 100
        // km of DRY_RUN without a vehicle gives 200 + 70 = 270, because includesDryRun is true
        // here. Dummy trips are excluded inside distanceDriven.
        Double distance = Arrays.stream(PilotRole.values()).map(x ->
            distanceDriven(activities, x, Boolean.TRUE)).mapToDouble(Double::doubleValue).sum();

        // TEMP duties also get the duty-hours event and the two delayed events, the same three
        // steps generateEventsOnDutyEnd performs. The delayed events are stored at once and are
        // not part of the event list published below.
        if (OnBoardingType.TEMP.equals(onBoardingType)) {
          PayoutEventDto dutyHoursPayoutEventDto = createDutyHoursPayoutEvent(duty);
          if (dutyHoursPayoutEventDto != null) {
            events.add(dutyHoursPayoutEventDto);
          }

          //schedule rest and update rest completion
          generateRestCompletionEvent(duty);

          // trigger event for cashbook debit calculation
          generateCashbookDebitCalculationEvent(duty);
        }

          // The builders in this block run for every onboarding type, including COVID, section
          // hardship, section bonus, duty and per-day hardship, base payout, CWH, deductions, tyre
          // care and night allowance.
          events.add(createCovidPayoutEvent(duty, homeNode, onBoardingType, activities, distance,doneCwhDuty,doneMtrfDuty));

          events.add(createSectionHardshipPayoutEvent(duty, homeNode, onBoardingType, activities, distance,doneMtrfDuty));

          events.add(createSectionBonusPayoutEvent(duty, homeNode, onBoardingType, activities,doneMtrfDuty));

        events.add(createDutyHardshipPayoutEvent(duty, homeNode, onBoardingType, activities,doneMtrfDuty));

        events.add(createPerDayHardshipPayoutEvent(duty, homeNode, onBoardingType, activities,doneCwhDuty,doneMtrfDuty));

        events.add(createDutyBasePayoutEvent(duty, homeNode, onBoardingType, IncentiveType.BASE_PAYOUT,
            ReferenceType.BASE_PAYOUT, activities, distance,doneMtrfDuty));

        events.add(createClientWareHousePayoutEvent(duty, homeNode, onBoardingType, activities, distance,doneMtrfDuty));

          events.add(createLateReportingPayoutEvent(duty, homeNode, onBoardingType));

          events.add(createVehicleDenialPayoutEvent(duty, homeNode, onBoardingType));

        events.add(createTyreCareIncentivePayoutEvent(duty, homeNode, onBoardingType, activities, distance,doneMtrfDuty));

        events.add(createNightIncentivePayoutEvent(duty, homeNode, onBoardingType,doneMtrfDuty));

          // These incentives are built only for REGULAR and RELAY pilots;
          // createDutyBasePayoutEvent is reused with different incentive and reference types for
          // city allowance, hiring and weekend.
          if (OnBoardingType.REGULAR.equals(onBoardingType) || OnBoardingType.RELAY.equals(onBoardingType)) {

            events.add(createDutyBasePayoutEvent(duty,homeNode, onBoardingType, IncentiveType.CITY_ALLOWANCE, ReferenceType.CITY_ALLOWANCE, activities, distance,doneMtrfDuty));

            events.add(createDutyBasePayoutEvent(duty, homeNode, onBoardingType, IncentiveType.HIRING, ReferenceType.HIRING_BONUS, activities, distance,doneMtrfDuty));

           events.add(createFestivalPayoutEvent(duty, homeNode, onBoardingType, activities, distance,doneCwhDuty,doneMtrfDuty));

            events.add(createDutyBasePayoutEvent(duty, homeNode, onBoardingType, IncentiveType.WEEKEND,ReferenceType.WEEKEND_INCENTIVE, activities, distance,doneMtrfDuty));

            events.add(createBeatExtensionPayoutEvent(duty, homeNode, onBoardingType, activities, distance,doneMtrfDuty));

            events.add(createTotalDistanceDrivenPayoutEvent(duty, homeNode, onBoardingType, activities,doneCwhDuty,doneMtrfDuty));

            events.add(createDoubleDriverPayoutEvent(duty, homeNode, onBoardingType, activities, distance,doneMtrfDuty));

            // Only added when a previous active duty exists; otherwise the Optional is empty and
            // nothing is appended.
            createDutyBeforeRestEvent(duty, homeNode, onBoardingType,activities, distance).ifPresent(events::add);

          }

          // Sectional incentives are computed per distinct trip of the duty; activities without a
          // trip id are skipped. A trip that fails any check in generateSectionalIncentives adds
          // nothing.
          final List<Long> pilotTripIds = activities.stream().map(PilotActivity::getPilotTripId)
              .filter(Objects::nonNull).distinct().collect(Collectors.toList());
          for (Long ptId : pilotTripIds) {
            events.addAll(generateSectionalIncentives(ptId, homeNode, onBoardingType, activities));
          }

          // The security deposit deduction is built last, after all incentives, for every
          // onboarding type of an active duty.
          events.add(createSecurityDepositEvent(duty, homeNode, onBoardingType, activities));

      }else if (PilotDutyState.COMPLETED.equals(duty.getDutyState())){
        // A completed but inactive duty reaches only this branch, so it gets penalties and no
        // incentives.
        log.info("Generating Penalty Event for inactive duty {}", duty.getId());
        events.add(createLateReportingPayoutEvent(duty, homeNode, onBoardingType));
        events.add(createVehicleDenialPayoutEvent(duty, homeNode, onBoardingType));
      }

      // The onboarding type is stamped on every raw DTO again, and the reference type's name is
      // used as the message event type.
      events.forEach(e -> {
        try {
          log.info("Payout event generation Duty id {}, event {}", duty.getId(), e);
          e.getRawData().setOnBoardingType(onBoardingType);
          e.setIgnoreInvalidUpdate(ignoreInvalidUpdate);
          publish(e, e.getReferenceType().name());
        }catch (Exception ex){
          log.error("Failed to publish event {}", e, ex);
        }
      });
  }

  /**
   * Builds the availability-before-allocated-rest incentive from two rest figures. Allocated rest
   * is the previous duty's stored rest duration, or the time from its completion to the rest
   * service's next availability time. Actual rest runs from the previous completion to this duty's
   * report. Example: previous completion 06:00, stored rest 8 h, report 12:00 gives 28,800,000 ms
   * allocated and 21,600,000 ms actual. The Optional is empty when no previous active duty exists.
   */
  private Optional<PayoutEventDto> createDutyBeforeRestEvent(final PilotDuty duty, final NodeDto homeNode,
                                                             final OnBoardingType onBoardingType,
                                                             final List<PilotActivity> activities,
                                                             final Double distance) {
    PilotDuty prevDuty = dutyService.getAnyPreviousDuty(duty.getId(), duty.getPilotId());
    if(null != prevDuty && prevDuty.getIsActive()){
      Duration rest = prevDuty.getRestDuration();
      if(rest == null){
        // The next availability time is computed for the previous duty but with the current duty's
        // activities, as passed in from the caller.
        DateTime nat = pilotRestService.getNextAvailabilityTimeAfterDuty(prevDuty, activities);
        rest = new Duration(prevDuty.getActualCompletionTimestamp(), nat);
      }

      IncentiveAllocatedRestDto restDto = IncentiveAllocatedRestDto.builder()
          .baseRate(incentiveRateService.getBaseRate(
              IncentiveType.AVAILABILITY_BEFORE_ALLOCATED_REST, homeNode, onBoardingType,duty.getPilotId(),
              duty.getActualCompletionTimestamp()))
          .maxValue(incentiveRateService.getMaxValue(
              IncentiveType.AVAILABILITY_BEFORE_ALLOCATED_REST, homeNode, onBoardingType,
              duty.getPilotId(), duty.getActualCompletionTimestamp()))
          .minDistance(incentiveRateService.getMinDistance(
              IncentiveType.AVAILABILITY_BEFORE_ALLOCATED_REST, homeNode, onBoardingType,
              duty.getPilotId(), duty.getActualCompletionTimestamp()))
          .minDutyCycle(incentiveRateService.getMinDutyCycle(
              IncentiveType.AVAILABILITY_BEFORE_ALLOCATED_REST, homeNode, onBoardingType,
              duty.getPilotId(), duty.getActualCompletionTimestamp()))
          .totalDistanceInKm(distance)
          .dutyCycleMillis(getDutyHrsInMillis(duty))
          .incentiveType(IncentiveType.AVAILABILITY_BEFORE_ALLOCATED_REST)
          .incentiveSubType(IncentiveSubType.BASE_RATE)
          .prevDutyAllocatedRest(rest.getMillis())
          .actualRest(new Duration(prevDuty.getActualCompletionTimestamp(), duty.getActualReportTimestamp()).getMillis())
          .build();
      restDto.setReferenceType(ReferenceType.AVAILABILITY_BEFORE_ALLOCATED_REST);
      restDto.setOnBoardingType(onBoardingType);

      return Optional.of(PayoutEventDto.builder()
          .referenceType(ReferenceType.AVAILABILITY_BEFORE_ALLOCATED_REST)
          .rawData(restDto)
          .pilotId(duty.getPilotId())
          .referenceId(duty.getId())
          .windowStartTimestamp(duty.getActualReportTimestamp())
          .windowEndTimestamp(duty.getActualCompletionTimestamp())
          .build());
    }
    return Optional.empty();
  }

  /**
   * Collects section bonus trip info from activities that run pit stop to pit stop and have a
   * configured SECTION_BONUS section rate. Activities are first ordered by completion time, so
   * trip infos follow the order the sections finished. An empty activity list is only logged, and
   * the event is still built with an empty trip info list.
   */
  private PayoutEventDto createSectionBonusPayoutEvent(final PilotDuty duty, final NodeDto homeNode,
                                         final OnBoardingType onBoardingType, List<PilotActivity> activities, Boolean doneMtrfDuty) {

    IncentiveSectionBonusDto dto;
    List<IncentiveSectionBonusDto.SectionTripInfo> info = new ArrayList<>();
    activities=activities.stream().sorted(Comparator.comparing(PilotActivity::getActualCompletionTime))
            .collect(Collectors.toList());
    if(CollectionUtils.isEmpty(activities)) {
      log.info("Not able to generate section bonus as getting activities as empty for pilotDutyId {}", duty.getId());
    }
    activities.stream()
            .filter(activity -> NodeType.PITSTOP.equals(activity.getStartNodeType()) && NodeType.PITSTOP.equals(activity.getEndNodeType()))
            .forEach(activity-> {
              // A section is looked up by start and end node; sections without a row or without a
              // rate are left out instead of adding a zero entry.
              SectionHardshipRate section =incentiveRateService.getHardshipSections(activity.getStartNode(),activity.getEndNode(),
              IncentiveType.SECTION_BONUS, IncentiveSubType.BASE_RATE);
              if(section!=null && section.getRate() !=null) {
                IncentiveSectionBonusDto.SectionTripInfo sectionTripInfo = new IncentiveSectionBonusDto.SectionTripInfo();
                sectionTripInfo.setStartNode(activity.getStartNode());
                sectionTripInfo.setEndNode(activity.getEndNode());
                sectionTripInfo.setRate(section.getRate());
                info.add(sectionTripInfo);
              }
            });
    dto = IncentiveSectionBonusDto.builder()
            .baseRate(incentiveRateService.getBaseRate(IncentiveType.SECTION_BONUS,
                    homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
            .maxValue(incentiveRateService.getMaxValue(IncentiveType.SECTION_BONUS,
                    homeNode, onBoardingType, duty.getPilotId(),duty.getActualCompletionTimestamp()))
            .doneMtrfDuty(doneMtrfDuty)
            .tripInfos(info)
            .build();
    dto.setReferenceType(ReferenceType.SECTION_BONUS);
    dto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
            .referenceType(ReferenceType.SECTION_BONUS)
            .rawData(dto)
            .pilotId(duty.getPilotId())
            .referenceId(duty.getId())
            .windowStartTimestamp(duty.getActualReportTimestamp())
            .windowEndTimestamp(duty.getActualCompletionTimestamp())
            .build();

  }

  /**
   * Section hardship works on the duty's trips rather than its activities. Trips that run pit stop
   * to pit stop and contain no dry run activity are all listed, each with a validSection flag. The
   * flag is checked against the section configuration as of that trip's completion time. Invalid
   * sections stay in the list marked false rather than being dropped.
   */
  private PayoutEventDto createSectionHardshipPayoutEvent(final PilotDuty duty, final NodeDto homeNode,
                                                          final OnBoardingType onBoardingType, List<PilotActivity> activities, Double distance,Boolean doneMtrfDuty) {

    IncentiveSectionHardshipDto dto;
    List<IncentiveSectionHardshipDto.TripInfo> info = new ArrayList<>();
    List<PilotTrip> pilotTrips = pilotTripService.
            getByDutyIdIn(Collections.singletonList(duty.getId()));
    if(CollectionUtils.isEmpty(pilotTrips)){
      log.error("Not able to generate section hardship Getting Pilot Trips as empty for pilotDuty {}",duty);
    }
      // isNotDryRun queries activities once per trip, so each trip adds one lookup.
      pilotTrips.stream()
            .filter(pilotTrip->NodeType.PITSTOP.equals(pilotTrip.getStartNodeType()) && NodeType.PITSTOP.equals(pilotTrip.getEndNodeType()))
              .filter(isNotDryRun)
            .forEach(pilotTrip->{
              IncentiveSectionHardshipDto.TripInfo tripInfo = new IncentiveSectionHardshipDto.TripInfo();
            tripInfo.setStartNode(pilotTrip.getStartNode());
            tripInfo.setEndNode(pilotTrip.getEndNode());
            tripInfo.setValidSection(incentiveRateService.isValidSection(pilotTrip.getStartNode(), pilotTrip.getEndNode(),
              IncentiveType.SECTION_HARDSHIP, IncentiveSubType.BASE_RATE, pilotTrip.getActualCompletionTime()));
            info.add(tripInfo);
            log.info("startNodeId of Section Hardship is {} and endNode of Section Hardship is {}",tripInfo.getStartNode().getNodeId(),tripInfo.getEndNode().getNodeId());
            });

      dto = IncentiveSectionHardshipDto.builder()
            .baseRate(incentiveRateService.getBaseRate(IncentiveType.SECTION_HARDSHIP,
                    homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
            .maxValue(incentiveRateService.getMaxValue(IncentiveType.SECTION_HARDSHIP,
                    homeNode, onBoardingType, duty.getPilotId(),duty.getActualCompletionTimestamp()))
            .minDistance(incentiveRateService.getMinDistance(IncentiveType.SECTION_HARDSHIP,
                    homeNode, onBoardingType, duty.getPilotId(),duty.getActualCompletionTimestamp()))
            .minDutyCycle(incentiveRateService.getMinDutyCycle(IncentiveType.SECTION_HARDSHIP,
                    homeNode, onBoardingType, duty.getPilotId(),duty.getActualCompletionTimestamp()))
            .totalDistanceInKm(distance)
            .dutyCycleMillis(getDutyHrsInMillis(duty))
            .doneMtrfDuty(doneMtrfDuty)
            .tripInfos(info)
            .build();
    dto.setReferenceType(ReferenceType.SECTION_HARDSHIP);
    dto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
            .referenceType(ReferenceType.SECTION_HARDSHIP)
            .rawData(dto)
            .pilotId(duty.getPilotId())
            .referenceId(duty.getId())
            .windowStartTimestamp(duty.getActualReportTimestamp())
            .windowEndTimestamp(duty.getActualCompletionTimestamp())
            .build();

  }
  /**
   * True when the trip has no DRY_RUN activity. The lambda reads activityService only when tested,
   * not at field initialization, so the injected service is in place by then.
   */
  private Predicate<PilotTrip> isNotDryRun=pilotTrip->{
    List<PilotActivity> activities=activityService.getActivityByPilotTripId(pilotTrip.getId());
    List<PilotActivity> dryRunActivites =activities.stream().filter(x->ActivityType.DRY_RUN.equals(x.getActivityType())).collect(Collectors.toList());
    return CollectionUtils.isEmpty(dryRunActivites);
  };

  /**
   * Duty length from the first activity's actual start to the duty's completion. Example: start
   * 08:00 and completion 20:30 give 45,000,000 ms. The result is 0 when the duty is inactive or
   * either timestamp is missing. Each call fetches the first activity again, and most builders
   * call it.
   */
  @Override
  public Long getDutyHrsInMillis(PilotDuty duty) {
    Long dutyHoursInMillis = 0L;
    PilotActivity startActivity = activityService.getFirstActivity(duty.getId());
    if (duty.getIsActive() && startActivity != null && startActivity.getActualStartTimestamp() != null &&
        duty.getActualCompletionTimestamp() != null) {
      dutyHoursInMillis = duty.getActualCompletionTimestamp()
          .minus(startActivity.getActualStartTimestamp().getMillis()).getMillis();
    }
      log.info("DutyHoursInMillis is {}", dutyHoursInMillis);
      return dutyHoursInMillis;
  }
  /**
   * Festival incentive is priced from a rate expression rather than a base rate. It carries the
   * duty's distance, duty hours, thresholds and report timestamps so the handler can apply the
   * minimum distance and duty cycle gates.
   */
  private PayoutEventDto createFestivalPayoutEvent(final PilotDuty duty, final NodeDto homeNode,
                                                   final OnBoardingType onBoardingType, final List<PilotActivity> activities,
                                                   final Double distance,Boolean doneCwhDuty, Boolean doneMtrfDuty) {
    final IncentiveFestivalDto incentiveDutyDto = IncentiveFestivalDto.builder()
            .expression(incentiveRateService.getBaseRateExpression(IncentiveType.FESTIVAL,
                    homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
            .maxValue(incentiveRateService.getMaxValue(IncentiveType.FESTIVAL,
                    homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
            .doneCwhDuty(doneCwhDuty)
            .minDistance(incentiveRateService.getMinDistance(
                    IncentiveType.FESTIVAL, homeNode, onBoardingType, duty.getPilotId(),duty.getActualCompletionTimestamp()))
            .totalDistanceInKm(distance)
            .minDutyCycle(incentiveRateService.getMinDutyCycle(
                    IncentiveType.FESTIVAL,homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
            .dutyCycleMillis(getDutyHrsInMillis(duty))
            .incentiveType(IncentiveType.FESTIVAL)
            .incentiveSubType(IncentiveSubType.BASE_RATE)
            .actualReportTimestamp(duty.getActualReportTimestamp())
            .expectedReportTimestamp(duty.getExpectedReportTimestamp())
            .doneMtrfDuty(doneMtrfDuty)
            .build();
    incentiveDutyDto.setReferenceType(ReferenceType.FESTIVAL_INCENTIVE);
    incentiveDutyDto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
            .referenceType(ReferenceType.FESTIVAL_INCENTIVE)
            .rawData(incentiveDutyDto)
            .pilotId(duty.getPilotId())
            .referenceId(duty.getId())
            .windowStartTimestamp(duty.getActualReportTimestamp())
            .windowEndTimestamp(duty.getActualCompletionTimestamp())
            .build();

  }

  /**
   * Same field set as the festival event, read from the COVID configuration and tagged
   * COVID_BONUS; it is built for every onboarding type, while festival is limited to REGULAR and
   * RELAY.
   */
  private PayoutEventDto createCovidPayoutEvent(final PilotDuty duty, final NodeDto homeNode,
                                                   final OnBoardingType onBoardingType, final List<PilotActivity> activities,
                                                   final Double distance,Boolean doneCwhDuty, Boolean doneMtrfDuty) {
    final CovidBonusDto incentiveDutyDto = CovidBonusDto.builder()
        .expression(incentiveRateService.getBaseRateExpression(IncentiveType.COVID,
            homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .maxValue(incentiveRateService.getMaxValue(IncentiveType.COVID,
            homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .doneCwhDuty(doneCwhDuty)
        .minDistance(incentiveRateService.getMinDistance(
            IncentiveType.COVID, homeNode, onBoardingType, duty.getPilotId(),duty.getActualCompletionTimestamp()))
        .totalDistanceInKm(distance)
        .minDutyCycle(incentiveRateService.getMinDutyCycle(
            IncentiveType.COVID,homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .dutyCycleMillis(getDutyHrsInMillis(duty))
        .incentiveType(IncentiveType.COVID)
        .incentiveSubType(IncentiveSubType.BASE_RATE)
        .actualReportTimestamp(duty.getActualReportTimestamp())
        .expectedReportTimestamp(duty.getExpectedReportTimestamp())
        .doneMtrfDuty(doneMtrfDuty)
        .build();
    incentiveDutyDto.setReferenceType(ReferenceType.COVID_BONUS);
    incentiveDutyDto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
        .referenceType(ReferenceType.COVID_BONUS)
        .rawData(incentiveDutyDto)
        .pilotId(duty.getPilotId())
        .referenceId(duty.getId())
        .windowStartTimestamp(duty.getActualReportTimestamp())
        .windowEndTimestamp(duty.getActualCompletionTimestamp())
        .build();

  }

  /**
   * Tyre care includes the tickets that the ticketing service finds between the previous duty and
   * this one, next to the usual distance and duty-cycle thresholds.
   */
  private PayoutEventDto createTyreCareIncentivePayoutEvent(final PilotDuty duty, final NodeDto homeNode,
                                                           final OnBoardingType onBoardingType, final List<PilotActivity> activities,
                                                           final Double distance, Boolean doneMtrfDuty) {
    PilotDuty previousDuty = dutyService.getPreviousDuty(duty);
    List<TicketMetaInfoDto> ticketsCreatedAfterFilteringByPilotIdAndLastCompletedDuty = ticketingService.
            getTicketsCreatedAfterFilteringByPilotIdAndLastCompletedDuty(previousDuty,duty);
    IncentiveTyreCareDto incentiveTyreCareDto = IncentiveTyreCareDto.builder()
        .baseRate(incentiveRateService.getBaseRate(IncentiveType.TYRE_CARE, homeNode, onBoardingType,duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .maxValue(incentiveRateService.getMaxValue(IncentiveType.TYRE_CARE, homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .minDistanceForIncentive(incentiveRateService.getMinDistance(IncentiveType.TYRE_CARE, homeNode, onBoardingType, duty.getPilotId(),
            duty.getActualCompletionTimestamp()))
        .totalDistanceDrivenInKm(distance)
        .minDutyCycleForIncentive(incentiveRateService.getMinDutyCycle(IncentiveType.TYRE_CARE, homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .dutyCycleDrivenInMillis(getDutyHrsInMillis(duty))
        .incentiveType(IncentiveType.TYRE_CARE)
        .incentiveSubType(IncentiveSubType.BASE_RATE)
        .actualReportTimestamp(duty.getActualReportTimestamp())
        .expectedReportTimestamp(duty.getExpectedReportTimestamp())
        .ticketMetaInfoDtoList(ticketsCreatedAfterFilteringByPilotIdAndLastCompletedDuty)
        .doneMtrfDuty(doneMtrfDuty)
        .build();
    incentiveTyreCareDto.setReferenceType(ReferenceType.TYRE_CARE);
    incentiveTyreCareDto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
        .referenceType(ReferenceType.TYRE_CARE)
        .rawData(incentiveTyreCareDto)
        .pilotId(duty.getPilotId())
        .referenceId(duty.getId())
        .windowStartTimestamp(duty.getActualReportTimestamp())
        .windowEndTimestamp(duty.getActualCompletionTimestamp())
        .build();
  }

  /**
   * Lists the trips where this pilot drove as PRIMARY with a vehicle, each with a flag saying
   * whether the route allows a single driver. The role comes from the plans of the trip's
   * earliest-started activity and defaults to DRY_RUN when those plans are empty. Trips where that
   * first activity has no vehicle or another role are left out.
   */
  private PayoutEventDto createDoubleDriverPayoutEvent(final PilotDuty duty, final NodeDto homeNode,
                                                       final OnBoardingType onBoardingType, final List<PilotActivity> activities, Double distance,Boolean doneMtrfDuty) {

    Map<Long, List<PilotActivityPlan>> planMap = activityPlanService.getActivityIdToPlanMapByActivities(activities);
    List<IncentiveDoubleDriverDto.TripInfo> tripInfos = new ArrayList<>();

    final List<Long> pilotTripIds = activities.stream().map(PilotActivity::getPilotTripId)
        .filter(Objects::nonNull).distinct().collect(Collectors.toList());

    for (Long pilotTripId : pilotTripIds) {
          List<PilotActivity> tripActivities =
              activities.stream().filter(a -> pilotTripId.equals(a.getPilotTripId()))
                  .sorted(Comparator.comparing(PilotActivity::getActualStartTimestamp))
                  .collect(Collectors.toList());
          PilotActivity firstActivity = tripActivities.get(0);
          PilotRole role =
              planMap.get(firstActivity.getId()).stream().map(PilotActivityPlan::getPilotRole).findAny()
                  .orElse(PilotRole.DRY_RUN);
          if (null != firstActivity.getVehicleNumber() && PilotRole.PRIMARY.equals(role)) {
            String vehicleType = vehicleService.getVehicleType(firstActivity.getVehicleNumber());
            // End nodes in start-time order describe the route, which together with the first
            // start node and vehicle type decides the single-driver flag.
            List<NodeDto> orderedNodes = tripActivities.stream().map(PilotActivity::getEndNode)
                    .collect(Collectors.toList());
            boolean singleDriverAllowed = doubleDriverService
                    .isSingleDriverAllowedOnDoubleDriverRoute(firstActivity.getStartNode(), vehicleType, orderedNodes);
            tripInfos.add(IncentiveDoubleDriverDto.TripInfo.builder().pilotTripId(pilotTripId)
                .singleDriverAllowed(singleDriverAllowed)
                .build());
          }
    }
    IncentiveDoubleDriverDto incentiveDoubleDriverDto = IncentiveDoubleDriverDto.builder()
        .baseRate(incentiveRateService.getBaseRate(IncentiveType.DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER, homeNode, onBoardingType,
            duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .maxValue(incentiveRateService.getMaxValue(IncentiveType.DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER, homeNode, onBoardingType,
            duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .minDistance(incentiveRateService.getMinDistance(IncentiveType.DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER, homeNode, onBoardingType,
            duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .totalDistanceInKm(distance)
        .minDutyCycle(incentiveRateService.getMinDutyCycle(IncentiveType.DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER, homeNode,onBoardingType,
            duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .dutyCycleHrs(getDutyHrsInMillis(duty))
        .incentiveType(IncentiveType.DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER)
        .incentiveSubType(IncentiveSubType.BASE_RATE)
        .dutyId(duty.getId())
        .tripInfos(tripInfos)
        .doneMtrfDuty(doneMtrfDuty)
        .build();
    incentiveDoubleDriverDto.setReferenceType(ReferenceType.DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER);
    incentiveDoubleDriverDto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
        .referenceType(ReferenceType.DOUBLE_DRIVER_ROUTE_SINGLE_DRIVER)
        .rawData(incentiveDoubleDriverDto)
        .pilotId(duty.getPilotId())
        .referenceId(duty.getId())
        .windowStartTimestamp(duty.getActualReportTimestamp())
        .windowEndTimestamp(duty.getActualCompletionTimestamp())
        .build();
  }


  /**
   * Speed is distance divided by trip hours, minutes included as a fraction of an hour.
   * Example: 300 km in 2 h 30 m gives 120. The trip counts as dummy when speed
   * reaches the configured maximum. A trip with no distance has speed 0.
   */
  private boolean isDummyTrip(PilotTrip pilotTrip){
    // Elapsed trip time in fractional hours. A positive distance over zero elapsed time divides to
    // Infinity, which reaches any maximum, so such a trip counts as dummy.
    Double tripTime = (double) (pilotTrip.getActualCompletionTime().getMillis()
        - pilotTrip.getActualStartTime().getMillis())/Constants.MILLIS_IN_HOUR;
    Double speed = null != pilotTrip.getDistance() ? (pilotTrip.getDistance())/(tripTime): 0.0;
    // The maximum comes from a prime property, with the Constants value used when the property is
    // absent.
    Double maxSpeed = primePropertyService.getValueOrDefault(PrimePropertyName.MAX_SPEED_FOR_TRIP,
            Constants.MAX_SPEED_FOR_TRIP, Double.class);
    return speed >= maxSpeed;
  }

  /**
   * Only completed pit-stop-to-pit-stop trips with both nodes are examined, in completion order.
   * The reduce walks consecutive pairs: a trip is tested for speed only when its end node differs
   * from the next trip's start node. Example: A(X→Y), B(Z→W), C(W→V): A is speed-tested, B is kept
   * because it ends where C starts. The last trip has no successor and is always speed-tested.
   */
  @Override
  public List<Long> getDummyPilotTrips(List<PilotTrip> pilotTrips) {
    List<Long> dummyPilotTrips = new ArrayList<>();
    PilotTrip lastPilotTrip = pilotTrips.stream()
        .filter(pt-> pt.getActualCompletionTime() != null &&
            pt.getStartNode() != null &&
            pt.getEndNode() != null &&
            NodeType.PITSTOP.equals(pt.getStartNodeType()) &&
            NodeType.PITSTOP.equals(pt.getEndNodeType()))
        .sorted(Comparator.comparing(PilotTrip::getActualCompletionTime))
        .reduce((acc, next)-> {
          // The sequential stream's reduce visits pairs in sorted order, so ids are added in
          // completion order; with a single eligible trip the lambda never runs.
          if(!acc.getEndNode().equals(next.getStartNode()) && isDummyTrip(acc)){
            dummyPilotTrips.add(acc.getId());
          }
          return next;
        }).orElse(null);

    if(lastPilotTrip != null && isDummyTrip(lastPilotTrip)){
      dummyPilotTrips.add(lastPilotTrip.getId());
    }

    return dummyPilotTrips;
  }

  /**
   * Role-weighted distance for one role. Dummy trips are removed, driving and waiting distances
   * from trip history are summed per activity, and each activity with a plan for the requested
   * role contributes that sum times getRoleMultiplier. Activities of dummy trips, with no plan, or
   * with another role add 0. A non-empty vehicle number counts as on-vehicle.
   */
  @Override
  public Double distanceDriven(List<PilotActivity> activities, PilotRole pilotRole, boolean includesDryRun) {
    List<Long> pilotTripIds = activities.stream().map(PilotActivity::getPilotTripId)
        .filter(Objects::nonNull).distinct().collect(Collectors.toList());
    List<Long> dummyPilotTrips = getDummyPilotTrips(pilotTripService.getByIdIn(pilotTripIds));
    pilotTripIds = CommonUtils.minus(pilotTripIds, dummyPilotTrips);
    Map<Long, List<PilotActivityPlan>> planMap = activityPlanService.getActivityIdToPlanMapByActivities(activities);
    Map<Long, Double> activityIdToDistanceMap =  pilotTripHistoryService
        .getByPilotTripIdInAndAndTransactionTypeIn(pilotTripIds,
            Arrays.asList(PilotDutyTransactionType.ON_TRIP_DRIVING, PilotDutyTransactionType.ON_TRIP_WAITING))
        .stream().filter(p->null != p.getDistance())
        .collect(Collectors.toMap(PilotTripHistory::getActivityId, PilotTripHistory::getDistance,
            Double::sum));
    return activities.stream()
        .map(a -> {
          if(planMap.containsKey(a.getId())){
            Optional<PilotRole> role =
                planMap.get(a.getId()).stream().filter(x -> x.getPilotRole().equals(pilotRole)).map(
                    PilotActivityPlan::getPilotRole)
                    .findAny();
            if (role.isPresent()) {
              double roleMultiplier =
                  getRoleMultiplier(role.get(), !StringUtils.isEmpty(a.getVehicleNumber()), includesDryRun);
              return activityIdToDistanceMap.getOrDefault(a.getId(), 0.0) * roleMultiplier;
            }
          }
          return 0.0;
        } ).mapToDouble(Double::doubleValue).sum();
  }

  /**
   * includesDryRun only changes the DRY_RUN role's off-vehicle weight, so passing true for PRIMARY
   * and DOUBLE_DRIVER has no effect on them. Trip distance and dry run distance are sent
   * separately so the handler can treat them differently.
   */
  private PayoutEventDto createTotalDistanceDrivenPayoutEvent(final PilotDuty duty, final NodeDto homeNode,
                                                       final OnBoardingType onBoardingType, final List<PilotActivity> activities, Boolean doneCwhDuty, Boolean doneMtrfDuty) {
    final Double tripDistanceInKm = distanceDriven(activities,PilotRole.PRIMARY, Boolean.TRUE) + distanceDriven(activities, PilotRole.DOUBLE_DRIVER, Boolean.TRUE);
    final Double dryRunDistanceInKm = distanceDriven(activities, PilotRole.DRY_RUN, Boolean.TRUE);
    final IncentiveTotalDistanceDto incentiveDutyDto = IncentiveTotalDistanceDto.builder()
            .expression(incentiveRateService.getBaseRateExpression(IncentiveType.TOTAL_DISTANCE_DRIVEN,
                    homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
            .maxValue(incentiveRateService.getMaxValue(IncentiveType.TOTAL_DISTANCE_DRIVEN,
                    homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
            .incentiveType(IncentiveType.TOTAL_DISTANCE_DRIVEN)
            .incentiveSubType(IncentiveSubType.BASE_RATE)
            .tripDistanceInKm(tripDistanceInKm)
            .dryRunDistanceInKm(dryRunDistanceInKm)
            .actualReportTimestamp(duty.getActualReportTimestamp())
            .expectedReportTimestamp(duty.getExpectedReportTimestamp())
            .doneCwhDuty(doneCwhDuty)
            .doneMtrfDuty(doneMtrfDuty)
            .build();
    incentiveDutyDto.setReferenceType(ReferenceType.TOTAL_DISTANCE_DRIVEN);
    incentiveDutyDto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
            .referenceType(ReferenceType.TOTAL_DISTANCE_DRIVEN)
            .rawData(incentiveDutyDto)
            .pilotId(duty.getPilotId())
            .referenceId(duty.getId())
            .windowStartTimestamp(duty.getActualReportTimestamp())
            .windowEndTimestamp(duty.getActualCompletionTimestamp())
            .build();

  }

  /**
   * Per-day hardship passes includesDryRun false, so dry run distance counts only on-vehicle dry
   * runs. Duty hours here end at the last activity's completion, not the duty's completion time
   * used by getDutyHrsInMillis.
   */
  private PayoutEventDto createPerDayHardshipPayoutEvent(final PilotDuty duty, final NodeDto homeNode,
                                                         final OnBoardingType onBoardingType, List<PilotActivity> activities,
                                                         Boolean doneCwhDuty,Boolean doneMtrfDuty) {
    final Double tripDistanceInKm = distanceDriven(activities,PilotRole.PRIMARY, Boolean.FALSE) + distanceDriven(activities, PilotRole.DOUBLE_DRIVER, Boolean.FALSE);
    final Double dryRunDistanceInKm = distanceDriven(activities, PilotRole.DRY_RUN, Boolean.FALSE);
    activities=activities.stream().sorted(Comparator.comparing(PilotActivity::getActualCompletionTime))
            .collect(Collectors.toList());

    Long dutyHoursInMillis = 0L;
    List<Long> actualPSWaitTime = new ArrayList<>();
    List<Double> sectionalExcessivePSWaitTimeInHrs =  new ArrayList<>();
    PilotActivity startActivity = activityService.getFirstActivity(duty.getId());
    if (duty.getIsActive() && startActivity != null && startActivity.getActualStartTimestamp() != null) {
      dutyHoursInMillis = activities.get(activities.size()-1).getActualCompletionTime()
              .minus(startActivity.getActualStartTimestamp().getMillis()).getMillis();
    }
    activities=activities.stream().sorted(Comparator.comparing(PilotActivity::getActualCompletionTime))
            .collect(Collectors.toList());
    // Each activity except the last that ends at a pit stop contributes one wait, measured up to
    // the next activity's actual start in completion order.
    for (int i=0;i< activities.size()-1;i++) {
      if(NodeType.PITSTOP.equals(activities.get(i).getEndNodeType())) {
        PilotActivity pilotActivity = activities.get(i);
        PilotActivity nextActivity = activities.get(i + 1);
        // Sections with an active away-pit-stop row report only excess wait in hours. Example:
        // allowance 4 and a 6.5 h gap give 2.5, and a 3 h gap gives 0. Other pit stops report the
        // raw gap in millis to a separate list.
        List<SectionalAwayPitStops> sectionalHubs = sectionalAwayPitStopsRepository.findByStartHubIdAndEndHubIdAndIsActive(pilotActivity.getStartNodeId(),pilotActivity.getEndNodeId());
        if(!CollectionUtils.isEmpty(sectionalHubs)) {
          Long allowedAwayWaitTime = sectionalHubs.get(0).getAllowedAwayWaitTime();
          Double actualWaitTime = (double) nextActivity.getActualStartTimestamp().minus(pilotActivity.getActualCompletionTime().getMillis()).getMillis() / Constants.MILLIS_IN_HOUR;
          Double excessiveAwayWaitTime =  actualWaitTime > allowedAwayWaitTime ? actualWaitTime - allowedAwayWaitTime : 0;
          sectionalExcessivePSWaitTimeInHrs.add(excessiveAwayWaitTime);
        } else{
          long waitTime = nextActivity.getActualStartTimestamp().minus(pilotActivity.getActualCompletionTime().getMillis()).getMillis();
          actualPSWaitTime.add(waitTime);
        }
      }
    }

    final IncentivePerDayHardshipDto incentivePerDayHardshipDto = IncentivePerDayHardshipDto.builder()
            .expression(incentiveRateService.getBaseRateExpression(IncentiveType.PER_DAY_HARDSHIP,
                    homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
            .maxValue(incentiveRateService.getMaxValue(IncentiveType.PER_DAY_HARDSHIP,
                    homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
            .tripDistanceInKm(tripDistanceInKm)
            .dryRunDistance(dryRunDistanceInKm)
            .dutyHrsInMillis(dutyHoursInMillis)
            .actualPSWaitTimeInMillis(actualPSWaitTime)
            .sectionalExcessivePSWaitTimeInHrs(sectionalExcessivePSWaitTimeInHrs)
            .incentiveType(IncentiveType.PER_DAY_HARDSHIP)
            .incentiveSubType(IncentiveSubType.BASE_RATE)
            .actualReportTimestamp(duty.getActualReportTimestamp())
            .doneCwhDuty(doneCwhDuty)
            .doneMtrfDuty(doneMtrfDuty)
            .build();
    incentivePerDayHardshipDto.setReferenceType(ReferenceType.PER_DAY_HARDSHIP);
    incentivePerDayHardshipDto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
            .referenceType(ReferenceType.PER_DAY_HARDSHIP)
            .rawData(incentivePerDayHardshipDto)
            .pilotId(duty.getPilotId())
            .referenceId(duty.getId())
            .windowStartTimestamp(duty.getActualReportTimestamp())
            .windowEndTimestamp(duty.getActualCompletionTimestamp())
            .build();

  }

  /**
   * Duty hardship adds a count of activities starting at a client warehouse. It also takes its own
   * CWH flag from whether any such activity exists, instead of the isCwhDutyChargeToBePaid result
   * other builders receive. Duty hours match getDutyHrsInMillis for active duties.
   */
  private PayoutEventDto createDutyHardshipPayoutEvent(final PilotDuty duty, final NodeDto homeNode,
                                                       final OnBoardingType onBoardingType, final List<PilotActivity> activities, Boolean doneMtrfDuty) {
    final Double tripDistanceInKm = distanceDriven(activities,PilotRole.PRIMARY, Boolean.TRUE) + distanceDriven(activities, PilotRole.DOUBLE_DRIVER, Boolean.TRUE);
    final Double dryRunDistanceInKm = distanceDriven(activities, PilotRole.DRY_RUN, Boolean.TRUE);
    Long dutyHoursInMillis = 0L;
    Long cwhCount = activities.stream().filter(x -> NodeType.CLIENT_WAREHOUSE.equals(x.getStartNodeType())).count();
    Boolean doneCwhDuty = activities.stream().anyMatch(x -> NodeType.CLIENT_WAREHOUSE.equals(x.getStartNodeType()));
    PilotActivity startActivity = activityService.getFirstActivity(duty.getId());
    if (duty.getIsActive() && startActivity != null && startActivity.getActualStartTimestamp() != null) {
      dutyHoursInMillis = duty.getActualCompletionTimestamp()
              .minus(startActivity.getActualStartTimestamp().getMillis()).getMillis();
    }
    final IncentiveDutyHardshipDto incentiveDutyHardshipDto = IncentiveDutyHardshipDto.builder()
            .expression(incentiveRateService.getBaseRateExpression(IncentiveType.DUTY_HARDSHIP,
                    homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
            .maxValue(incentiveRateService.getMaxValue(IncentiveType.DUTY_HARDSHIP,
                    homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
            .tripDistanceInKm(tripDistanceInKm)
            .dryRunDistanceInKm(dryRunDistanceInKm)
            .dutyHrsInMillis(dutyHoursInMillis)
            .incentiveType(IncentiveType.DUTY_HARDSHIP)
            .incentiveSubType(IncentiveSubType.BASE_RATE)
            .actualReportTimestamp(duty.getActualReportTimestamp())
            .expectedReportTimestamp(duty.getExpectedReportTimestamp())
            .cwhCount(cwhCount)
            .doneCwhDuty(doneCwhDuty)
            .doneMtrfDuty(doneMtrfDuty)
            .build();
    incentiveDutyHardshipDto.setReferenceType(ReferenceType.DUTY_HARDSHIP);
    incentiveDutyHardshipDto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
            .referenceType(ReferenceType.DUTY_HARDSHIP)
            .rawData(incentiveDutyHardshipDto)
            .pilotId(duty.getPilotId())
            .referenceId(duty.getId())
            .windowStartTimestamp(duty.getActualReportTimestamp())
            .windowEndTimestamp(duty.getActualCompletionTimestamp())
            .build();

  }

  /**
   * Pairs each detention type with the hub of the client warehouse where it happened. Each
   * detention's tracking id is resolved to activity plans, and the first plan's node id is read as
   * a client warehouse id, ignoring the warehouse's active flag. That warehouse's hub id is
   * stored. Detentions with no plan or unknown warehouse are dropped, and the set merges identical
   * type and hub pairs.
   */
  private PayoutEventDto createClientWareHousePayoutEvent(final PilotDuty duty, final NodeDto homeNode,
                                                          final OnBoardingType onBoardingType, final List<PilotActivity> activities,
                                                          final Double distance, Boolean doneMtrfDuty) {
    Set<Pair<DetentionType, Long>> vntIdToDetentionTypeMapping = detentionsToVntPair(activities);
    Set<Pair<DetentionType, Long>> detentionToNodeIdPair = new HashSet<>();
    vntIdToDetentionTypeMapping.forEach(x -> {
      List<PilotActivityPlan> activityPlans = activityPlanService.getActivityPlansForTrackingIdIn(
              Collections.singletonList(x.getValue()));
      if(activityPlans.stream().map(PilotActivityPlan::getNodeId).findFirst().isPresent()) {
        Optional<ClientWarehouse> warehouse = clientWarehouseService
                .getByIdIgnoreIsActiveCheck(activityPlans.get(0).getNodeId());
        if(warehouse.isPresent()) {
          Long hubId = warehouse.get().getHubId();
          detentionToNodeIdPair.add(new Pair<>(x.getKey(),hubId));
        }
      }
    });
    final IncentiveClientWareHouseDto incentiveClientWareHouseDto = IncentiveClientWareHouseDto.builder()
            .expression(incentiveRateService.getBaseRateExpression(IncentiveType.CWH_BONUS,
                    homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
            .maxValue(incentiveRateService.getMaxValue(IncentiveType.CWH_BONUS,
                    homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
            .minDistance(incentiveRateService.getMinDistance(
                    IncentiveType.CWH_BONUS, homeNode, onBoardingType, duty.getPilotId(),duty.getActualCompletionTimestamp()))
            .minDutyCycle(incentiveRateService.getMinDutyCycle(
                    IncentiveType.CWH_BONUS,homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
            .totalDistanceInKm(distance)
            .dutyCycleMillis(getDutyHrsInMillis(duty))
            .detentionToNodeIdPair(detentionToNodeIdPair)
            .incentiveType(IncentiveType.CWH_BONUS)
            .incentiveSubType(IncentiveSubType.BASE_RATE)
            .actualReportTimestamp(duty.getActualReportTimestamp())
            .expectedReportTimestamp(duty.getExpectedReportTimestamp())
            .doneMtrfDuty(doneMtrfDuty)
            .build();
    incentiveClientWareHouseDto.setReferenceType(ReferenceType.CWH_BONUS);
    incentiveClientWareHouseDto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
            .referenceType(ReferenceType.CWH_BONUS)
            .rawData(incentiveClientWareHouseDto)
            .pilotId(duty.getPilotId())
            .referenceId(duty.getId())
            .windowStartTimestamp(duty.getActualReportTimestamp())
            .windowEndTimestamp(duty.getActualCompletionTimestamp())
            .build();

  }

  /**
   * Late reporting deduction carries only the rate expression, maximum and expected and actual
   * report timestamps; it has no distance or duty-cycle gates.
   */
  private PayoutEventDto createLateReportingPayoutEvent(final PilotDuty duty, final NodeDto homeNode,
                                                        final OnBoardingType onBoardingType) {
    DeductionLateReportingDto deductionLateReportingDto = DeductionLateReportingDto.builder()
        .expression(incentiveRateService.getBaseRateExpression(IncentiveType.LATE_REPORTING, homeNode, onBoardingType,
            duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .maxValue(incentiveRateService.getMaxValue(IncentiveType.LATE_REPORTING, homeNode, onBoardingType, duty.getPilotId(),
            duty.getActualCompletionTimestamp()))
        .incentiveType(IncentiveType.LATE_REPORTING)
        .incentiveSubType(IncentiveSubType.BASE_RATE)
        .expectedReportTimestamp(duty.getExpectedReportTimestamp())
        .actualReportTimestamp(duty.getActualReportTimestamp())
        .pilotId(duty.getPilotId())
        .build();
    deductionLateReportingDto.setReferenceType(ReferenceType.LATE_REPORTING);
    deductionLateReportingDto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
        .referenceType(ReferenceType.LATE_REPORTING)
        .rawData(deductionLateReportingDto)
        .pilotId(duty.getPilotId())
        .referenceId(duty.getId())
        .windowStartTimestamp(duty.getActualReportTimestamp())
        .windowEndTimestamp(duty.getActualCompletionTimestamp())
        .build();
  }

  /**
   * Gives the handler the wallet balance with this duty's own active security transaction taken
   * back out. Example: balance 1500 and an existing 200 for this duty give 1300 and
   * previousWalletTransactionExist true. Without such a transaction the current balance is sent
   * unchanged with the flag false.
   */
  private PayoutEventDto createSecurityDepositEvent(final PilotDuty duty, final NodeDto homeNode,
                                                        final OnBoardingType onBoardingType, final List<PilotActivity> activities) {
    Boolean previousWalletTransactionExist = Boolean.FALSE;
    Double securityWalletBalance = securityService.getBalance(duty.getPilotId());
    PilotSecurityTransaction transaction =  securityService.getByDutyIdAndIsActive(duty.getId());
    if(Objects.nonNull(transaction)){
      previousWalletTransactionExist = Boolean.TRUE;
      securityWalletBalance = securityWalletBalance - transaction.getAmount();
    }
    DeductionSecurityDepositDto deductionSecurityDepositDto = DeductionSecurityDepositDto.builder()
            .expression(incentiveRateService.getBaseRateExpression(IncentiveType.SECURITY_DEPOSIT, homeNode, onBoardingType,
                    duty.getPilotId(), duty.getActualCompletionTimestamp()))
            .maxValue(incentiveRateService.getMaxValue(IncentiveType.SECURITY_DEPOSIT, homeNode, onBoardingType, duty.getPilotId(),
                    duty.getActualCompletionTimestamp()))
            .incentiveType(IncentiveType.SECURITY_DEPOSIT)
            .pilotId(duty.getPilotId())
            .incentiveSubType(IncentiveSubType.BASE_RATE)
            .referenceId(duty.getId())
            .previousWalletTransactionExist(previousWalletTransactionExist)
            .securityWalletBalance(securityWalletBalance)
            .expectedReportTimestamp(duty.getExpectedReportTimestamp())
            .actualReportTimestamp(duty.getActualReportTimestamp())
            .build();
    deductionSecurityDepositDto.setReferenceType(ReferenceType.SECURITY_DEPOSIT);
    deductionSecurityDepositDto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
            .referenceType(ReferenceType.SECURITY_DEPOSIT)
            .rawData(deductionSecurityDepositDto)
            .pilotId(duty.getPilotId())
            .referenceId(duty.getId())
            .windowStartTimestamp(duty.getActualReportTimestamp())
            .windowEndTimestamp(duty.getActualCompletionTimestamp())
            .build();
  }

  /**
   * A not-reported duty has no completion, so rates are looked up at the expected report time. The
   * window runs from expected report to the reporting confirmation time plus the not-reported
   * penalty buffer.
   */
  private PayoutEventDto createNotReportedPayoutEvent(final PilotDuty duty, final NodeDto homeNode,
                                                      final OnBoardingType onBoardingType) {
    DeductionNotReportedDto deductionNotReportedDto = DeductionNotReportedDto.builder()
        .baseRate(incentiveRateService.getBaseRate(IncentiveType.NOT_REPORTING, homeNode, onBoardingType,
            duty.getPilotId(), duty.getExpectedReportTimestamp()))
        .maxValue(incentiveRateService.getMaxValue(IncentiveType.NOT_REPORTING, homeNode, onBoardingType, duty.getPilotId(),
            duty.getExpectedReportTimestamp()))
        .incentiveType(IncentiveType.NOT_REPORTING)
        .incentiveSubType(IncentiveSubType.BASE_RATE)
        .expectedReportTimestamp(duty.getExpectedReportTimestamp())
        .build();
    deductionNotReportedDto.setReferenceType(ReferenceType.NOT_REPORTED);
    deductionNotReportedDto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
        .referenceType(ReferenceType.NOT_REPORTED)
        .rawData(deductionNotReportedDto)
        .pilotId(duty.getPilotId())
        .referenceId(duty.getId())
        .windowStartTimestamp(duty.getExpectedReportTimestamp())
        .windowEndTimestamp(duty.getReportingConfirmedTimestamp().plus(AllocationEnums.NOT_REPORTED_PENALTY_BUFFER.longValue()))
        .build();
  }

  /**
   * Vehicle denial is flagged when any activity of the duty, fetched with
   * getAllPilotActivitiesByDuty, has a comment containing one of the indiscipline phrases;
   * activities without comments are skipped.
   */
  private PayoutEventDto createVehicleDenialPayoutEvent(final PilotDuty duty, final NodeDto homeNode,
                                                        final OnBoardingType onBoardingType) {
    List<PilotActivity> activities = activityService.getAllPilotActivitiesByDuty(duty.getId());
    Boolean anyIndisciplineActivity = activities.stream()
        .filter(x -> x.getComments() != null)
        .anyMatch(x -> DutyConstant.PILOT_INDISCIPLINE_COMMENT.stream()
            .anyMatch(m -> x.getComments().contains(m)));
    DeductionVehicleDenialDto deductionDto = DeductionVehicleDenialDto.builder()
        .baseRate(incentiveRateService.getBaseRate(IncentiveType.VEHICLE_DENIAL, homeNode, onBoardingType,
            duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .maxValue(incentiveRateService.getMaxValue(IncentiveType.VEHICLE_DENIAL, homeNode, onBoardingType, duty.getPilotId(),
            duty.getActualCompletionTimestamp()))
        .incentiveType(IncentiveType.VEHICLE_DENIAL)
        .incentiveSubType(IncentiveSubType.BASE_RATE)
        .expectedReportTimestamp(duty.getExpectedReportTimestamp())
        .actualReportTimestamp(duty.getActualReportTimestamp())
        .vehicleDenial(anyIndisciplineActivity)
        .build();
    deductionDto.setReferenceType(ReferenceType.VEHICLE_DENIAL);
    deductionDto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
        .referenceType(ReferenceType.VEHICLE_DENIAL)
        .rawData(deductionDto)
        .pilotId(duty.getPilotId())
        .referenceId(duty.getId())
        .windowStartTimestamp(duty.getActualReportTimestamp())
        .windowEndTimestamp(duty.getActualCompletionTimestamp())
        .build();
  }

  /**
   * Mirror pit stop trips are those whose start and end node ids match an active mirror pit stop
   * pair.
   */
  private Predicate<PilotTrip> isMirrorPS= pilotTrip->{
    List<MirrorPitStops> mirrorPitStopsList = mirrorPitStopsRepo
            .findByStartHubIdAndEndHubIdAndIsActive(pilotTrip.getStartNodeId(),pilotTrip.getEndNodeId());
    return !CollectionUtils.isEmpty(mirrorPitStopsList);
  };
  /**
   * A trip counts as a client warehouse trip when any of its TRIP activities starts or ends at a
   * client warehouse; a trip with no activities counts as not matching.
   */
  private Predicate<PilotTrip> isClientWareHouseTrip= pilotTrip -> {
    List<PilotActivity> activities =
        activityService.getPilotActivities(Collections.singletonList(pilotTrip.getId()));
    if(activities.isEmpty()){
      log.info("No activities associated with pilotTripId {}", pilotTrip);
      return false;
    }

    return  activities.stream()
        .filter(x->x.getActivityType().equals(ActivityType.TRIP))
        .anyMatch(x->NodeType.CLIENT_WAREHOUSE.equals(x.getStartNodeType()) ||
            NodeType.CLIENT_WAREHOUSE.equals(x.getEndNodeType()));
  };

  /**
   * Needs no lookup: any trip without a vehicle number lands in this bucket first.
   */
  private Predicate<PilotTrip> isDryRunWithoutVehicle= pilotTrip-> pilotTrip.getVehicleNumber()==null;
  /**
   * True when the trip has a DRY_RUN activity done with a vehicle number set.
   */
  private Predicate<PilotTrip> isDryRunWithVehicle= pilotTrip->{
    List<PilotActivity> activities=activityService.getPilotActivities(Collections.singletonList(pilotTrip.getId()));
    if(activities.isEmpty()){
      log.info("No activities associated with pilotTripId {}", pilotTrip);
      return false;
    }
    return activities.stream()
            .filter(x->x.getActivityType().equals(ActivityType.DRY_RUN))
            .anyMatch(x->x.getVehicleNumber()!=null);
  };
  /**
   * True when every TRIP activity runs pit stop to pit stop. With no TRIP activities at all
   * allMatch is true, so such a trip still becomes a transit trip if the earlier tests failed.
   */
  private Predicate<PilotTrip> isTransitTrip= pilotTrip->{
    List<PilotActivity> activities=activityService.getPilotActivities(Collections
        .singletonList(pilotTrip.getId()));
    if(activities.isEmpty()){
      log.info("No activities associated with pilotTripId {}", pilotTrip);
      return false;
    }
    return activities.stream()
            .filter(x->ActivityType.TRIP.equals(x.getActivityType()))
            .allMatch(x-> NodeType.PITSTOP.equals(x.getStartNodeType()) && NodeType.PITSTOP.equals(x.getEndNodeType()));
  };

  /**
   * Tests run in a fixed order and the first match wins, so a trip without a vehicle is counted as
   * DRY_RUNS_WITHOUT_VEHICLE even if it is also mirror or transit. A trip matching nothing gets a
   * DTO with a null category, which the counting step filters out.
   */
  private Function<PilotTrip, BeatExtensionBucketDto> extensionBucketFunction = pilotTrip->{
    BeatExtensionBucketDto beatExtensionBucketDto=new BeatExtensionBucketDto();
    if(isDryRunWithoutVehicle.test(pilotTrip)){
      beatExtensionBucketDto.setBeatExtensionCategorization(BeatExtensionCategorization.DRY_RUNS_WITHOUT_VEHICLE);
      return beatExtensionBucketDto;
    }
    if(isDryRunWithVehicle.test(pilotTrip)){
      beatExtensionBucketDto.setBeatExtensionCategorization(BeatExtensionCategorization.DRY_RUNS_WITH_VEHICLE);
      return beatExtensionBucketDto;
    }
    if(isMirrorPS.test(pilotTrip)){
      beatExtensionBucketDto.setBeatExtensionCategorization(BeatExtensionCategorization.MIRROR_PS);
      return beatExtensionBucketDto;
    }
    if(isClientWareHouseTrip.test(pilotTrip)){
      beatExtensionBucketDto.setBeatExtensionCategorization(BeatExtensionCategorization.CWH_TRIP);
      return beatExtensionBucketDto;
    }
    if(isTransitTrip.test(pilotTrip)) {
      beatExtensionBucketDto.setBeatExtensionCategorization(BeatExtensionCategorization.TRANSIT_TRIP);
      return beatExtensionBucketDto;
    }
    return beatExtensionBucketDto;

  };

  /**
   * Counts beat extension trips by category. Dummy trips are removed, and at least three trips
   * must remain. After sorting by completion the first and last trips are skipped, so with five
   * trips only indexes 1 to 3 are categorized. The counts per category go into the event, empty
   * when fewer than three trips remain.
   */
  private PayoutEventDto createBeatExtensionPayoutEvent(final PilotDuty duty, final NodeDto homeNode,
                                        final OnBoardingType onBoardingType, final List<PilotActivity> activities, Double distance,  Boolean doneMtrfDuty) {
    List<PilotTrip> pilotTrips = pilotTripService.getByDutyIdIn(Collections.singletonList(duty.getId()));
    List<Long> dummyPilotTrips = getDummyPilotTrips(pilotTrips);

    pilotTrips = pilotTrips
        .stream()
        .filter(x-> !dummyPilotTrips.contains(x.getId()))
        .collect(Collectors.toList());
    List<BeatExtensionBucketDto> bucketDtoList=new ArrayList<>();
    if (!CollectionUtils.isEmpty(pilotTrips)) {
      if (pilotTrips.size()>2) {
        pilotTrips.sort(Comparator.comparing(PilotTrip::getActualCompletionTime));
        // The lambda needs an effectively final reference, hence the copy of the sorted list.
        List<PilotTrip> finalPilotTrips = pilotTrips;
        IntStream.range(1,pilotTrips.size()-1).forEach(i-> {
          BeatExtensionBucketDto beatBucket= extensionBucketFunction.apply(finalPilotTrips.get(i));
          if(beatBucket != null)
            bucketDtoList.add(beatBucket);
        });
      }
    }
    Map<BeatExtensionCategorization,Long> collect=new HashMap<>();
    if(!CollectionUtils.isEmpty(bucketDtoList)){
      collect = bucketDtoList.stream()
              .filter(x -> x.getBeatExtensionCategorization() != null)
              .map(BeatExtensionBucketDto::getBeatExtensionCategorization)
              .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
    }
    final IncentiveBeatExtensionDto incentiveDutyDto = IncentiveBeatExtensionDto
        .builder()
        .expression(incentiveRateService
            .getBaseRateExpression(IncentiveType.BEAT_EXTENSION, homeNode, onBoardingType,
                duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .maxValue(incentiveRateService
            .getMaxValue(IncentiveType.BEAT_EXTENSION, homeNode, onBoardingType,
                duty.getPilotId(),
                duty.getActualCompletionTimestamp()))
        .incentiveType(IncentiveType.BEAT_EXTENSION)
        .minDistance(incentiveRateService.getMinDistance(IncentiveType.BEAT_EXTENSION, homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .minDutyCycle(incentiveRateService.getMinDutyCycle(IncentiveType.BEAT_EXTENSION, homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .totalDistanceInKm(distance)
        .dutyCycleMillis(getDutyHrsInMillis(duty))
        .incentiveSubType(IncentiveSubType.BASE_RATE)
        .actualReportTimestamp(duty.getActualReportTimestamp())
        .expectedReportTimestamp(duty.getExpectedReportTimestamp())
        .beatExtensionBucket(collect)
        .doneMtrfDuty(doneMtrfDuty)
        .build();
    incentiveDutyDto.setReferenceType(ReferenceType.BEAT_EXTENSION);
    incentiveDutyDto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
        .referenceType(ReferenceType.BEAT_EXTENSION)
        .rawData(incentiveDutyDto)
        .pilotId(duty.getPilotId())
        .referenceId(duty.getId())
        .windowStartTimestamp(duty.getActualReportTimestamp())
        .windowEndTimestamp(duty.getActualCompletionTimestamp())
        .build();
  }

  /**
   * Night allowance carries only the configured thresholds and report timestamps; no measured
   * distance or duty length is attached here.
   */
  private PayoutEventDto createNightIncentivePayoutEvent(final PilotDuty duty, final NodeDto homeNode, final OnBoardingType onBoardingType, Boolean doneMtrfDuty){
    IncentiveNightAllowanceDto incentiveNightAllowanceDto = IncentiveNightAllowanceDto
        .builder()
        .baseRate(incentiveRateService.getBaseRate(IncentiveType.NIGHT_ALLOWANCE, homeNode, onBoardingType,
                duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .maxValue(incentiveRateService.getMaxValue(IncentiveType.NIGHT_ALLOWANCE, homeNode, onBoardingType, duty.getPilotId(),
                duty.getActualCompletionTimestamp()))
        .minDistance(incentiveRateService.getMinDistance(IncentiveType.NIGHT_ALLOWANCE, homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .minDutyInMillis(incentiveRateService.getMinDutyCycle(IncentiveType.NIGHT_ALLOWANCE, homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .incentiveType(IncentiveType.NIGHT_ALLOWANCE)
        .incentiveSubType(IncentiveSubType.BASE_RATE)
        .actualReportTimestamp(duty.getActualReportTimestamp())
        .expectedReportTimestamp(duty.getExpectedReportTimestamp())
        .doneMtrfDuty(doneMtrfDuty)
        .build();
    incentiveNightAllowanceDto.setReferenceType(ReferenceType.INCENTIVE_NIGHT_ALLOWANCE);
    incentiveNightAllowanceDto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
        .referenceType(ReferenceType.INCENTIVE_NIGHT_ALLOWANCE)
        .rawData(incentiveNightAllowanceDto)
        .pilotId(duty.getPilotId())
        .referenceId(duty.getId())
        .windowStartTimestamp(duty.getActualReportTimestamp())
        .windowEndTimestamp(duty.getActualCompletionTimestamp())
        .build();
  }

  /**
   * Shared builder for the rate-based duty incentives: base payout, city allowance, hiring and
   * weekend differ only in the incentive and reference types passed in. All thresholds are looked
   * up for that incentive type at the duty's completion time.
   */
  private PayoutEventDto createDutyBasePayoutEvent(final PilotDuty duty, final NodeDto homeNode,
                                           final OnBoardingType onBoardingType, final IncentiveType incentiveType,
                                                   final ReferenceType referenceType, final List<PilotActivity> activities, final Double distance, Boolean doneMtrfDuty) {
    final IncentiveDutyDto incentiveDutyDto = IncentiveDutyDto.builder()
        .baseRate(incentiveRateService.getBaseRate(incentiveType, homeNode, onBoardingType, duty.getPilotId(),
                        duty.getActualCompletionTimestamp()))
        .maxValue(incentiveRateService.getMaxValue(incentiveType, homeNode, onBoardingType,
                        duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .minDistance(incentiveRateService.getMinDistance(incentiveType,homeNode, onBoardingType, duty.getPilotId(),duty.getActualCompletionTimestamp()))
        .minDutyCycle(incentiveRateService.getMinDutyCycle(incentiveType,homeNode, onBoardingType, duty.getPilotId(), duty.getActualCompletionTimestamp()))
        .incentiveType(incentiveType)
        .dutyCycleMillis(getDutyHrsInMillis(duty))
        .totalDistanceInKm(distance)
        .incentiveSubType(IncentiveSubType.BASE_RATE)
        .actualReportTimestamp(duty.getActualReportTimestamp())
        .expectedReportTimestamp(duty.getExpectedReportTimestamp())
        .doneMtrfDuty(doneMtrfDuty)
        .build();
    incentiveDutyDto.setReferenceType(referenceType);
    incentiveDutyDto.setOnBoardingType(onBoardingType);
    return PayoutEventDto.builder()
            .referenceType(referenceType)
            .rawData(incentiveDutyDto)
            .pilotId(duty.getPilotId())
            .referenceId(duty.getId())
            .windowStartTimestamp(duty.getActualReportTimestamp())
            .windowEndTimestamp(duty.getActualCompletionTimestamp())
            .build();
  }

  // This function creates events to be triggered on post duty completion
  @Override
  public void generateEventsOnDutyEnd(PilotDuty duty) {
    // Both timestamps must exist because the delayed events are timed from completion and duty
    // hours are measured up to it. The MDC tag labels the log lines of this run and is cleared in
    // the finally block. The rest and cashbook events are scheduled here for every onboarding
    // type.
    if (duty.getActualReportTimestamp() == null || duty.getActualCompletionTimestamp() == null) {
      return;
    }

    JobUtils.updateMDCTag("PostDutyEnd", "duty id|" + duty.getId().toString());
    //schedule rest and update rest completion
    generateRestCompletionEvent(duty);
    // trigger event for cashbook debit calculation
    generateCashbookDebitCalculationEvent(duty);
    PayoutEventDto dutyEvent = createDutyHoursPayoutEvent(duty);
    try {
      if (dutyEvent != null)
        publish(dutyEvent, "PILOT_DUTY_END");
    } catch (Exception e) {
      log.error("{} error while sending event for duty id {}", "PILOT_DUTY_SERVICE", duty.getId(), e);
    } finally {
      JobUtils.removeKeyFromMDCTag("PostDutyEnd");
    }
  }

  /**
   * Fetches the detention type and tracking id pairs for the given activities and logs them.
   */
  private Set<Pair<DetentionType, Long>> detentionsToVntPair(List<PilotActivity> allReqPilotActivities) {
    List<Long> activityIds = allReqPilotActivities.stream()
        .map(PilotActivity::getId).collect(Collectors.toList());
    Set<Pair<DetentionType, Long>> detentionTypeForPilotTrip = activityService.getDetentionTypeForPilotTrip(activityIds);
    log.info("detentionTypeForPilotTrip {}", detentionTypeForPilotTrip);
    return detentionTypeForPilotTrip;
  }

  /**
   * Builds the trip sequence text for the duty-hours event from all trips of the duty.
   */
  private String getTripSequenceFromDuty(Long dutyId) {
    List<PilotTrip> trips = pilotTripService.getByDutyIdIn(Collections.singletonList(dutyId));
    return pilotTripService.getTripSequenceFromPilotTrips(trips);
  }

  /**
   * Stores a rest completion event due after the TEMP rest hours plus the transaction visibility
   * delay; each rest hour adds 3,600,000 ms to the completion time.
   */
  private void generateRestCompletionEvent(PilotDuty duty) {
    pilotRestService.createRestCompletionEvent(duty.getId(),
        duty.getActualCompletionTimestamp()
            .plus(
                (AllocationEnums.TEMP_PILOT_REST_HOURS.integerValue()) * 3600 * 1000L +
                    PayoutConstant.TRANSACTION_VISIBILITY_DELAY_IN_MILLIS.longValue()));
  }

  /**
   * The debit calculation fires at completion plus the cashbook offset, the same offset
   * createCashbookDebitPayoutEvent adds to the window end, so debits up to the firing time fall
   * inside the window.
   */
  private void generateCashbookDebitCalculationEvent(PilotDuty duty) {
    cashbookDebitService.createPayoutCashbookDebitCalculationEvent(duty.getId(),
        duty.getActualCompletionTimestamp()
            .plus(PayoutConstant.CASHBOOK_DEBIT_CALCULATION_OFFSET_IN_MILLIS.longValue()));
  }

  /**
   * Returns null when the first activity has not started, and callers then publish nothing. Duty
   * hours run from the first activity's actual start to the duty completion, which also forms the
   * window instead of the report time. The pay rate is read as of that start.
   */
  private PayoutEventDto createDutyHoursPayoutEvent(final PilotDuty duty) {
    PayoutEventDto eventDto = null;
    PilotActivity startActivity = activityService.getFirstActivity(duty.getId());
    if (startActivity != null && startActivity.getActualStartTimestamp() != null) {
      Long dutyHours = duty.getActualCompletionTimestamp()
          .minus(startActivity.getActualStartTimestamp().getMillis()).getMillis();
      String tripSequence = getTripSequenceFromDuty(duty.getId());
      User user = userService.findById(duty.getPilotId());
      Float payRate =
          driverErpService.getPayRateByPilotIdAndTimestamp(duty.getPilotId(), startActivity.getActualStartTimestamp());
      PayoutPilotDutyDto dutyDto = PayoutPilotDutyDto.builder()
          .dutyHoursInMillis(dutyHours)
          .tripSequence(tripSequence)
          .parentHub(user.getCurrentLocation())
          .payRate(payRate)
          .build();
      dutyDto.setReferenceType(ReferenceType.PILOT_DUTY);
      eventDto = PayoutEventDto.builder()
          .pilotId(duty.getPilotId())
          .rawData(dutyDto)
          .referenceType(ReferenceType.PILOT_DUTY)
          .referenceId(duty.getId())
          .windowStartTimestamp(startActivity.getActualStartTimestamp())
          .windowEndTimestamp(duty.getActualCompletionTimestamp())
          .build();
    }
    return eventDto;
  }

  /**
   * The duty id is parsed from the event key, not from getDutyId, which is only logged; no event
   * is published when there were no debits.
   */
  @Override
  public void handle(PayoutCashbookDebitCalculationEvent event) {
    log.info("Payout cashbook debit calculation event for duty id {} executionTimestamp {}", event.getDutyId(),
        event.getExecutionTimestamp());
    Long dutyId = Long.parseLong(event.getKey());
    PayoutEventDto cashbookEvent = createCashbookDebitPayoutEvent(dutyId);
    if (cashbookEvent != null)
      publish(cashbookEvent, "PILOT_CASHBOOK_DEBIT");
  }

  /**
   * The profile is read from the spring.profiles.active system property only. When unset, local or
   * staging, the event is handled in-process and synchronously. Otherwise the event is wrapped
   * with its type and the current time, serialized to JSON and sent to the queue. Serialization
   * and I/O errors are logged; other exceptions reach the caller.
   */
  private void publish(final PayoutEventDto eventDto, final String eventType) {
    String applicationProfile = System.getProperty("spring.profiles.active");
    //bypass sqs publisher, in case application is running on local or staging
    if (null == applicationProfile || applicationProfile.toLowerCase().contains("local")
        || applicationProfile.toLowerCase().contains("staging")) {
      log.info("Payout event received {}", eventType);
      // The queue's consumer reads the reference type from the event type; events built without
      // one (rest, cashbook debit) take it here the same way.
      if (null == eventDto.getReferenceType()) {
        eventDto.setReferenceType(ReferenceType.getReferenceTypeFomEventType(eventType));
      }
      payoutEventHandlingService.OnEventReceive(eventDto);
    } else {
      try {
        BasePubSubDto basePubSubDto = new BasePubSubDto();
        basePubSubDto.setEventType(eventType);
        basePubSubDto.setEventTimestamp(DateTime.now());
        basePubSubDto.setMessage(objectMapper.writeValueAsString(eventDto));
        sqsPublisherService.publishMessageForQueue(basePubSubDto, payoutQueueUrl);
      } catch (IOException ex) {
        log.error("Error experienced on publishing eventType: {} event: {}", eventType, eventDto, ex);
      }
    }
  }


  /**
   * The debit window starts 1 ms after the previous completed duty's completion plus the offset,
   * so it meets the previous window with no gap or overlap. With no previous completion it starts
   * at this duty's report time. It ends at this completion plus the offset. Example: offset 1 h,
   * previous completion 10:00 and this one 18:00 give 11:00:00.001 to 19:00. Only HOURLY debits
   * count.
   */
  private PayoutEventDto createCashbookDebitPayoutEvent(Long dutyId) {
    PilotDuty duty = dutyService.findOne(dutyId);
    PayoutEventDto eventDto = null;
    if (duty != null && duty.getIsActive()) {
      PilotActivity startActivity = activityService.getFirstActivity(duty.getId());
      if (startActivity != null && startActivity.getActualStartTimestamp() != null) {
        PilotDuty previousDuty = dutyService
            .findPreviousCompletedDutyForPilotIdAndRecentCompletedDuty(duty.getPilotId(), duty.getId());
        Long payoutGenerationOffset = PayoutConstant.CASHBOOK_DEBIT_CALCULATION_OFFSET_IN_MILLIS.longValue();
        DateTime cbWindowStart = previousDuty == null || previousDuty.getActualCompletionTimestamp() == null ?
            duty.getActualReportTimestamp() : previousDuty.getActualCompletionTimestamp().plus(payoutGenerationOffset).plusMillis(1);
        DateTime cbWindowEnd = duty.getActualCompletionTimestamp()
            .plus(payoutGenerationOffset);
        List<PilotPayoutCashbookDebitDataDto> debits = pilotPayoutCashbookDebitService
            .getCashbookDebitsForPilotsAndPayoutType(cbWindowStart, cbWindowEnd,
                Collections.singletonList(duty.getPilotId()), PayoutType.HOURLY);
        if (!CollectionUtils.isEmpty(debits)) {
          List<PayoutCashbookDebitDto.DebitAmountInfo> debitAmountInfoList = new ArrayList<>();
          // Debits without a cash transaction id or amount are dropped; the rest are grouped per
          // cash transaction, keeping every amount in a list rather than a sum.
          debits.stream()
              .filter(d -> d.getCashTransactionId() != null && d.getDebitAmount() != null)
              .collect(Collectors.groupingBy(PilotPayoutCashbookDebitDataDto::getCashTransactionId)).forEach(
              (tId, list) -> debitAmountInfoList.add(PayoutCashbookDebitDto.DebitAmountInfo.builder()
                  .cashbookDebitAmounts(
                      list.stream().map(PilotPayoutCashbookDebitDataDto::getDebitAmount).collect(Collectors.toList()))
                  .cashTransactionId(tId).build()));

          PayoutCashbookDebitDto debitDto = PayoutCashbookDebitDto.builder()
              .cashbookWindowStartTime(cbWindowStart)
              .cashbookWindowEndTime(cbWindowEnd)
              .debitAmountInfoList(debitAmountInfoList)
              .build();
          debitDto.setReferenceType(ReferenceType.DUTY_CASHBOOK_DEBIT);
          eventDto = PayoutEventDto.builder()
              .pilotId(duty.getPilotId())
              .rawData(debitDto)
              .referenceId(duty.getId())
              .windowStartTimestamp(startActivity.getActualStartTimestamp())
              .windowEndTimestamp(duty.getActualCompletionTimestamp())
              .build();
        }
      } else {
        log.info("Cashbook event not generated due to first activity not started. Duty id:{}, first activity: {}", duty.getId(),
            startActivity != null ? startActivity.getId() : null);
      }
    } else {
      log.info("Cashbook event not generated due to duty not existing or being inactive. Duty id:{}",dutyId);
    }
    return eventDto;
  }

  /**
   * Only an active duty is turned into a rest event; the payout is published under the
   * DUTY_REST_COMPLETION type.
   */
  @Override
  public void handle(RestCompletionEvent event) {
    log.info("Rest completion event for duty id {} executionTimestamp {}", event.getDutyId(),
        event.getExecutionTimestamp());
    PilotDuty duty = dutyService.getActiveDuty(event.getDutyId());
    if (duty != null) {
      PayoutEventDto restEventDto = createRestCompletionPayoutEvent(duty);
      if (restEventDto != null)
        publish(restEventDto, "DUTY_REST_COMPLETION");
    }
  }

  /**
   * Rest paid is the time from this duty's completion to the next reported duty, capped at the
   * default TEMP rest hours. With no next reported duty the default is used. Example: if the
   * default were 8 h, a report 5 h later pays 5 h and one 12 h later pays 8 h. Returns null for
   * inactive duties or an unstarted first activity.
   */
  @Override
  public PayoutEventDto createRestCompletionPayoutEvent(PilotDuty duty) {
    PayoutEventDto payoutEventDto = null;
    PilotDuty nextReportedDuty = null;
    PilotActivity startActivity = activityService.getFirstActivity(duty.getId());
    if (duty.getIsActive() && startActivity != null && startActivity.getActualStartTimestamp() != null) {
      nextReportedDuty = dutyService.getNextReportedDutyForPilotAndDuty(duty.getPilotId(), duty.getId());
      Long defaultRestHoursInMillis = AllocationEnums.TEMP_PILOT_REST_HOURS.integerValue() *
          3600*1000L;
      Long actualRestHoursInMillis = nextReportedDuty != null ? nextReportedDuty.getActualReportTimestamp()
          .minus(duty.getActualCompletionTimestamp().getMillis()).getMillis() : defaultRestHoursInMillis;
      Float payRate =
          driverErpService.getPayRateByPilotIdAndTimestamp(duty.getPilotId(), startActivity.getActualStartTimestamp());
      User user = userService.findById(duty.getPilotId());
      PayoutRestDto restDto = PayoutRestDto.builder()
          .parentHub(user.getCurrentLocation())
          .restHoursInMillis(actualRestHoursInMillis < defaultRestHoursInMillis ? actualRestHoursInMillis : defaultRestHoursInMillis)
          .payRate(payRate)
          .build();
      restDto.setReferenceType(ReferenceType.DUTY_REST);
      payoutEventDto = PayoutEventDto.builder()
          .referenceId(duty.getId())
          .pilotId(duty.getPilotId())
          .rawData(restDto)
          .windowStartTimestamp(startActivity.getActualStartTimestamp())
          .windowEndTimestamp(duty.getActualCompletionTimestamp())
          .build();
    }
    log.info("Payout event for rest component for duty id {} with next reporting duty id {}, {}",
        duty.getId(), nextReportedDuty != null ? nextReportedDuty.getId() : "", payoutEventDto);
    return payoutEventDto;
  }

  /**
   * Home node and onboarding type come from the pilot cache, or from the user's hub and the ERP
   * when the pilot is not cached, and the resulting events are published immediately.
   */
  @Override
  public void generateIncentiveV2(final Long pilotTripId) {
    Optional<PilotTrip> pilotTrip = pilotTripService.getById(pilotTripId);
    if (pilotTrip.isPresent()) {
      final PilotCacheObject pilotCacheObject =
          pilotPoolCacheService.get(pilotTrip.get().getPilotId(), true);
      NodeDto homeNode = null;
      OnBoardingType onBoardingType;
      // For a cached pilot the home node and onboarding type are used as they are; the hub lookup
      // and missing-home-node check apply only on the uncached path.
      if (null != pilotCacheObject) {
        homeNode = pilotCacheObject.getHomeNode();
        onBoardingType = pilotCacheObject.getOnBoardingType();
      } else {
        User user = userService.findById(pilotTrip.get().getPilotId());
        if (null != user) {
          homeNode = hubService.findByHubCode(user.getCurrentLocation()).getNodeDto();
        }
        if (null == homeNode) {
          log.error("Home node not available for pilotId {}", pilotTrip.get().getPilotId());
          return;
        }
        onBoardingType = driverErpService.getOnBoardingType(pilotTrip.get().getPilotId(),
            pilotTrip.get().getActualCompletionTime());
      }
      // The duty's full activity list feeds the duty distance and MTRF flag;
      // generateSectionalIncentives loads the trip's own activities separately.
      List<PilotActivity> activitiesForDuty = activityService.getPilotActivitiesByDuty(pilotTrip.get().getPilotDutyId());
      List<PayoutEventDto> incentives = generateSectionalIncentives(pilotTripId,
          homeNode, onBoardingType,activitiesForDuty);
      for (PayoutEventDto data : incentives) {
        publish(data, data.getReferenceType().name());
      }
    }
  }

  /**
   * Builds on-time report, TAT, mileage and UNS events for one trip. It returns an empty list
   * unless the trip is active or unflagged, has a start not after its completion, is final and has
   * only completed activities. Role comes from the plans of the trip's first activity and defaults
   * to DRY_RUN. Builders that find no eligible section return null and are skipped.
   */
  List<PayoutEventDto> generateSectionalIncentives(final Long pilotTripId, final NodeDto homeNode,
                                                          final OnBoardingType onBoardingType,
                                                          final List<PilotActivity> activitiesForDuty) {
    List<PayoutEventDto> eventList = new ArrayList<>();
    Optional<PilotTrip> pilotTrip = pilotTripService.getById(pilotTripId);
    // Duty distance is summed over all roles before the trip checks, so it is computed even when
    // no event results.
    Double distance = Arrays.stream(PilotRole.values()).map(x ->
        distanceDriven(activitiesForDuty, x, Boolean.TRUE)).mapToDouble(Double::doubleValue).sum();
    Boolean doneMtrfDuty = activityService.isdoneMtrfDuty(activitiesForDuty);
    // Boolean.FALSE.equals lets a trip with a null active flag through; only an explicit false
    // rejects it.
    if(!pilotTrip.isPresent() || Boolean.FALSE.equals(pilotTrip.get().getIsActive())
            || null == pilotTrip.get().getActualCompletionTime()
            || null == pilotTrip.get().getActualStartTime()
            || pilotTrip.get().getActualCompletionTime().isBefore(pilotTrip.get().getActualStartTime())){
      log.info("Not valid pilot trip to generate incentives {}",pilotTrip);
      return eventList;
    }
    final PilotDuty duty = dutyService.findOne(pilotTrip.get().getPilotDutyId());
    if (!isTripFinal(pilotTrip.get(),duty)) {
      log.info("PilotTrip is not final {}",pilotTrip.get().getId());
      return eventList;
    }
    dutyService.getAnyPreviousDuty(duty.getId(), duty.getPilotId());
    List<PilotActivity> activities = activityService.getPilotActivities(Collections.singletonList(pilotTripId));
    if (activities.isEmpty()) {
      log.info("No activities associated with pilotTripId {}", pilotTripId);
      return eventList;
    }
    final PilotActivity firstActivityOfDuty = activityService.getFirstActivity(pilotTrip.get().getPilotDutyId());
    if (!activities.stream().allMatch(a -> ActivityStatus.COMPLETED.equals(a.getActivityStatus()))) {
      log.info("All activities are not yet completed for tripId {}", pilotTripId);
      return eventList;
    }
    Map<Long, List<PilotActivityPlan>> planMap = activityPlanService.getActivityIdToPlanMapByActivities(activities);
    // History rows are grouped per activity id for the section distances; rows with no activity id
    // cannot belong to a section and are dropped.
    Map<Long, List<PilotTripHistory>> tripHistoryMap = pilotTripHistoryService
            .getPilotTripHistoryByTripId(pilotTripId).stream()
            .filter(t -> t.getActivityId() != null)
            .collect(Collectors.groupingBy(PilotTripHistory::getActivityId));
    PilotRole role = planMap.get(activities.get(0).getId())
        .stream()
        .map(PilotActivityPlan::getPilotRole).findAny().orElse(PilotRole.DRY_RUN);
    Pair<DateTime, DateTime> window = getIncentiveWindow(activities, duty, onBoardingType);
    // The on-time report incentive is tied to the trip holding the duty's first activity, so it is
    // generated once per duty. Other trips of the duty skip it with a log line.
    if (null != firstActivityOfDuty) {
      Optional<PilotActivity> activity = activities.stream().
          filter(a -> a.getId().equals(firstActivityOfDuty.getId())).findFirst();
      if (!activity.isPresent())
        log.info("Skipping {} and {} as firstActivity {} of duty is not mapped to trip {}",
            DUTY_REPORT_ON_TIME, NIGHT_ALLOWANCE, firstActivityOfDuty.getId(), pilotTripId);

      if (activity.isPresent()) {
        //generate report on time incentives
        log.info("Calculating {}", DUTY_REPORT_ON_TIME);
        // Here the CWH flag is computed from this trip's activities only, not from the whole duty.
        Boolean doneCwhDuty = activityService.isCwhDutyChargeToBePaid(activities);
        Float baseRate =
            incentiveRateService.getBaseRate(DUTY_REPORT_ON_TIME,
                homeNode, onBoardingType,pilotTrip.get().getPilotId(), duty.getActualCompletionTimestamp());
        Float maxValue =
            incentiveRateService.getMaxValue(DUTY_REPORT_ON_TIME,
                homeNode, onBoardingType, pilotTrip.get().getPilotId(), duty.getActualCompletionTimestamp());
        Double minDistance =
                incentiveRateService.getMinDistance(DUTY_REPORT_ON_TIME,
                        homeNode, onBoardingType, pilotTrip.get().getPilotId(),duty.getActualCompletionTimestamp());
        Long minDutyInMillis =
                incentiveRateService.getMinDutyCycle(DUTY_REPORT_ON_TIME,
                        homeNode, onBoardingType, pilotTrip.get().getPilotId(), duty.getActualCompletionTimestamp());
        final IncentiveOnTimeReportDto incentiveOnTimeReportDto = IncentiveOnTimeReportDto.builder()
                .baseDto(IncentiveBaseDto.builder()
                        .baseRate(baseRate)
                        .maxValue(maxValue)
                        .totalDistanceInKm(distance)
                        .minDistance(minDistance)
                        .minDutyCycle(minDutyInMillis)
                        .dutyCycleMillis(getDutyHrsInMillis(duty))
                        .incentiveSubType(null)
                        .incentiveType(DUTY_REPORT_ON_TIME)
                        .payoutType(null)
                        .pilotTripId(pilotTripId)
                        .pilotRole(role)
                        .doneMtrfDuty(doneMtrfDuty)
                        .build())
            .actualReportTimestamp(duty.getActualReportTimestamp())
            .expectedReportTimestamp(duty.getExpectedReportTimestamp())
            .expression(incentiveRateService.getBaseRateExpression(DUTY_REPORT_ON_TIME,
                    homeNode, onBoardingType, pilotTrip.get().getPilotId(), duty.getActualCompletionTimestamp()))
            .doneCwhDuty(doneCwhDuty)
            .build();
        incentiveOnTimeReportDto.setReferenceType(ReferenceType.INCENTIVE_ON_TIME_REPORT);
        incentiveOnTimeReportDto.setOnBoardingType(onBoardingType);
        eventList
            .add(PayoutEventDto.builder().referenceType(ReferenceType.INCENTIVE_ON_TIME_REPORT)
                .rawData(incentiveOnTimeReportDto).pilotId(pilotTrip.get().getPilotId())
                .referenceId(pilotTripId).windowStartTimestamp(window.getKey())
            .windowEndTimestamp(window.getValue()).build());

       }

    } else {
      log.info("Skipping {} and {} as firstActivity does not exist", DUTY_REPORT_ON_TIME, NIGHT_ALLOWANCE);
    }

    //generate tat incentives
    if (ReferenceType.INCENTIVE_TAT.isValid(onBoardingType)) {
      log.info("Calculating {}", TAT);
      PayoutEventDto tatIncentiveEvent =
          createTatUnsIncentiveDto(pilotTrip.get(), activities,  getDutyHrsInMillis(duty),
                  distance, planMap, tripHistoryMap, homeNode, duty.getActualCompletionTimestamp(),
              onBoardingType,window, TAT, ReferenceType.INCENTIVE_TAT,doneMtrfDuty);
      if(tatIncentiveEvent != null)
        eventList.add(tatIncentiveEvent);
    }

    //generate mileage incentives
    if (ReferenceType.INCENTIVE_MILEAGE.isValid(onBoardingType)) {
      log.info("Calculating {}", MILEAGE);
      PayoutEventDto mileageIncentiveEvent=createMileageIncentiveDto(pilotTrip.get(), activities,  getDutyHrsInMillis(duty),
              distance, tripHistoryMap,homeNode, duty.getActualCompletionTimestamp(), role,
              onBoardingType, window,doneMtrfDuty);
      if(mileageIncentiveEvent != null)
        eventList.add(mileageIncentiveEvent);
    }

    //generate uns incentives
    if (ReferenceType.UNS_BONUS.isValid(onBoardingType)) {
      log.info("Calculating {}", UNS);
      PayoutEventDto unsIncentiveEvent=createTatUnsIncentiveDto(pilotTrip.get(), activities,  getDutyHrsInMillis(duty),
          distance, planMap, tripHistoryMap, homeNode, duty.getActualCompletionTimestamp(),
          onBoardingType, window,UNS, ReferenceType.UNS_BONUS,doneMtrfDuty);
      if(unsIncentiveEvent != null)
        eventList.add(unsIncentiveEvent);
    }
    log.info("Incentives generated for pilotTripId {} are {}", pilotTripId, eventList);
    return eventList;
  }

  /**
   * Builds one mileage section per activity that has trip history, does not touch a workshop, and
   * belongs to this trip. Each section gets its distance, a per-section rate and driving behaviour
   * counts. Rates depend on role, on the activity's own vehicle presence and on its completion
   * time. Returns null when no section qualifies.
   */
  private PayoutEventDto createMileageIncentiveDto(final PilotTrip pilotTrip,
                                                   final List<PilotActivity> activities,
                                                   final Long dutyHrsInMillis, final Double totalDistanceInKmDuty,
                                                   final Map<Long, List<PilotTripHistory>> activityIdToTripHistoriesMap,
                                                   final NodeDto homeNode,
                                                   final DateTime dutyCompletionTimestamp,
                                                   PilotRole role, OnBoardingType onBoardingType,
                                                   Pair<DateTime,DateTime> window, Boolean doneMtrfDuty) {

    Float mileageRate =
        incentiveRateService.getBaseRate(MILEAGE, homeNode, onBoardingType, pilotTrip.getPilotId(), dutyCompletionTimestamp);
    Float maxValue =
            incentiveRateService.getMaxValue(MILEAGE, homeNode, onBoardingType, pilotTrip.getPilotId(), dutyCompletionTimestamp);
    Double minDistance =
            incentiveRateService.getMinDistance(MILEAGE, homeNode, onBoardingType, pilotTrip.getPilotId(), dutyCompletionTimestamp);
    Long minDutyCycle =
            incentiveRateService.getMinDutyCycle(MILEAGE, homeNode, onBoardingType, pilotTrip.getPilotId(), dutyCompletionTimestamp);
    final List<IncentiveMileageDto.SectionInfo> mileageSectionInfoList = new ArrayList<>();
    final Map<Long, PilotActivity> activityMap = activities.stream().collect(Collectors.toMap(PilotActivity::getId, Function.identity()));
    // Only COUNT metrics are kept, keyed by activity and behaviour; if an activity has two rows
    // for one behaviour the first score is kept.
    final Map<Long, Map<DrivingBehavior, Float>> behaviourMap = activityWiseDrivingBehaviourService.getByActivityIds(new ArrayList<>(activityMap.keySet()))
        .stream()
        .filter(b -> DrivingBehaviourMetric.COUNT.equals(b.getMetricName()))
        .collect(Collectors.groupingBy(ActivityWiseDrivingBehaviour::getActivityId,
            Collectors.toMap(ActivityWiseDrivingBehaviour::getDrivingBehavior, ActivityWiseDrivingBehaviour::getScore, (s1, s2) -> s1)));
    // The event-level subtype uses the first activity's vehicle number, while each section rate
    // uses that section's own activity.
    final String vehicleNumber = activities.get(0).getVehicleNumber();
    for (Map.Entry<Long, List<PilotTripHistory>> planEntry : activityIdToTripHistoriesMap.entrySet()) {
      PilotActivity activity = activityMap.get(planEntry.getKey());
      if (isSectionEligibleForIncentive(activity)) {
        List<PilotTripHistory> tripHistoryList = planEntry.getValue();
        // A single ON_TRIP_DRIVING row with a distance is taken, not a sum, and kilometres become
        // truncated metres, e.g. 12.3456 km gives 12345.
        Long distance = (long) (tripHistoryList.stream().filter(h -> h.getTransactionType().equals(PilotDutyTransactionType.ON_TRIP_DRIVING)
            && null != h.getDistance()).map(PilotTripHistory::getDistance).findAny().orElse(0.0) * 1000);
        final IncentiveMileageDto.SectionInfo mileageSection = IncentiveMileageDto.SectionInfo.builder()
            .distanceInMetres(distance)
            .rate(incentiveRateService
                .getRate(MILEAGE, IncentiveSubType.getByRole(role, !StringUtils.isEmpty(activity.getVehicleNumber())),
                    activity.getStartNode(), activity.getEndNode(), onBoardingType, pilotTrip.getPilotId(),
                    activity.getActualCompletionTime()))
            .scoreMap(behaviourMap.getOrDefault(activity.getId(), new HashMap<>()))
            .build();
        mileageSectionInfoList.add(mileageSection);
      }
    }

    if (!CollectionUtils.isEmpty(mileageSectionInfoList)){
      final IncentiveMileageDto incentiveMileageDto = IncentiveMileageDto.builder()
              .baseDto(IncentiveBaseDto.builder()
                  .baseRate(mileageRate)
                  .maxValue(maxValue)
                  .minDistance(minDistance)
                  .totalDistanceInKm(totalDistanceInKmDuty)
                  .minDutyCycle(minDutyCycle)
                  .dutyCycleMillis(dutyHrsInMillis)
                  .incentiveSubType(IncentiveSubType.getByRole(role, !StringUtils.isEmpty(vehicleNumber)))
                  .incentiveType(MILEAGE)
                  .payoutType(null)
                  .pilotTripId(pilotTrip.getId())
                  .pilotRole(role)
                  .doneMtrfDuty(doneMtrfDuty)
                  .build())
              .sectionInfos(mileageSectionInfoList)
              .build();
      incentiveMileageDto.setReferenceType(ReferenceType.INCENTIVE_MILEAGE);
      incentiveMileageDto.setOnBoardingType(onBoardingType);
      return  PayoutEventDto.builder()
          .referenceType(ReferenceType.INCENTIVE_MILEAGE)
          .rawData(incentiveMileageDto)
          .pilotId(pilotTrip.getPilotId())
          .referenceId(pilotTrip.getId())
          .windowStartTimestamp(window.getKey())
          .windowEndTimestamp(window.getValue())
          .build();
    }

    return  null;
  }

  /**
   * Builds the TAT or UNS incentive event; both share the same structure and differ only in the incentive fields.
   * @return: Payout Event
   */
  private PayoutEventDto createTatUnsIncentiveDto(final PilotTrip pilotTrip, final List<PilotActivity> activities,
                                         final Long dutyHrsInMillis, final Double totalDistanceInKmDuty,
                                         final Map<Long, List<PilotActivityPlan>> activityIdToPlansMap,
                                         final Map<Long, List<PilotTripHistory>> activityIdToTripHistoriesMap,
                                         final NodeDto homeNode,
                                         final DateTime dutyCompletionTimestamp,
                                         OnBoardingType onBoardingType, Pair<DateTime,DateTime> window,
                                              IncentiveType incentiveType, ReferenceType referenceType, Boolean doneMtrfDuty) {
    // Role and vehicle for the event subtype come from the first activity in list order;
    // activities with empty plans get DRY_RUN.
    final Map<Long, PilotActivity> activityMap = activities.stream().collect(Collectors.toMap(PilotActivity::getId, Function.identity()));
    final String vehicleNumber = activities.get(0).getVehicleNumber();
    PilotRole role = activityIdToPlansMap.get(activities.get(0).getId()).stream()
            .map(PilotActivityPlan::getPilotRole).findAny().orElse(PilotRole.DRY_RUN);
    Float tatRate =
        incentiveRateService.getBaseRate(incentiveType, homeNode, onBoardingType, pilotTrip.getPilotId(), dutyCompletionTimestamp);
    Float maxValue =
            incentiveRateService.getMaxValue(incentiveType, homeNode, onBoardingType, pilotTrip.getPilotId(), dutyCompletionTimestamp);
    Double minDistance =
            incentiveRateService.getMinDistance(incentiveType, homeNode, onBoardingType, pilotTrip.getPilotId(), dutyCompletionTimestamp);
    Long minDutyCycle =
            incentiveRateService.getMinDutyCycle(incentiveType, homeNode, onBoardingType, pilotTrip.getPilotId(), dutyCompletionTimestamp);
    final List<IncentiveTatDto.SectionInfo> tatSectionInfoList = new ArrayList<>();
    // One section is built per activity in the plan map that does not touch a workshop. Its first
    // and last plans mark the section's start and end.
    for (Map.Entry<Long, List<PilotActivityPlan>> planEntry : activityIdToPlansMap.entrySet()) {
      PilotActivity activity = activityMap.get(planEntry.getKey());
      List<PilotActivityPlan> plans = planEntry.getValue();
      if (isSectionEligibleForIncentive(activity)) {
        List<PilotTripHistory> tripHistory = activityIdToTripHistoriesMap.getOrDefault(planEntry.getKey(), new ArrayList<>());
        Long distance = (long) (tripHistory.stream().filter(h -> h.getTransactionType().equals(PilotDutyTransactionType.ON_TRIP_DRIVING)
            && null != h.getDistance()).map(PilotTripHistory::getDistance).findAny().orElse(0.0) * 1000);
        final IncentiveTatDto.SectionInfo tatSection = IncentiveTatDto.SectionInfo.builder()
            .startActivityPlanId(plans.get(0).getId())
            .endActivityPlanId(plans.get(plans.size() - 1).getId())
            .actualStartTimestamp(activity.getActualStartTimestamp())
            .actualEndTimestamp(activity.getActualCompletionTime())
            .startNode(activity.getStartNode())
            .endNode(activity.getEndNode())
            .allowedMaintenanceInMillis(0L)
            .distanceInMetres(distance)
            .innerNodeDeductionInMillis(0L)
            .expectedMedianTatInMillis(0L)
            .unsInMillis(0L)
            .rate(incentiveRateService.getRate(incentiveType,
                IncentiveSubType.getByRole(role, !StringUtils.isEmpty(activity.getVehicleNumber())),
                activity.getStartNode(), activity.getEndNode(), onBoardingType, pilotTrip.getPilotId(),
                activity.getActualCompletionTime()))
            .build();

        // A two-plan section has no inner stops: the expected TAT is the median between the
        // activity's start and end nodes. UNS, for the UNS type only, is measured between the two
        // plans' tracking ids.
        if (plans.size() == 2) {
          tatSection.setInnerNodeDeductionInMillis(0L);
          tatSection.setExpectedMedianTatInMillis(medianTatService.
              getMedianTatInMillis(activity.getStartNode(), activity.getEndNode()));
          if (incentiveType == UNS){
            tatSection.setUnsInMillis(
                getUnsInMillis(plans.get(0).getVehicleNodeTrackingId(), plans.get(1).getVehicleNodeTrackingId()));
          }
        } else if (plans.size() > 2) {
          for (int i=1; i < plans.size(); i++) {
            PilotActivityPlan prevPlan = plans.get(i-1);
            PilotActivityPlan currentPlan = plans.get(i);

            //Adding medianTat between two nodes
            tatSection.setExpectedMedianTatInMillis(tatSection.getExpectedMedianTatInMillis()
                + medianTatService.getMedianTatInMillis(prevPlan.getNode(), currentPlan.getNode()));

            //Adding wait in pitstops
            Long wait = 0L;
            // The last plan is the section end, so time spent there is not deducted.
            if(i != plans.size()-1) {
              if(currentPlan.getActualInTimestamp() != null && currentPlan.getActualOutTimestamp() != null){
                wait = currentPlan.getActualOutTimestamp().getMillis() - currentPlan.getActualInTimestamp().getMillis();
              }
              // fuel pump stops are always counted as one hour
              if(currentPlan.getNodeType() == NodeType.FUEL_PUMP){
                wait = Constants.MILLIS_IN_HOUR;
              }
              // Negative wait is clamped to 0 so a reversed in/out pair cannot lengthen the
              // section.
              if(wait < 0){
                wait = 0L;
              }
            }
            tatSection.setInnerNodeDeductionInMillis(tatSection.getInnerNodeDeductionInMillis()+wait);

            //Adding UNS
            if (incentiveType == UNS) {
              tatSection.setUnsInMillis(tatSection.getUnsInMillis() +
                  getUnsInMillis(prevPlan.getVehicleNodeTrackingId(), currentPlan.getVehicleNodeTrackingId()));
            }
          }
        }
        // Allowed UNS uses driving time net of inner waits. Example: 10:00 to 17:30 is 7.5 h;
        // minus 2 h of waits gives 5.5 h, which counts as 5 whole hours and allows 20 minutes.
        tatSection.setAllowedUnsInMillis(getAllowedUns(tatSection.getActualEndTimestamp().getMillis() - tatSection.getActualStartTimestamp().getMillis()
        - tatSection.getInnerNodeDeductionInMillis()));
        tatSectionInfoList.add(tatSection);
      }
    }

    if (!CollectionUtils.isEmpty(tatSectionInfoList)) {
      final IncentiveTatDto incentiveTatDto = IncentiveTatDto.builder()
              .baseDto(IncentiveBaseDto.builder()
                      .baseRate(tatRate)
                      .maxValue(maxValue)
                      .totalDistanceInKm(totalDistanceInKmDuty)
                      .minDistance(minDistance)
                      .minDutyCycle(minDutyCycle)
                      .dutyCycleMillis(dutyHrsInMillis)
                      .incentiveSubType(IncentiveSubType.getByRole(role, !StringUtils.isEmpty(vehicleNumber)))
                      .incentiveType(incentiveType)
                      .payoutType(null)
                      .pilotTripId(pilotTrip.getId())
                      .pilotRole(role)
                      .doneMtrfDuty(doneMtrfDuty)
                      .build())
              .sectionInfos(tatSectionInfoList)
              .build();
      incentiveTatDto.setReferenceType(referenceType);
      incentiveTatDto.setOnBoardingType(onBoardingType);
      return  PayoutEventDto.builder()
              .referenceType(referenceType)
              .rawData(incentiveTatDto)
              .pilotId(pilotTrip.getPilotId())
              .referenceId(pilotTrip.getId())
              .windowStartTimestamp(window.getKey())
              .windowEndTimestamp(window.getValue())
              .build();
    }
    return null;
  }

  /**
   * UNS between two vehicle node tracking ids, computed by the vehicle internal service.
   */
  private Long getUnsInMillis(Long startVntId, Long endVntId) {
    return vehicleInternalService.calculateUnsInMillis(startVntId, endVntId);
  }

  /**
   * A section is excluded when either its start or its end node is a workshop.
   */
  private boolean isSectionEligibleForIncentive(PilotActivity activity) {
    return !activity.getStartNode().getNodeType().equals(NodeType.WORKSHOP) &&
          !activity.getEndNode().getNodeType().equals(NodeType.WORKSHOP);
  }


  /**
   * Deletes the pilot's incentive transactions that overlap the trip's actual period. When the
   * trip's duty is completed, every duty-end event is regenerated through onDutyEnd. For a duty
   * not yet completed the deletion stands without regeneration. Any exception is logged and not
   * rethrown.
   */
  @Override
  public void removeIncentive(Long pilotTripId) {
    try {
      Optional<PilotTrip> pilotTrip = pilotTripService.getById(pilotTripId);
      if (pilotTrip.isPresent() && null != pilotTrip.get().getActualStartTime() && null != pilotTrip.get().getActualCompletionTime()) {
        payoutTransactionService.deleteTransactionsByOverlappingPeriodAndTransactionTypeAndPilotId(pilotTrip.get().getActualStartTime(),
                pilotTrip.get().getActualCompletionTime(), pilotTrip.get().getPilotId(), PilotPayoutTransactionType.INCENTIVE);
        final PilotDuty duty = dutyService.findOne(pilotTrip.get().getPilotDutyId());
        if (null != duty && PilotDutyState.COMPLETED == duty.getDutyState()) {
          onDutyEnd(pilotTrip.get().getPilotDutyId());
        }
      }
    } catch (Exception e) {
      log.error("Unable to removeIncentiveV2 id: {} ", pilotTripId, e);
    }
  }

  /**
   * Processes duties one after another with the supplied onboarding type; a failure on one duty is
   * logged and the loop continues.
   */
  @Override
  public void generatePayout(List<Long> dutyIds, OnBoardingType onBoardingType, boolean ignoreInvalidUpdate) {
      dutyIds.forEach(dutyId ->  {
        log.info("GeneratePayout dutyId {}",dutyId);
        try {
          onDutyEndWithOnBoardingTypeOverride(dutyId, onBoardingType, ignoreInvalidUpdate);
        }catch(Exception ex){
          log.error("Failed to generate payout for dutyId: {}", dutyId, ex);
        }
      });
  }

  @Override
  public void generatePayout(List<Long> dutyIds, boolean ignoreInvalidUpdate) {
    // Duties run concurrently on a parallel stream, so several duty ends can publish at once and
    // log lines interleave; each duty's failure is caught and logged separately.
    dutyIds.parallelStream().forEach(dutyId ->  {
      log.info("GeneratePayout dutyId {}",dutyId);
      try {
        onDutyEnd(dutyId, ignoreInvalidUpdate);
      }catch(Exception ex){
        log.error("Failed to generate payout for dutyId: {}", dutyId, ex);
      }
    });
  }

}
