/*
 * Turns payout transactions and duty records into report rows, filter lists and pilot-app texts.
 * Subclasses implement the three abstract entry points and call the shared helpers here. Those
 * helpers parse and validate a TransactionFilter into status, duty and pilot lists, run a two-step
 * paginated transaction query (a page of ids first, then the full rows for those ids), and build
 * per-duty metrics from pre-loaded maps in BulkTransactionParams plus a few extra service lookups.
 * getOverflowReferences changes the caller's component lists in place. The class keeps no mutable
 * state apart from its injected services.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.service.accountant.pojo.PaginationDto;
import com.dortavik.prime.tracking.pilot.common.dto.ReportHeaderDto;
import com.dortavik.prime.tracking.pilot.common.dto.ReportWrapperDto;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppComponentName;
import com.dortavik.prime.tracking.pilot.common.enums.payout.ComponentCategory;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTripHistory;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.PayoutCustomRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.TranslationService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.events.PayoutEventGenerator;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.ActivityTransactionReportDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.BulkTransactionParams;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.PayoutReferenceDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.UnsAndTatInfoDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppInputDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PilotAppPayoutDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PilotAppPayoutConstant;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.ReferenceType;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report.PilotActivityExtendedPOJO;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report.PilotActivityPOJO;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report.PilotActivityPlanPOJO;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.report.PilotDutyPOJO;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;
import com.dortavik.prime.tracking.pilot.common.util.HelperFunctions;
import com.dortavik.prime.tracking.pilot.common.util.Pair;
import com.dortavik.prime.tracking.pilot.common.util.Validator;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Slf4j
public abstract class  PayoutPresentationService {

  /**
   * Spring injects the services by field. Only translationService and tripService are protected,
   * so they are the only ones subclasses can use directly.
   */
  @Autowired
  private UserService userService;

  @Autowired
  private PilotPayoutService payoutService;

  @Autowired
  private PayoutCustomRepository customRepository;

  @Autowired
  protected TranslationService translationService;

  @Autowired
  protected PilotTripService tripService;

  @Autowired
  private PayoutReferenceService referenceService;

  @Autowired
  private DutyService dutyService;

  @Autowired
  private ActivityService activityService;

  @Autowired
  private PayoutEventGenerator payoutEventGenerator;

  @Autowired
  private PilotTripHistoryService pilotTripHistoryService;

  @Autowired
  private PilotPayoutTransactionService transactionService;

  @Autowired
  private HubService hubService;

  /**
   * Formats one activity entry as start node, end node, then two values with two decimals. For
   * example, node names X and Y with 1.5 and 2.0 give "X-Y:1.50/2.00".
   */
  private static final String UNS_AND_TAT_FORMAT = "%s-%s:%.2f/%.2f";

  /**
   * Wraps the duty totals and the joined entries. For example, 2.0 and 0.5 with entries
   * "X-Y:0.50/2.00" give "<{2.0/0.5} : X-Y:0.50/2.00>".
   */
  private static final String UNS_AND_TAT_HOURS_FORMAT = "<{%.1f/%.1f} : %s>";

  /**
   * Subclasses implement these three entry points, usually by combining the filter helpers, the
   * transaction queries and the report helpers below.
   */
  public abstract PaginationDto getPaginatedResult(final TransactionFilter transactionFilter, final int page, final int pageSize);

  public abstract ReportWrapperDto getPayoutReport(final TransactionFilter transactionFilter);

  public abstract PilotAppPayoutDto getPayoutForPilot(final PilotAppInputDto pilotAppInputDto, final String namespace);

  /**
   * Folds OVERFLOW references into the component list of each transaction, in place. The lists in
   * the map must be mutable, because a new component may be appended to them.
   */
  protected void getOverflowReferences(Map<Long, List<PilotPayoutComponent>> payoutComponentMap) {
    payoutComponentMap.keySet().forEach(x -> {
      // Runs one reference query per transaction id, not one query for all keys.
      List<PayoutReference> txnIdToOverflowReferencesMap = referenceService.getByTransactionIdInAndReferenceTypeIn(Collections.singletonList(x),
              Arrays.asList(ReferenceType.OVERFLOW));
      txnIdToOverflowReferencesMap.forEach(pr -> {
        // The reference data is cast to PayoutReferenceDto. Data of any other type throws
        // ClassCastException.
        PayoutReferenceDto payoutReferenceDto = PayoutReferenceDto.class.cast(pr.getReferenceData());
        Double amount = payoutReferenceDto.getAmountToBeDeducted();
        // Components are matched on name against the reference's category name. Only the first
        // match gets the amount, so later duplicates keep their value. Both amounts are unboxed,
        // so neither may be null. For example, component X at 100 with an overflow of 30 becomes
        // 130.
        if(payoutComponentMap.get(x).stream().anyMatch( y -> y.getComponentName().equals(payoutReferenceDto.getCategoryDto().getName()))) {
          payoutComponentMap.get(x).stream().filter(m -> m.getComponentName().equals(payoutReferenceDto.getCategoryDto().getName())).findFirst().ifPresent(m -> m.setAmount(m.getAmount()+amount));
        } else {
          // With no component of that name, the amount is added as a new DEDUCTION component under
          // the category name.
          payoutComponentMap.get(x).add(PilotPayoutComponent.builder().componentName(payoutReferenceDto.getCategoryDto().getName())
                  .componentCategory(ComponentCategory.DEDUCTION).amount(amount).build());
        }
      });
    });
  }

  /**
   * Builds the per-duty report metrics from the maps pre-loaded in bulkParams, keyed by duty id or
   * activity id. It calls services only for the pilot, the home hub, dummy trips, trip-history
   * distances, the previous duty, detention types, node names and the month-to-date amount. The
   * three early returns give a dto with no fields set.
   */
  public ActivityTransactionReportDto populateDutyAndTripDetails(final Long dutyId, final BulkTransactionParams bulkParams) {
    ActivityTransactionReportDto dto = new ActivityTransactionReportDto();
    // A missing or empty duty list ends the method here. Only the first duty in the list is used.
    if(CollectionUtils.isEmpty(bulkParams.getDutyIdToPilotDutyMap().get(dutyId))) {
      return dto;
    }
    PilotDutyPOJO pilotDuty =  bulkParams.getDutyIdToPilotDutyMap().get(dutyId).get(0);

    // Without activities nothing can be measured. That includes duty cycle and home wait, which
    // both read activities.get(0).
    if (pilotDuty == null) { return dto; }
    List<PilotActivityPOJO> activities = bulkParams.getDutyIdToActivityMap().get(dutyId);
    if (CollectionUtils.isEmpty(activities)) {
      log.info("Getting activities as empty corresponding to dutyId {}", dutyId);
      return dto;
    }

    // The home node comes from the hub at the pilot's current location. It stays null when there
    // is no user or no location, and the dry-run split below is then skipped.
    User user = userService.findById(pilotDuty.getPilotId());
    NodeDto homeNodeDto = null;
    if (user != null && user.getCurrentLocation() != null) {
      Hub hub = hubService.findByHubCode(user.getCurrentLocation());
      homeNodeDto = new NodeDto(hub.getNodeId(), hub.getNodeType());
    }

    // Activities are sorted by completion time, with missing times last. Every later pairwise step
    // and every use of activities.get(0) depends on this order.
    activities = activities.stream().sorted(Comparator.comparing(PilotActivityPOJO::getActualCompletionTime, Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());


    Map<Long, List<PilotActivityPlanPOJO>> activityIdToPlanMap = bulkParams.getActivityIdToPlanMap();
    Map<Long, List<PilotActivityExtendedPOJO>> activityIdToExtendedActivityMap = bulkParams.getActivityIdToExtendedActivityMap();
    // These maps hold only this duty's activities. An activity missing from the bulk maps is
    // stored with a null value.
    Map<Long, List<PilotActivityPlanPOJO>> planMap = new HashMap<>();
    Map<Long, List<PilotActivityExtendedPOJO>> extendedMap = new HashMap<>();

    List<PilotTrip> trips = bulkParams.getDutyIdToTripsMap().get(dutyId);

    for(PilotActivityPOJO activity : activities) {
      List<PilotActivityPlanPOJO> activityPlans = activityIdToPlanMap.get(activity.getId());
      List<PilotActivityExtendedPOJO> extendedActivity = activityIdToExtendedActivityMap.get(activity.getId());
      planMap.put(activity.getId(), activityPlans);
      extendedMap.put(activity.getId(), extendedActivity);
    }

    // Trip ids come from the activities themselves, so each trip id below has at least one
    // activity. That keeps tripActivities.get(0) from failing on an empty list.
    List<Long> pilotTripIds = activities.stream().map(PilotActivityPOJO::getPilotTripId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
    List<Long> finalPilotTripIds = pilotTripIds;
    List<PilotTrip> pilotTrips = trips.stream().filter( trip -> finalPilotTripIds.contains(trip.getId())).collect(Collectors.toList());

    // Trips that the generator reports as dummy are removed. They count toward neither the trip
    // totals, the distances nor the TAT denominator.
    List<Long> dummyPilotTrips = payoutEventGenerator.getDummyPilotTrips(pilotTrips);
    pilotTripIds = CommonUtils.minus(pilotTripIds, dummyPilotTrips);

    // Summing on a repeated activity id stops toMap from throwing IllegalStateException. For
    // example, driving 12.5 and waiting 3.0 for one activity give 15.5. Rows with a null distance
    // are dropped first.
    Map<Long, Double> activityIdToDistanceMap = pilotTripHistoryService.getByPilotTripIdInAndAndTransactionTypeIn(pilotTripIds,
            Arrays.asList(PilotTripHistory.PilotDutyTransactionType.ON_TRIP_DRIVING, PilotTripHistory.PilotDutyTransactionType.ON_TRIP_WAITING)).stream()
            .filter( p -> null != p.getDistance()).collect(Collectors.toMap(PilotTripHistory::getActivityId, PilotTripHistory::getDistance

            , Double::sum));

    // Trip counts by pilot role
    for (Long pilotTripId : pilotTripIds) {
      // Within a trip, activities are ordered by start time, and a null start time here throws
      // NullPointerException.
      List<PilotActivityPOJO> tripActivities = activities.stream().filter(a -> pilotTripId.equals(a.getPilotTripId())).sorted(Comparator.comparing(PilotActivityPOJO::getActualStartTimestamp)).collect(Collectors.toList());
      PilotActivityPOJO firstActivity = tripActivities.get(0);
      // The role of one plan entry of the trip's earliest-starting activity stands for the whole
      // trip. That activity must have a plan list in planMap.
      Optional<PilotRole> pilotRole = planMap.get(firstActivity.getId()).stream().map(PilotActivityPlanPOJO::getPilotRole).findAny();

      if (pilotRole.isPresent()) {
        if (pilotRole.get().equals(PilotRole.DOUBLE_DRIVER)) {
          dto.setDoubleDriverTrips(dto.getDoubleDriverTrips()+1);
        }

        // Dry-run trips are split on whether the first activity has a vehicle number: null counts
        // as without, and any non-null value, even empty, counts as with.
        if (pilotRole.get().equals(PilotRole.DRY_RUN) && (firstActivity.getVehicleNumber() != null)) {
          dto.setDryRunWithVehicle(dto.getDryRunWithVehicle()+1);
        }

        if (pilotRole.get().equals(PilotRole.DRY_RUN) && (firstActivity.getVehicleNumber() == null)) {
          dto.setDryRunWithoutVehicle(dto.getDryRunWithoutVehicle()+1);
        }
      }
    }

    // DryRun shortage/ excess
    List<PilotActivityPOJO> dryRunActivities = activities.stream().filter( activity -> ActivityType.DRY_RUN.equals(activity.getActivityType()) && null != activity.getActualCompletionTime())
            .sorted(Comparator.comparing(PilotActivityPOJO::getActualCompletionTime))
            .collect(Collectors.toList());

    // Copied into an effectively final local so the lambda below can read it.
    NodeDto finalHomeNodeDto = homeNodeDto;
    if (!CollectionUtils.isEmpty(dryRunActivities) && (homeNodeDto != null)) {
      dryRunActivities.forEach(activity -> {
        // A dry run that starts at the home node, matched on both node id and node type, adds its
        // duration to shortage, and any other start adds to excess. Writing
        // a.minus(b.getMillis()).getMillis() gives the plain millisecond difference a minus b, so
        // 10:00 to 12:30 passes 9,000,000 to the hours converter.
        if (activity.getStartNodeId().equals(finalHomeNodeDto.getNodeId())  && activity.getStartNodeType().equals(finalHomeNodeDto.getNodeType())) {
        dto.setShortageDryRun(dto.getShortageDryRun() + TimeUtilsPrime.convertMillisToHoursInDouble(activity.getActualCompletionTime().minus(activity.getActualStartTimestamp().getMillis()).getMillis()));
        } else {
          dto.setExcessDryRun(dto.getExcessDryRun() + TimeUtilsPrime.convertMillisToHoursInDouble(activity.getActualCompletionTime().minus(activity.getActualStartTimestamp().getMillis()).getMillis()));
        }
      });
    }

    // PS wait time
    // Detention hours

    int tatAdheredCount  = 0;
    Double totalUnsAllowed = 0D;
    Double unsDone = 0D;

    // Walks neighbouring pairs in completion order. Only node types are compared, not node ids, so
    // the gap from one completion to the next start counts whenever the first ends and the next
    // starts at the same type.
    PilotActivityPOJO updatedActivity = activities.get(0);
    for(int i =1; i<activities.size(); i++) {
      // A gap at a PITSTOP adds to away wait time and a gap at a CLIENT_WAREHOUSE adds to
      // detention hours. Gaps at other node types are ignored.
      if (updatedActivity.getEndNodeType().equals(NodeType.PITSTOP) &&
        updatedActivity.getEndNodeType().equals(activities.get(i).getStartNodeType())) {
        dto.setAwayPsWaitTime(dto.getAwayPsWaitTime()+TimeUtilsPrime.convertMillisToHoursInDouble(activities.get(i).getActualStartTimestamp().minus(updatedActivity.getActualCompletionTime().getMillis()).getMillis()));
      } else if (updatedActivity.getEndNodeType().equals(NodeType.CLIENT_WAREHOUSE) &&
        updatedActivity.getEndNodeType().equals(activities.get(i).getStartNodeType())) {
        dto.setDetentionHours(dto.getDetentionHours()+TimeUtilsPrime.convertMillisToHoursInDouble(activities.get(i).getActualStartTimestamp().minus(updatedActivity.getActualCompletionTime().getMillis()).getMillis()));
      }

      updatedActivity = activities.get(i);
    }


    // Rest hours before duty
    PilotDuty previousCompletedDuty = dutyService.getPreviousCompletedDuty(pilotDuty.getId(), pilotDuty.getPilotId());
    // Rest hours are the time from the previous completed duty's completion to this duty's actual
    // report. With no previous duty the dto keeps its default.
    if(previousCompletedDuty != null) {
      dto.setRestHoursBeforeDuty(TimeUtilsPrime.convertMillisToHoursInDouble(pilotDuty.getActualReportTimestamp().minus(previousCompletedDuty.getActualCompletionTimestamp().getMillis()).getMillis()));
    }

    // CWH COUNT
    List<Long> activityIds = activities.stream().map(PilotActivityPOJO::getId).collect(Collectors.toList());

    // The result is a Set, so a repeated pair of detention type and id is counted once.
    Set<Pair<DetentionType, Long>> detentionTypeForPilotTrip = activityService.getDetentionTypeForPilotTrip(activityIds);

    if(!CollectionUtils.isEmpty(detentionTypeForPilotTrip)){
      // Only LOADING, UNLOADING and TOUCHING are counted. Any other detention type falls through
      // the switch and is skipped.
      for(Pair<DetentionType, Long> x : detentionTypeForPilotTrip){
        DetentionType detentionType = x.getKey();
        switch (detentionType){
          case LOADING:
            dto.setLoadingCwhCount(dto.getLoadingCwhCount()+1);
            break;
          case UNLOADING:
            dto.setUnloadingCwhCount(dto.getUnloadingCwhCount()+1);
            break;
          case TOUCHING:
            dto.setTouchingCwhCount(dto.getTouchingCwhCount()+1);
            break;
        }
      }
    }
    // The total CWH count is the sum of the three type counts, so it always equals their sum.
    dto.setCwhCount(dto.getLoadingCwhCount() + dto.getUnloadingCwhCount() + dto.getTouchingCwhCount());


    // UNS / TAT
    List<String> dutyUnsList = new ArrayList<>();
    List<String> dutyTatList = new ArrayList<>();

    for (PilotActivityPOJO activity : activities) {
      // Activities missing either timestamp give no UNS or TAT entry and add nothing to the
      // totals.
      if ((null == activity.getActualCompletionTime()) || (null == activity.getActualStartTimestamp())) {
        log.info("Not a valid activity {}", activity.getId());
        continue;
      }

      String startCode = activityService.getNodeNameFromNodeTypeAndNodeId(activity.getStartNodeType(), activity.getStartNodeId());

      String endCode = activityService.getNodeNameFromNodeTypeAndNodeId(activity.getEndNodeType(), activity.getEndNodeId());
      // Node names are looked up once for each activity that has both timestamps.
      UnsAndTatInfoDto unsAndTatInfoDto = generateUnsAndTatData(activity, extendedMap);
      if (unsAndTatInfoDto != null) {
        // Each entry lists actual UNS before allowed UNS. Actual UNS is converted from minutes and
        // allowed UNS from milliseconds, so both end up in hours.
        dutyUnsList.add(String.format(UNS_AND_TAT_FORMAT, startCode, endCode,
                TimeUtilsPrime.convertMinutesToHours(unsAndTatInfoDto.getActualUnsInMinutes()),
                TimeUtilsPrime.convertMillisToHoursInDouble(unsAndTatInfoDto.getAllowedUnsInMillis())));

        dutyTatList.add(String.format(UNS_AND_TAT_FORMAT, startCode, endCode,
                TimeUtilsPrime.convertMillisToHoursInDouble(unsAndTatInfoDto.getActualTatInMillis()),
                TimeUtilsPrime.convertMillisToHoursInDouble(unsAndTatInfoDto.getExpectedMedianTatInMillis())));

        // An activity counts as TAT-adhered when its estimate is at least its actual duration.
        if(unsAndTatInfoDto.isTatAdhered()) {
          tatAdheredCount+=1;
        }
        totalUnsAllowed += TimeUtilsPrime.convertMillisToHoursInDouble(unsAndTatInfoDto.getAllowedUnsInMillis());
        unsDone += TimeUtilsPrime.convertMinutesToHours(unsAndTatInfoDto.getActualUnsInMinutes());
      }
    }

    // MTD payout
    Double mtdPayout = getMTDAmount(pilotDuty.getPilotId(), pilotDuty.getActualCompletionTimestamp());
    // With no month-to-date amount from the transaction service, 0 is reported.
    mtdPayout = mtdPayout != null ? mtdPayout : 0D;
    dto.setMtdPayout(mtdPayout);

    // The summary puts allowed UNS before UNS done, the reverse of the order inside each entry.
    String unsHours = String.format(UNS_AND_TAT_HOURS_FORMAT, totalUnsAllowed, unsDone, String.join(", ", dutyUnsList));
    // The count and trip total are boxed to Double because %f throws
    // IllegalFormatConversionException on an Integer. The denominator is the number of non-dummy
    // trips, for example "<{2.0/3.0} : ...>".
    String tatHours = String.format(UNS_AND_TAT_HOURS_FORMAT, Double.valueOf(tatAdheredCount), Double.valueOf(pilotTripIds.size()), String.join(", ", dutyTatList));
    String tripSequence = getTripSequence(activities, planMap);
    // Distance by Role
    dto.setDistanceDrivenDryRunWithVehicle(getDistanceByRole(activities, planMap, activityIdToDistanceMap, PilotRole.DRY_RUN, false));
    dto.setDistanceDrivenInDryRunWithoutVehicle(getDistanceByRole(activities, planMap, activityIdToDistanceMap, PilotRole.DRY_RUN, true));
    dto.setDoubleDriverDriven(getDistanceByRole(activities, planMap, activityIdToDistanceMap, PilotRole.DOUBLE_DRIVER, false));

    // The total adds PRIMARY distance with a vehicle to the three role figures, so dry runs
    // without a vehicle are included in it.
    dto.setTotalKmDriven(dto.getDoubleDriverDriven()+dto.getDistanceDrivenDryRunWithVehicle() +
            dto.getDistanceDrivenInDryRunWithoutVehicle() + getDistanceByRole(activities, planMap, activityIdToDistanceMap, PilotRole.PRIMARY, false));

    // set value
    dto.setDutyCycle(TimeUtilsPrime.convertMillisToHoursInDouble(pilotDuty.getActualCompletionTimestamp().minus(activities.get(0).getActualStartTimestamp().getMillis()).getMillis()));
    // Home PS wait runs from the duty's actual report to the start of the first activity. The duty
    // cycle set above runs from that same start to duty completion, and in both cases "first"
    // means first in completion order.
    dto.setHomePsWaitTime(TimeUtilsPrime.convertMillisToHoursInDouble(activities.get(0).getActualStartTimestamp().minus(pilotDuty.getActualReportTimestamp().getMillis()).getMillis()));
    dto.setUnsHoursSequence(unsHours);
    dto.setTatScoreSequence(tatHours);
    dto.setTrips(pilotTripIds.size());
    dto.setActivities(activities.size());
    dto.setActualReportedTime(HelperFunctions.istDateTimeFormatter(new DateTime(pilotDuty.getActualReportTimestamp())));
    dto.setExpectedReportedTime(HelperFunctions.istDateTimeFormatter(new DateTime(pilotDuty.getExpectedReportTimestamp())));
    dto.setTripSequence(tripSequence);

    return dto;
  }

  /**
   * Builds a readable route string. For example, activities X to Y, Y to Z and W to V give
   * "X-Y-Z//W-V".
   */
  private String getTripSequence(List<PilotActivityPOJO> activities, Map<Long, List<PilotActivityPlanPOJO>> planMap) {
    StringBuilder stringBuilder = new StringBuilder();
    String previousEndNode = null;
    for(int i=0;i<activities.size();i++) {
      PilotActivityPOJO pilotActivity = activities.get(i);
      String startNode = activityService.getNodeNameFromNodeTypeAndNodeId(pilotActivity.getStartNodeType(), pilotActivity.getStartNodeId());
      // The start node is written only when its name differs from the previous end name, so a
      // chain of connected activities shows each shared node once.
      boolean isActivityBreak = previousEndNode == null || !previousEndNode.equals(startNode);
      if(isActivityBreak) {
        stringBuilder.append(startNode);
      }

      // Reads the role of one plan entry and marks the activity "(dry)" when that role is DRY_RUN.
      // Every activity needs a plan list in planMap.
      Optional<PilotRole> pilotRole = planMap.get(pilotActivity.getId()).stream().map(PilotActivityPlanPOJO::getPilotRole).findAny();
      if(pilotRole.isPresent() && PilotRole.DRY_RUN.equals(pilotRole.get())) {
        stringBuilder.append("(dry)");
      }

      String endNode = activityService.getNodeNameFromNodeTypeAndNodeId(pilotActivity.getEndNodeType(), pilotActivity.getEndNodeId());
      previousEndNode = endNode;

      // The end node is always written, prefixed by a hyphen.
      stringBuilder.append("-").append(endNode);
      // "//" marks a break between two activities whose end and next start differ in node type or
      // node id. The name check above is separate, so one node name reached through two different
      // ids is still joined by "//".
      if(activities.size() > i + 1) {
        PilotActivityPOJO nextActivity = activities.get(i+1);
        if(!pilotActivity.getEndNodeType().equals(nextActivity.getStartNodeType())
                || !pilotActivity.getEndNodeId().equals(nextActivity.getStartNodeId())) {
          stringBuilder.append("//");
        }
      }
    }
    return stringBuilder.toString();
  }

  private Double getMTDAmount(Long pilotId, DateTime endTimestamp) {
    // Sets the day to the 1st at the start of that day. A duty ending on the 17th at 18:45 gives a
    // window starting on the 1st at midnight of the same month.
    Long startMonthTime = endTimestamp.dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
    // The window runs from midnight on the 1st to the duty end, both in epoch milliseconds.
    Long dutyEndTime = endTimestamp.getMillis();
    return transactionService.getMTDAmountForDutyMonth(startMonthTime, dutyEndTime, pilotId);
  }

  /**
   * Derives TAT and UNS figures from the first extended record of the activity. The caller must
   * already have checked that both timestamps are present.
   */
  private UnsAndTatInfoDto generateUnsAndTatData(PilotActivityPOJO activity, Map<Long, List<PilotActivityExtendedPOJO>> extendedMap) {
    boolean isTatAdhered = false;

    // With no extended list for this activity, the Optional stays empty and a default-constructed
    // dto is returned.
    List<PilotActivityExtendedPOJO> extendedList = extendedMap.get(activity.getId());
    Optional<PilotActivityExtendedPOJO> activityExtended = (extendedList != null) ?
            extendedList.stream().findFirst() : Optional.empty();

    if(activityExtended.isPresent()) {
      // Actual TAT is completion minus start, in milliseconds.
      Long actualTatInMillis = activity.getActualCompletionTime().minus(activity.getActualStartTimestamp().getMillis()).getMillis();
      // A missing estimate becomes 0, so such an activity counts as adhered only when its actual
      // duration is 0 or less.
      Long estimatedTatInMillis = (null != activityExtended.get().getEstimatedTat()) ? activityExtended.get().getEstimatedTat() : 0L;
      // Equality counts as adhered. For example, an estimate of 3,600,000 ms against an actual of
      // 3,000,000 ms is adhered.
      if(estimatedTatInMillis >= actualTatInMillis) {
          isTatAdhered=true;
      }

      // The allowed UNS comes from the actual TAT, not from the estimate.
      Long allowedUnsInMillis = payoutEventGenerator.getAllowedUns(actualTatInMillis);
      // The stoppage time is kept in minutes, unlike the other fields, which are in milliseconds.
      // A missing value becomes 0.
      Long actualUnsInMinutes = (null != activityExtended.get().getUnscheduledStoppageTime()) ? activityExtended.get().getUnscheduledStoppageTime() : 0L;

      return UnsAndTatInfoDto.builder().actualTatInMillis(actualTatInMillis).expectedMedianTatInMillis(estimatedTatInMillis)
              .actualUnsInMinutes(actualUnsInMinutes).allowedUnsInMillis(allowedUnsInMillis).isTatAdhered(isTatAdhered).build();
    }
    // Callers get a non-null dto on this path too, with only its default field values.
    return new UnsAndTatInfoDto();
  }

  /**
   * Adds up the distance of each activity that has a plan entry with the requested role and that
   * matches the vehicle flag. Activities without a matching role, or without a distance in the
   * map, add 0.
   */
  private Double getDistanceByRole(List<PilotActivityPOJO> activities, Map<Long, List<PilotActivityPlanPOJO>> planMap, Map<Long, Double> activityIdToDistanceMap, PilotRole pilotRole, boolean dryRunWithoutVehicle) {
    return activities.stream().map(a -> {
      // Only activities with a key in planMap are considered. A key stored with a null value still
      // passes this check.
      if(planMap.containsKey(a.getId())) {
        Optional<PilotRole> role = planMap.get(a.getId()).stream().filter( x -> x.getPilotRole().equals(pilotRole)).map(PilotActivityPlanPOJO::getPilotRole).findAny();
        // Both branches return the same distance. The flag only decides which vehicle state
        // qualifies, a non-empty number when false and an empty or null one when true.
        if(role.isPresent() && !dryRunWithoutVehicle && !StringUtils.isEmpty(a.getVehicleNumber())) {
          return activityIdToDistanceMap.getOrDefault(a.getId(),0D);
        } else if(role.isPresent() && dryRunWithoutVehicle && StringUtils.isEmpty(a.getVehicleNumber())) {
          return activityIdToDistanceMap.getOrDefault(a.getId(),0D);
        }

      }
      return 0D;
    }).mapToDouble(Double::doubleValue).sum();
  }

  /**
   * The comma-separated string wins over the single status enum. With neither set, an empty list
   * is returned.
   */
  public List<String> getStatusListFromFilters(TransactionFilter transactionFilter) {
    List<String> statuses = new ArrayList<>();
    if(!StringUtils.isEmpty(transactionFilter.getValidStatusesString())) {
      // Entries are split without trimming, and Arrays.asList gives a fixed-size list that callers
      // cannot add to.
      statuses = Arrays.asList(transactionFilter.getValidStatusesString().split(","));
    } else if(transactionFilter.getStatus() != null){
      statuses = Collections.singletonList(transactionFilter.getStatus().name());
    }
    return statuses;
  }

  /**
   * Splits and trims the duty ids without checking that they are numbers. isValidDutyIdList
   * performs that check in validateFilters.
   */
  public List<String> getDutyListFromFilter(String dutyList) {
    List<String> dutyIdList = new ArrayList<>();
    if (!StringUtils.isEmpty(dutyList)) {
      // For example, "12, 15" gives ["12", "15"]. A null or empty string gives an empty list.
      dutyIdList = Arrays.stream(dutyList.split(",")).map(String::trim).collect(Collectors.toList());
    }
    return dutyIdList;
  }

  /**
   * Picks candidate pilots and then narrows them by the bank and PAN flags.
   */
  public List<Long> getUserIdFromFilter(TransactionFilter transactionFilter) {
    List<User> users = new ArrayList<>();
    List<Long> pilotIds;
    // An explicit pilot id takes precedence over the partial code and over the bank and PAN flags.
    if (transactionFilter.getPilotId() != null) {
      pilotIds = Collections.singletonList(transactionFilter.getPilotId());
    } else {
      if (!StringUtils.isEmpty(transactionFilter.getPartialPilotCode())) {
        users = userService.findLikeEmpCodeAndIgnoreActiveFlag(transactionFilter.getPartialPilotCode(), Boolean.TRUE);
      } else if (transactionFilter.getBankDetailsUpdated() != null || transactionFilter.getPanDetailsUpdated() != null) {
        // With no pilot id or code but a bank or PAN flag, every user returned for role 2 becomes
        // a candidate. With none of these filters the candidate list is empty.
        users = userService.findByRoleIgnoreIsActive(2);
      }
      pilotIds = users.stream().map(User::getId).collect(Collectors.toList());
    }
    // Both flags may be null. Whatever filterByBankDetails does with null flags decides the final
    // list.
    return payoutService.filterByBankDetails(transactionFilter.getBankDetailsUpdated(), transactionFilter.getPanDetailsUpdated(), pilotIds);
  }

  /**
   * Both date rules below call methods on the dates, so they rely on the non-null rule before
   * them. Start equal to end fails, because isAfter is strict. The 60-day limit is also strict: an
   * end exactly 60 days after the start gives end minus 60 days equal to start, isBefore is false,
   * and the filter is rejected. A duty id entry that is not a number, after trimming, produces the
   * message.
   */
  public void validateFilters(TransactionFilter filter, String dutyIdList) {
    // The duty id rule accepts a null or empty list, so isValidDutyIdList only ever sees non-empty
    // text.
    Validator.of(filter, true)
            .validate(Function.identity(), f -> f.getTransactionType() != null, "Transaction type can not be empty.")
            .validate(Function.identity(), f -> f.getEndDate() != null && f.getStartDate() != null, "Start and End times can not be empty.")
            .validate(Function.identity(), f -> f.getEndDate().isAfter(f.getStartDate()), "Start time cannot be greater than End time")
            .validate(Function.identity(), f -> f.getEndDate().minusDays(60).isBefore(f.getStartDate()), "Duration selected should not exceed 60 days")
            .validate(Function.identity(), f -> StringUtils.isEmpty(dutyIdList) || isValidDutyIdList(dutyIdList), "Invalid duty id list entered")
            .get();
  }

  /** True when every comma-separated entry, trimmed, is a number. */
  public static boolean isValidDutyIdList(String dutyIdList) {
    // String.split drops trailing empty strings, so "," yields an empty array and "" yields one
    // empty entry.
    String[] ids = dutyIdList.split(",");
    try {
      for (String id : ids) {
        Long.parseLong(id.trim());
      }
    } catch (NumberFormatException e) {
      return false;
    }
    // The length check rejects input that splits to nothing, such as ",". An entry like "" in
    // "1,,2" fails parseLong and returns false earlier.
    return ids.length > 0;
  }

  /**
   * Runs a two-step query, first one page of matching transaction ids and then the full rows for
   * those ids.
   */
  public PaginationDto getTransactionsForFilters(DateTime start, DateTime end, Boolean isCompassReport, DateTime updatedStart, DateTime updatedEnd, String comments, PilotPayoutTransactionType transactionType, List<String> referenceIds, ReferenceType referenceType, List<String> statuses, List<Long> pilotIds, String hubCode, Boolean isActive, int page, int pageSize) {
    PaginationDto result = new PaginationDto();
    result.setPageSize(pageSize);
    result.setCurrentPage(page);
    // The result starts with the requested page details and 0 total pages, and it is returned
    // unchanged when no ids match.
    result.setTotalPages(0);

    // The first query applies every filter and the paging. It returns ids plus the total pages,
    // page size and current page.
    PaginationDto dto = customRepository.getTransactionIdsForFilters(start, end, isCompassReport, updatedStart, updatedEnd, comments, transactionType, referenceIds, referenceType, statuses, pilotIds, hubCode, isActive, page, pageSize);

    // The ids are cast without a check to List<Long>. The element type depends on what the
    // repository put in objects.
    if (dto != null && !CollectionUtils.isEmpty(dto.getObjects())) {
      List<Long> transactionIds = (List<Long>) dto.getObjects();
      // Paging data is taken from the first query. The reference types shown come from the mapping
      // for transactionType, which may be null when the type has no entry.
      result = customRepository.getTransactionsForFilters(transactionIds, dto.getTotalPages(), dto.getPageSize(), dto.getCurrentPage(), PayoutV2Constants.txnTypeToReferenceTypesForDisplayForRelay.get(transactionType));
    }
    return result;
  }

  /**
   * Returns the same id page as the first step above, without loading the rows, for report
   * generation.
   */
  public List<BigInteger> getTransactionIdForFilters(DateTime start, DateTime end, Boolean isCompassReport, DateTime updatedStart, DateTime updatedEnd, String comments, PilotPayoutTransactionType transactionType, List<String> referenceIds, ReferenceType referenceType, List<String> statuses, List<Long> pilotIds, String hubCode, Boolean isActive, int page, int pageSize) {
    PaginationDto dto = customRepository.getTransactionIdsForFilters(start, end, isCompassReport, updatedStart, updatedEnd, comments, transactionType, referenceIds, referenceType, statuses, pilotIds, hubCode, isActive, page, pageSize);
    if (dto != null && !CollectionUtils.isEmpty(dto.getObjects())) {
      List<BigInteger> transactionIds = (List<BigInteger>) dto.getObjects();
      log.info("TransactionIds size is for report {}", transactionIds.size());
      return transactionIds;
    }
    // Returns null, not an empty list, when nothing matches, so callers must check for null.
    return null;
  }

  /**
   * Collects every source text the pilot-app payout screen may show, then translates them in one
   * call.
   */
  public Map<String, String> getTranslationMapForPilotApp(String language, Long endTimestamp, PilotPayoutTransactionType transactionType) {
    List<String> fromTextList = new ArrayList<>();
    fromTextList.add(PilotAppPayoutConstant.EMPTY_PROCESSED_LIST.stringValue());
    fromTextList.add(PilotAppPayoutConstant.EMPTY_UNPROCESSED_LIST.stringValue());
    // "MMMM" prints the full month name of endTimestamp, which is placed into the HOURLY header
    // text.
    DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("MMMM");

    fromTextList.add(PilotAppPayoutConstant.PROCESSED_TEXT.stringValue());
    fromTextList.add(PilotAppPayoutConstant.UNPROCESSED_TEXT.stringValue());
    if (PilotPayoutTransactionType.HOURLY.equals(transactionType)) {
      fromTextList.add(PilotAppPayoutConstant.DUTY_TEXT.stringValue());
      fromTextList.add(PilotAppPayoutConstant.TRIP_TEXT.stringValue());
      fromTextList.add(PilotAppPayoutConstant.DUTY_COMPLETION_TIME_TEXT.stringValue());
      fromTextList.add(PilotAppPayoutConstant.DUTY_HOURS.stringValue());
      fromTextList.add(PilotAppPayoutConstant.REST_HOURS.stringValue());
      // HEADER_TEXT must contain exactly one format slot for the month name.
      fromTextList.add(String.format(PilotAppPayoutConstant.HEADER_TEXT.stringValue(), dateTimeFormatter.print(endTimestamp)));
      fromTextList.add(PilotAppPayoutConstant.TOTAL_AMOUNT_TEXT.stringValue());
    } else if (PilotPayoutTransactionType.RELAY.equals(transactionType)) {
      fromTextList.add(PilotAppPayoutConstant.RELAY_HEADER_TEXT.stringValue());
      fromTextList.add(PilotAppPayoutConstant.UNS_BONUS.stringValue());
      fromTextList.add(PilotAppPayoutConstant.MILEAGE_ADHERENCE.stringValue());
      fromTextList.add(PilotAppPayoutConstant.TAT_ADHERENCE.stringValue());
      fromTextList.add(PilotAppPayoutConstant.BONUS_EARNED.stringValue());
      fromTextList.add(PilotAppPayoutConstant.BONUS_LOST.stringValue());
      fromTextList.add(PilotAppPayoutConstant.MILEAGE_LOST.stringValue());
    }

    // The transaction type must have an entry in this mapping, or get returns null and the stream
    // call throws. For any other type only the shared texts and component names are added.
    List<String> componentNames = PayoutV2Constants.txnTypeToPilotAppComponentMappingMap.get(transactionType).keySet().stream().map(PilotAppComponentName::getValue).collect(Collectors.toList());
    fromTextList.addAll(componentNames);

    // The returned map is keyed by the source texts collected above.
    return translationService.getTranslationMap(fromTextList, language);
  }

  public String getSectionForPilotApp(List<PilotTrip> trips) {
    // replaceAll treats "-" as a regex, which here matches only a literal hyphen. Every hyphen in
    // the trip sequence becomes "->", including any inside node names; for example "X-Y-Z" becomes
    // "X->Y->Z".
    return tripService.getTripSequenceFromPilotTrips(trips).replaceAll("-", "->");
  }

  /**
   * Lists the report columns in display order as pairs of key and label. Keys such as trips,
   * dutyCycle, cwhCount and mtdPayout share their names with the properties that
   * populateDutyAndTripDetails sets.
   */
  protected static List<ReportHeaderDto> getHeadersForReport() {
    List<ReportHeaderDto> headers = new ArrayList<>();
    headers.add(new ReportHeaderDto("transactionId", "Transaction id"));
    headers.add(new ReportHeaderDto("pilotName", "Pilot name"));
    headers.add(new ReportHeaderDto("pilotCode", "Pilot code"));
    headers.add(new ReportHeaderDto("transactionStartTime", "First Activity Start Time"));
    headers.add(new ReportHeaderDto("dutyId", "Duty id"));
    headers.add(new ReportHeaderDto("section", "Section"));
    headers.add(new ReportHeaderDto("transactionEndTime", "Duty completion time"));
    headers.add(new ReportHeaderDto("hub", "Home PS"));
    headers.add(new ReportHeaderDto("status", "Status"));
    headers.add(new ReportHeaderDto("lastUpdatedBy", "Update by"));
    headers.add(new ReportHeaderDto("comments", "Hold reason"));
    headers.add(new ReportHeaderDto("transactionType", "Transaction type"));
    headers.add(new ReportHeaderDto("contact", "Pilot contact"));
    headers.add(new ReportHeaderDto("cashbookAmountBySystem", "Cashbook Amount- Tech"));
    headers.add(new ReportHeaderDto("cashlessDeductionAmountUploadedManually", "Cashless Deduction Amount"));
    headers.add(new ReportHeaderDto("cashbookArrearsAmountUploadedManually", "Uploaded Sheet Arrears-Cashbook"));
    headers.add(new ReportHeaderDto("cashbookDeductionAmountUploadedManually", "Uploaded Sheet Deduction- Cashbook"));
    headers.add(new ReportHeaderDto("totalUploadedDeductionExcludingCashbook", "Uploaded Sheet Deduction- Others"));
    headers.add(new ReportHeaderDto("totalUploadedArrearsExcludingCashbook", "Uploaded Sheet Arrears- Others"));
    headers.add(new ReportHeaderDto("totalOverflowDeduction", "Overflow Deduction"));
    headers.add(new ReportHeaderDto("totalCashbookCarryForwardDeduction", "Carry forward Deduction- Cashbook"));
    headers.add(new ReportHeaderDto("totalCarryForwardDeductionExcludingCashbook", "Carry forward Deduction- Others"));
    headers.add(new ReportHeaderDto("totalAmountBeforeManualIntervention", "Initial Payout"));
    headers.add(new ReportHeaderDto("totalUpdatedAmount", "Updated Payout"));
    headers.add(new ReportHeaderDto("ifscCode", "IFSC code"));
    headers.add(new ReportHeaderDto("bankAccountNumber", "Bank Account Number"));
    headers.add(new ReportHeaderDto("panNumber", "PAN Number"));
    headers.add(new ReportHeaderDto("isTransactionEligibleForUpdate", "Eligible For Update"));
    headers.add(new ReportHeaderDto("basePayoutValue", "Base payout"));
    headers.add(new ReportHeaderDto("cityAllowanceValue", "City Allowance"));
    headers.add(new ReportHeaderDto("hiringBonusValue", "Hiring Bonus"));
    headers.add(new ReportHeaderDto("onTimeReportingValue", "On Time Reporting Bonus"));
    headers.add(new ReportHeaderDto("singleDriverOnDoubleDriverRouteValue", "Single Pilot on Double Driver Route"));
    headers.add(new ReportHeaderDto("totalDistanceDrivenValue", "Total Distance Driven"));
    headers.add(new ReportHeaderDto("beatExtensionValue", "Beat Extension"));
    headers.add(new ReportHeaderDto("unsBonusValue", "UNS"));
    headers.add(new ReportHeaderDto("mileageAdherenceValue", "Mileage"));
    headers.add(new ReportHeaderDto("tatAdherenceValue", "TAT"));
    headers.add(new ReportHeaderDto("nightDutyValue", "Night Duty"));
    headers.add(new ReportHeaderDto("festivalIncentiveValue", "Festival Incentive"));
    headers.add(new ReportHeaderDto("weekendIncentiveValue", "Weekend Incentive"));
    headers.add(new ReportHeaderDto("dutyHardshipValue", "Duty Hardship"));
    headers.add(new ReportHeaderDto("perDayHardshipValue", "Per Day Hardship"));
    headers.add(new ReportHeaderDto("bonusEarnedValue", "Bonus Earned"));
    headers.add(new ReportHeaderDto("bonusLostValue", "Bonus Lost"));
    headers.add(new ReportHeaderDto("lateReportingPenaltyValue", "Late Reporting Penalty"));
    headers.add(new ReportHeaderDto("notReportingPenaltyValue", "Not Reporting Penalty"));
    headers.add(new ReportHeaderDto("vehicleDenialPenaltyValue", "Vehicle Denial Penalty"));
    headers.add(new ReportHeaderDto("tyreCareIncentiveValue", "Tyre Care Incentive"));
    headers.add(new ReportHeaderDto("cwhBonusIncentiveValue", "Cwh Bonus"));
    headers.add(new ReportHeaderDto("sectionHardshipIncentiveValue", "Section Hardship"));
    headers.add(new ReportHeaderDto("sectionHardshipBonusIncentiveValue", "Section Bonus Hardship"));
    headers.add(new ReportHeaderDto("penaltyValue", "Penalty Value"));
    headers.add(new ReportHeaderDto("perfPenaltyValue", "Perf Value"));
    headers.add(new ReportHeaderDto("advanceDeductionValue", "Advance Deduction"));
    headers.add(new ReportHeaderDto("covidIncentiveValue", "Covid Incentive"));
    headers.add(new ReportHeaderDto("availabilityBeforeAllocatedRestValue", "Availability Before Allocated Rest"));
    headers.add(new ReportHeaderDto("trips", "Number of Trips"));
    headers.add(new ReportHeaderDto("doubleDriverTrips", "Double Driver Trips"));
    headers.add(new ReportHeaderDto("dryRunWithVehicle", "Dry Run with Vehicle Trips"));
    headers.add(new ReportHeaderDto("dryRunWithoutVehicle", "Dry Run without Vehicle Trips"));
    headers.add(new ReportHeaderDto("activities", " Number of Activities"));
    headers.add(new ReportHeaderDto("totalKmDriven", " Total KM Driven"));
    headers.add(new ReportHeaderDto("distanceDrivenDryRunWithVehicle", " Dry Run with Vehicle KM"));
    headers.add(new ReportHeaderDto("distanceDrivenInDryRunWithoutVehicle", "Dry Run without Vehicle KM"));
    headers.add(new ReportHeaderDto("doubleDriverDriven", "Double Driver KM"));
    headers.add(new ReportHeaderDto("dutyCycle", " Total Duty Cycle"));
    headers.add(new ReportHeaderDto("homePsWaitTime", "Home PS Wait Time"));
    headers.add(new ReportHeaderDto("awayPsWaitTime", "Away PS Wait Time"));
    headers.add(new ReportHeaderDto("detentionHours", "Detention Hours"));
    headers.add(new ReportHeaderDto("restHoursBeforeDuty", "Rest Hours before Duty"));
    headers.add(new ReportHeaderDto("cwhCount", "Count of CWH"));
    headers.add(new ReportHeaderDto("loadingCwhCount", "Count of Loading CWH"));
    headers.add(new ReportHeaderDto("unloadingCwhCount", "Count of Unloading CWH"));
    headers.add(new ReportHeaderDto("touchingCwhCount", "Count of Touching CWH"));
    headers.add(new ReportHeaderDto("tripSequence", "Trip Sequence"));
    headers.add(new ReportHeaderDto("tatScore", "TAT Score"));
    headers.add(new ReportHeaderDto("expectedReportedTime", "Expected Reported time of the duty"));
    headers.add(new ReportHeaderDto("actualReportedTime", "Actual Reported time of the duty"));
    headers.add(new ReportHeaderDto("unsHoursSequence", "UNS Hours"));
    headers.add(new ReportHeaderDto("mtdPayout", "MTD Payout"));
    headers.add(new ReportHeaderDto("loadingHours", "Loading Hours"));
    headers.add(new ReportHeaderDto("unloadingHours", "Unloading Hours"));
    headers.add(new ReportHeaderDto("wfl", "Wait for load Hours"));
    headers.add(new ReportHeaderDto("shortageDryRun", "Shortage Dry Run Hours"));
    headers.add(new ReportHeaderDto("excessDryRun", "Excess Dry Run Hours"));
    headers.add(new ReportHeaderDto("netPay", "Net Pay"));
    headers.add(new ReportHeaderDto("securityDeposit", "Security Deposit"));
    return headers;
  }
}
