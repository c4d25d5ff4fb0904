/*
 * Creates, prices, filters and edits detention bonus rows, whose amounts are computed from hours
 * spent at client warehouses during loading, unloading and touching stops and while waiting for
 * the next load (WFL). When a trip qualifies, createUpdateDetentionBonusForTrip classifies the
 * trip's tracked stops from the linehaul trip's stop sequence. It writes rows in AUTO_HOLD with no
 * amount and links related rows through mergeDetentionId, so one head row stands for a group.
 * evaluateDetentionBonusForPilotTripIds later prices those rows from detention allowance records
 * and puts rows on AUTO_HOLD when the pilot's CWH in/out actions or document uploads and approvals
 * are missing. The filter, status and amount methods first expand a head to its hidden merged
 * rows, and two Prometheus gauges track priced totals and unpriced rows.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutErrorCode;
import com.dortavik.prime.tracking.pilot.common.dto.payout.CwhLoadingUnloadingTimeDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusDTO;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusPayoutHoldReason;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.DestinationCwhPodUploadInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.PodUploadInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleNodeTrackingIdJourneyIdDto;
import com.dortavik.prime.tracking.pilot.common.enums.PilotDutyActionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.CompassEntityType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotBonusDisplayType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ClientWarehouse;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.DetentionDataForCwh;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDetentionAllowance;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.DetentionBonus;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.VariableBonusMaster;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.bonus.DetentionBonusRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ClientWarehouseService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotActionService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleTrackingTriggerService;
import com.dortavik.prime.tracking.pilot.common.service.detention.PilotDetentionCalculationService;
import com.dortavik.prime.tracking.pilot.common.service.payout.CompassIntegrationService;
import com.dortavik.prime.tracking.pilot.common.service.payout.DetentionDataForCwhService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDetentionAllowanceService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.DetentionBonusService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.VariableBonusMasterService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.enums.PayoutConstant;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.BonusTransactionFilter;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.TransactionFilter;
import com.dortavik.prime.tracking.pilot.common.util.ListUtils;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import io.prometheus.client.Gauge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;

@Service
public class DetentionBonusServiceImpl implements DetentionBonusService {
  private static final Logger log = LoggerFactory.getLogger(DetentionBonusServiceImpl.class);

  /**
   * Running sum of allowance amounts per detention type: raised when reCalculateAllowance sets an
   * amount or a manual edit adds a positive delta, and lowered when a priced bonus is deactivated
   * for a deleted trip.
   */
  private static final Gauge bonuses =
      Gauge.build()
          .name("detention_bonus_amount")
          .help("Amount of bonuses given.")
          .labelNames("detention_type")
          .register();
  /**
   * Count of rows that still have no amount, per detention type. It is incremented only when
   * createDetentionBonusEntry makes a new row and decremented when the evaluation pass prices a
   * row or when deletion deactivates a row that was never priced.
   */
  private static final Gauge incompleteBonuses =
      Gauge.build()
          .name("incomplete_detention_bonus_count")
          .help("Number of bonuses without detention time and amount info")
          .labelNames("detention_type")
          .register();

  /**
   * medianLoadingUnloadingTimeForCwhList computes a median only from strictly more than this many
   * samples, so a warehouse needs at least six rows; with fewer rows its median is reported as 0.
   */
  private static final Integer MIN_ENTRIES_FOR_DETENTION = 5;
  /**
   * Status update response template: the error code's message followed by "Status updated ", then
   * a colon and true or false for whether the row changed.
   */
  final String UPDATE_STATUS_FORMAT = "%s:%b";
  @Autowired DetentionBonusRepository detentionBonusRepository;
  @Autowired ActivityService activityService;
  @Autowired ActivityPlanService activityPlanService;
  @Autowired VehicleInternalService vehicleInternalService;
  @Autowired VehicleTrackingTriggerService vehicleTrackingTriggerService;
  @Autowired PilotPayoutDetentionAllowanceService pilotPayoutDetentionAllowanceService;
  @Autowired DetentionDataForCwhService detentionDataForCwhService;
  @Autowired ClientWarehouseService clientWarehouseService;
  @Autowired VariableBonusMasterService variableBonusMasterService;
  @Autowired DutyService dutyService;
  @Autowired PilotTripService pilotTripService;
  @Autowired PilotPayoutTransactionService pilotPayoutTransactionService;
  @Autowired PilotDetentionCalculationService pilotDetentionCalculationService;
  @Autowired PilotActionService pilotActionService;
  @Autowired CompassIntegrationService compassIntegrationService;

  /**
   * Re-running this for the same trip reuses active rows through getExistingBonus instead of
   * duplicating them. It returns early, writing nothing, when the trip is null, has no active plan
   * with a tracking id, matches no active bonus master, visits no non-dry-run client warehouse, or
   * none of those warehouses has a valid client.
   */
  @Override
  public void createUpdateDetentionBonusForTrip(PilotTrip pilotTrip) {
    if (pilotTrip == null) {
      return;
    }

    List<PilotActivity> allReqPilotActivities =
        activityService.getPilotActivities(Collections.singletonList(pilotTrip.getId()));

    // Plans without a vehicle node tracking id are dropped because every later map and lookup is
    // keyed by that id; an empty result makes the validity check return no masters.
    List<PilotActivityPlan> activityPlanList =
        activityPlanService
            .findAllActivePlanByPilotActivityIdIn(
                allReqPilotActivities
                    .stream()
                    .map(PilotActivity::getId)
                    .collect(Collectors.toList()))
            .stream()
            .filter(x -> x.getVehicleNodeTrackingId() != null)
            .collect(Collectors.toList());

    // Basic sanity checks before running the logic
    List<VariableBonusMaster> variableBonusMasters =
        pilotTripValidForDetentionBonusCalculation(pilotTrip, activityPlanList);

    if (CollectionUtils.isEmpty(variableBonusMasters)) {
      return;
    }

    // Bonus type names of the active masters. A detention pair becomes a row only when its
    // DetentionType name appears here, so a master set that lacks WFL produces no WFL rows.
    List<String> detentionBonusType =
        variableBonusMasters
            .stream()
            .map(VariableBonusMaster::getBonusType)
            .collect(Collectors.toList());

    // Warehouse ids are taken from non-DRY_RUN plans only, and they only drive this early exit and
    // the client check below; dry-run plans still take part in classification through
    // activityPlanList.
    List<Long> cwhIdList =
        activityPlanList
            .stream()
            .filter(x -> !x.getPilotRole().equals(PilotRole.DRY_RUN))
            .filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
            .map(PilotActivityPlan::getNodeId)
            .distinct()
            .collect(Collectors.toList());

    log.info("getDetentionTypeForPilotTrip cwhIdList : {}", cwhIdList);
    if (CollectionUtils.isEmpty(cwhIdList)) {
      return;
    }

    List<ClientWarehouse> cwhList = clientWarehouseService.getCwhList(cwhIdList);

    // At least one visited warehouse must have a valid client; the per-pair check in the loop
    // separately requires the linehaul trip's own client to be valid.
    if (cwhList
        .stream()
        .noneMatch(
            x -> pilotPayoutDetentionAllowanceService.isClientValid(x.getClientCode()))) {
      return;
    }

    // Tracking ids of all remaining plans, dry-run ones included, are resolved to their vehicle
    // journeys.
    List<Long> vntIdList =
        activityPlanList
            .stream()
            .map(PilotActivityPlan::getVehicleNodeTrackingId)
            .collect(Collectors.toList());

    List<VehicleNodeTrackingIdJourneyIdDto> vntIdJourneyIdDtos =
        vehicleInternalService.getVehicleNodeTrackingJourneyIdMappings(vntIdList);

    // Collectors.toMap throws IllegalStateException if the service returns two mappings for the
    // same tracking id.
    Map<Long, VehicleNodeTrackingIdJourneyIdDto> vntToJourneyIdDtoMap =
        vntIdJourneyIdDtos
            .stream()
            .collect(
                Collectors.toMap(VehicleNodeTrackingIdJourneyIdDto::getVehicleNodeTrackingId, x -> x));

    // Only TRIP journeys are evaluated. Tracking ids of other journey types stay in the map, but
    // no linehaul trip is looked up for them.
    List<Long> vehicleTripIdList =
        vntIdJourneyIdDtos
            .stream()
            .filter(x -> x.getJourneyType().equals(JourneyType.TRIP))
            .map(VehicleNodeTrackingIdJourneyIdDto::getJourneyId)
            .distinct()
            .collect(Collectors.toList());

    // WFL rows keyed by the UNLOADING tracking id they follow, and created
    // LOADING/UNLOADING/TOUCHING rows keyed by their own tracking id. Both maps span every journey
    // of this pilot trip, so the merge steps after the loop can link rows across journeys.
    Map<Long, DetentionBonus> unloadingVntIdToWflMap = new HashMap<>();
    Map<Long, DetentionBonus> vntIdToValidDetentionBonusMap = new HashMap<>();
    for (Long vehicleJourneyId : vehicleTripIdList) {
      log.info("vehicleJourneyId : {}", vehicleJourneyId);
      LinehaulTripDto linehaulTripDto =
          vehicleTrackingTriggerService.lookupTripDtoForTripId(
              JourneyType.TRIP, vehicleJourneyId);

      // A journey with no linehaul trip is skipped, and its plans get no bonus.
      if (linehaulTripDto == null) {
        continue;
      }
      Set<Pair<DetentionType, Long>> detentionTypeVntIdList =
          getDetentionTypeForPilotTrip(
              activityPlanList,
              linehaulTripDto.getNodeList(),
              vntToJourneyIdDtoMap,
              vehicleJourneyId);

      if (CollectionUtils.isEmpty(detentionTypeVntIdList)) {
        continue;
      }

      for (Pair<DetentionType, Long> detentionTypeVntId : detentionTypeVntIdList) {
        DetentionBonus detentionBonus = null;
        // The WFL branch below does not depend on this check: an UNLOADING pair yields a WFL row
        // when WFL is configured, even if UNLOADING is not configured or the trip's client is
        // invalid.
        if (detentionTypeVntId != null
            && detentionBonusType.contains(detentionTypeVntId.getKey().name())
            && pilotPayoutDetentionAllowanceService.isClientValid(
            linehaulTripDto.getClientCode())) {
          detentionBonus =
              createDetentionBonusEntry(
                  detentionTypeVntId,
                  pilotTrip,
                  vntToJourneyIdDtoMap.get(detentionTypeVntId.getValue()));
          // One bonus is kept per tracking id; a later pair for the same id replaces the entry.
          vntIdToValidDetentionBonusMap.put(detentionBonus.getVehicleNodeTrackingId(), detentionBonus);
        }
        if (wflBonusEntryShouldBeCreated(detentionTypeVntId)) {
          Pair<DetentionType, Long> wflBonusDetentionPair =
              getWFLBonusDetentionPair(detentionTypeVntId, activityPlanList);
          if (wflBonusDetentionPair != null
              && detentionBonusType.contains(wflBonusDetentionPair.getKey().name())) {
            DetentionBonus wflBonus =
                createDetentionBonusEntry(
                    wflBonusDetentionPair,
                    pilotTrip,
                    vntToJourneyIdDtoMap.get(wflBonusDetentionPair.getValue()));
            // Keyed by the UNLOADING tracking id, not the WFL one, so the merge step can find the
            // unloading bonus that the WFL row belongs to.
            unloadingVntIdToWflMap.put(detentionTypeVntId.getValue(), wflBonus);
          }
        }
      }
    }

    // Tracking ids in the order returned by the detention calculation service's sorting of this
    // pilot's plans; getNextValidMergeableBonus walks this order to find the LOADING that follows
    // an unloading.
    List<Long> sortedVntIds =
        pilotDetentionCalculationService
            .getSortedActivityPlansOfPilot(null, allReqPilotActivities, activityPlanList)
            .stream()
            .filter(x -> x.getVehicleNodeTrackingId() != null)
            .map(PilotActivityPlan::getVehicleNodeTrackingId)
            .collect(Collectors.toList());

    // Each WFL row attaches to the bonus at its unloading tracking id, or else to the first
    // LOADING bonus later in sortedVntIds; with neither, it stays unmerged. Example: sorted ids 5,
    // 7, 9, 12, unloading at 7 without a row, nothing at 9 and LOADING at 12, so the WFL row
    // merges under 12.
    unloadingVntIdToWflMap.forEach((ulVntId, wfl) -> {
      DetentionBonus validMergeableBonus;
      if(vntIdToValidDetentionBonusMap.containsKey(ulVntId)) {
        validMergeableBonus = vntIdToValidDetentionBonusMap.get(ulVntId);
      } else {
        validMergeableBonus =
            getNextValidMergeableBonus(ulVntId, vntIdToValidDetentionBonusMap, sortedVntIds);
      }
      if(validMergeableBonus != null) {
        mergeDetentionIds(validMergeableBonus, wfl);
      }
    });

    // Within each vehicle journey, TOUCHING rows are folded under the journey's main bonus: they
    // take its detention type and its id as mergeDetentionId, and the main row points to itself,
    // which marks it as the visible head. Inside this lambda, bonuses names the group list and
    // shadows the gauge field.
    vntIdToValidDetentionBonusMap
        .values()
        .stream()
        .collect(Collectors.groupingBy(DetentionBonus::getVehicleJourneyId))
        .forEach((vehicleJourneyId, bonuses) -> {
          DetentionBonus mergeBonus = getMergeBonus(bonuses);

          if (mergeBonus != null) {
            Long mergeDetentionId = mergeBonus.getId();
            DetentionType dt = mergeBonus.getDetentionType();

            List<DetentionBonus> bonusesToBeMerged = bonuses
                        .stream()
                        .filter(b -> DetentionType.TOUCHING.equals(b.getDetentionType()))
                        .collect(Collectors.toList());

            // The head is re-saved only when touching rows were folded in. A journey with only
            // LOADING and UNLOADING rows keeps them as separate rows.
            if(!CollectionUtils.isEmpty(bonusesToBeMerged)) {
              bonusesToBeMerged.forEach(b -> {
                b.setDetentionType(dt);
                b.setMergeDetentionId(mergeDetentionId);
                detentionBonusRepository.save(b);
              });

              mergeBonus.setMergeDetentionId(mergeDetentionId);
              detentionBonusRepository.save(mergeBonus);
            }

          }
        });
  }

  /**
   * Picks a journey's head bonus. With several LOADING/UNLOADING rows it takes the first
   * UNLOADING, or null if there is none (for example, two LOADING rows); a single such row is
   * taken as it is. The result is null when the rows span more than one pilot trip or journey, and
   * touching rows then stay unmerged.
   */
  private DetentionBonus getMergeBonus(List<DetentionBonus> bonuses) {
    DetentionBonus mainDetention = null;

    if(bonuses.stream().map(DetentionBonus::getPilotTripId).distinct().count() == 1
        && bonuses.stream().map(DetentionBonus::getVehicleJourneyId).distinct().count() == 1) {

      List<DetentionBonus> mainDetentions = bonuses
          .stream()
          .filter(z -> Arrays.asList(DetentionType.LOADING, DetentionType.UNLOADING)
              .contains(z.getDetentionType()))
          .collect(Collectors.toList());

      if(mainDetentions.size() > 1) {
        mainDetention = mainDetentions
            .stream()
            .filter(z -> DetentionType.UNLOADING.equals(z.getDetentionType()))
            .findFirst()
            .orElse(null);
      } else if(mainDetentions.size() == 1){
        mainDetention = mainDetentions.get(0);
      }
    }

    return mainDetention;
  }

  /**
   * Scans the sorted VNTs and returns the first LOADING bonus that comes after ulVntId. Returns
   * null if ulVntId is not in the list or no LOADING bonus follows it.
   */
  private DetentionBonus getNextValidMergeableBonus(Long ulVntId,
      Map<Long, DetentionBonus> vntIdToValidDetentionBonusMap, List<Long> sortedVntIds) {
    DetentionBonus result = null;

    boolean isEligibleForMerging = false;
    for(Long vntId : sortedVntIds) {
      if(result == null && isEligibleForMerging && vntIdToValidDetentionBonusMap.containsKey(vntId)
          && vntIdToValidDetentionBonusMap.get(vntId).getDetentionType()
          .equals(DetentionType.LOADING)) {
        result = vntIdToValidDetentionBonusMap.get(vntId);
      }
      // The flag is set after the check, so the unloading's own tracking id is never chosen and
      // only later ids are. If ulVntId is not in the list, the flag never turns on and the result
      // is null.
      if(ulVntId.equals(vntId)) {
        isEligibleForMerging = true;
      }
    }

    return result;
  }

  /**
   * Points the WFL row at the other row and that row at itself, so getMergedInvisibleDetentions
   * and getUnmergedDetentionBonuses see the latter as head and the WFL row as a hidden follower.
   * Both rows must already be saved, since their ids are read.
   */
  private void mergeDetentionIds(DetentionBonus lulDetention, DetentionBonus wflDetention) {
    if(lulDetention != null && wflDetention != null) {
      wflDetention.setMergeDetentionId(lulDetention.getId());
      lulDetention.setMergeDetentionId(lulDetention.getId());
      save(wflDetention);
      save(lulDetention);
    }
  }

  /**
   * Maps each tracking id to its plan's warehouse. When several plans share a tracking id, or
   * cwhList repeats an id, the first one wins, and a node id absent from cwhList maps to null.
   */
  private Map<Long, ClientWarehouse> createVntToCwhMap(
      List<ClientWarehouse> cwhList, List<PilotActivityPlan> activityPlanList) {
    Map<Long, ClientWarehouse> cwhIdToCwhDtoMap =
        cwhList
            .stream()
            .collect(Collectors.toMap(ClientWarehouse::getId, cwh -> cwh, (i1, i2) -> i1));

    Map<Long, Long> vntIdToCwhId =
        activityPlanList
            .stream()
            .collect(
                Collectors.toMap(
                    PilotActivityPlan::getVehicleNodeTrackingId,
                    PilotActivityPlan::getNodeId,
                    (i1, i2) -> i1));

    Map<Long, ClientWarehouse> retVal = new HashMap<>();
    vntIdToCwhId.forEach((vntId, cwhId) -> retVal.put(vntId, cwhIdToCwhDtoMap.get(cwhId)));
    return retVal;
  }

  /**
   * Reuses the active bonus for the same pilot and VNT (and type, unless touching). Otherwise it
   * creates one in AUTO_HOLD with AMOUNT_CALCULATION_PENDING. Either way it takes this trip's id.
   * Only a newly created bonus is counted as incomplete.
   */
  private DetentionBonus createDetentionBonusEntry(
      Pair<DetentionType, Long> detentionTypeVntId,
      PilotTrip pilotTrip,
      VehicleNodeTrackingIdJourneyIdDto vehicleNodeTrackingIdJourneyIdDto) {

    log.info("detentionTypeVntId {}", detentionTypeVntId);

    if (detentionTypeVntId == null) {
      return null;
    }

    PilotPayoutStatus payoutStatus = PilotPayoutStatus.AUTO_HOLD;
    PilotBonusPayoutHoldReason holdReason =
        PilotBonusPayoutHoldReason.AMOUNT_CALCULATION_PENDING;

    // Journey id and type come from the tracking-id mapping of this pair, so a WFL row on a later
    // visit's tracking id carries that visit's journey rather than the unloading's.
    Long vehicleJourneyId = vehicleNodeTrackingIdJourneyIdDto.getJourneyId();

    JourneyType journeyType = vehicleNodeTrackingIdJourneyIdDto.getJourneyType();

    DetentionBonus detentionBonus =
        getExistingBonus(
            pilotTrip.getPilotId(), detentionTypeVntId.getValue(), detentionTypeVntId.getKey());

    boolean newBonus = detentionBonus == null;
    if (detentionBonus == null) {
      detentionBonus =
          new DetentionBonus(
              pilotTrip,
              detentionTypeVntId.getKey(),
              vehicleJourneyId,
              journeyType,
              detentionTypeVntId.getValue(),
              payoutStatus,
              holdReason);
    }
    // Re-stamping the trip id on a reused row ties it to the trip now being processed, which later
    // queries by pilot trip id depend on.
    detentionBonus.setPilotTripId(pilotTrip.getId());
    detentionBonus = save(detentionBonus);
    if (newBonus) {
      incompleteBonuses.labels(detentionBonus.getDetentionType().name()).inc(1);
    }

    return detentionBonus;
  }

  /**
   * TOUCHING rows are matched by pilot and tracking id alone, which also finds a row that a merge
   * has retyped to the head's LOADING or UNLOADING type; other types must also match on type.
   */
  private DetentionBonus getExistingBonus(
      Long pilotId, Long vntId, DetentionType detentionType) {
    DetentionBonus detentionBonus;
    if (DetentionType.TOUCHING.equals(detentionType)) {
      detentionBonus =
          detentionBonusRepository.findByPilotIdAndVehicleNodeTrackingIdAndIsActiveTrue(
              pilotId, vntId);
    } else {
      detentionBonus =
          detentionBonusRepository
              .findByPilotIdAndVehicleNodeTrackingIdAndDetentionTypeAndIsActiveTrue(
                  pilotId, vntId, detentionType);
    }
    return detentionBonus;
  }

  /**
   * Finds the plan at the unloading tracking id, then the first plan in list order at the same
   * node with a greater tracking id, and pairs WFL with that later id. Example: unloading at 40 on
   * node N and plans at N with ids 40, 55 and 61 in that order give WFL at 55. Returns null when
   * either plan is not found.
   */
  private Pair<DetentionType, Long> getWFLBonusDetentionPair(
      Pair<DetentionType, Long> detentionTypeVntId,
      List<PilotActivityPlan> activityPlanList) {
    Long unloadingVntId = detentionTypeVntId.getValue();

    PilotActivityPlan cwhActivityPlan =
        activityPlanList
            .stream()
            .filter(
                x -> x.getVehicleNodeTrackingId() != null
                    && x.getVehicleNodeTrackingId().equals(unloadingVntId))
            .findFirst()
            .orElse(null);

    if (cwhActivityPlan == null) {
      return null;
    }

    NodeDto cwhNode = cwhActivityPlan.getNode();

    PilotActivityPlan nextJourneyActivityPlan =
        activityPlanList
            .stream()
            .filter(
                x ->
                    x.getNode().equals(cwhNode)
                        && x.getVehicleNodeTrackingId() != null
                        && x.getVehicleNodeTrackingId() > unloadingVntId)
            .findFirst()
            .orElse(null);

    if (nextJourneyActivityPlan != null) {
      return new Pair<>(DetentionType.WFL, nextJourneyActivityPlan.getVehicleNodeTrackingId());
    } else {
      return null;
    }
  }

  /**
   * Only UNLOADING pairs produce a WFL candidate, and a null pair never does.
   */
  private boolean wflBonusEntryShouldBeCreated(
      Pair<DetentionType, Long> detentionTypeVntId) {
    if (detentionTypeVntId == null) {
      return false;
    }

    return detentionTypeVntId.getKey().equals(DetentionType.UNLOADING);
  }

  /**
   * The trip qualifies only if it ends at a PITSTOP or its duty is COMPLETED; otherwise, or with
   * no plans, an empty list means no bonus is written. Masters are looked up by the trip's end
   * node, the first plan's pilot role, and the completion time, which prefers manual completion
   * over actual completion.
   */
  private List<VariableBonusMaster> pilotTripValidForDetentionBonusCalculation(
      PilotTrip pilotTrip, List<PilotActivityPlan> activityPlanList) {
    List<VariableBonusMaster> activeVariableBonusList = new ArrayList<VariableBonusMaster>();
    Boolean validFlag = Boolean.FALSE;
    if (CollectionUtils.isEmpty(activityPlanList)) return activeVariableBonusList;

    if (pilotTrip != null) {
      if (pilotTrip.getEndNodeType().equals(NodeType.PITSTOP)) validFlag = Boolean.TRUE;

      PilotDuty pilotDuty = dutyService.findOne(pilotTrip.getPilotDutyId());
      if (pilotDuty.getDutyState().equals(PilotDutyState.COMPLETED)) validFlag = Boolean.TRUE;
    }

    if (validFlag) {

      DateTime overlappingTime =
          pilotTrip.getManualCompletionTime() == null
              ? pilotTrip.getActualCompletionTime()
              : pilotTrip.getManualCompletionTime();

      activeVariableBonusList =
          variableBonusMasterService.getActiveVariableBonusForHubIdPilotRole(
              pilotTrip.getEndNodeId(),
              activityPlanList.get(0).getPilotRole(),
              overlappingTime.getMillis());
    }

    return activeVariableBonusList;
  }

  // Return Set of Pairs of Detention Type and Vehicle Node Trackings.
  private Set<Pair<DetentionType, Long>> getDetentionTypeForPilotTrip(
      List<PilotActivityPlan> pilotActivityPlans,
      List<VehicleNodeTrackingDto> nodeList,
      Map<Long, VehicleNodeTrackingIdJourneyIdDto> vntToJourneyIdDtoMap,
      Long vehicleJourneyId) {
    Set<Pair<DetentionType, Long>> retVal = new HashSet<>();

    // An empty node list gives Integer.MAX_VALUE here, so neither warehouse is found and the
    // result is empty.
    Integer maxStopSequence =
        nodeList
            .stream()
            .map(VehicleNodeTrackingDto::getStopSequence)
            .max(Integer::compareTo)
            .orElse(Integer.MAX_VALUE);

    // Loading is the warehouse at stop 0 and unloading the warehouse at the highest stop; if that
    // stop is not a warehouse, its side stays null. Example: stops 0 (CWH A), 1 (CWH B) and 2 (CWH
    // C) make plans at A LOADING, at C UNLOADING and at B TOUCHING.
    VehicleNodeTrackingDto loadingCwh =
        nodeList
            .stream()
            .filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
            .filter(x -> x.getStopSequence().equals(0))
            .findFirst()
            .orElse(null);

    VehicleNodeTrackingDto unLoadingCwh =
        nodeList
            .stream()
            .filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
            .filter(x -> x.getStopSequence().equals(maxStopSequence))
            .findFirst()
            .orElse(null);

    // Only activity plans belonging to this trip journey are considered
    for (PilotActivityPlan pilotActivityPlan : pilotActivityPlans) {
      // The plan's tracking id must belong to this very TRIP journey, so plans of the pilot's
      // other journeys are classified only in their own iteration.
      if (vntToJourneyIdDtoMap.containsKey(pilotActivityPlan.getVehicleNodeTrackingId())
          && vntToJourneyIdDtoMap
              .get(pilotActivityPlan.getVehicleNodeTrackingId())
              .getJourneyType()
              .equals(JourneyType.TRIP)
          && vntToJourneyIdDtoMap
              .get(pilotActivityPlan.getVehicleNodeTrackingId())
              .getJourneyId()
              .equals(vehicleJourneyId)) {
        // The branches are checked in order, so a node that is both the first and last stop is
        // classed LOADING. TOUCHING needs both ends to be warehouses.
        if (loadingCwh != null && pilotActivityPlan.getNode().equals(loadingCwh.getNode())) {
          retVal.add(
              new Pair<>(
                  DetentionType.LOADING, pilotActivityPlan.getVehicleNodeTrackingId()));
        } else if (unLoadingCwh != null
            && pilotActivityPlan.getNode().equals(unLoadingCwh.getNode())) {
          retVal.add(
              new Pair<>(
                  DetentionType.UNLOADING, pilotActivityPlan.getVehicleNodeTrackingId()));
        } else if (loadingCwh != null
            && unLoadingCwh != null
            && pilotActivityPlan.getNode().getNodeType().equals(NodeType.CLIENT_WAREHOUSE)) {
          retVal.add(
              new Pair<>(
                  DetentionType.TOUCHING, pilotActivityPlan.getVehicleNodeTrackingId()));
        }
      }
    }
    return retVal;
  }

  /**
   * Each distinct non-null pilot trip among the activities is processed once. A failure on one
   * trip is logged, and the others still run.
   */
  @Override
  public void createUpdateDetentionBonusForActivities(List<PilotActivity> pilotActivities) {
    Set<Long> pilotTripIds =
        pilotActivities
            .stream()
            .map(PilotActivity::getPilotTripId)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

    for (Long tripId : pilotTripIds) {
      try {
        Optional<PilotTrip> pilotTrip = pilotTripService.getById(tripId);
        pilotTrip.ifPresent(this::createUpdateDetentionBonusForTrip);
      } catch (Exception ex) {
        log.error(
            "Exception encountered in createUpdateDetentionBonusForTrip on duty out trigger", ex);
      }
    }
  }

  // Method used to populate detention bonus table for past records (records which had missing
  // post entries attention at the time of trip completion).
  @Override
  public void evaluateDetentionBonusForPastEntries() {
    // The window ends one millisecond before today's midnight in IST and starts 30 days earlier.
    Long endTime = new DateTime(ChronosConstants.IST).withTimeAtStartOfDay().getMillis() - 1;
    Long startTime = new DateTime(endTime).minusDays(30).getMillis();
    log.info("startTime {}, endTime {}", startTime, endTime);
    // Finds all detention entries that are not fully processed (havent completed the recalculation
    // process)
    List<DetentionBonus> detentionBonusList =
        detentionBonusRepository.findByStatusInAndIsActiveTrue(
            Arrays.asList(
                PilotPayoutStatus.HOLD, PilotPayoutStatus.NEW, PilotPayoutStatus.AUTO_HOLD));

    // Still-open rows with no lul time recorded are re-evaluated through their pilot trip ids,
    // which repeat when a trip has several such rows.
    List<DetentionBonus> forCalculateDetentionBonusList =
        detentionBonusList
            .stream()
            .filter(x -> x.getLulTimeInMillis() == null)
            .collect(Collectors.toList());

    List<Long> pilotTripIds =
        forCalculateDetentionBonusList
            .stream()
            .map(DetentionBonus::getPilotTripId)
            .collect(Collectors.toList());

    evaluateDetentionBonusForPilotTripIds(pilotTripIds);
  }

  /**
   * Prices bonus rows from freshly generated detention allowance records. For each record, the
   * status is mapped to types, and records without a final CWH out time are skipped. The matching
   * active row is then found for each type, and a row that already has an amount is left alone, so
   * this path prices each row once. Priced LOADING, UNLOADING and TOUCHING rows go through one
   * compliance pass at the end.
   */
  @Override
  public void evaluateDetentionBonusForPilotTripIds(List<Long> pilotTripIds) {
    List<PilotPayoutDetentionAllowance> pilotPayoutDetentionAllowances =
        pilotDetentionCalculationService.generateDetentionAllowanceForPilotTripIds(pilotTripIds);

    // Built once for all records, so WFL rows can be found through the journey of each record's
    // next activity.
    Map<Long, VehicleNodeTrackingIdJourneyIdDto> activityIdsToVntIdJourneyIdDtoMap =
        getActivityIdsToVntIdJourneyIdDtoMap(pilotPayoutDetentionAllowances);

    List<PilotActivityPlan> activityPlans =
        activityPlanService.getActivityPlansForTrackingIdIn(
            pilotPayoutDetentionAllowances
                .stream()
                .map(PilotPayoutDetentionAllowance::getVehicleNodeTrackingId)
                .collect(Collectors.toList()));

    List<Long> cwhIdList =
        activityPlans
            .stream()
            .filter(x -> x.getNodeType().equals(NodeType.CLIENT_WAREHOUSE))
            .map(PilotActivityPlan::getNodeId)
            .distinct()
            .collect(Collectors.toList());

    // Per-warehouse medians over the last three months, passed to reCalculateAllowance for each
    // priced row.
    Map<Long, CwhLoadingUnloadingTimeDto> timeDtoMap = medianLoadingUnloadingTimeForCwhList(cwhIdList);

    List<DetentionBonus> toBeCheckedForPilotActionCompliance = new ArrayList<>();

    for (PilotPayoutDetentionAllowance record : pilotPayoutDetentionAllowances) {
      try {

        List<DetentionType> detentionTypeList =
            detentionTypeFromDetentionStatus(record.getTripRunningStatus());
        if (!detentionRecordValidForRecalculation(detentionTypeList, record)) {
          log.info(
              "No valid sources available for cwh out time or invalid detention status. Attempt update with record : {}",
              record);
          continue;
        }
        log.info("PilotPayoutDetentionAllowance record {}", record);
        log.info("detentionType : {}", detentionTypeList);

        for (DetentionType detentionType : detentionTypeList) {
          DetentionBonus detentionBonusEntry =
              getDetentionBonusEntryForDetentionTypeAndAllowanceRecord(
                  detentionType, record, activityIdsToVntIdJourneyIdDtoMap);
          if (detentionBonusEntry == null || detentionBonusEntry.getDetentionAllowanceAmount() != null) {
            log.info("Attempt update with record : {}", record);
            continue;
          }

          // fetch activity plans by vnt Id, then keep the activities of this pilot.
          List<PilotActivityPlan> allActivePlanByVnt =
              activityPlanService.findAllActivePlanByVnt(record.getVehicleNodeTrackingId());

          if (CollectionUtils.isEmpty(allActivePlanByVnt)) {
            log.info("Missing value of pre entry on trip creation for records {}", record);
            continue;
          }

          // The node of the first active plan on the tracking id is taken as the record's
          // warehouse.
          NodeDto cwhNode = allActivePlanByVnt.get(0).getNode();
          List<PilotActivity> pilotActivityList =
              activityService.getActivitiesForPlans(allActivePlanByVnt);

          List<PilotActivity> currentPilotActivities =
              pilotActivityList
                  .stream()
                  .filter(x -> x.getPilotId().equals(record.getPilotId()))
                  .collect(Collectors.toList());

          if (CollectionUtils.isEmpty(currentPilotActivities)) {
            log.info("Pilot Activities not found for {}", record);
            continue;
          }

          List<Long> pilotTripId =
              currentPilotActivities
                  .stream()
                  .filter(x -> x.getPilotTripId() != null)
                  .map(PilotActivity::getPilotTripId)
                  .distinct()
                  .collect(Collectors.toList());

          // Applied only when this pilot's activities on the tracking id point to exactly one
          // pilot trip; none or several leave the target trip ambiguous, and the type is skipped.
          if (CollectionUtils.isEmpty(pilotTripId) || pilotTripId.size() > 1) {
            log.info(
                "unexpected pilot trips found for VNT id {}, pilotId {}",
                record.getVehicleNodeTrackingId(),
                record.getPilotId());
            continue;
          }
          // Warehouse history is written before the status check, so stops whose rows can no
          // longer be edited still feed future medians.
          detentionDataForCwhService
              .addUpdateDetentionData(
                  cwhNode.getNodeId(),
                  pilotTripId.get(0),
                  record.getTripRunningStatus(),
                  record.getLulTimeInMillis());

          // Only HOLD, NEW and AUTO_HOLD rows are repriced; rows in any other status keep their
          // values.
          if (!detentionBonusEntry.getStatus().equals(PilotPayoutStatus.HOLD)
              && !detentionBonusEntry.getStatus().equals(PilotPayoutStatus.NEW)
              && !detentionBonusEntry.getStatus().equals(PilotPayoutStatus.AUTO_HOLD)) {
            continue;
          }

          // reCalculateAllowance reads lul and WFL times, detention status and pilot role from the
          // row, so the row is updated from the record and stamped with the resolved trip first.
          detentionBonusEntry.updateValues(record);
          detentionBonusEntry.setPilotTripId(pilotTripId.get(0));
          reCalculateAllowance(detentionBonusEntry, timeDtoMap.get(cwhNode.getNodeId()));
          log.info("Trip bonus added: {}", detentionBonusEntry);
          save(detentionBonusEntry);
          if(Arrays.asList(DetentionType.LOADING, DetentionType.UNLOADING, DetentionType.TOUCHING)
              .contains(detentionBonusEntry.getDetentionType())) {
            toBeCheckedForPilotActionCompliance.add(detentionBonusEntry);
          }
          // Balances the increment made when createDetentionBonusEntry created the row without an
          // amount.
          incompleteBonuses.labels(detentionBonusEntry.getDetentionType().name()).dec(1);
        }
      } catch (Exception ex) {
        // Failures are logged per record, so the remaining records and the final compliance pass
        // still run.
        log.info(
            "DETENTION BONUS: Exception experienced while evaluating past detention bonuses for "
                + "pilot trip id={}, vntid={} ",
            record.getPilotTripId(),
            record.getVehicleNodeTrackingId());
      }
    }

    putOnHoldBasisPilotActionCompliance(toBeCheckedForPilotActionCompliance);
  }

  @Override
  public Map<Long, List<PilotAction>> getActivityIdVsCwhInOutActions(List<Long> pilotActivityIds) {
    List<PilotAction> pilotActions =
        pilotActionService.findPilotAppUsagesForActivityIdInAndActionTypesIn(
            new ArrayList<>(pilotActivityIds),
            Arrays.asList(
                PilotDutyActionType.ACTIVITY_START,
                PilotDutyActionType.ACTIVITY_END,
                PilotDutyActionType.ACTIVITY_PLAN_LEFT,
                PilotDutyActionType.ACTIVITY_PLAN_REACHED));
    return pilotActions
        .stream()
        .filter(pilotAction -> NodeType.CLIENT_WAREHOUSE.equals(pilotAction.getNodeType()))
        .collect(Collectors.groupingBy(PilotAction::getPilotActivityId));
  }

  @Override
  public boolean isPodUploadedByPilot(
      List<PodUploadInfoDto> podUploadInfoDtos, ClientWarehouseType cwhType) {
    // True when any entry for the given warehouse side was uploaded by the pilot; an empty list
    // gives false.
    return podUploadInfoDtos.stream().anyMatch(x -> cwhType.equals(x.getCwhType()) && x.isPilotUpload());
  }

  @Override
  public boolean isCwhInDoneByPilot(
      Map<Long, List<PilotAction>> activityIdActionMap, Long activityId) {
    // CWH-in counts as done when the activity has an ACTIVITY_END or ACTIVITY_PLAN_REACHED action;
    // the compliance pass passes the bonus's previous activity here.
    return isActivityDoneByPilot(
        activityIdActionMap,
        activityId,
        Arrays.asList(
            PilotDutyActionType.ACTIVITY_END, PilotDutyActionType.ACTIVITY_PLAN_REACHED));
  }

  @Override
  public boolean isCwhOutDoneByPilot(
      Map<Long, List<PilotAction>> activityIdActionMap, Long activityId) {
    // CWH-out uses ACTIVITY_START or ACTIVITY_PLAN_LEFT and is checked against the bonus's next
    // activity.
    return isActivityDoneByPilot(
        activityIdActionMap,
        activityId,
        Arrays.asList(
            PilotDutyActionType.ACTIVITY_START, PilotDutyActionType.ACTIVITY_PLAN_LEFT));
  }

  @Override
  public boolean isPodApproved(List<PodUploadInfoDto> podUploadInfoDtos) {
    // This public variant checks only the DESTINATION side.
    return isPodApproved(podUploadInfoDtos, ClientWarehouseType.DESTINATION);
  }

  private boolean isActivityDoneByPilot(
      Map<Long, List<PilotAction>> activityIdActionMap,
      Long activityId,
      List<PilotDutyActionType> actionTypes) {
    // An activity absent from the map has no actions and yields false.
    return activityIdActionMap
        .getOrDefault(activityId, Collections.emptyList())
        .stream()
        .anyMatch(x -> actionTypes.contains(x.getActionType()));
  }

  private boolean isPodApproved(
      List<PodUploadInfoDto> podUploadInfoDtos, ClientWarehouseType cwhType) {
    // BooleanUtils.isTrue treats a null approval flag as not approved.
    return podUploadInfoDtos
        .stream()
        .anyMatch(x -> (cwhType.equals(x.getCwhType()) && BooleanUtils.isTrue(x.getIsPodApproved())));
  }

  /**
   * Works in chunks of 1000, with one action query and one POD query per chunk. A row keeps its
   * priced status only if the pilot did CWH in and out and, for LOADING or UNLOADING, the ORIGIN
   * or DESTINATION document was uploaded by the pilot and approved. Any failure sets AUTO_HOLD and
   * replaces the comments with the reason, and the whole chunk is saved, including compliant rows.
   */
  private void putOnHoldBasisPilotActionCompliance(
      List<DetentionBonus> toBeCheckedForPilotActionCompliance) {
    List<List<DetentionBonus>> detentionBonusChunkList =
        ListUtils.getChunkList(toBeCheckedForPilotActionCompliance, 1000);

    for(List<DetentionBonus> detentionBonusChunk : detentionBonusChunkList) {
      Map<Long, List<PilotAction>> activityIdVsPilotActions =
          getActivityIdVsPilotActions(detentionBonusChunk);

      Map<Long, List<PodUploadInfoDto>> journeyIdVsPodUploadDtos =
          getJourneyIdOriginDestinationPodDetails(detentionBonusChunk);

      for(DetentionBonus detentionBonus : detentionBonusChunk) {
        boolean cwhInByPilot =
            isCwhInDoneByPilot(activityIdVsPilotActions, detentionBonus.getPreviousActivityId());
        boolean cwhOutByPilot =
            isCwhOutDoneByPilot(activityIdVsPilotActions, detentionBonus.getNextActivityId());
        boolean lrApproved = false;
        boolean lrUploadedByPilot = false;

        switch (detentionBonus.getDetentionType()) {
          case LOADING:
            lrUploadedByPilot =
                isPodUploadedByPilot(
                    journeyIdVsPodUploadDtos.getOrDefault(detentionBonus.getVehicleJourneyId(), Collections
                        .emptyList()), ClientWarehouseType.ORIGIN);
            lrApproved =
                isPodApproved(
                    journeyIdVsPodUploadDtos.getOrDefault(detentionBonus.getVehicleJourneyId(), Collections
                        .emptyList()), ClientWarehouseType.ORIGIN);
            break;
          case UNLOADING:
            lrUploadedByPilot =
                isPodUploadedByPilot(
                    journeyIdVsPodUploadDtos.getOrDefault(detentionBonus.getVehicleJourneyId(), Collections
                        .emptyList()), ClientWarehouseType.DESTINATION);
            lrApproved =
                isPodApproved(
                    journeyIdVsPodUploadDtos.getOrDefault(detentionBonus.getVehicleJourneyId(), Collections
                        .emptyList()), ClientWarehouseType.DESTINATION);
            break;
          // Touching stops have no document check, so only the in/out actions decide.
          case TOUCHING:
            lrUploadedByPilot = true;
            lrApproved = true;
            break;
        }

        if(cwhInByPilot && cwhOutByPilot && lrUploadedByPilot && lrApproved) {
          continue;
        }

        detentionBonus.setStatus(PilotPayoutStatus.AUTO_HOLD);
        // The flags are negated because getAutoHoldReason takes "not done" inputs.
        getAutoHoldReason(detentionBonus.getDetentionType(), !cwhInByPilot,
            !cwhOutByPilot, !lrUploadedByPilot, !lrApproved)
            .ifPresent(detentionBonus::setComments);
      }

      save(detentionBonusChunk);
    }
  }

  /**
   * POD info is requested only for LOADING and UNLOADING rows and grouped by trip id, which the
   * caller matches against the bonus's vehicle journey id.
   */
  private Map<Long, List<PodUploadInfoDto>> getJourneyIdOriginDestinationPodDetails(
      List<DetentionBonus> detentionBonuses) {
    List<Long> journeyIds = detentionBonuses.stream()
        .filter(x -> Arrays.asList(DetentionType.LOADING, DetentionType.UNLOADING)
            .contains(x.getDetentionType()))
        .map(DetentionBonus::getVehicleJourneyId)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());

    List<PodUploadInfoDto> podUploadDetails = vehicleTrackingTriggerService
        .getOriginAndDestinationCwhPodUploadInfo(journeyIds);

    return podUploadDetails.stream().collect(Collectors.groupingBy(DestinationCwhPodUploadInfoDto::getTripId));

  }

  /**
   * Previous and next activity ids go into one query, so the in and out checks read the same map.
   */
  private Map<Long, List<PilotAction>> getActivityIdVsPilotActions(List<DetentionBonus> detentionBonuses) {
    List<Long> pilotActivityIds = detentionBonuses.stream()
        .map(DetentionBonus::getPreviousActivityId)
          .filter(Objects::nonNull)
          .collect(Collectors.toList());

    pilotActivityIds.addAll(detentionBonuses.stream()
        .map(DetentionBonus::getNextActivityId)
        .filter(Objects::nonNull)
        .collect(Collectors.toList()));

    return getActivityIdVsCwhInOutActions(pilotActivityIds);
  }

  /**
   * Reports only the first failing check, in this order: CWH in, CWH out, upload, approval.
   * Example: a LOADING row with in done, out not done and the LR not uploaded gets
   * CWH_OUT_NOT_DONE_BY_PILOT. Upload and approval reasons exist only for LOADING and UNLOADING,
   * so other types get empty for those.
   */
  private Optional<String> getAutoHoldReason(DetentionType detentionType, boolean cwhInNotDoneByPilot,
      boolean cwhOutNotDoneByPilot, boolean podNotUploadedByPilot, boolean podNotApproved) {
    if(cwhInNotDoneByPilot) return Optional.of(PilotBonusPayoutHoldReason.CWH_IN_NOT_DONE_BY_PILOT.name());
    if(cwhOutNotDoneByPilot) return Optional.of(PilotBonusPayoutHoldReason.CWH_OUT_NOT_DONE_BY_PILOT.name());
    if(podNotUploadedByPilot && DetentionType.LOADING.equals(detentionType))
      return Optional.of(PilotBonusPayoutHoldReason.LR_NOT_UPLOADED_BY_PILOT.name());
    if(podNotUploadedByPilot && DetentionType.UNLOADING.equals(detentionType))
      return Optional.of(PilotBonusPayoutHoldReason.POD_NOT_UPLOADED_BY_PILOT.name());
    if(podNotApproved && DetentionType.LOADING.equals(detentionType))
      return Optional.of(PilotBonusPayoutHoldReason.ORIGIN_LR_NOT_APPROVED.name());
    if(podNotApproved && DetentionType.UNLOADING.equals(detentionType))
      return Optional.of(PilotBonusPayoutHoldReason.DESTINATION_POD_NOT_APPROVED.name());
    return Optional.empty();
  }

  /**
   * WFL rows sit on a tracking id of the pilot's next activity. This maps each record's
   * next-activity id through the plans returned for it to that tracking id's journey id and type.
   */
  private Map<Long, VehicleNodeTrackingIdJourneyIdDto> getActivityIdsToVntIdJourneyIdDtoMap(
      List<PilotPayoutDetentionAllowance> pilotPayoutDetentionAllowances) {
    List<Long> nextActivitiesForWFL =
        pilotPayoutDetentionAllowances
            .stream()
            .filter(x -> x.getNextActivityId() != null)
            .map(PilotPayoutDetentionAllowance::getNextActivityId)
            .collect(Collectors.toList());

    List<PilotActivityPlan> wflFirstCWHPlan =
        activityPlanService.getStartTrackingIdsForActivityIds(nextActivitiesForWFL);

    Map<Long, List<Long>> vntIdToActivityIdListMap =
        wflFirstCWHPlan
            .stream()
            .filter(x -> x.getVehicleNodeTrackingId() != null)
            .collect(
                Collectors.groupingBy(
                    PilotActivityPlan::getVehicleNodeTrackingId,
                    Collectors.mapping(PilotActivityPlan::getPilotActivityId, Collectors.toList())));

    List<Long> wflVNTIds =
        wflFirstCWHPlan
            .stream()
            .filter(x -> x.getVehicleNodeTrackingId() != null)
            .map(PilotActivityPlan::getVehicleNodeTrackingId)
            .collect(Collectors.toList());

    List<VehicleNodeTrackingIdJourneyIdDto> vntIdJourneyIdDtoList =
        vehicleInternalService.getVehicleNodeTrackingJourneyIdMappings(wflVNTIds);

    // Collectors.toMap throws IllegalStateException if two mappings share a tracking id.
    Map<Long, VehicleNodeTrackingIdJourneyIdDto> vntIdToVntJourneyIdDtoMap =
        vntIdJourneyIdDtoList
            .stream()
            .collect(
                Collectors.toMap(VehicleNodeTrackingIdJourneyIdDto::getVehicleNodeTrackingId, x -> x));

    // Several activities can share one tracking id, and each gets an entry pointing to the same
    // journey mapping.
    Map<Long, VehicleNodeTrackingIdJourneyIdDto> pilotActivityToJourneyIdDtoMap = new HashMap<>();
    vntIdToVntJourneyIdDtoMap.forEach(
        (vntId, vntIdJourneyIdDto) -> {
          if (vntIdToActivityIdListMap.containsKey(vntId)
              && !CollectionUtils.isEmpty(vntIdToActivityIdListMap.get(vntId))) {
            for (Long activityId : vntIdToActivityIdListMap.get(vntId)) {
              pilotActivityToJourneyIdDtoMap.put(activityId, vntIdJourneyIdDto);
            }
          }
        });

    return pilotActivityToJourneyIdDtoMap;
  }

  /**
   * LOADING and UNLOADING rows are found by the record's trip, pilot, type and tracking id.
   * TOUCHING rows are found by pilot trip and tracking id with any type except WFL, which also
   * catches touching rows retyped by a merge. WFL rows are found through the next activity's
   * journey. Returns null when nothing matches or the next activity is not mapped.
   */
  private DetentionBonus getDetentionBonusEntryForDetentionTypeAndAllowanceRecord(
      DetentionType detentionType,
      PilotPayoutDetentionAllowance record,
      Map<Long, VehicleNodeTrackingIdJourneyIdDto> activityIdsToVntIdJourneyIdDtoMap) {

    DetentionBonus detentionBonusEntry = null;

    switch (detentionType) {
      case LOADING:
      case UNLOADING:
        detentionBonusEntry =
            detentionBonusRepository.
                findByVehicleJourneyIdAndVehicleJourneyTypeAndPilotIdAndDetentionTypeAndVehicleNodeTrackingIdAndIsActiveTrue(
                    record.getTripId(),
                    JourneyType.TRIP,
                    record.getPilotId(),
                    detentionType,
                    record.getVehicleNodeTrackingId());
        break;
      case TOUCHING:
        detentionBonusEntry =
            detentionBonusRepository.findByPilotTripIdAndVehicleNodeTrackingIdAndDetentionTypeIsNot(
                record.getPilotTripId(), record.getVehicleNodeTrackingId(), DetentionType.WFL);
        break;
      case WFL:
        Long wflActivityId = record.getNextActivityId();
        if (wflActivityId != null
            && activityIdsToVntIdJourneyIdDtoMap.containsKey(wflActivityId)) {
          VehicleNodeTrackingIdJourneyIdDto vntIdJourneyIdDto =
              activityIdsToVntIdJourneyIdDtoMap.get(wflActivityId);
          detentionBonusEntry =
              detentionBonusRepository.
                  findByVehicleJourneyIdAndVehicleJourneyTypeAndPilotIdAndDetentionTypeAndVehicleNodeTrackingIdAndIsActiveTrue(
                      vntIdJourneyIdDto.getJourneyId(),
                      vntIdJourneyIdDto.getJourneyType(),
                      record.getPilotId(),
                      detentionType,
                      vntIdJourneyIdDto.getVehicleNodeTrackingId());
        }
        break;
    }

    return detentionBonusEntry;
  }

  private boolean detentionRecordValidForRecalculation(
      List<DetentionType> detentionTypeList, PilotPayoutDetentionAllowance record) {
    // A record needs at least one mapped type and a final CWH out time; without them it is skipped
    // on this run.
    return !CollectionUtils.isEmpty(detentionTypeList) && record.getFinalCwhOutTime() != null;
  }

  /**
   * Sets amount, metadata, status and comments from the row's lul and WFL times, with null or
   * non-positive times counted as 0. Status starts NEW and becomes AUTO_HOLD when time exceeds the
   * type's threshold, when the final amount is 10 or less, or when the pitstop is flagged
   * unsuitable for TAT.
   */
  private void reCalculateAllowance(
      DetentionBonus detentionBonusEntry, CwhLoadingUnloadingTimeDto cwhLoadingUnloadingTimeDto) {
    log.info(
        "detentionBonusEntry = {}, CwhLoadingUnloadingTimeDto = {}",
        detentionBonusEntry,
        cwhLoadingUnloadingTimeDto);
    Integer wflCharge = 0;
    Integer detentionCharge = 0;

    Integer dm = 0;
    Integer constAdd = 0;
    Integer maxBonus = 0;
    // Thresholds are in hours and are compared with millisecond times through 3,600,000 ms per
    // hour, e.g. LOADING holds above 216,000,000 ms.
    Integer autoHoldThresholdLoading = 60;
    Integer autoHoldThresholdTouching = 50;
    Integer autoHoldThresholdUnLoading = 110;
    // Hour count used in place of dm when lul time is 4 hours or less in the dm-based cases below.
    Integer maxTimeWRTDM = 10;

    PilotPayoutStatus payoutStatus = PilotPayoutStatus.NEW;
    String comments = "";
    Map<String, Integer> metadata = new HashMap<>();
    Long lulTime =
        detentionBonusEntry.getLulTimeInMillis() == null
                || detentionBonusEntry.getLulTimeInMillis() <= 0
            ? 0
            : detentionBonusEntry.getLulTimeInMillis();
    Long wflTime =
        detentionBonusEntry.getWflTimeInMillis() == null
                || detentionBonusEntry.getWflTimeInMillis() <= 0
            ? 0
            : detentionBonusEntry.getWflTimeInMillis();
    Integer cappingAmount;
    if (detentionBonusEntry.getDetentionType().equals(DetentionType.UNLOADING)) {

      detentionCharge = PayoutConstant.DETENTION_HOURLY_UNLOADING_CHARGE.integerValue();
      if (lulTime > (autoHoldThresholdUnLoading * 3600000L)) {
        payoutStatus = PilotPayoutStatus.AUTO_HOLD;
      }

      constAdd = 100;
      maxBonus = 600;
      cappingAmount = PayoutConstant.UNLOADING_DETENTION_CAPPING_AMOUNT.integerValue();

    } else if (detentionBonusEntry.getDetentionType().equals(DetentionType.LOADING)) {
      detentionCharge = PayoutConstant.DETENTION_HOURLY_LOADING_CHARGE.integerValue();
      if (lulTime > (autoHoldThresholdLoading * 3600000L)) {
        payoutStatus = PilotPayoutStatus.AUTO_HOLD;
      }
      constAdd = 50;
      maxBonus = 300;
      cappingAmount = PayoutConstant.LOADING_DETENTION_CAPPING_AMOUNT.integerValue();

    } else if (detentionBonusEntry.getDetentionType().equals(DetentionType.TOUCHING)) {
      detentionCharge = PayoutConstant.DETENTION_HOURLY_TOUCHING_CHARGE.integerValue();
      // Touching time is reduced by 21,600,000 ms (six hours) and floored at 0 before thresholds
      // and pricing; e.g. 8 h becomes 2 h, and 5 h becomes 0.
      lulTime = lulTime - 21600000 > 0 ? lulTime - 21600000 : 0;
      if (lulTime > autoHoldThresholdTouching * 3600000L)
        payoutStatus = PilotPayoutStatus.AUTO_HOLD;
      cappingAmount = PayoutConstant.TOUCHING_DETENTION_CAPPING_AMOUNT.integerValue();

    } else {
      // Other types, WFL among them, are held on WFL time and priced from it; lulTime still enters
      // the formula, but detentionCharge stays 0.
      if (wflTime > autoHoldThresholdLoading * 3600000L) payoutStatus = PilotPayoutStatus.AUTO_HOLD;
      wflCharge = PayoutConstant.DETENTION_HOURLY_WFL_CHARGE.integerValue();
      cappingAmount = PayoutConstant.WFL_DETENTION_CAPPING_AMOUNT.integerValue();
    }
    if (detentionBonusEntry
            .getDetentionStatus()
            .equals("STOPPED_AT_UNLOADING_FAILURE")
        || detentionBonusEntry
            .getDetentionStatus()
            .equals("STOPPED_AT_LOADING_FAILURE")
        || detentionBonusEntry
            .getDetentionStatus()
            .equals("STOPPED_AT_TOUCHING")) {
      dm = 0;
    }

    // Stored as the row's metadata string, so dm is saved with every priced row.
    metadata.put("dm", dm);

    // The WFL part is capped at 480 before it is added, separately from the per-type cappingAmount
    // applied at the end.
    Integer maxWfl = 480;
    Double detentionAllowance = 0.0;

    // dm / 6 picks the formula: dm below 12 prices actual lul hours; dm from 12 to 17 uses dm
    // times rate for short stays; dm of 18 or more also adds constAdd and caps at maxBonus.
    switch (dm / 6) {
      case 0:
      case 1:
        // The lul term is a double, but the WFL term uses long division and drops fractions.
        // Example: lul 3 h at rate 40 plus WFL 90 min at rate 30 gives 120 + min(45, 480) = 165.
        detentionAllowance =
            ((double) lulTime * (double) detentionCharge / (3600.0 * 1000))
                + Math.min(
                    ((wflTime * wflCharge / 3600000)), maxWfl); // Detention amount and WFL amount
        break;

      case 2:
        if (lulTime == 0) {
          detentionAllowance =
              (double) Math.min(((wflTime * wflCharge / 3600000)), maxWfl); // Only WFL amount
          break;
        }
        // For stays under 12 hours, those over 4 hours pay dm times rate and shorter ones pay 10
        // times rate, and stays under 2 hours are also held. Stays of 12 hours or more pay by
        // actual hours.
        if ((lulTime / (3600.0 * 1000)) < 12) {
          if ((lulTime / (3600.0 * 1000)) < 2) payoutStatus = PilotPayoutStatus.AUTO_HOLD;
          if ((lulTime / (3600.0 * 1000)) > 4) {
            detentionAllowance =
                (double) (dm * detentionCharge)
                    + Math.min(
                        ((wflTime * wflCharge / 3600000)), maxWfl); // Uses actual DM value
          } else {
            detentionAllowance =
                (double) (maxTimeWRTDM * detentionCharge)
                    + Math.min(
                        ((wflTime * wflCharge / 3600000)), maxWfl); // uses max DM value
          }
        } else {
          detentionAllowance =
              ((double) lulTime * (double) detentionCharge / (3600.0 * 1000))
                  + Math.min(
                      ((wflTime * wflCharge / 3600000)), maxWfl); // Detention amount and WFL amount
        }
        break;

      default:
        if (lulTime == 0) {
          detentionAllowance =
              (double) Math.min(((wflTime * wflCharge / 3600000)), maxWfl); // Only WFL amount
          break;
        }
        if ((lulTime / (3600.0 * 1000)) < 12) {
          if ((lulTime / (3600.0 * 1000)) < 2) payoutStatus = PilotPayoutStatus.AUTO_HOLD;
          if ((lulTime / (3600.0 * 1000)) > 4) {
            // constAdd and maxBonus are 0 for touching and WFL, so the min yields 0 for their
            // dm-based part.
            detentionAllowance =
                (double) Math.min((dm * detentionCharge + constAdd), maxBonus)
                    + Math.min(((wflTime * wflCharge / 3600000)), maxWfl); // uses actual dm value
          } else {
            detentionAllowance =
                (double)
                        Math.min(
                            maxTimeWRTDM
                                * detentionCharge, // capped to maxBonus
                            maxBonus)
                    + Math.min(
                        ((wflTime * wflCharge / 3600000)), maxWfl); // uses max DM value
          }
        } else {
          detentionAllowance =
              ((double) lulTime * (double) detentionCharge / (3600.0 * 1000))
                  + Math.min(
                      ((wflTime * wflCharge / 3600000)), maxWfl); // Detention amount and WFL amount
          break;
        }
    }

    // Split detention allowances in case of Double Driver pilot role
    if (detentionBonusEntry.getPilotRole() != null
        && detentionBonusEntry.getPilotRole().equals(PilotRole.DOUBLE_DRIVER)) {
      // Halved for DOUBLE_DRIVER before the low-amount check and the cap, e.g. 18 becomes 9, which
      // then triggers AUTO_HOLD.
      detentionAllowance = detentionAllowance / 2;
    }

    if (detentionAllowance <= 10) { // Amount too less
      payoutStatus = PilotPayoutStatus.AUTO_HOLD;
    }

    if (detentionBonusEntry.getIsPitstopUnsuitableForTat() != null
        && detentionBonusEntry.getIsPitstopUnsuitableForTat()) {
      payoutStatus = PilotPayoutStatus.AUTO_HOLD;
    }

    // Capping detention amount
    if (detentionAllowance > cappingAmount) {
      log.info(
          "Capping detention amount of {} to {} for detention:{}",
          detentionAllowance,
          cappingAmount,
          detentionBonusEntry);
      detentionAllowance = cappingAmount.doubleValue();
    }

    // The amount is floored to whole units, and the gauge grows by the floored value.
    detentionBonusEntry.setDetentionAllowanceAmount(Math.floor(detentionAllowance));
    bonuses
        .labels(detentionBonusEntry.getDetentionType().name())
        .inc(detentionBonusEntry.getDetentionAllowanceAmount());

    // HashMap.toString gives the form {dm=0}.
    detentionBonusEntry.setDetentionMetadata(metadata.toString());
    detentionBonusEntry.setStatus(payoutStatus);
    // Comments are cleared here; the compliance pass may then set a hold reason.
    detentionBonusEntry.setComments(comments);
  }

  @Override
  public Map<Long, CwhLoadingUnloadingTimeDto> medianLoadingUnloadingTimeForCwhList(List<Long> cwhIdList) {
    Map<Long, CwhLoadingUnloadingTimeDto> timeDtoMap = new HashMap<>();
    DateTime medianOver = DateTime.now().minusMonths(3);

    List<DetentionDataForCwh> rowsUnloading =
        detentionDataForCwhService.getDetentionDataForCwhIdDetentionStatusInStartingFrom(
            cwhIdList,
            Arrays.asList(
                "STOPPED_AT_UNLOADING",
                "STOPPED_AT_UNLOADING_SPLIT"),
            medianOver);
    Map<Long, List<DetentionDataForCwh>> unloadingWaitingTimeToNodeIdMap =
        rowsUnloading
            .stream()
            .collect(
                Collectors.groupingBy(
                    DetentionDataForCwh::getCwhId));

    List<DetentionDataForCwh> rowsLoading =
        detentionDataForCwhService.getDetentionDataForCwhIdDetentionStatusInStartingFrom(
            cwhIdList,
            Arrays.asList(
                "STOPPED_AT_LOADING",
                "STOPPED_AT_LOADING_SPLIT"),
            medianOver);
    Map<Long, List<DetentionDataForCwh>> loadingWaitingTimeToNodeIdMap =
        rowsLoading.stream().collect(Collectors.groupingBy(DetentionDataForCwh::getCwhId));

    for (Long cwhId : cwhIdList) { // Looping CWH

      // Collecting data for Unloading Wait Time
      List<Long> unloadingWaitingTime = new ArrayList<>();
      if (unloadingWaitingTimeToNodeIdMap.containsKey(cwhId)) {
        unloadingWaitingTime =
            unloadingWaitingTimeToNodeIdMap
                .get(cwhId)
                .stream()
                .map(DetentionDataForCwh::getLulTimeInMillis)
                .collect(Collectors.toList());
      }

      List<Long> loadingWaitingTime = new ArrayList<>();

      // Collecting data for Loading Wait Time
      if (loadingWaitingTimeToNodeIdMap.containsKey(cwhId)) {
        loadingWaitingTime =
            loadingWaitingTimeToNodeIdMap
                .get(cwhId)
                .stream()
                .map(DetentionDataForCwh::getLulTimeInMillis)
                .collect(Collectors.toList());
      }
      Long medianUnloadingTime = 0l;
      Long medianLoadingWaitingTime = 0l;

      // Calculating Median of Unloading Wait time and Loading Wait Time
      if (unloadingWaitingTime.size() > MIN_ENTRIES_FOR_DETENTION) {
        medianUnloadingTime = medianOfList(unloadingWaitingTime);
      }
      if (loadingWaitingTime.size() > MIN_ENTRIES_FOR_DETENTION) {
        medianLoadingWaitingTime = medianOfList(loadingWaitingTime);
      }

      CwhLoadingUnloadingTimeDto cwhLulTimeDto =
          new CwhLoadingUnloadingTimeDto(
              cwhId, medianLoadingWaitingTime / 3600000, medianUnloadingTime / 3600000);
      timeDtoMap.put(cwhId, cwhLulTimeDto);
    }
    return timeDtoMap;
  }

  /**
   * Sorts the caller's list in place. Callers pass only lists of six or more values, so both
   * middle indexes exist; for even sizes the two middle values are averaged with long division,
   * e.g. 3,600,000 and 3,600,001 ms give 3,600,000.
   */
  private Long medianOfList(List<Long> numArray) {
    Long median = 0l;
    numArray.sort(Long::compareTo);

    if (numArray.size() % 2 == 0) {
      median = (numArray.get((numArray.size() / 2)) + numArray.get((numArray.size() / 2) - 1)) / 2;
    } else {
      median = numArray.get((numArray.size() / 2));
    }

    return median;
  }

  /**
   * STOPPED_AT_UNLOADING prices the WFL row, while STOPPED_AT_UNLOADING_FAILURE prices the
   * UNLOADING row. Any other status, the _SPLIT ones included, gives an empty list, which
   * detentionRecordValidForRecalculation rejects.
   */
  private List<DetentionType> detentionTypeFromDetentionStatus(String detentionStatus) {
    List<DetentionType> detentionType = new ArrayList<>();
    switch (detentionStatus) {
      case "STOPPED_AT_LOADING":
      case "STOPPED_AT_LOADING_FAILURE":
        detentionType.add(DetentionType.LOADING);
        break;
      case "STOPPED_AT_UNLOADING":
        detentionType.add(DetentionType.WFL);
        break;
      case "STOPPED_AT_UNLOADING_FAILURE":
        detentionType.add(DetentionType.UNLOADING);
        break;
      case "STOPPED_AT_TOUCHING":
        detentionType.add(DetentionType.TOUCHING);
        break;
    }
    return detentionType;
  }

  @Override
  public List<DetentionBonus> getByPilotTripIds(List<Long> tripIds) {
    // A null or empty id list returns a new empty list without querying.
    if (!CollectionUtils.isEmpty(tripIds)) {
      return detentionBonusRepository.findByPilotTripIdInAndIsActiveTrue(tripIds);
    }
    return new ArrayList<>();
  }

  /**
   * Deactivates the trip's active rows that are NEW, PET_APPROVED, HOLD or AUTO_HOLD and rolls
   * back their gauge share (the amount if priced, otherwise one incomplete count). Their codes are
   * then reported to compass as deleted payouts. Rows in other statuses stay active. The compass
   * call is made even when no row qualified, and any exception is logged and swallowed.
   */
  @Override
  public void deleteNewDetentionBonusForDeletedTrip(Long pilotTripId) {
    try {
      List<DetentionBonus> detentionBonusList =
          detentionBonusRepository.findByPilotTripIdInAndIsActiveTrue(
              Collections.singletonList(pilotTripId));

      if (CollectionUtils.isEmpty(detentionBonusList)) {
        return;
      }

      List<String> compassEntityRowCodeList = new ArrayList<>();
      for (DetentionBonus detentionBonus : detentionBonusList) {
        if (!(detentionBonus.getStatus().equals(PilotPayoutStatus.NEW)) &&
            !detentionBonus.getStatus().equals(PilotPayoutStatus.PET_APPROVED) &&
                !detentionBonus.getStatus().equals(PilotPayoutStatus.HOLD) &&
                !detentionBonus.getStatus().equals(PilotPayoutStatus.AUTO_HOLD)) {
          continue;
        }

        detentionBonus.setIsActive(Boolean.FALSE);
        log.info("detention bonus decremented for {}", detentionBonus);
        save(detentionBonus);
        if (detentionBonus.getDetentionAllowanceAmount() != null) {
          bonuses.labels(detentionBonus.getDetentionType().name())
                  .dec(detentionBonus.getDetentionAllowanceAmount());
        } else {
          incompleteBonuses.labels(detentionBonus.getDetentionType().name()).dec(1);
        }

        // "DB_" plus the id is the same UID form that filterDetentionBonus strips when matching
        // bonusUIDList.
        compassEntityRowCodeList.add("DB_" + detentionBonus.getId());
      }

      compassIntegrationService.generateCompassDataOnPayoutDelete(
          CompassEntityType.PILOT_BONUS_PAYOUT_EXPENSE, compassEntityRowCodeList);

    } catch (Exception e) {
      log.error("Unable to save trip bonus in deleteNewTripBonusForDeletedTrip", e);
    }
  }

  /**
   * Requires a BonusTransactionFilter, since the cast throws ClassCastException otherwise. One
   * StopWatch times the trip filter, the row fetch and the in-memory filtering, and each stage is
   * logged by its last task time.
   */
  @Override
  public List<DetentionBonus> filterDetentionBonus(TransactionFilter filters) {
    StopWatch stopWatch = new StopWatch("bonus display");

    List<DetentionBonus> result = new ArrayList<>();
    PilotPayoutStatus status = filters.getStatus();
    BonusTransactionFilter transactionFilter = (BonusTransactionFilter) filters;

    DetentionType detentionType = getDetentionTypeFromBonusType(transactionFilter.getBonusType());

    // Missing bounds become the int extremes; a row without an amount passes only when no minimum
    // was given, whatever the maximum is.
    int minimumAmount =
        transactionFilter.getMinimumBonusAmount() != null ?
            transactionFilter.getMinimumBonusAmount().intValue() : Integer.MIN_VALUE;
    int maximumAmount =
        transactionFilter.getMaximumBonusAmount() != null ? transactionFilter.getMaximumBonusAmount().intValue() : Integer
            .MAX_VALUE;
    stopWatch.start();
    List<PilotTrip> pilotTrips = pilotTripService.filterTrips(transactionFilter);
    stopWatch.stop();
    log.info("Time taken to filter pilot trips inside filterDetentionBonus(): {}",
        stopWatch.getLastTaskTimeMillis());

    // Compass reports select rows by the last-update window, ignoring the trip filter; otherwise
    // rows come from the filtered trips, and no trips gives an empty result.
    if (!CollectionUtils.isEmpty(pilotTrips) || Boolean.TRUE.equals(transactionFilter.getIsCompassReport())) {
      stopWatch.start();
      List<DetentionBonus> detentionBonusList;
      List<Long> pilotTripIds = pilotTrips.stream().map(PilotTrip::getId).collect(Collectors.toList());
      if (Boolean.TRUE.equals(transactionFilter.getIsCompassReport())) {
        detentionBonusList = detentionBonusRepository
            .findByLastUpdatedTimestampBetweenAndIsActiveIsTrue(
                transactionFilter.getUpdatedStartDate(), transactionFilter.getUpdatedEndDate());
      } else {
        detentionBonusList = detentionBonusRepository
              .findByPilotTripIdInAndIsActiveTrue(pilotTripIds);
      }

      // Hidden followers are collected from the unfiltered rows and keyed by their head's id, so
      // they can be re-added after filtering even if they would fail the filters themselves.
      Map<Long, List<DetentionBonus>> hiddenDetentionBonusMap = getMergedInvisibleDetentions(
          detentionBonusList)
          .stream()
          .collect(Collectors.groupingBy(DetentionBonus::getMergeDetentionId));

      stopWatch.stop();
      log.info("Time taken to fetch detention bonus by pilot trip ids: {}",
          stopWatch.getLastTaskTimeMillis());


      stopWatch.start();
      //By default we get both WFL and BonusType bonuses
      if (detentionType != null) {
        detentionBonusList = detentionBonusList
            .stream()
            .filter(x ->
                x.getDetentionType().equals(detentionType)
                    || x.getDetentionType().equals(DetentionType.WFL))
            .collect(Collectors.toList());
      }

      if (transactionFilter.getBonusUIDList() != null) {
        // Tokens that PilotBonusDTO does not accept as detention UIDs are ignored. The rest lose
        // their first "DB_" and are parsed as ids, e.g. "DB_42" becomes 42.
        List<Long> detentionBonusIds =
            Arrays.stream(transactionFilter.getBonusUIDList().split(","))
                .filter(PilotBonusDTO::isBonusUIDValidForDetentionBonus)
                .map(x -> Long.parseLong(x.replaceFirst("DB_", "")))
                .collect(Collectors.toList());

        detentionBonusList = detentionBonusList
            .stream()
            .filter(x -> detentionBonusIds.contains(x.getId()))
            .collect(Collectors.toList());
      }

      if (status != null) {
        detentionBonusList =
            detentionBonusList.stream()
                .filter(x -> x.getStatus().equals(status))
                .collect(Collectors.toList());
      }

      // Only bonuses whose comments contain the given text are kept.
      if (filters.getPartialComment() != null) {
        detentionBonusList = detentionBonusList.stream()
            .filter(x -> x.getComments() != null
                && x.getComments().contains(filters.getPartialComment())).collect(
                Collectors.toList());
      }

      detentionBonusList = detentionBonusList
          .stream()
          .filter(
              x ->
                  (x.getDetentionAllowanceAmount() == null && minimumAmount == Integer.MIN_VALUE)
                      || (x.getDetentionAllowanceAmount() != null
                      && x.getDetentionAllowanceAmount() >= minimumAmount
                      && x.getDetentionAllowanceAmount() <= maximumAmount))
          .collect(Collectors.toList());

      for (Map.Entry<Long, List<DetentionBonus>> entry : hiddenDetentionBonusMap.entrySet()) {
        if (detentionBonusList.contains(entry.getKey())) {
          detentionBonusList.addAll(entry.getValue());
        }
      }

      // Each surviving head brings back its hidden followers; collecting into a set drops entries
      // that are already present.
      Set<DetentionBonus> resultSet = detentionBonusList.stream().collect(Collectors.toSet());

      for (DetentionBonus db : detentionBonusList) {
        if (hiddenDetentionBonusMap.containsKey(db.getId())) {
          resultSet.addAll(hiddenDetentionBonusMap.get(db.getId()));
        }
      }
      result.addAll(resultSet);

      // Newest created first.
      result.sort(Comparator.comparing(AbstractEntity::getCreatedTimestamp).reversed());

      stopWatch.stop();
      log.info("Time taken to filter detention bonus by detention type, status, bonus uid, "
          + "allowance amount, partialcomment, sorting: {}",
          stopWatch.getLastTaskTimeMillis());
    }
    return result;
  }

  @Override
  public List<DetentionBonus> getMergedInvisibleDetentions(
      Collection<DetentionBonus> completeBonuses) {
    List<DetentionBonus> result = new ArrayList<>();
    if(!CollectionUtils.isEmpty(completeBonuses)) {
      result = completeBonuses
          .stream()
          .filter(x -> (x.getMergeDetentionId() != null
              && !x.getId().equals(x.getMergeDetentionId())))
          .collect(Collectors.toList());
    }
    return result;
  }

  /**
   * Only the three detention display types map to a type; any other gives null, which
   * filterDetentionBonus treats as no type filter.
   */
  private DetentionType getDetentionTypeFromBonusType(PilotBonusDisplayType bonusType) {
    DetentionType detentionType = null;

    if (bonusType.equals(PilotBonusDisplayType.LOADING_DETENTION_BONUS)) {
      detentionType = DetentionType.LOADING;
    } else if (bonusType.equals(PilotBonusDisplayType.UNLOADING_DETENTION_BONUS)) {
      detentionType = DetentionType.UNLOADING;
    } else if (bonusType.equals(PilotBonusDisplayType.TOUCHING_DETENTION_BONUS)) {
      detentionType = DetentionType.TOUCHING;
    }

    return detentionType;
  }

  /**
   * Ids are expanded with their hidden followers, so a status change on a head also reaches the
   * rows merged under it. Each row is validated and updated on its own and reported as an id and
   * message pair.
   */
  @Override
  public List<org.apache.commons.lang3.tuple.Pair<Long, String>>
      updateDetentionBonusStatusForBonusIds(
          List<Long> detentionBonusIds,
          PilotPayoutStatus newStatus,
          String comments,
          Long actionUserId) {
    List<org.apache.commons.lang3.tuple.Pair<Long, String>> responseMsgList = new ArrayList<>();

    if (!CollectionUtils.isEmpty(detentionBonusIds)) {
      List<DetentionBonus> completeDetentionBonusList = new ArrayList<>();
      completeDetentionBonusList.addAll(getUnmergedDetentionBonuses(detentionBonusIds));

      responseMsgList =
          updateDetentionBonusStatusForBonuses(
              completeDetentionBonusList, newStatus, comments, actionUserId);
    }
    return responseMsgList;
  }

  private List<org.apache.commons.lang3.tuple.Pair<Long, String>>
      updateDetentionBonusStatusForBonuses(
          List<DetentionBonus> detentionBonuses,
          PilotPayoutStatus newStatus,
          String comments,
          Long actionUserId) {
    List<org.apache.commons.lang3.tuple.Pair<Long, String>> responseMsgList = new ArrayList<>();

    if (!CollectionUtils.isEmpty(detentionBonuses)) {
      log.info(
          "Update detention bonus status for trip bonus ids: {} :: new status : {} :: comments : {}"
              + " :: actionTakenBy : {}",
          detentionBonuses.stream().map(DetentionBonus::getId).collect(Collectors.toList()),
          newStatus,
          comments,
          actionUserId);
      detentionBonuses
          .stream()
          .forEach(
              x -> {
                String response = updateDetentionBonusStatus(x, newStatus, comments, actionUserId);

                responseMsgList.add(org.apache.commons.lang3.tuple.Pair.of(x.getId(), response));
              });
    }
    return responseMsgList;
  }

  private String updateDetentionBonusStatus(
      DetentionBonus bonus, PilotPayoutStatus newStatus, String comments, Long actionUserId) {
    PilotPayoutErrorCode errorCode =
        pilotPayoutTransactionService.isPayoutStateTransitionValid(
            bonus.getStatus(),
            newStatus,
            PilotPayoutTransactionType.BONUS,
            bonus.getDetentionAllowanceAmount());
    boolean statusUpdated = false;
    // The row changes only when the transaction service reports NO_ERROR; otherwise it is left as
    // it was, and the message carries the error text with false.
    if (errorCode.equals(PilotPayoutErrorCode.NO_ERROR)) {
      updateAndSaveDetentionBonusStatus(newStatus, bonus, comments, actionUserId);
      statusUpdated = true;
    }
    return String.format(
        UPDATE_STATUS_FORMAT, errorCode.getErrorMsg() + "Status updated ", statusUpdated);
  }

  /**
   * Overwrites comments, so an auto-hold reason is replaced by the user's comment.
   */
  private void updateAndSaveDetentionBonusStatus(
      PilotPayoutStatus status, DetentionBonus detentionBonus, String comments, Long actionUserId) {
    detentionBonus.setStatus(status);
    detentionBonus.setLastUpdatedBy(actionUserId);
    detentionBonus.setComments(comments);
    save(detentionBonus);
  }

  /**
   * Applies a manual total to a group. The old total is the sum of all non-WFL amounts in the
   * group, and the difference is added to one row only: the head, or the requested bonus when no
   * head is present. Example: head 200 and merged touching 100 with a new amount of 350 make the
   * head 250, so the group totals 350. A WFL row is adjusted the same way with wflAmount, and
   * because of &&, it is skipped once the first update fails.
   */
  @Override
  public Boolean updateDetentionBonusAmountForBonusId(
      Long bonusId, Integer detentionAmount, Integer wflAmount, Long responsibleUserId) {

    List<DetentionBonus> completeDetentionBonusList =
        getUnmergedDetentionBonuses(Collections.singletonList(bonusId));

    List<DetentionBonus> nonWflBonuses =
        completeDetentionBonusList
            .stream()
            .filter(x -> !x.getDetentionType().equals(DetentionType.WFL))
            .collect(Collectors.toList());

    DetentionBonus wflBonus =
        completeDetentionBonusList
            .stream()
            .filter(x -> x.getDetentionType().equals(DetentionType.WFL))
            .findAny()
            .orElse(null);

    Optional<DetentionBonus> db = nonWflBonuses
        .stream()
        .filter(x -> x.getMergeDetentionId() != null
            && x.getId().equals(x.getMergeDetentionId()))
        .findFirst();

    DetentionBonus nonWflBonus;
    if(db.isPresent()) {
      nonWflBonus = db.get();
    } else {
      nonWflBonus = nonWflBonuses
          .stream()
          .filter(x -> x.getId().equals(bonusId))
          .findFirst()
          .orElse(null);
    }


    // Rounded to an int so it can be subtracted from the requested integer amount.
    Integer oldDetentionAllowanceAmount =
        (int)
            Math.round(
                nonWflBonuses
                    .stream()
                    .filter(x -> x.getDetentionAllowanceAmount() != null)
                    .collect(Collectors.summingDouble(DetentionBonus::getDetentionAllowanceAmount)));

    boolean result =
        updateDetentionBonusAmountForBonus(
            nonWflBonus, detentionAmount, oldDetentionAllowanceAmount, responsibleUserId);

    if (wflBonus != null) {
      result =
          result
              && updateDetentionBonusAmountForBonus(
                  wflBonus,
                  wflAmount,
                  (wflBonus.getDetentionAllowanceAmount() != null
                      ? ((int) Math.round(wflBonus.getDetentionAllowanceAmount()))
                      : 0),
                  responsibleUserId);
    }

    return result;
  }

  /**
   * Only NEW, HOLD and AUTO_HOLD rows can be edited; any other status, a null bonus, or an
   * exception returns false. The stored amount changes by new minus old, with a null amount
   * counted as 0, and the gauge moves by the same delta.
   */
  private Boolean updateDetentionBonusAmountForBonus(
      DetentionBonus bonus,
      Integer newDetentionAmount,
      Integer oldDetentionAmount,
      Long responsibleUserId) {
    try {
      if (bonus != null
          && (bonus.getStatus().equals(PilotPayoutStatus.NEW)
              || bonus.getStatus().equals(PilotPayoutStatus.HOLD)
              || bonus.getStatus().equals(PilotPayoutStatus.AUTO_HOLD))) {
        log.info("Detention bonus updated: ");
        log.info("Old detention bonus: {}", bonus);

        log.info("New detention bonus value: {}.", newDetentionAmount);
        bonuses
            .labels(bonus.getDetentionType().name())
            .inc(newDetentionAmount - oldDetentionAmount);
        Double amount =
            bonus.getDetentionAllowanceAmount() != null
                ? bonus.getDetentionAllowanceAmount()
                : 0.0;
        bonus.setDetentionAllowanceAmount(
            amount + (newDetentionAmount - oldDetentionAmount));
        bonus.setLastUpdatedBy(responsibleUserId);
        save(bonus);
        return Boolean.TRUE;
      }

    } catch (Exception e) {
      log.error("unable to update bonus amount for bonus Id {}", bonus.getId(), e);
    }
    return Boolean.FALSE;
  }

  @Override
  public DetentionBonus save(DetentionBonus bonus) {
    return detentionBonusRepository.save(bonus);
  }

  /**
   * Saves a whole batch in one repository call, used by the compliance pass.
   */
  private void save(List<DetentionBonus> detentionBonuses) {
    detentionBonusRepository.saveAll(detentionBonuses);
  }

  /**
   * Loads the requested rows by id, active or not, and adds the active followers of every merge id
   * they carry, excluding heads. Requesting a head thus returns it with its followers, and a
   * requested row without a merge id comes back alone.
   */
  private List<DetentionBonus> getUnmergedDetentionBonuses(List<Long> bonusIds) {
    List<DetentionBonus> unmergedDetentionBonuses = new ArrayList<>();

    if(!CollectionUtils.isEmpty(bonusIds)) {
      List<DetentionBonus> nonWflList = detentionBonusRepository.findByIdIn(bonusIds);
      unmergedDetentionBonuses.addAll(nonWflList);

      List<Long> mergedBonusIds = nonWflList
          .stream()
          .filter(x -> x.getMergeDetentionId() != null)
          .map(DetentionBonus::getMergeDetentionId)
          .collect(Collectors.toList());

      List<DetentionBonus> mergedInvisibleDetentions =
          detentionBonusRepository.findByMergeDetentionIdInAndIsActiveTrue(mergedBonusIds)
          .stream()
              .filter(x -> !x.getId().equals(x.getMergeDetentionId()))
          .collect(Collectors.toList());
      unmergedDetentionBonuses.addAll(mergedInvisibleDetentions);
    }

    return unmergedDetentionBonuses;
  }

}
