/*
 * Turns raw driving-behaviour events of a trip into per-behaviour metrics (counts, time
 * percentages and 1–5 scores), and builds the pilot-app views that show trip performance,
 * end-of-trip tips and turnaround-time (TAT) messages. The metric path groups events by behaviour,
 * merges them into episodes using merge windows from properties, counts the episodes that exceed
 * duration thresholds, and scores each count against the section's benchmark. The app path instead
 * reads stored activity-wise behaviour rows, picks the lowest-scoring COUNT row as the worst
 * breach, and renders localized templates in the pilot's language. Training-video resources and
 * the pilot's past actions on them are attached to the behaviour DTOs where a matching resource
 * exists.
 */
package com.dortavik.prime.tracking.pilot.common.service.drivingBehavior.impl;

import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.PrimeProperty;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.DrivingBehaviourDto;
import com.dortavik.prime.tracking.pilot.common.dto.DrivingBehaviourEventDto;
import com.dortavik.prime.tracking.pilot.common.dto.DrivingBehaviourMetricDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.DrivingBehaviourAppDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppResourceDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.TripPerformanceDto;
import com.dortavik.prime.tracking.pilot.common.enums.DrivingBehaviourMetric;
import com.dortavik.prime.tracking.pilot.common.enums.MeasuredEntityType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotAppResourceTag;
import com.dortavik.prime.tracking.pilot.common.enums.app.DrivingEventStatus;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppDisplayKeyword;
import com.dortavik.prime.tracking.pilot.common.enums.app.PilotAppResourceType;
import com.dortavik.prime.tracking.pilot.common.enums.app.TripPerformanceStatus;
import com.dortavik.prime.tracking.pilot.common.enums.app.UserAction;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.enums.translation.SupportedLanguage;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ActivityWiseDrivingBehaviour;
import com.dortavik.prime.tracking.pilot.common.model.mysql.DrivingBehaviorEvent;
import com.dortavik.prime.tracking.pilot.common.model.mysql.VariableThreshold;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppResource;
import com.dortavik.prime.tracking.pilot.common.model.mysql.app.PilotAppResourceAction;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityWiseDrivingBehaviourService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.VariableThresholdService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppDisplayTemplateService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppResourceActionService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppResourceService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppUserPropertyService;
import com.dortavik.prime.tracking.pilot.common.service.drivingBehavior.DrivingBehaviorEventService;
import com.dortavik.prime.tracking.pilot.common.service.drivingBehavior.DrivingBehaviourService;
import com.dortavik.prime.tracking.pilot.common.service.incentive.MedianTatService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Singleton service whose only state is the injected collaborators, the logger and the log marker,
 * so calls share no mutable data.
 */
@Service
public class DrivingBehaviourServiceImpl implements DrivingBehaviourService {

  private static final Logger log = LoggerFactory.getLogger(DrivingBehaviourServiceImpl.class);

  /**
   * Supplies the median TAT and the uns value, in milliseconds, for a start and end node; the TAT
   * tip adds both to the actual start.
   */
  @Autowired private MedianTatService medianTatService;

  @Autowired private ActivityService activityService;

  @Autowired private DrivingBehaviorEventService drivingBehaviorEventService;

  @Autowired private ActivityWiseDrivingBehaviourService activityWiseDrivingBehaviourService;

  @Autowired private PilotAppSessionService pilotAppSessionService;

  @Autowired private PilotAppDisplayTemplateService pilotAppDisplayTemplateService;

  @Autowired private PilotAppUserPropertyService pilotAppUserPropertyService;

  @Autowired private PrimePropertyService primePropertyService;

  @Autowired private PilotAppResourceService pilotAppResourceService;

  @Autowired private PilotAppResourceActionService pilotAppResourceActionService;

  @Autowired private VariableThresholdService variableThresholdService;

  /**
   * Tags the log lines written while attaching video resources and user actions to behaviour DTOs.
   */
  private Marker marker = MarkerFactory.getMarker("DRIVING BEHAVIOUR SERVICE");

  /**
   * Wraps the single id in a list so the same batch event query serves one activity; the result is
   * empty when the activity has no events.
   */
  @Override
  public Map<DrivingBehavior, DrivingBehaviourMetricDto>
      getDrivingBehaviourEventsMetricesByPilotActivityId(Long pilotActivityId) {
    List<DrivingBehaviorEvent> dBEvents =
        drivingBehaviorEventService.getByPilotActivityIdIn(Arrays.asList(pilotActivityId));
    return getDrivingBehaviourToMetricDtoAfterProcessing(dBEvents, pilotActivityId);
  }

  /**
   * Runs the pipeline shared by the single and batch entry points: group by behaviour, merge into
   * episodes, then turn episodes into metrics using the activity's section and trip times.
   */
  private Map<DrivingBehavior, DrivingBehaviourMetricDto>
      getDrivingBehaviourToMetricDtoAfterProcessing(
          List<DrivingBehaviorEvent> dBEvents, Long pilotActivityId) {
    // Returning here also skips the activity, property and benchmark lookups, which are made only
    // when there is at least one event.
    if (CollectionUtils.isEmpty(dBEvents)) return Collections.emptyMap();
    Map<DrivingBehavior, List<DrivingBehaviorEvent>> drivingBehaviourToEventsMap =
        dBEvents
            .stream()
            .collect(Collectors.groupingBy(DrivingBehaviorEvent::getDrivingBehavior));
    Map<DrivingBehavior, List<DrivingBehaviourEventDto>> behaviourToEventsMap =
        getFinalBehaviourEventsAfterMerging(drivingBehaviourToEventsMap);
    return getDrivingBehaviourToConsiderableEventsMap(behaviourToEventsMap, pilotActivityId);
  }

  /**
   * Fetches the events of all activities with one query and then runs the per-activity pipeline
   * for each; activities with no events get no key in the result, not an empty inner map.
   */
  @Override
  public Map<Long, Map<DrivingBehavior, DrivingBehaviourMetricDto>> getDrivingBehaviourEventsMetrices(
      List<Long> activityIds) {
    if (CollectionUtils.isEmpty(activityIds)) return Collections.emptyMap();
    List<DrivingBehaviorEvent> dBEvents =
        drivingBehaviorEventService.getByPilotActivityIdIn(activityIds);
    if (CollectionUtils.isEmpty(dBEvents)) return Collections.emptyMap();
    // Each group has at least one event, so every activity that is kept gets a full metric map.
    Map<Long, List<DrivingBehaviorEvent>> activityIdToEventMap =
        dBEvents.stream().collect(Collectors.groupingBy(DrivingBehaviorEvent::getActivityId));
    Map<Long, Map<DrivingBehavior, DrivingBehaviourMetricDto>> activityIdToDrivingBehaviourEventsMap = new HashMap<>();
    activityIdToEventMap
        .entrySet()
        .forEach(
            entry ->
                activityIdToDrivingBehaviourEventsMap.put(
                    entry.getKey(),
                    getDrivingBehaviourToMetricDtoAfterProcessing(entry.getValue(), entry.getKey())));
    return activityIdToDrivingBehaviourEventsMap;
  }

  /**
   * Produces an entry for every DrivingBehavior constant, with an empty list where there were no
   * events, so every behaviour later receives a metric with count 0 instead of being absent.
   */
  private Map<DrivingBehavior, List<DrivingBehaviourEventDto>> getFinalBehaviourEventsAfterMerging(
      Map<DrivingBehavior, List<DrivingBehaviorEvent>> drivingBehaviourToEventsMap) {
    Map<DrivingBehavior, List<DrivingBehaviourEventDto>> finalMergedMap = new HashMap<>();
    // Merge windows exist only for over-speeding and idling; every other behaviour gets a null
    // window, and mergeEventsList then keeps each of its events as a separate entry.
    Map<DrivingBehavior, Long> behaviourToMergeMillisThreshold =
        getBehaviourWiseThresholdDurationsInMillis(
            Arrays.asList(
                PrimePropertyName.OVER_SPEEDING_MERGE_MILLIS,
                PrimePropertyName.VEHICLE_IDLING_MERGE_MILLIS));
    for (DrivingBehavior drivingBehavior : DrivingBehavior.values())
      finalMergedMap.put(
          drivingBehavior,
          mergeEventsList(
              drivingBehaviourToEventsMap.get(drivingBehavior),
              behaviourToMergeMillisThreshold.get(drivingBehavior)));
    return finalMergedMap;
  }

  /**
   * Builds one metric per behaviour: a plain episode count for volatility and harsh braking, and,
   * for the rest, the number of closed episodes longer than the duration threshold together with
   * the share of trip time those episodes cover. Each count is then scored against the section
   * benchmark stored under the behaviour's name.
   */
  private Map<DrivingBehavior, DrivingBehaviourMetricDto>
      getDrivingBehaviourToConsiderableEventsMap(
          Map<DrivingBehavior, List<DrivingBehaviourEventDto>> behaviourToEventsMap,
          Long pilotActivityId) {
    Map<DrivingBehavior, DrivingBehaviourMetricDto> behaviorToMetricDto = new HashMap<>();
    // These are minimum episode durations, separate from the merge windows above; a behaviour with
    // no threshold has all of its episodes counted.
    Map<DrivingBehavior, Long> behaviourToThresholdMap =
        getBehaviourWiseThresholdDurationsInMillis(
            Arrays.asList(
                PrimePropertyName.OVER_SPEEDING_THRESHOLD,
                PrimePropertyName.VEHICLE_IDLING_THRESHOLD));
    // Loaded for its start and end node, which select the section benchmarks; the percentage step
    // loads the same activity again for each duration-based behaviour.
    PilotActivity pilotActivity = activityService.getById(pilotActivityId);
    Map<String, VariableThreshold> drivingBehaviourToBenchmarkMap =
        variableThresholdService.getMeasuringMetricToBenchMarkMapBySection(
            pilotActivity.getStartNodeId(),
            pilotActivity.getEndNodeId(),
            Arrays.asList(
                MeasuredEntityType.OVER_SPEEDING,
                MeasuredEntityType.VOLATILITY,
                MeasuredEntityType.VEHICLE_IDLING));
    for (Map.Entry<DrivingBehavior, List<DrivingBehaviourEventDto>> entry :
        behaviourToEventsMap.entrySet()) {
      DrivingBehaviourMetricDto drivingBehaviourMetricDto;
      // For these two behaviours the count includes every merged entry, open or closed, and no
      // percentage is set, so the percentage stays whatever the builder leaves unset.
      if (Arrays.asList(DrivingBehavior.VOLATILITY, DrivingBehavior.HARSH_BRAKING)
          .contains(entry.getKey()))
        drivingBehaviourMetricDto =
            DrivingBehaviourMetricDto.builder()
                .count(CollectionUtils.isEmpty(entry.getValue()) ? 0 : entry.getValue().size())
                .build();
      else
        drivingBehaviourMetricDto =
            DrivingBehaviourMetricDto.builder()
                .count(
                    getNoOfEventsByDurationGreaterThan(
                        entry.getValue(), behaviourToThresholdMap.get(entry.getKey())))
                .percentage(
                    computePercentageOfTripHavingDrivingEvent(pilotActivityId, entry.getValue()))
                .build();
      // With no benchmark for the behaviour, computeScoreFromBenchMark returns 5 whatever the
      // count is. Otherwise the benchmark's maximum breach is cut to its integer part before it is
      // passed as a float.
      if (null == drivingBehaviourToBenchmarkMap.get(entry.getKey().name()))
        drivingBehaviourMetricDto.setScore(
            computeScoreFromBenchMark(
                null,
                null,
                null == drivingBehaviourMetricDto.getCount()
                    ? null
                    : drivingBehaviourMetricDto.getCount().floatValue()));
      else
        drivingBehaviourMetricDto.setScore(
            computeScoreFromBenchMark(
                drivingBehaviourToBenchmarkMap.get(entry.getKey().name()).getBenchmark(),
                null != drivingBehaviourToBenchmarkMap.get(entry.getKey().name()).getMaxBreach()
                    ? (float) drivingBehaviourToBenchmarkMap.get(entry.getKey().name()).getMaxBreach()
                        .intValue()
                    : null,
                null == drivingBehaviourMetricDto.getCount()
                    ? null
                    : drivingBehaviourMetricDto.getCount().floatValue()));
      behaviorToMetricDto.put(entry.getKey(), drivingBehaviourMetricDto);
    }
    return behaviorToMetricDto;
  }

  /**
   * Over a positive benchmark the score drops one step for each started tenth of excess. Example
   * with benchmark 10: 11 breaches give 1.0, lowered to 0, score 4; 12 give 2.0, lowered to 1,
   * score 3; 12.5 give 2.5, band 2, score 2; 14 give 4.0, lowered to 3, score 1.
   */
  private static Float computeScoreFromBenchMark(
      Float benchMark, Float maxBreachCount, Float breachCount) {
    // Any path past this check has a count strictly above the benchmark and different from zero.
    if (null == benchMark
        || null == breachCount
        || breachCount <= benchMark
        || breachCount == 0) return 5f;
    // The ratio bands below would divide by zero, so a zero benchmark is scored against the
    // maximum breach count instead; the count here is always positive.
    if (benchMark == 0f) return getScoreInExceptionalCases(maxBreachCount, breachCount);

    // deviation in tenths of the benchmark; an exact band boundary counts toward the lower band
    Float deviationPercent = (breachCount - benchMark) / benchMark * 10;
    deviationPercent = deviationPercent == deviationPercent.intValue() ? deviationPercent - 1 : deviationPercent;
    // Band 0 covers up to 10% over the benchmark, band 1 up to 20%, band 2 up to 30%, and anything
    // further scores 1.
    switch (deviationPercent.intValue()) {
      case 0:
        return 4f;
      case 1:
        return 3f;
      case 2:
        return 2f;
      default:
        return 1f;
    }
  }

  /**
   * Scores a positive count when the benchmark is zero: 3 when there is no usable maximum,
   * otherwise bands by quarters of the maximum. Example: a maximum of 20 is capped to 10, so 2
   * breaches score 4 (≤2.5), 5 score 3 (≤5), 7 score 2 (≤7.5) and 8 score 1.
   */
  private static Float getScoreInExceptionalCases(Float maxBreachCount, Float breachCount) {
    if (null != maxBreachCount && maxBreachCount != 0) {
      // Quarter bands make little sense for maxima of 3 or less, so these only separate fewer than
      // three breaches (score 3) from three or more (score 1).
      if (maxBreachCount <= 3) return breachCount < 3 ? 3f : 1f;
      maxBreachCount = Math.min(maxBreachCount, 10f);
      if (0 < breachCount && breachCount <= (maxBreachCount / 4)) return 4f;
      if ((maxBreachCount / 4) < breachCount && breachCount <= maxBreachCount / 2) return 3f;
      if (maxBreachCount / 2 < breachCount && breachCount <= 0.75f * maxBreachCount) return 2f;
      return 1f;
    }
    return 3f;
  }

  /**
   * Uses the pilot from the current app session, and so can throw InvalidAccessTokenException.
   * Returns null when the pilot has no completed activity yet.
   */
  @Override
  public TripPerformanceDto getTripPerformance() throws InvalidAccessTokenException {
    User pilot = pilotAppSessionService.getSessionPilot();
    PilotActivity lastActivity =
        activityService.getLatestActivityByPilotIdAndStatus(pilot.getId(), ActivityStatus.COMPLETED);
    if (null == lastActivity) return null;
    log.info("last activity fetched for pilot {} is {}", pilot.getId(), lastActivity.getId());
    return getTripPerformance(lastActivity.getId(), pilot.getId());
  }

  /**
   * Works from stored activity-wise rows rather than raw events. The cumulative score sets the
   * status and summary, and the list holds at most two entries: the worst breach behaviour and a
   * TAT message.
   */
  @Override
  public TripPerformanceDto getTripPerformance(Long activityId, Long pilotId) {
    List<ActivityWiseDrivingBehaviour> activityWiseDrivingBehaviourList =
        activityWiseDrivingBehaviourService.getByActivityIds(Arrays.asList(activityId));
    Float cumulativeScore =
        activityWiseDrivingBehaviourService.computeCumulativeScore(activityWiseDrivingBehaviourList);
    log.info(
        "cumulative score is {} for activity id {}, pilot id {}", cumulativeScore, activityId, pilotId);
    ActivityWiseDrivingBehaviour maxBreachBehaviour =
        maxBreachActivityWiseBehaviour(activityWiseDrivingBehaviourList);
    List<DrivingBehaviourAppDto> behaviourList = new ArrayList<>();
    // The metric value is stored as text and must parse as an integer; a worst breach with a count
    // of 0 adds no entry.
    if (null != maxBreachBehaviour
        && null != maxBreachBehaviour.getMetricValue()
        && Integer.parseInt(maxBreachBehaviour.getMetricValue()) > 0) {
      log.info("max breach behavior {}", maxBreachBehaviour.toString());
      // The title keyword is the behaviour name plus "_TITLE", so every behaviour that can be
      // chosen needs a matching PilotAppDisplayKeyword constant, or valueOf throws
      // IllegalArgumentException.
      behaviourList.add(
          DrivingBehaviourAppDto.builder()
              .drivingBehavior(maxBreachBehaviour.getDrivingBehavior().name())
              .tip(getMaxBreachBehaviourTip(pilotId, maxBreachBehaviour))
              .title(
                  pilotAppDisplayTemplateService.getDisplayString(
                      PilotAppDisplayKeyword.valueOf(
                          maxBreachBehaviour.getDrivingBehavior().name() + "_TITLE"),
                      pilotAppUserPropertyService.getLanguageByPilotId(pilotId),
                      Collections.emptyMap()))
              .build());
    }
    // The TAT tip reads the actual completion time with no null check, so it is built only for
    // completed activities.
    if (activityService.getById(activityId).getActivityStatus().equals(ActivityStatus.COMPLETED)) {
      behaviourList.add(
          DrivingBehaviourAppDto.builder()
              .drivingBehavior("TAT")
              .tip(getMaxBreachBehaviourAppTip(activityId))
              .title("TAT")
              .build());
    }
    TripPerformanceStatus status =
        TripPerformanceStatus.getTripPerformanceStatusOnBasisOfScore(cumulativeScore);
    return TripPerformanceDto.builder()
        .status(status)
        .summary(getTripPerformanceSummaryTemplate(status, pilotId))
        .drivingBehaviourDtoList(behaviourList)
        .build();
  }

  /**
   * Looks up the keyword named after the status plus "_PERFORMANCE_SUMMARY" and renders it in the
   * pilot's language without placeholders; a null status, which the status helper may return,
   * gives a null summary.
   */
  private String getTripPerformanceSummaryTemplate(TripPerformanceStatus status, Long pilotId) {
    if (null == status) return null;
    SupportedLanguage supportedLanguage =
        pilotAppUserPropertyService.getLanguageByPilotId(pilotId);
    PilotAppDisplayKeyword pilotAppDisplayKeyword =
        PilotAppDisplayKeyword.valueOf(status.name() + "_PERFORMANCE_SUMMARY");
    if (null == pilotAppDisplayKeyword) return null;

    return pilotAppDisplayTemplateService.getDisplayString(
        pilotAppDisplayKeyword, supportedLanguage, Collections.emptyMap());
  }

  /**
   * Picks the worst breach of the pilot's latest completed activity and returns its count along
   * with the training video tagged for that behaviour and the pilot's recorded actions on it. With
   * no completed activity or no COUNT rows it returns only the over-speeding default tip, rendered
   * through getMaxBreachBehaviourTip with a null behaviour.
   */
  @Override
  public DrivingBehaviourDto getTipOnTripEnd() throws InvalidAccessTokenException {
    User pilot = pilotAppSessionService.getSessionPilot();
    PilotActivity pa =
        activityService.getLatestActivityByPilotIdAndStatus(pilot.getId(), ActivityStatus.COMPLETED);
    ActivityWiseDrivingBehaviour maxBreachBehaviour =
        null == pa ? null : getMaxBreachBehaviourForActivity(pa.getId());
    if (null != maxBreachBehaviour) {
      PilotAppResource pilotAppResource =
          pilotAppResourceService.findByPilotAppResourceTypeAndPilotAppResourceTagAndIsActiveIsTrue(
              PilotAppResourceType.VIDEO,
              PilotAppResourceTag.getByDrivingBehaviour(maxBreachBehaviour.getDrivingBehavior()));
      // Stays an empty list, never null, when there is no active video or no recorded action,
      // unlike addPilotResourceActionInfo, which sets null.
      List<UserAction> userActions = new ArrayList<>();
      if (null != pilotAppResource) {
        List<PilotAppResourceAction> pilotAppResourceActions =
            pilotAppResourceActionService.getResourceActionsByUserIdAndResourceId(
                pilot.getId(), pilotAppResource.getId());
        if (!CollectionUtils.isEmpty(pilotAppResourceActions))
          userActions =
              pilotAppResourceActions
                  .stream()
                  .map(PilotAppResourceAction::getUserAction)
                  .collect(Collectors.toList());
      }
      PilotAppResourceDto pilotAppResourceDto =
          PilotAppResourceDto.builder()
              .userActions(userActions)
              .resourceId(null != pilotAppResource ? pilotAppResource.getId() : null)
              .url(null != pilotAppResource ? pilotAppResource.getResourceInfo() : null)
              .build();

      // Unlike getTripPerformance, this does not require a positive count, so a count of 0 can be
      // returned.
      return DrivingBehaviourDto.builder()
          .count(Integer.valueOf(maxBreachBehaviour.getMetricValue()))
          .drivingBehavior(maxBreachBehaviour.getDrivingBehavior())
          .pilotAppResourceDto(pilotAppResourceDto)
          .build();
    }
    return DrivingBehaviourDto.builder().tip(getMaxBreachBehaviourTip(pilot.getId(), null)).build();
  }

  /**
   * Builds the summed per-behaviour DTOs first, because addPilotResourceActionInfo attaches
   * resources to the DTOs it is given and needs their behaviours to find tags.
   */
  private List<DrivingBehaviourDto> getDrivingBehaviourDto(Long pilotId, List<Long> activityIds) {
    List<DrivingBehaviourDto> drivingBehaviourDtoList =
        getDrivingBehaviorDtos(pilotId, activityIds);
    addPilotResourceActionInfo(pilotId, drivingBehaviourDtoList);
    return drivingBehaviourDtoList;
  }

  /**
   * Adds up the COUNT rows of the given activities for each behaviour and drops behaviours whose
   * total is not positive.
   */
  @Override
  public List<DrivingBehaviourDto> getDrivingBehaviorDtos(Long pilotId, List<Long> activityIds) {
    List<ActivityWiseDrivingBehaviour> activityWiseDrivingBehaviourList =
        activityWiseDrivingBehaviourService.getByPilotIdAndActivityIds(pilotId, activityIds);
    List<DrivingBehaviourDto> drivingBehaviourDtoList =
        getDrivingBehaviourDtoFromActivityWiseBehaviour(activityWiseDrivingBehaviourList);
    return drivingBehaviourDtoList
        .stream()
        .filter(x -> x.getCount() > 0)
        .collect(Collectors.toList());
  }

  /**
   * The first COUNT row of a behaviour becomes its DTO, and the parsed metric value of each later
   * row is added to that DTO's count, so rows for several activities add up. Rows with other
   * metric names are ignored, and the output order follows the HashMap and is unspecified.
   */
  private List<DrivingBehaviourDto> getDrivingBehaviourDtoFromActivityWiseBehaviour(
      List<ActivityWiseDrivingBehaviour> activityWiseDrivingBehaviourList) {
    Map<DrivingBehavior, DrivingBehaviourDto> behaviourToDrivingBehaviourDto = new HashMap<>();
    activityWiseDrivingBehaviourList
        .stream()
        .filter(x -> DrivingBehaviourMetric.COUNT.equals(x.getMetricName()))
        .forEach(
            y -> {
              if (null == behaviourToDrivingBehaviourDto.get(y.getDrivingBehavior()))
                behaviourToDrivingBehaviourDto.put(
                    y.getDrivingBehavior(), DrivingBehaviourDto.convertFromActivityWiseBehaviour(y));
              else {
                Integer count =
                    behaviourToDrivingBehaviourDto.get(y.getDrivingBehavior()).getCount()
                        + Integer.valueOf(y.getMetricValue());
                behaviourToDrivingBehaviourDto.get(y.getDrivingBehavior()).setCount(count);
              }
            });
    return new ArrayList<>(behaviourToDrivingBehaviourDto.values());
  }

  /**
   * Uses two queries for the whole list: VIDEO resources for all behaviour tags, then the pilot's
   * actions on all of those resources, grouped by resource id. When no resource is found the DTOs
   * are left with no resource info.
   */
  private void addPilotResourceActionInfo(
      Long pilotId, List<DrivingBehaviourDto> drivingBehaviourDtoList) {
    if (CollectionUtils.isEmpty(drivingBehaviourDtoList)) return;
    List<PilotAppResourceTag> pilotAppResourceTags = new ArrayList<>();
    drivingBehaviourDtoList.forEach(
        x -> pilotAppResourceTags.add(PilotAppResourceTag.getByDrivingBehaviour(x.getDrivingBehavior())));
    Map<PilotAppResourceTag, List<PilotAppResource>> tagToResourceMap =
        pilotAppResourceService.getByPilotResourceTypeAndPilotResourceTags(
            PilotAppResourceType.VIDEO, pilotAppResourceTags);
    if (CollectionUtils.isEmpty(tagToResourceMap)) return;
    // Gathers ids from every tag's resources, although only the first resource per tag is used
    // below.
    List<Long> resourceIds =
        tagToResourceMap
            .values()
            .stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toList())
            .stream()
            .map(PilotAppResource::getId)
            .collect(Collectors.toList());
    log.info(marker, "user id is {} and resource ids {}", pilotId, resourceIds.toString());
    List<PilotAppResourceAction> resourceActions =
        pilotAppResourceActionService.getResourceActionsByUserIdAndResourceIdIn(
            pilotId, resourceIds);
    Map<Long, List<PilotAppResourceAction>> idToResourceActions = new HashMap<>();
    // Without this guard the map stays empty, so each DTO below gets null user actions.
    if (!CollectionUtils.isEmpty(resourceActions))
      idToResourceActions =
          resourceActions.stream().collect(Collectors.groupingBy(PilotAppResourceAction::getResourceId));
    for (DrivingBehaviourDto dto : drivingBehaviourDtoList) {
      PilotAppResourceTag pilotAppResourceTag =
          PilotAppResourceTag.getByDrivingBehaviour(dto.getDrivingBehavior());
      List<PilotAppResource> resources = tagToResourceMap.get(pilotAppResourceTag);
      if (CollectionUtils.isEmpty(resources)) continue;
      // Only the first resource returned for a tag is linked; actions on the other resources are
      // fetched but not shown.
      PilotAppResource resource = resources.get(0);
      List<PilotAppResourceAction> actions = idToResourceActions.get(resource.getId());
      log.info(
          marker,
          "{} actions are {}",
          dto.getDrivingBehavior(),
          !CollectionUtils.isEmpty(actions) ? actions.toString() : null);
      // Duplicate actions, such as several views of the same video, are collapsed by distinct().
      PilotAppResourceDto pilotAppResourceDto =
          PilotAppResourceDto.builder()
              .resourceId(resource.getId())
              .url(resource.getResourceInfo())
              .userActions(
                  !CollectionUtils.isEmpty(actions)
                      ? actions
                          .stream()
                          .map(PilotAppResourceAction::getUserAction)
                          .distinct()
                          .collect(Collectors.toList())
                      : null)
              .build();
      dto.setPilotAppResourceDto(pilotAppResourceDto);
    }
  }

  /**
   * Share of trip time spent in closed events. The trip is measured from the actual start to
   * completion, or to now while not completed. Example: 30 idle minutes in a 10-hour trip gives 5.0.
   */
  private Float computePercentageOfTripHavingDrivingEvent(
      Long pilotActivityId, List<DrivingBehaviourEventDto> finalIdlingList) {
    if (CollectionUtils.isEmpty(finalIdlingList)) return 0f;
    PilotActivity pilotActivity = activityService.getById(pilotActivityId);
    // Events still open (not END) add nothing, even though a trip that is not completed is
    // measured up to the current time.
    List<DrivingBehaviourEventDto> filteredEvents =
        finalIdlingList
            .stream()
            .filter(x -> DrivingEventStatus.END.equals(x.getEventStatus()))
            .collect(Collectors.toList());
    if (CollectionUtils.isEmpty(filteredEvents)) return 0f;
    Long totalMillisOfEvent =
        filteredEvents
            .stream()
            .mapToLong(y -> y.getEventEndTimestamp().minus(y.getEventStartTimestamp().getMillis()).getMillis())
            .sum();
    Long totalTripMillis =
        (null != pilotActivity.getActualCompletionTime()
                ? pilotActivity.getActualCompletionTime().getMillis()
                : DateTime.now().getMillis())
            - pilotActivity.getActualStartTimestamp().getMillis();
    // Guards the division when the trip end equals the actual start.
    if (0 == totalTripMillis) return 0f;
    return Float.valueOf(totalMillisOfEvent) / totalTripMillis * 100;
  }

  /**
   * Counts closed episodes whose length is strictly greater than the threshold: with 60000 ms, an
   * episode of exactly 60 s is not counted and one of 61 s is. With no threshold, every entry is
   * counted, open ones included.
   */
  private Integer getNoOfEventsByDurationGreaterThan(
      List<DrivingBehaviourEventDto> eventDtoList, Long thresholdMillis) {
    if (CollectionUtils.isEmpty(eventDtoList)) return 0;
    if (null == thresholdMillis) return eventDtoList.size();
    List<DrivingBehaviourEventDto> filteredEvents =
        eventDtoList
            .stream()
            .filter(
                x ->
                    x.getEventStatus().equals(DrivingEventStatus.END)
                        && x.getEventEndTimestamp().minus(thresholdMillis).isAfter(x.getEventStartTimestamp()))
            .collect(Collectors.toList());
    log.info(
        "threshold is {} and filtered list is {}",
        thresholdMillis,
        (null != filteredEvents ? filteredEvents.toString() : null));
    if (CollectionUtils.isEmpty(filteredEvents)) return 0;
    return filteredEvents.size();
  }

  /**
   * Collapses a time-ordered stream of status events into episodes. A leading END with nothing
   * before it is dropped; with no merge window, every later event becomes its own entry. With a
   * window, events of the last entry's status and any END are folded into that entry, and an END
   * closes it. A new non-END event within the window of the last closed entry only pushes that
   * entry's end forward; otherwise it opens a new entry.
   */
  private List<DrivingBehaviourEventDto> mergeEventsList(
      List<DrivingBehaviorEvent> drivingBehaviorEvents, Long mergeMillis) {
    if (CollectionUtils.isEmpty(drivingBehaviorEvents)) return Collections.emptyList();
    // Sorts the caller's list in place, so the grouped lists passed in end up in timestamp order.
    Collections.sort(
        drivingBehaviorEvents,
        (e1, e2) -> e1.getEventTimestamp().compareTo(e2.getEventTimestamp()));
    log.info(
        "events after sorting are {} and merge millis are {}",
        drivingBehaviorEvents.toString(),
        mergeMillis);
    List<DrivingBehaviourEventDto> mergeList = new ArrayList<>();
    for (DrivingBehaviorEvent dbEvent : drivingBehaviorEvents) {
      if (CollectionUtils.isEmpty(mergeList) && DrivingEventStatus.END.equals(dbEvent.getEventStatus()))
        continue;
      if (CollectionUtils.isEmpty(mergeList) || null == mergeMillis) {
        mergeList.add(DrivingBehaviourEventDto.getDrivingBehaviourEventDto(dbEvent));
        continue;
      }
      DrivingBehaviourEventDto lastEvent = mergeList.get(mergeList.size() - 1);

      if (lastEvent.getEventStatus().equals(dbEvent.getEventStatus())
          || DrivingEventStatus.END.equals(dbEvent.getEventStatus())) {
        DrivingBehaviourEventDto.mergeDrivingBehaviourEvents(lastEvent, dbEvent);
        if (DrivingEventStatus.END.equals(dbEvent.getEventStatus()))
          lastEvent.setEventStatus(DrivingEventStatus.END);
        continue;
      }
      // Example with a 2-minute window: an episode closed at 10:00:00 and a new event at 10:01:30
      // give 09:59:30, which is before 10:00:00, so the end moves to 10:01:30 and the entry stays
      // END. An event at 10:03:00 opens a new entry.
      if (dbEvent.getEventTimestamp().minus(mergeMillis).isBefore(lastEvent.getEventEndTimestamp().getMillis()))
        lastEvent.setEventEndTimestamp(dbEvent.getEventTimestamp());
      else mergeList.add(DrivingBehaviourEventDto.getDrivingBehaviourEventDto(dbEvent));
    }
    log.info("merge list is {}", (null != mergeList ? mergeList.toString() : null));
    return mergeList;
  }

  /**
   * Uses the default, metric-free template of the activity's worst breach behaviour, or of
   * over-speeding when the activity has no COUNT rows, in the language of the activity's pilot.
   */
  @Override
  public String getMaxBreachDefaultTip(Long activityId) {
    PilotActivity pilotActivity = activityService.getById(activityId);
    ActivityWiseDrivingBehaviour maxDrivingBehavior =
        getMaxBreachBehaviourForActivity(activityId);
    return getTip(
        (null != maxDrivingBehavior
            ? maxDrivingBehavior.getDrivingBehavior()
            : DrivingBehavior.OVER_SPEEDING),
        null,
        pilotActivity.getPilotId());
  }

  /**
   * A null behaviour falls back to the over-speeding default template. Otherwise the breach
   * template is filled from the row's count and percentage.
   */
  private String getMaxBreachBehaviourTip(
      Long pilotId, ActivityWiseDrivingBehaviour maxDrivingBehavior) {
    if (null == maxDrivingBehavior)
      return getTip(DrivingBehavior.OVER_SPEEDING, null, pilotId);
    DrivingBehaviourMetricDto drivingBehaviourMetricDto =
        DrivingBehaviourMetricDto.convertFromActivityWiseDrivingBehaviour(maxDrivingBehavior);
    return getTip(maxDrivingBehavior.getDrivingBehavior(), drivingBehaviourMetricDto, pilotId);
  }

  /**
   * Target arrival is the actual start plus the median TAT plus uns; the difference to actual
   * completion is truncated to whole minutes. Example: finishing 95 minutes after target gives
   * TAT_POSITIVE_HRS with tatdiffhrs 1 and tatDiff 35. Finishing 30 seconds late truncates to 0
   * minutes and takes the TAT_NEGATIVE branch with 0.
   */
  private String getMaxBreachBehaviourAppTip(Long activityId) {
    PilotActivity pilotActivity = activityService.getById(activityId);
    Long uns = medianTatService.getUnsInMillis(pilotActivity.getStartNode(), pilotActivity.getEndNode());
    Long tat =
        medianTatService.getMedianTatInMillis(
            pilotActivity.getStartNode(), pilotActivity.getEndNode());
    DateTime targetTime = new DateTime(tat + uns + pilotActivity.getActualStartTimestamp().getMillis());
    SupportedLanguage supportedLanguage =
        pilotAppUserPropertyService.getLanguageByPilotId(pilotActivity.getPilotId());
    Long tatDiff = pilotActivity.getActualCompletionTime().getMillis() - targetTime.getMillis();
    tatDiff /= 1000;
    tatDiff /= 60;
    Map<String, String> valuesMap = new HashMap<>();
    if (tatDiff > 0) {
      if (tatDiff >= 60) {
        valuesMap.put("tatdiffhrs", String.valueOf(tatDiff / 60));
        valuesMap.put("tatDiff", String.valueOf(tatDiff % 60));
        return pilotAppDisplayTemplateService.getDisplayString(
            PilotAppDisplayKeyword.TAT_POSITIVE_HRS, supportedLanguage, valuesMap);
      }
      valuesMap.put("tatDiff", String.valueOf(tatDiff));
      return pilotAppDisplayTemplateService.getDisplayString(
          PilotAppDisplayKeyword.TAT_POSITIVE, supportedLanguage, valuesMap);
    }
    // Zero and negative differences fall through to here, so the negative templates receive a
    // non-negative minute count.
    tatDiff = -tatDiff;
    if (tatDiff >= 60) {
      valuesMap.put("tatdiffhrs", String.valueOf(tatDiff / 60));
      valuesMap.put("tatDiff", String.valueOf(tatDiff % 60));
      return pilotAppDisplayTemplateService.getDisplayString(
          PilotAppDisplayKeyword.TAT_NEGATIVE_HRS, supportedLanguage, valuesMap);
    }
    valuesMap.put("tatDiff", String.valueOf(tatDiff));
    return pilotAppDisplayTemplateService.getDisplayString(
        PilotAppDisplayKeyword.TAT_NEGATIVE, supportedLanguage, valuesMap);
  }

  /**
   * Loads all stored rows of one activity and returns its worst-breach COUNT row, or null when
   * there is none.
   */
  private ActivityWiseDrivingBehaviour getMaxBreachBehaviourForActivity(Long activityId) {
    List<ActivityWiseDrivingBehaviour> activityWiseDrivingBehaviourList =
        activityWiseDrivingBehaviourService.getByActivityIds(Collections.singletonList(activityId));
    return maxBreachActivityWiseBehaviour(activityWiseDrivingBehaviourList);
  }

  /**
   * Starts from the OVER_SPEEDING COUNT row, or without one from the first row that can be
   * picked, and switches only to a row with a strictly lower score. Ties therefore keep
   * over-speeding or the earlier row. Harsh braking is never picked, and only COUNT rows can be.
   */
  private ActivityWiseDrivingBehaviour maxBreachActivityWiseBehaviour(
      List<ActivityWiseDrivingBehaviour> activityWiseDrivingBehaviourList) {
    if (CollectionUtils.isEmpty(activityWiseDrivingBehaviourList)) return null;
    ActivityWiseDrivingBehaviour maxBreachDrivingBehavior =
        activityWiseDrivingBehaviourList
            .stream()
            .filter(
                x ->
                    DrivingBehavior.OVER_SPEEDING.equals(x.getDrivingBehavior())
                        && DrivingBehaviourMetric.COUNT.equals(x.getMetricName()))
            .findFirst()
            .orElse(null);
    // Scores are compared as numbers; the over-speeding start row stays unless another COUNT row
    // has a strictly lower score.
    for (ActivityWiseDrivingBehaviour behaviour : activityWiseDrivingBehaviourList) {
      if (DrivingBehaviourMetric.COUNT.equals(behaviour.getMetricName())
          && (null == maxBreachDrivingBehavior
              || behaviour.getScore() < maxBreachDrivingBehavior.getScore())
          && !DrivingBehavior.HARSH_BRAKING.equals(behaviour.getDrivingBehavior()))
        maxBreachDrivingBehavior = behaviour;
    }
    return maxBreachDrivingBehavior;
  }

  /**
   * Groups by behaviour the COUNT rows of the pilot's completed activities between the two nodes
   * in a time window. Note that the end time comes before the start time in this signature.
   */
  private Map<DrivingBehavior, List<ActivityWiseDrivingBehaviour>>
      getDrivingBehaviorToCountListMap(
          NodeDto startNode,
          NodeDto endNode,
          Long pilotId,
          DateTime endTime,
          DateTime startTime) {

    List<ActivityWiseDrivingBehaviour> activityWiseDrivingBehaviourList =
        getActivityWiseDrivingBehaviours(startNode, endNode, pilotId, endTime, startTime);
    return activityWiseDrivingBehaviourList
        .stream()
        .filter(x -> DrivingBehaviourMetric.COUNT.equals(x.getMetricName()))
        .collect(Collectors.groupingBy(ActivityWiseDrivingBehaviour::getDrivingBehavior));
  }

  /**
   * Activities are selected by window, nodes and COMPLETED status only; the pilot filter is
   * applied in the behaviour-row query. The two times are passed to activityService with the start
   * first.
   */
  private List<ActivityWiseDrivingBehaviour> getActivityWiseDrivingBehaviours(
      NodeDto startNode, NodeDto endNode, Long pilotId, DateTime endTime, DateTime startTime) {
    List<PilotActivity> pilotActivities =
        activityService.getPilotActivities(
            startTime, endTime, startNode, endNode, ActivityStatus.COMPLETED);
    List<Long> pilotActivityIds =
        pilotActivities.stream().map(PilotActivity::getId).collect(Collectors.toList());
    return activityWiseDrivingBehaviourService.getByPilotIdAndActivityIds(
        pilotId, pilotActivityIds);
  }

  /**
   * Picks one of three templates in the pilot's language: good driving when no behaviour is given,
   * the behaviour's default tip when there is no metric, otherwise its breach tip with count and
   * percentage placeholders.
   */
  private String getTip(
      DrivingBehavior drivingBehavior,
      DrivingBehaviourMetricDto drivingBehaviourMetricDto,
      Long pilotId) {
    SupportedLanguage supportedLanguage =
        pilotAppUserPropertyService.getLanguageByPilotId(pilotId);
    if (null == drivingBehavior)
      return pilotAppDisplayTemplateService.getDisplayString(
          PilotAppDisplayKeyword.GOOD_DRIVING_BEHAVIOUR, supportedLanguage, Collections.emptyMap());
    if (null == drivingBehaviourMetricDto)
      return pilotAppDisplayTemplateService.getDisplayString(
          getDefaultPilotAppDisplayKeyWord(drivingBehavior),
          supportedLanguage,
          Collections.emptyMap());
    Map<String, String> valuesMap = getDisplayTemplateValuesMap(drivingBehaviourMetricDto);
    return pilotAppDisplayTemplateService.getDisplayString(
        getPilotAppDisplayKeyWordForBreach(drivingBehavior), supportedLanguage, valuesMap);
  }

  /**
   * Default tip keywords exist for four behaviours; any other constant gives a null keyword.
   */
  private PilotAppDisplayKeyword getDefaultPilotAppDisplayKeyWord(DrivingBehavior drivingBehavior) {
    switch (drivingBehavior) {
      case OVER_SPEEDING:
        return PilotAppDisplayKeyword.OVER_SPEEDING_DEFAULT;
      case HARSH_BRAKING:
        return PilotAppDisplayKeyword.HARSH_BRAKING_DEFAULT;
      case VEHICLE_IDLING:
        return PilotAppDisplayKeyword.VEHICLE_IDLING_DEFAULT;
      case VOLATILITY:
        return PilotAppDisplayKeyword.VOLATILITY_DEFAULT;
      default:
        return null;
    }
  }

  /**
   * Breach keywords mirror the default keywords above and return null for any other behaviour.
   */
  private PilotAppDisplayKeyword getPilotAppDisplayKeyWordForBreach(
      DrivingBehavior drivingBehavior) {
    switch (drivingBehavior) {
      case OVER_SPEEDING:
        return PilotAppDisplayKeyword.OVER_SPEEDING_BREACH;
      case HARSH_BRAKING:
        return PilotAppDisplayKeyword.HARSH_BRAKING_BREACH;
      case VEHICLE_IDLING:
        return PilotAppDisplayKeyword.VEHICLE_IDLING_BREACH;
      case VOLATILITY:
        return PilotAppDisplayKeyword.VOLATILITY_BREACH;
      default:
        return null;
    }
  }

  /**
   * Supplies the "count" and "percentage" placeholders used by the breach templates.
   */
  private Map<String, String> getDisplayTemplateValuesMap(
      DrivingBehaviourMetricDto drivingBehaviourMetricDto) {
    if (null == drivingBehaviourMetricDto) return Collections.emptyMap();
    Map<String, String> valuesMap = new HashMap<>();
    valuesMap.put("count", String.valueOf(drivingBehaviourMetricDto.getCount()));
    valuesMap.put("percentage", String.valueOf(drivingBehaviourMetricDto.getPercentage()));
    return valuesMap;
  }

  /**
   * Maps each property to a behaviour by whether its name contains OVER_SPEEDING or
   * VEHICLE_IDLING, checked in that order, and parses its value as a long. Example:
   * OVER_SPEEDING_MERGE_MILLIS is stored under OVER_SPEEDING. Callers pass one property per
   * behaviour, because a second match for the same behaviour would overwrite the first.
   */
  public Map<DrivingBehavior, Long> getBehaviourWiseThresholdDurationsInMillis(
      List<PrimePropertyName> primePropertyNames) {
    List<PrimeProperty> primeProperties =
        primePropertyService.getByPrimePropertyNames(primePropertyNames);
    if (CollectionUtils.isEmpty(primeProperties)) return Collections.emptyMap();
    Map<DrivingBehavior, Long> drivingBehaviortoThresholdMap = new HashMap<>();

    primeProperties.forEach(
        x -> {
          // Properties whose names match neither behaviour are ignored, so those behaviours get no
          // key and their lookups return null downstream.
          if (null != x.getVariableName()
              && x.getVariableName().toString().contains(DrivingBehavior.OVER_SPEEDING.name()))
            drivingBehaviortoThresholdMap.put(
                DrivingBehavior.OVER_SPEEDING, Long.valueOf(x.getVariableValue()));
          else if (null != x.getVariableName()
              && x.getVariableName().toString().contains(DrivingBehavior.VEHICLE_IDLING.name()))
            drivingBehaviortoThresholdMap.put(
                DrivingBehavior.VEHICLE_IDLING, Long.valueOf(x.getVariableValue()));
        });
    return drivingBehaviortoThresholdMap;
  }
}
