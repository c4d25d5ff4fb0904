/*
 * Builds and caches a per-duty payout summary keyed by duty id, on top of the CacheHandler base
 * class. getNonCachedObject loads a completed duty and its activities ordered by actual start
 * time, then derives warehouse starts, distance, duty hours and per-activity details. It then
 * attaches the payout transaction and its components fetched through the custom repository. init
 * warms the cache by calling update for each duty closed between the start of the day five days
 * back (IST) and now. update carries a lock annotation in the PILOT_CACHE_UPDATE namespace keyed
 * on the duty id before it delegates to the base class.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.impl;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutComponent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutTransaction;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.custom.PayoutCustomRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.events.PayoutEventGenerator;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app.PayoutComponentDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.PilotActivityDetailDto;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.pojo.PilotPayoutCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.payoutv2.service.PilotPayoutCacheService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.CacheHandler;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;

@Service
public class PilotPayoutCacheServiceImpl extends CacheHandler<PilotPayoutCacheObject, Long>
    implements PilotPayoutCacheService {

  private static final Logger log = LoggerFactory.getLogger(PilotPayoutCacheServiceImpl.class);

  @Autowired
  @Qualifier("PoolCacheExecutor")
  public ExecutorService executorService;

  @Autowired
  private DutyService dutyService;

  @Autowired
  private PayoutCustomRepository customRepository;

  @Autowired
  private ActivityService activityService;

  @Autowired
  private PayoutEventGenerator payoutEventGenerator;

  @Override
  public void init() {
    StopWatch stopWatch = new StopWatch("init PilotPayoutCacheService");
    stopWatch.start();
    DateTime now = DateTime.now(ChronosConstants.IST);
    // If now is day D at 14:00 IST, the window runs from D-5 at 00:00 up to now, so it covers five
    // full days plus today so far.
    DateTime startDate = now.withTimeAtStartOfDay().minusDays(5);
    DateTime endDate = now;
    List<PilotDuty> duties = dutyService.getDutiesClosedBetween(startDate, endDate);
    int count = 0;
    for (PilotDuty duty : duties) {
      // count++ is post-increment, so the logged position is 0-based: the first of 40 duties logs
      // as 0/40.
      log.info("pilot payout pool init id {} iterator {}/{}", duty.getId(), count++, duties.size());
      update(duty.getId());
    }
    stopWatch.stop();
    log.info(stopWatch.prettyPrint());
  }

  @Override
  public PilotPayoutCacheObject getNonCachedObject(Long key) {
    try {
      StopWatch stopWatch = new StopWatch();
      stopWatch.start();
      PilotDuty duty = dutyService.getActiveDuty(key);
      // A duty without an actual completion timestamp is not built, so only finished duties get a
      // summary.
      if (Objects.isNull(duty) || duty.getActualCompletionTimestamp() == null) {
        log.info("Duty not available or not completed with id {}", key);
        return null;
      }
      List<PilotActivity> activities =
          activityService.getPilotActivitiesByDutyOrderByActualStartTime(duty.getId());
      List<PilotActivityDetailDto> activityDetails = getPilotActivityDetails(activities);
      // Counts only activities whose start node is a client warehouse.
      long cwhCovered = getCwhCoveredCount(activities);
      PilotPayoutCacheObject pilotPayoutCacheObject =
          PilotPayoutCacheObject.builder()
              .dutyId(key)
              .activityDetailDtos(activityDetails)
              .cwhCovered(cwhCovered)
              .distanceDriven(getDistanceDriven(activities))
              .dutyHrs(getDutyHrs(duty))
              .dutyStartTimeStamp(duty.getActualReportTimestamp().getMillis())
              .dutyCompletionTimeStamp(duty.getActualCompletionTimestamp().getMillis())
              .build();
      // The same builder-made object is filled in with transaction data and returned; if the duty
      // has no payout rows it comes back without payout fields set.
      PilotPayoutCacheObject cacheObject = getTransactionAndComponents(key, pilotPayoutCacheObject);
      stopWatch.stop();
      log.info("pilot payout cache update id {} timeElapsed : {}",
          key, stopWatch.getTotalTimeMillis());
      return cacheObject;
    } catch (Exception ex) {
      log.error("Failed to getNonCachedObject of payout cache for duty key {}",
          key, ex);
      return null;
    }
  }

  @Override
  @Locks(@Lock(ns = LockNamespace.PILOT_CACHE_UPDATE, key = "#{#args[0]}"))
  public PilotPayoutCacheObject update(Long dutyId) {
    return super.update(dutyId);
  }

  /**
   * Each repository row is an Object[] with the transaction at index 0 and one of its components
   * at index 1. Rows are grouped so that a transaction with three components gives one map entry
   * holding three components. Only one duty id is queried, so the duty map holds at most that one
   * key.
   */
  private PilotPayoutCacheObject getTransactionAndComponents(Long dutyId,
      PilotPayoutCacheObject cacheObject) {
    List<Object[]> pilotExtraIncentive = customRepository
        .fetchPilotExtraIncentive(Collections.singletonList(dutyId));
    if (!CollectionUtils.isEmpty(pilotExtraIncentive)) {
      Map<Long, List<PilotPayoutComponent>> tranxIdToComponentMap = new HashMap<>();
      Map<Long, PilotPayoutTransaction> tranxIdToTransactionMap = new HashMap<>();
      Map<Long, Set<Long>> dutyIdToTranxIdMap = new HashMap<>();

      pilotExtraIncentive.forEach(pilotPayout -> {
        Long tranxId = ((PilotPayoutTransaction) pilotPayout[0]).getId();

        if (tranxIdToComponentMap.containsKey(tranxId)) {
          tranxIdToComponentMap.get(tranxId).add((PilotPayoutComponent) pilotPayout[1]);
        } else {
          List<PilotPayoutComponent> pilotPayoutComponents = new ArrayList<>();
          pilotPayoutComponents.add((PilotPayoutComponent) pilotPayout[1]);
          tranxIdToComponentMap.put(tranxId, pilotPayoutComponents);
        }
        // The duty-to-transaction map is filled only for a non-null duty id; a set keeps each
        // transaction id once even though it repeats on every component row.
        if (null != dutyId) {
          if (!dutyIdToTranxIdMap.containsKey(dutyId)) {
            dutyIdToTranxIdMap.put(dutyId, new HashSet<>());
          }
          dutyIdToTranxIdMap.get(dutyId).add(tranxId);
        }
        // Repeated rows for the same transaction just overwrite the entry with an equal
        // transaction.
        tranxIdToTransactionMap.put(tranxId, (PilotPayoutTransaction) pilotPayout[0]);
      });
      log.info("tranxIdToComponentMap size:{}", tranxIdToComponentMap.size());
      log.info("tranxIdToTransactionMap size:{}", tranxIdToTransactionMap.size());
      log.info("dutyIdToTranxIdMap size:{}", dutyIdToTranxIdMap.size());
      List<PilotPayoutComponent> components = new ArrayList<>();
      List<PilotPayoutTransaction> transactions = new ArrayList<>();
      if (dutyIdToTranxIdMap.containsKey(dutyId)) {
        // Components of every transaction linked to this duty are flattened into one list, and the
        // transactions are collected in the set's iteration order.
        dutyIdToTranxIdMap.get(dutyId)
            .forEach(tranxId -> {
              components
                  .addAll(tranxIdToComponentMap.getOrDefault(tranxId, new ArrayList<>()));
              transactions.add(tranxIdToTransactionMap.get(tranxId));
              log.info("components:{}, txns:{}",
                  tranxIdToComponentMap.getOrDefault(tranxId, new ArrayList<>()),
                  tranxIdToTransactionMap.get(tranxId));
            });
      }
      // Each component amount is rounded to two places and paired with its editable flag and
      // category.
      cacheObject.setComponentDto(components.stream().map(
          c -> new PayoutComponentDto(CommonUtils.roundOffToTwoPlaces(c.getAmount()),
              c.getComponentName().isEditable(), c.getCategoryDto()))
          .collect(Collectors.toList()));
      // Payout id, total amount and last-updated time all come from the first collected
      // transaction.
      cacheObject.setPilotPayoutId(transactions.get(0).getId());
      cacheObject.setPayoutAmount(transactions.get(0).getTotalAmount());
      cacheObject.setLastUpdatedTimeStamp(transactions.get(0).getLastUpdatedTimestamp().getMillis());
    }
    return cacheObject;
  }

  /**
   * Returns 0 for a null or empty activity list.
   */
  private long getCwhCoveredCount(List<PilotActivity> activities) {
    long cwhCovered = 0;
    if (!CollectionUtils.isEmpty(activities)) {
      cwhCovered = activities.stream().filter(x -> x.getStartNodeType()
              .equals(NodeType.CLIENT_WAREHOUSE)).count();
    }
    return cwhCovered;
  }

  /**
   * Sums the distance reported for each PilotRole value over the same activities, then rounds to
   * the nearest whole number: 12.5 + 7.4 = 19.9 becomes 20.
   */
  private Long getDistanceDriven(List<PilotActivity> activities) {
    double distance = Arrays.stream(PilotRole.values())
        .map(x -> payoutEventGenerator.distanceDriven(activities, x, true))
        .mapToDouble(Double::doubleValue).sum();
    return Math.round(distance);
  }

  /**
   * Converts milliseconds to hours and rounds half up: 9,000,000 ms is 2.5 h and becomes 3, while
   * 29,700,000 ms is 8.25 h and becomes 8.
   */
  private Long getDutyHrs(PilotDuty duty) {
    Long dutyHrsInMillis = payoutEventGenerator.getDutyHrsInMillis(duty);
    return Math.round(dutyHrsInMillis / 3600000d);
  }

  /**
   * Produces one detail per activity in the given order. An activity with no entry in the distance
   * map gets 0.
   */
  private List<PilotActivityDetailDto> getPilotActivityDetails(List<PilotActivity> activities) {
    List<PilotActivityDetailDto> activityDetailDtos = new ArrayList<>();
    Map<Long, Double> activityIdToDistanceMap = activityService
        .getDistanceCoveredOnActivity(activities);
    if (!CollectionUtils.isEmpty(activities)) {
      activities.forEach(activity -> {
        Double distanceDriven = 0.0;
        // Subtracting the start millis from the completion DateTime and reading its millis gives
        // the activity duration in milliseconds.
        Long hrsDrivenInMillis = activity.getActualCompletionTime()
            .minus(activity.getActualStartTimestamp().getMillis())
            .getMillis();
        // Hours are first rounded to two places and then to a whole number: 5,400,000 ms becomes
        // 1.5 and then 2.
        Double hrsDriven = CommonUtils.roundOffToTwoPlaces(
            (double) hrsDrivenInMillis / 3600000d);
        String section = activityService.getActivitySequenceFromPilotActivity(activity);
        if (activityIdToDistanceMap.containsKey(activity.getId())) {
          distanceDriven = activityIdToDistanceMap.get(activity.getId());
        }
        PilotActivityDetailDto activityDetailDto =
            PilotActivityDetailDto.builder()
                .section(section)
                .tripCompletionTimestamp(activity.getActualCompletionTime().getMillis())
                .distanceDriven(Math.round(distanceDriven))
                .hrsDriven(Math.round(hrsDriven))
                .build();
        activityDetailDtos.add(activityDetailDto);
      });

    }
    return activityDetailDtos;
  }

  @Override
  public String getCacheKey() {
    // Fixed key string that identifies this cache.
    return "pilotPayoutCacheMap";
  }
}
