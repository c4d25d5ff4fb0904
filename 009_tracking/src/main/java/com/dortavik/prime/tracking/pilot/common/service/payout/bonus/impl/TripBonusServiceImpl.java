/*
 * Reads, filters and updates pilot trip bonuses and extra incentive payouts. filterTripBonus and
 * fetchExtraIncentive both start from the trips chosen by pilotTripService.filterTrips, or, for a
 * compass report, from rows last updated in a date range. They then narrow the results in memory
 * by status, bonus UID, comment text and amount. fetchExtraIncentive also fills missing pilot
 * roles into incentive reference data through setPilotRole and resolves duty ids before it builds
 * PilotBonusDTO objects. Status changes must pass pilotPayoutTransactionService's transition check
 * before they are saved, and amount edits are accepted only while a bonus is NEW or HOLD.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.bonus.impl;

import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutErrorCode;
import com.dortavik.prime.tracking.pilot.common.dto.payout.bonus.PilotBonusDTO;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutStatus;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PayoutReference;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.bonus.TripBonus;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.BonusCustomMysqlRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.bonus.TripBonusRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityPlanService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PayoutUtils;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.payout.bonus.TripBonusService;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.constants.PayoutV2Constants;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveBaseDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveMileageDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveOnTimeReportDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.IncentiveTatDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.ReferenceData;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.BonusTransactionFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;

@Service
public class TripBonusServiceImpl implements TripBonusService {

  private static final Logger log = LoggerFactory.getLogger(TripBonusServiceImpl.class);

  @Autowired private TripBonusRepository tripBonusRepository;

  @Autowired private ActivityService activityService;

  @Autowired private ActivityPlanService activityPlanService;

  @Autowired private PilotTripService pilotTripService;

  /**
   * Returns raw Object[] rows for extra incentives, which fetchExtraIncentive reads by index as
   * transaction, component and reference.
   */
  @Autowired private BonusCustomMysqlRepository bonusCustomMysqlRepository;

  @Autowired private PilotPayoutTransactionService pilotPayoutTransactionService;

  @Override
  public List<TripBonus> filterTripBonus(BonusTransactionFilter bonusFilter) {
    // One StopWatch times three phases in turn, and each start is matched by a stop before the
    // next start because StopWatch rejects a start while a task is running. getLastTaskTimeMillis
    // reports only the phase that just ended.
    StopWatch stopWatch = new StopWatch("bonus display");
    List<TripBonus> tripBonusList = new ArrayList<>();
    PilotPayoutStatus status = bonusFilter.getStatus();
    // Absent bounds default to 0 and Integer.MAX_VALUE, so they filter nothing. Given bounds are
    // cut to whole numbers, so a minimum of 100.7 acts as 100.
    int minimumAmount =
        bonusFilter.getMinimumBonusAmount() != null
            ? bonusFilter.getMinimumBonusAmount().intValue()
            : 0;
    int maximumAmount =
        bonusFilter.getMaximumBonusAmount() != null
            ? bonusFilter.getMaximumBonusAmount().intValue()
            : Integer.MAX_VALUE;
    stopWatch.start();
    List<PilotTrip> pilotTrips = pilotTripService.filterTrips(bonusFilter);
    stopWatch.stop();
    log.info(
        "Time taken to filter pilot trips inside filterTripBonus():{}",
        stopWatch.getLastTaskTimeMillis());
    // A compass report goes on even when no trip matched, because its bonuses come from the
    // update-time range and not from trip ids. Otherwise an empty trip list returns the empty
    // starting list.
    if (!CollectionUtils.isEmpty(pilotTrips) || Boolean.TRUE.equals(bonusFilter.getIsCompassReport())) {
      stopWatch.start();
      List<Long> pilotTripIds =
          pilotTrips.stream().map(PilotTrip::getId).collect(Collectors.toList());

      // The compass path ignores pilotTripIds and does not require isFinal. The normal path takes
      // only the final, active bonuses of the matched trips.
      if (Boolean.TRUE.equals(bonusFilter.getIsCompassReport())) {
        tripBonusList =
            tripBonusRepository.findByLastUpdatedTimestampBetweenAndIsActiveIsTrue(
                bonusFilter.getUpdatedStartDate(), bonusFilter.getUpdatedEndDate());
      } else {
        tripBonusList =
            tripBonusRepository.findByPilotTripIdInAndIsActiveTrueAndIsFinalTrue(pilotTripIds);
      }
      stopWatch.stop();
      log.info(
          "Time taken to fetch trip bonus by pilot trip ids: {}",
          stopWatch.getLastTaskTimeMillis());

      stopWatch.start();
      // Filter bonus list on applied global filters
      if (status != null) {
        tripBonusList =
            tripBonusList
                .stream()
                .filter(x -> x.getStatus().equals(status))
                .collect(Collectors.toList());
      }
      // The UID list is comma separated. Entries rejected by
      // PilotBonusDTO.isBonusUIDValidForTripBonus are dropped, and the first TB_ is stripped
      // before parsing, so an accepted TB_42 selects bonus id 42.
      if (bonusFilter.getBonusUIDList() != null) {
        List<Long> tripBonusIds =
            Arrays.stream(bonusFilter.getBonusUIDList().split(","))
                .filter(PilotBonusDTO::isBonusUIDValidForTripBonus)
                .map(x -> Long.parseLong(x.replaceFirst("TB_", "")))
                .collect(Collectors.toList());
        tripBonusList =
            tripBonusList
                .stream()
                .filter(x -> tripBonusIds.contains(x.getId()))
                .collect(Collectors.toList());
      }
      // Only bonuses whose comments contain the given text are kept. A bonus with null comments
      // never matches.
      if (bonusFilter.getPartialComment() != null) {
        tripBonusList =
            tripBonusList
                .stream()
                .filter(x -> x.getComments() != null
                    && x.getComments().contains(bonusFilter.getPartialComment()))
                .collect(Collectors.toList());
      }

      // Both bounds are inclusive and the total is compared through intValue. A total of 99.9
      // fails a minimum of 100, while 100.4 passes a maximum of 100.
      tripBonusList =
          tripBonusList
              .stream()
              .filter(
                  x ->
                      x.getTotalBonus().intValue() >= minimumAmount
                          && x.getTotalBonus().intValue() <= maximumAmount)
              .collect(Collectors.toList());
      // Newest bonuses first, by creation time.
      tripBonusList.sort(Comparator.comparing(AbstractEntity::getCreatedTimestamp).reversed());
      stopWatch.stop();
      log.info(
          "Time taken to filter trip bonuses based on status, bonus uid, partial commt, amount, sorting(no db call): {}",
          stopWatch.getLastTaskTimeMillis());
    }
    return tripBonusList;
  }

  @Override
  public List<PilotBonusDTO> fetchExtraIncentive(BonusTransactionFilter bonusFilter) {
    List<PilotBonusDTO> pilotBonusDTOs = new ArrayList<>();
    PilotPayoutStatus status = bonusFilter.getStatus();
    int minimumAmount =
        bonusFilter.getMinimumBonusAmount() != null
            ? bonusFilter.getMinimumBonusAmount().intValue()
            : 0;
    int maximumAmount =
        bonusFilter.getMaximumBonusAmount() != null
            ? bonusFilter.getMaximumBonusAmount().intValue()
            : Integer.MAX_VALUE;
    List<PilotTrip> pilotTrips = pilotTripService.filterTrips(bonusFilter);

    Map<PilotPayoutTransaction, PayoutReference> pilotPayoutTransactionToReferenceMap =
        new HashMap<>();
    Map<PilotPayoutTransaction, List<PilotPayoutComponent>> pilotPayoutTransactionListMap =
        new HashMap<>();
    // Maps trip id to duty id for the matched trips. Trips without a duty id are left out here and
    // may be loaded again further down.
    Map<Long, Long> tripIdToDutyIdMap =
        pilotTrips
            .stream()
            .filter(t -> null != t.getPilotDutyId())
            .collect(Collectors.toMap(PilotTrip::getId, PilotTrip::getPilotDutyId));

    if (!CollectionUtils.isEmpty(pilotTrips) || Boolean.TRUE.equals(bonusFilter.getIsCompassReport())) {
      List<Long> pilotTripIds =
          pilotTrips.stream().map(PilotTrip::getId).collect(Collectors.toList());
      // dutyIds keeps nulls for trips with no duty id, unlike the map above, and it goes to
      // findPilotExtraIncentive2 together with the trip ids.
      List<Long> dutyIds =
          pilotTrips.stream().map(PilotTrip::getPilotDutyId).collect(Collectors.toList());
      List<Object[]> pilotExtraIncentive;
      if (Boolean.TRUE.equals(bonusFilter.getIsCompassReport()))
        pilotExtraIncentive =
            bonusCustomMysqlRepository.findPilotExtraIncentiveForUpdatedTimestampRange(
                bonusFilter.getUpdatedStartDate(), bonusFilter.getUpdatedEndDate());
      else
        pilotExtraIncentive =
            bonusCustomMysqlRepository.findPilotExtraIncentive2(pilotTripIds, dutyIds);
      // Group payout components and references by transaction
      for (Object[] pilotPayout : pilotExtraIncentive) {
        // A transaction that spans several rows collects all of its components here, and the
        // reference kept for it is the one from its last row. Grouping relies on the equals and
        // hashCode of PilotPayoutTransaction, because transactions are HashMap keys.
        PilotPayoutTransaction tranx = (PilotPayoutTransaction) pilotPayout[0];
        PayoutReference reference = (PayoutReference) pilotPayout[2];
        PilotPayoutComponent component = (PilotPayoutComponent) pilotPayout[1];
        pilotPayoutTransactionToReferenceMap.put(tranx, reference);
        if (pilotPayoutTransactionListMap.containsKey(tranx)) {
          pilotPayoutTransactionListMap.get(tranx).add(component);
        } else {
          List<PilotPayoutComponent> pilotPayoutComponents = new ArrayList<>();
          pilotPayoutComponents.add(component);
          pilotPayoutTransactionListMap.put(tranx, pilotPayoutComponents);
        }
      }

      // Each filter below rebuilds the transaction map and leaves the reference map as it is.
      // Transactions dropped here are simply not turned into DTOs.
      if (status != null) {
        pilotPayoutTransactionListMap =
            pilotPayoutTransactionListMap
                .entrySet()
                .stream()
                .filter(
                    pilotPayoutTransactionListEntry ->
                        pilotPayoutTransactionListEntry.getKey().getStatus().equals(status))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
      }
      // Uses the same UID parsing as filterTripBonus, but the parsed ids are matched against
      // payout transaction ids.
      if (bonusFilter.getBonusUIDList() != null) {
        List<Long> tripBonusIds =
            Arrays.stream(bonusFilter.getBonusUIDList().split(","))
                .filter(PilotBonusDTO::isBonusUIDValidForTripBonus)
                .map(x -> Long.parseLong(x.replaceFirst("TB_", "")))
                .collect(Collectors.toList());
        pilotPayoutTransactionListMap =
            pilotPayoutTransactionListMap
                .entrySet()
                .stream()
                .filter(
                    pilotPayoutTransactionListEntry ->
                        tripBonusIds.contains(pilotPayoutTransactionListEntry.getKey().getId()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
      }
      // Only transactions whose comments contain the given text are kept.
      if (bonusFilter.getPartialComment() != null) {
        pilotPayoutTransactionListMap =
            pilotPayoutTransactionListMap
                .entrySet()
                .stream()
                .filter(
                    pilotPayoutTransactionListEntry ->
                        pilotPayoutTransactionListEntry.getKey().getComments() != null
                            && pilotPayoutTransactionListEntry
                            .getKey()
                            .getComments()
                            .contains(bonusFilter.getPartialComment()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
      }
      // Unlike filterTripBonus, the amount is the exact double sum of the transaction's
      // components, checked against whole-number bounds. Components of 60.5 and 40 sum to 100.5,
      // which fails a maximum of 100.
      pilotPayoutTransactionListMap =
          pilotPayoutTransactionListMap
              .entrySet()
              .stream()
              .filter(
                  pilotPayoutTransactionListEntry -> {
                    double sum =
                        pilotPayoutTransactionListEntry
                            .getValue()
                            .stream()
                            .mapToDouble(pilotPayoutComponent -> pilotPayoutComponent.getAmount())
                            .sum();
                    return (sum >= minimumAmount && sum <= maximumAmount);
                  })
              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    // finding pilot Role for extra incentives
    Map<Long, ReferenceData> tripIdToReferenceMap = new HashMap<>();
    // Collects reference data whose incentive base has no pilot role yet, taken from every fetched
    // reference, including references whose transactions were filtered out. Non-incentive types
    // give a null base and are skipped. Entries are keyed by trip id, so a later reference for the
    // same trip replaces an earlier one.
    pilotPayoutTransactionToReferenceMap
        .values()
        .stream()
        .filter(
            r ->
                null != getIncentiveBaseDtoFromReference(r.getReferenceData())
                    && getIncentiveBaseDtoFromReference(r.getReferenceData()).getPilotRole() == null)
        .forEach(
            r -> {
              ReferenceData data =
                  tripIdToReferenceMap.put(
                      getIncentiveBaseDtoFromReference(r.getReferenceData()).getPilotTripId(),
                      r.getReferenceData());
            });
    // setPilotRole writes the role into these same reference data objects in place, so the DTOs
    // built below see it.
    if (!CollectionUtils.isEmpty(tripIdToReferenceMap)) {
      setPilotRole(tripIdToReferenceMap);
    }

    // Trip-level incentive references can point at trips outside the matched list, as on the
    // compass path. Those trips are loaded now so that their duty ids can be found.
    List<Long> extraTripIds =
        pilotPayoutTransactionToReferenceMap
            .values()
            .stream()
            .filter(
                r ->
                    PayoutV2Constants.tripIncentives.contains(r.getReferenceType())
                        && !tripIdToDutyIdMap.containsKey(r.getReferenceId()))
            .map(PayoutReference::getReferenceId)
            .collect(Collectors.toList());
    if (!extraTripIds.isEmpty()) {
      tripIdToDutyIdMap.putAll(
          pilotTripService
              .getByIdIn(extraTripIds)
              .stream()
              .filter(t -> null != t.getPilotDutyId())
              .collect(Collectors.toMap(PilotTrip::getId, PilotTrip::getPilotDutyId)));
    }

    // Output order follows HashMap iteration and is therefore unspecified. The duty id comes from
    // PayoutUtils.getDutyId, using the reference and the combined trip-to-duty map.
    pilotPayoutTransactionListMap.forEach(
        (transaction, components) -> {
          PayoutReference reference = pilotPayoutTransactionToReferenceMap.get(transaction);
          Long dutyId = PayoutUtils.getDutyId(reference, tripIdToDutyIdMap);
          PilotBonusDTO pilotBonusDTO =
              new PilotBonusDTO(
                  transaction,
                  components,
                  reference,
                  dutyId,
                  getIncentiveBaseDtoFromReference(reference.getReferenceData()));
          pilotBonusDTOs.add(pilotBonusDTO);
        });
    return pilotBonusDTOs;
  }

  /**
   * Only the three incentive reference types carry an IncentiveBaseDto, and every other type
   * yields null. Each cast assumes that the data object's class matches its reference type.
   */
  private IncentiveBaseDto getIncentiveBaseDtoFromReference(ReferenceData referenceData) {
    IncentiveBaseDto baseDto;
    switch (referenceData.getReferenceType()) {
      case INCENTIVE_TAT:
        baseDto = ((IncentiveTatDto) referenceData).getBaseDto();
        break;
      case INCENTIVE_MILEAGE:
        baseDto = ((IncentiveMileageDto) referenceData).getBaseDto();
        break;
      case INCENTIVE_ON_TIME_REPORT:
        baseDto = ((IncentiveOnTimeReportDto) referenceData).getBaseDto();
        break;
      default:
        baseDto = null;
        break;
    }
    return baseDto;
  }

  /**
   * Takes each trip's role from its earliest-started activity, and within that activity from the
   * active plan with the lowest node sequence. For example, plans at sequences 2 and 1 give the
   * role of sequence 1.
   */
  private void setPilotRole(Map<Long, ReferenceData> tripIdToReferenceMap) {
    List<PilotActivity> activities =
        activityService.getPilotActivities(new ArrayList<>(tripIdToReferenceMap.keySet()));
    Map<Long, PilotRole> activityIdToRoleMap = new HashMap<>();
    activityPlanService
        .findAllActivePlanByPilotActivityIdIn(
            activities.stream().map(PilotActivity::getId).collect(Collectors.toList()))
        .stream()
        .collect(Collectors.groupingBy(PilotActivityPlan::getPilotActivityId))
        .forEach(
            (activityId, plans) -> {
              Optional<PilotRole> role =
                  plans
                      .stream()
                      .min(Comparator.comparing(PilotActivityPlan::getNodeSequence))
                      .map(PilotActivityPlan::getPilotRole);
              // An activity whose first plan has no role maps to null. Activities with no active
              // plan are absent from the map, so the lookup below also gives null for them.
              activityIdToRoleMap.put(activityId, role.isPresent() ? role.get() : null);
            });

    activities
        .stream()
        .collect(Collectors.groupingBy(PilotActivity::getPilotTripId))
        .forEach(
            (tripId, list) -> {
              // Trips with no activities are never visited, so they keep a null role.
              list.stream()
                  .min(Comparator.comparing(PilotActivity::getActualStartTimestamp))
                  .map(PilotActivity::getId)
                  .ifPresent(
                      id -> {
                        PilotRole role = activityIdToRoleMap.get(id);
                        // Sets the role on the base DTO held inside the caller's reference data
                        // object.
                        getIncentiveBaseDtoFromReference(tripIdToReferenceMap.get(tripId))
                            .setPilotRole(role);
                        log.info(
                            "Setting pilot role for incentive {}", tripIdToReferenceMap.get(tripId));
                      });
            });
  }

  @Override
  public List<Pair<Long, String>> updateTripBonusStatus(
      List<Long> tripBonusIds,
      PilotPayoutStatus newStatus,
      String comments,
      Long actionUserId) {
    log.info(
        "Update trip bonus status for trip bonus ids: {} :: new status : {} :: comments : {} :: actionTakenBy : {}",
        tripBonusIds,
        newStatus,
        comments,
        actionUserId);

    // Holds one (bonus id, message) pair for each bonus returned by findAllById. An empty or null
    // id list returns an empty list without a query.
    List<Pair<Long, String>> responseMsgList = new ArrayList<>();
    // bonus ids should not be empty
    if (!CollectionUtils.isEmpty(tripBonusIds)) {
      List<TripBonus> bonuses = tripBonusRepository.findAllById(tripBonusIds);
      bonuses.forEach(
          x -> {
            String response = updateTripBonusStatus(x, newStatus, comments, actionUserId);
            responseMsgList.add(Pair.of(x.getId(), response));
          });
    }
    return responseMsgList;
  }

  private String updateTripBonusStatus(
      TripBonus bonus, PilotPayoutStatus newStatus, String comments, Long actionUserId) {
    // The transition check gets the total as a whole number converted to Double, for example
    // 250.75 becomes 250.0, or null when the bonus has no total.
    PilotPayoutErrorCode errorCode =
        pilotPayoutTransactionService.isPayoutStateTransitionValid(
            bonus.getStatus(),
            newStatus,
            PilotPayoutTransactionType.BONUS,
            bonus.getTotalBonus() != null ? Double.valueOf(bonus.getTotalBonus().intValue()) : null);
    boolean statusUpdated = false;
    // if no error in status transition
    if (errorCode.equals(PilotPayoutErrorCode.NO_ERROR)) {
      updateAndSaveTripBonusStatus(newStatus, bonus, comments, actionUserId);
      statusUpdated = true;
    }
    // Joins the error code's text and "Status updated " with the flag, giving for example
    // <errorMsg>Status updated :true.
    return String.format(UPDATE_STATUS_FORMAT, errorCode.getErrorMsg() + "Status updated ", statusUpdated);
  }

  private void updateAndSaveTripBonusStatus(
      PilotPayoutStatus status, TripBonus tripBonus, String comments, Long actionUserId) {
    // The new comments replace any earlier ones rather than being appended.
    tripBonus.setStatus(status);
    tripBonus.setLastUpdatedBy(actionUserId);
    tripBonus.setComments(comments);
    save(tripBonus);
  }

  @Override
  public Boolean updateTripBonusAmount(
      Long bonusId,
      Integer festivalBonus,
      Integer tripBonus,
      Integer cwhTouchingAmount,
      Long responsibleUserId) {
    try {
      Optional<TripBonus> bonusOptional = tripBonusRepository.findById(bonusId);
      if (bonusOptional.isPresent()) {
        TripBonus bonus = bonusOptional.get();
        // Only NEW and HOLD bonuses may have their amounts edited. Any other status, a missing
        // bonus or an exception ends in FALSE, and exceptions are logged, not rethrown.
        if (bonus.getStatus().equals(PilotPayoutStatus.NEW)
            || bonus.getStatus().equals(PilotPayoutStatus.HOLD)) {
          log.info("Trip bonus updated: ");
          log.info("Old bonus: {}", bonus);
          log.info("New bonus values: {}, {}, {}.", festivalBonus, tripBonus, cwhTouchingAmount);
          // Each amount is passed to its setter as given, including a null argument.
          bonus.setFestivalBonusAmount(festivalBonus);
          bonus.setTripBonusAmount(tripBonus);
          bonus.setCwhTouchingAmount(cwhTouchingAmount);
          bonus.setLastUpdatedBy(responsibleUserId);
          tripBonusRepository.save(bonus);
          return Boolean.TRUE;
        } else return Boolean.FALSE;
      }
    } catch (Exception e) {
      log.error("unable to update bonus amount for bonus Id {}", bonusId, e);
    }
    return Boolean.FALSE;
  }

  /**
   * Message format used by the status update path: a text part and a boolean joined by a colon.
   */
  final String UPDATE_STATUS_FORMAT = "%s:%b";

  /**
   * Public save used by updateAndSaveTripBonusStatus.
   */
  public void save(TripBonus bonus) {
    tripBonusRepository.save(bonus);
  }

  @Override
  public List<TripBonus> getFinalAndActiveTripBonusesByTripIds(List<Long> pilotTripIds) {
    // Null or empty trip ids return a new empty list without a query.
    if (!CollectionUtils.isEmpty(pilotTripIds)) {
      return tripBonusRepository.findByPilotTripIdInAndIsActiveTrueAndIsFinalTrue(pilotTripIds);
    }
    return new ArrayList<>();
  }
}
