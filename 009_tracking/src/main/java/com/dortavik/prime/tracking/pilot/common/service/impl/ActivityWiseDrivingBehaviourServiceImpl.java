/*
 * Turns per-activity driving behaviour event metrics into stored ActivityWiseDrivingBehaviour rows
 * and computes a weighted score from them. Both generation paths fetch metrics from
 * DrivingBehaviourService, convert each behaviour into one row per present metric, and then mark
 * the activity's currently active rows inactive. They write the new rows and the deactivated old
 * ones together in a single saveAll, so only the newest set stays active. computeCumulativeScore
 * reads only COUNT rows and weights three behaviours.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.prime.tracking.pilot.common.dto.DrivingBehaviourMetricDto;
import com.dortavik.prime.tracking.pilot.common.enums.DrivingBehaviourMetric;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ActivityWiseDrivingBehaviour;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.ActivityWiseDrivingBehaviourRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityWiseDrivingBehaviourService;
import com.dortavik.prime.tracking.pilot.common.service.drivingBehavior.DrivingBehaviourService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ActivityWiseDrivingBehaviourServiceImpl implements ActivityWiseDrivingBehaviourService {

  private static final Logger log =
      LoggerFactory.getLogger(ActivityWiseDrivingBehaviourServiceImpl.class);

  @Autowired
  private ActivityWiseDrivingBehaviourRepository activityWiseDrivingBehaviourRepository;
  @Autowired
  private DrivingBehaviourService drivingBehaviourService;
  @Autowired
  private ActivityService activityService;

  /**
   * Tags this service's log lines so they can be filtered as one group.
   */
  private Marker marker = MarkerFactory.getMarker("ACTIVITY WISE DRIVING BEHAVIOUR");


  /**
   * Only active rows are returned, so rows superseded by a later regeneration are excluded.
   */
  @Override
  public List<ActivityWiseDrivingBehaviour> getByPilotIdAndActivityIds(Long pilotId,
      List<Long> activityIds) {
    return activityWiseDrivingBehaviourRepository
        .findByPilotIdAndActivityIdInAndIsActiveIsTrue(pilotId, activityIds);
  }

  @Override
  public List<ActivityWiseDrivingBehaviour> getByActivityIds(List<Long> activityIds) {
    return activityWiseDrivingBehaviourRepository.findByActivityIdInAndIsActiveIsTrue(activityIds);
  }

  /**
   * Flattens one activity's behaviour-to-metric map into rows. An empty or null map returns an
   * immutable empty list and logs nothing.
   */
  private List<ActivityWiseDrivingBehaviour> getDrivingBehaviourForActivity(Long activityId,
      Map<DrivingBehavior, DrivingBehaviourMetricDto> drivingBehaviourToEventsMap, Long pilotId) {
    if (CollectionUtils.isEmpty(drivingBehaviourToEventsMap)) {
      return Collections.emptyList();
    }
    log.info(marker,
        "saving activity wise driving behaviour "
            + "events of size {} for activity id {} for pilot id {}",
        drivingBehaviourToEventsMap.size(), activityId, pilotId);
    List<ActivityWiseDrivingBehaviour> activityWiseDrivingBehaviours = new ArrayList<>();
    drivingBehaviourToEventsMap.entrySet().forEach(entry ->
        activityWiseDrivingBehaviours.addAll(
            convertDrivingMetricDtoToActivityWiseDrivingBehaviour(
                entry.getKey(), entry.getValue(), pilotId, activityId)));
    return activityWiseDrivingBehaviours;
  }

  @Override
  @Async
  public void saveActivityWiseDrivingBehaviourForActivity(Long activityId, Long pilotId) {
    log.info(marker, " fetching activity wise driving behaviour for activity id {} pilot id {}",
        activityId, pilotId);
    try {
      Map<DrivingBehavior, DrivingBehaviourMetricDto> drivingBehaviourMetricDtoMap
          = drivingBehaviourService.getDrivingBehaviourEventsMetricesByPilotActivityId(activityId);
      // The result is copied into an ArrayList because getDrivingBehaviourForActivity may return
      // the immutable empty list, and existing rows are appended below.
      List<ActivityWiseDrivingBehaviour> activityWiseDrivingBehaviourList =
          new ArrayList<>(getDrivingBehaviourForActivity(activityId, drivingBehaviourMetricDtoMap,
          pilotId));
      // This looks up only the currently active rows; rows deactivated earlier are left untouched.
      List<ActivityWiseDrivingBehaviour> existingList =
          getByActivityIds(Collections.singletonList(activityId));
      if (!CollectionUtils.isEmpty(existingList)) {
        existingList.forEach(x -> x.setIsActive(false));
        log.info(" existing list is {}", existingList.toString());
        activityWiseDrivingBehaviourList.addAll(existingList);
      }

      // New rows and deactivated old rows go out in one call. For example, two new rows plus three
      // old ones save five entities, and only the two new ones stay active.
      activityWiseDrivingBehaviourRepository.saveAll(activityWiseDrivingBehaviourList);
    } catch (Exception e) {
      log.error(marker, "error while computing activity wise driving behavior {} for activity id {}",
          e, activityId);
    }
  }

  /**
   * The batch version of the single-activity save, but not asynchronous and with no catch, so
   * errors reach the caller.
   */
  @Override
  public void generateActivityWiseDrivingBehaviourForActivities(List<Long> activityIds) {
    if (CollectionUtils.isEmpty(activityIds)) {
      return;
    }
    Map<Long, PilotActivity> activityIdToObjMap = activityService.getIdToActivityMap(activityIds);
    Map<Long, Map<DrivingBehavior, DrivingBehaviourMetricDto>> activityWiseDrivingBehaviourEvents =
        drivingBehaviourService.getDrivingBehaviourEventsMetrices(activityIds);
    List<ActivityWiseDrivingBehaviour> activityWiseDrivingBehaviourList = new ArrayList<>();
    for (Map.Entry<Long, Map<DrivingBehavior, DrivingBehaviourMetricDto>> entry :
        activityWiseDrivingBehaviourEvents.entrySet()) {
      // If an activity id is missing from the activity map, its rows are built with a null pilot
      // id instead of being skipped.
      activityWiseDrivingBehaviourList.addAll(
          getDrivingBehaviourForActivity(
              entry.getKey(),
              entry.getValue(),
              null != activityIdToObjMap.get(entry.getKey())
                  ? activityIdToObjMap.get(entry.getKey()).getPilotId()
                  : null));
    }
    // The old rows of every requested id are deactivated, including ids that got no new metrics,
    // so such an activity ends up with no active rows.
    List<ActivityWiseDrivingBehaviour> existingList = getByActivityIds(activityIds);
    if (!CollectionUtils.isEmpty(existingList)) {
      existingList.forEach(x -> x.setIsActive(false));
      activityWiseDrivingBehaviourList.addAll(existingList);
    }
    activityWiseDrivingBehaviourRepository.saveAll(activityWiseDrivingBehaviourList);
  }

  /**
   * An empty or null list returns HIGHEST_CUMULATIVE_SCORE, and a list with no COUNT rows returns
   * 5. Otherwise the result is the weighted sum of the COUNT scores.
   */
  @Override
  public Float computeCumulativeScore(
      List<ActivityWiseDrivingBehaviour> activityWiseDrivingBehaviourList) {
    if (CollectionUtils.isEmpty(activityWiseDrivingBehaviourList)) {
      return Constants.HIGHEST_CUMULATIVE_SCORE;
    }
    List<ActivityWiseDrivingBehaviour> counts =
        activityWiseDrivingBehaviourList.stream()
            .filter(x -> DrivingBehaviourMetric.COUNT.equals(x.getMetricName()))
            .collect(Collectors.toList());
    if (CollectionUtils.isEmpty(counts)) {
      return 5f;
    }
    // Collectors.toMap throws IllegalStateException if two COUNT rows share the same driving
    // behaviour.
    Map<DrivingBehavior, ActivityWiseDrivingBehaviour> drivingBehaviorToCountMap =
        counts.stream().collect(Collectors.toMap(ActivityWiseDrivingBehaviour::getDrivingBehavior,
            Function.identity()));

    Float cumulativeScore = 0f;

    for (Map.Entry<DrivingBehavior, ActivityWiseDrivingBehaviour> entry :
        drivingBehaviorToCountMap.entrySet()) {
      Float factor = getCumulativeScoreFactor(entry.getKey());
      // Worked example: COUNT scores of 4 for OVER_SPEEDING, 5 for VOLATILITY and 3 for
      // VEHICLE_IDLING give 0.4*4 + 0.3*5 + 0.3*3 = 1.6 + 1.5 + 0.9 = 4.0. A behaviour with no row
      // adds nothing.
      cumulativeScore = cumulativeScore + factor * Float.valueOf(entry.getValue().getScore().floatValue());
    }

    return cumulativeScore;
  }

  // weight of each driving behaviour in the cumulative score
  private Float getCumulativeScoreFactor(DrivingBehavior drivingBehavior) {
    switch (drivingBehavior) {
      case OVER_SPEEDING:
        return 0.4f;
      case VOLATILITY:
        return 0.3f;
      case VEHICLE_IDLING:
        return 0.3f;
      // Any other behaviour has weight 0, so its row is kept but does not change the score.
      default:
        return 0f;
    }
  }

  /**
   * Builds up to two rows for one behaviour, one for count and one for percentage. Both carry the
   * same DTO score, and a DTO with neither metric yields no rows.
   */
  private List<ActivityWiseDrivingBehaviour> convertDrivingMetricDtoToActivityWiseDrivingBehaviour(
      DrivingBehavior drivingBehavior, DrivingBehaviourMetricDto drivingBehaviourMetricDto,
      Long pilotId, Long activityId) {
    List<ActivityWiseDrivingBehaviour> activityWiseDrivingBehaviourList = new ArrayList<>();
    // The count is stored as its string form in metricValue, and only this COUNT row is read by
    // computeCumulativeScore.
    if (null != drivingBehaviourMetricDto.getCount()) {
      activityWiseDrivingBehaviourList.add(
          ActivityWiseDrivingBehaviour.builder()
              .activityId(activityId)
              .pilotId(pilotId)
              .drivingBehavior(drivingBehavior)
              .metricName(DrivingBehaviourMetric.COUNT)
              .metricValue(String.valueOf(drivingBehaviourMetricDto.getCount()))
              .score(drivingBehaviourMetricDto.getScore())
              .build());
    }
    // The percentage row uses the same score as the count row and is stored only for reference,
    // because scoring ignores PERCENTAGE rows.
    if (null != drivingBehaviourMetricDto.getPercentage()) {
      activityWiseDrivingBehaviourList.add(
          ActivityWiseDrivingBehaviour.builder()
              .activityId(activityId)
              .pilotId(pilotId)
              .drivingBehavior(drivingBehavior)
              .metricName(DrivingBehaviourMetric.PERCENTAGE)
              .metricValue(String.valueOf(drivingBehaviourMetricDto.getPercentage()))
              .score(drivingBehaviourMetricDto.getScore())
              .build());
    }
    return activityWiseDrivingBehaviourList;
  }
}
