/*
 * Recomputes driving-behaviour benchmarks for each section from the activities completed in a time
 * window, and stores them as VariableThreshold rows. computeBenchMarkForDuration loads each
 * section's active activities, their COUNT behaviour rows and the existing active thresholds for
 * the same nodes. getVariableThresholdForSections then regroups everything by start/end node key
 * pair. getVariableThresholdsForSection turns each behaviour's per-activity counts into a
 * percentile benchmark and a maximum. Stored thresholds are updated in place and missing ones are
 * built fresh, so one saved list holds both. getMeasuringMetricToBenchMarkMapBySection is the read
 * side and keys results by measured entity type name.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.athena.utility.enums.DrivingBehavior;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.common.enums.PrimePropertyName;
import com.dortavik.prime.tracking.common.model.PrimeProperty;
import com.dortavik.prime.tracking.pilot.common.dto.sectionWisePreference.SectionDto;
import com.dortavik.prime.tracking.pilot.common.enums.DrivingBehaviourMetric;
import com.dortavik.prime.tracking.pilot.common.enums.MeasuredEntityType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.ActivityWiseDrivingBehaviour;
import com.dortavik.prime.tracking.pilot.common.model.mysql.VariableThreshold;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.VariableThresholdRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.ActivityWiseDrivingBehaviourService;
import com.dortavik.prime.tracking.pilot.common.service.PrimePropertyService;
import com.dortavik.prime.tracking.pilot.common.service.VariableThresholdService;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class VariableThresholdServiceImpl implements VariableThresholdService {

  private static final Logger log = LoggerFactory.getLogger(VariableThresholdServiceImpl.class);

  @Autowired private ActivityService activityService;

  @Autowired private ActivityWiseDrivingBehaviourService activityWiseDrivingBehaviourService;

  @Autowired private VariableThresholdRepository variableThresholdRepository;

  @Autowired private PrimePropertyService primePropertyService;

  @Override
  public void computeBenchMarkForDuration(Long startTimestamp, Long endTimestamp) {
    // Each section is handled and saved on its own pass of the loop.
    List<SectionDto> sectionDtos =
        activityService.getSectionsOfActivitiesCompletedInBewteen(startTimestamp, endTimestamp);
    for (SectionDto sectionDto : sectionDtos) {
      // Activities are queried again by the section's exact source and destination node id and
      // type over the same window, so only active ones completed between the two timestamps count.
      List<PilotActivity> activities =
          activityService
              .findByStartNodeIdAndStartNodeTypeAndEndNodeIdAndEndNodeTypeAndActualCompletionTimeBetweenAndIsActiveIsTrue(
                  sectionDto.getSourceNode().getNodeId(),
                  sectionDto.getSourceNode().getNodeType(),
                  sectionDto.getDestinationNode().getNodeId(),
                  sectionDto.getDestinationNode().getNodeType(),
                  new DateTime(startTimestamp),
                  new DateTime(endTimestamp));
      // A section with no activities, or no behaviour rows, is skipped without touching its
      // thresholds.
      if (CollectionUtils.isEmpty(activities)) {
        continue;
      }
      log.info("all activities are {}", activities.toString());
      List<Long> activityIds =
          activities.stream().map(PilotActivity::getId).collect(Collectors.toList());
      List<ActivityWiseDrivingBehaviour> activityWiseDrivingBehaviourList =
          activityWiseDrivingBehaviourService.getByActivityIds(activityIds);
      if (CollectionUtils.isEmpty(activityWiseDrivingBehaviourList)) {
        continue;
      }
      log.info(
          "activity wise driving behaviour list is {}", activityWiseDrivingBehaviourList.toString());

      // Only COUNT metric rows feed the benchmark, and other metrics of the same activities are
      // dropped here. An activity with no COUNT rows simply has no entry in the map.
      Map<Long, List<ActivityWiseDrivingBehaviour>> activityIdToBehaviorCountMap =
          activityWiseDrivingBehaviourList.stream()
              .filter(x -> DrivingBehaviourMetric.COUNT.equals(x.getMetricName()))
              .collect(Collectors.groupingBy(ActivityWiseDrivingBehaviour::getActivityId));

      List<Long> startNodeIds =
          activities.stream().map(PilotActivity::getStartNodeId).collect(Collectors.toList());

      List<Long> endNodeIds =
          activities.stream().map(PilotActivity::getEndNodeId).collect(Collectors.toList());

      // The query filters by id lists only and requests all measured entity types. A threshold
      // matching one activity's start id and another's end id can come back, but regrouping by
      // full node key below keeps only exact pairs in use.
      List<VariableThreshold> variableThresholds =
          getByStartNodeIdInAndEndNodeIdInAndMeasuredEntityTypeIn(
              startNodeIds,
              endNodeIds,
              Arrays.asList(MeasuredEntityType.values()));

      // The map stays empty rather than null when nothing is found, so the later get on it returns
      // null instead of throwing.
      Map<Pair<String, String>, List<VariableThreshold>> startEndNodeToVariableThreshold =
          new HashMap<>();
      if (!CollectionUtils.isEmpty(variableThresholds)) {
        startEndNodeToVariableThreshold =
            variableThresholds.stream()
                .collect(
                    Collectors.groupingBy(
                        x ->
                            new Pair<>(
                                new NodeDto(x.getStartNodeId(), x.getStartNodeType()).getKey(),
                                new NodeDto(x.getEndNodeId(), x.getEndNodeType()).getKey())));
      }

      // These keys use the same NodeDto key pair as the threshold map, which is what lets the two
      // maps be joined by get.
      Map<Pair<String, String>, List<PilotActivity>> startEndNodeToPilotActivities =
          activities.stream()
              .collect(
                  Collectors.groupingBy(
                      x ->
                          new Pair<>(
                              new NodeDto(x.getStartNodeId(), x.getStartNodeType()).getKey(),
                              new NodeDto(x.getEndNodeId(), x.getEndNodeType()).getKey())));

      List<VariableThreshold> thresholdsToSave =
          getVariableThresholdForSections(
              startEndNodeToPilotActivities,
              startEndNodeToVariableThreshold,
              activityIdToBehaviorCountMap);
      variableThresholdRepository.saveAll(thresholdsToSave);
    }
  }

  /**
   * For each start/end node pair, gathers the COUNT rows of all its activities into one list and
   * groups them by driving behaviour. It passes that grouping, with the pair's stored thresholds
   * (possibly null), to getVariableThresholdsForSection. A pair whose activities have no COUNT
   * rows adds nothing.
   */
  private List<VariableThreshold> getVariableThresholdForSections(
      Map<Pair<String, String>, List<PilotActivity>> startEndNodeToPilotActivities,
      Map<Pair<String, String>, List<VariableThreshold>> startEndNodeToVariableThreshold,
      Map<Long, List<ActivityWiseDrivingBehaviour>> activityIdToBehaviorCountMap) {
    List<VariableThreshold> thresholdsToSave = new ArrayList<>();
    for (Map.Entry<Pair<String, String>, List<PilotActivity>> entry :
        startEndNodeToPilotActivities.entrySet()) {
      log.info("first pair is {}", entry.getKey().toString());
      List<PilotActivity> activityList = entry.getValue();
      if (CollectionUtils.isEmpty(activityList)) {
        continue;
      }
      log.info(
          "section wise activities are {}",
          null != entry.getValue() ? entry.getValue().toString() : null);
      List<ActivityWiseDrivingBehaviour> sectionWiseBehaviourList = new ArrayList<>();
      activityList.forEach(
          x -> {
            // Activities missing from the map are skipped, because get returns null for them and
            // isEmpty treats null as empty.
            if (!CollectionUtils.isEmpty(activityIdToBehaviorCountMap.get(x.getId()))) {
              sectionWiseBehaviourList.addAll(activityIdToBehaviorCountMap.get(x.getId()));
            }
          });
      if (CollectionUtils.isEmpty(sectionWiseBehaviourList)) {
        continue;
      }
      Map<DrivingBehavior, List<ActivityWiseDrivingBehaviour>> drivingBehaviourToEventsMap =
          sectionWiseBehaviourList.stream()
              .collect(Collectors.groupingBy(ActivityWiseDrivingBehaviour::getDrivingBehavior));
      // This is null when the pair has no stored thresholds, and the callee then builds new ones.
      List<VariableThreshold> thresholds = startEndNodeToVariableThreshold.get(entry.getKey());
      thresholdsToSave.addAll(
          getVariableThresholdsForSection(
              entry.getKey().getKey(),
              entry.getKey().getValue(),
              drivingBehaviourToEventsMap,
              thresholds));
    }
    return thresholdsToSave;
  }

  /**
   * Returns one threshold per driving behaviour present, reusing the stored one whose measured
   * entity type has the same enum name or building a new one from the node keys. Each group from
   * groupingBy holds at least one row, so breachCounts is never empty and the benchmark is never
   * null here.
   */
  private List<VariableThreshold> getVariableThresholdsForSection(
      String startNode,
      String endNode,
      Map<DrivingBehavior, List<ActivityWiseDrivingBehaviour>> drivingBehaviourToEventsMap,
      List<VariableThreshold> thresholds) {
    List<VariableThreshold> thresholdList = new ArrayList<>();
    for (Map.Entry<DrivingBehavior, List<ActivityWiseDrivingBehaviour>> behaviourWiseEntry :
        drivingBehaviourToEventsMap.entrySet()) {
      log.info("behaviour wise entries are {}", behaviourWiseEntry.getKey().toString());
      // Holds one count per activity row of this behaviour. getPercentile later sorts this list in
      // place.
      List<Integer> breachCounts =
          behaviourWiseEntry.getValue().stream()
              .map(x -> Integer.valueOf(x.getMetricValue()))
              .collect(Collectors.toList());

      // The property is read once per behaviour, and the default of 20 applies when the property
      // or its value is absent.
      PrimeProperty primeProperty =
          primePropertyService.getProperty(PrimePropertyName.MILEAGE_USTAAD_BENCHMARK_PERCENTILE);

      // The breach count at the configured percentile. Example: counts 3,7,1,9,5 at 20 sort to
      // 1,3,5,7,9; index ceil(0.2*5)=1 gives 1.
      Integer benchmark =
          getPercentile(
              breachCounts,
              (null != primeProperty && null != primeProperty.getVariableValue()) ?
                  Integer.valueOf(primeProperty.getVariableValue()) :
                  20);

      VariableThreshold variableThreshold = null;
      if (!CollectionUtils.isEmpty(thresholds)) {
        // Matching is by enum constant name, so a DrivingBehavior and a MeasuredEntityType pair up
        // only when their names are identical.
        variableThreshold =
            thresholds.stream()
                .filter(
                    x -> behaviourWiseEntry.getKey().name().equals(x.getMeasuredEntityType().name()))
                .findFirst()
                .orElse(null);
      }

      // NodeDto splits the pair keys back into id and type for the new row.
      if (null == variableThreshold) {
        variableThreshold =
            VariableThreshold.builder()
                .startNodeId(NodeDto.getNodeIdFromKey(startNode))
                .startNodeType(NodeDto.getNodeTypeFromKey(startNode))
                .endNodeId(NodeDto.getNodeIdFromKey(endNode))
                .endNodeType(NodeDto.getNodeTypeFromKey(endNode))
                .benchmark(benchmark.floatValue())
                .measuredEntityType(
                    MeasuredEntityType.getByDrivingBehaviour(behaviourWiseEntry.getKey()))
                .build();
      }
      // This applies to reused and new thresholds alike, so a stored row's old benchmark is
      // replaced.
      variableThreshold.setBenchmark(benchmark.floatValue());
      // This is the largest count seen, for example 9 for counts 3,7,1,9,5.
      variableThreshold.setMaxBreach(
          !CollectionUtils.isEmpty(breachCounts) ? Collections.max(breachCounts) : null);
      thresholdList.add(variableThreshold);
    }
    return thresholdList;
  }

  /**
   * Looks up active thresholds for one start/end node id pair, filtering by ids only and not node
   * types, and returns an immutable empty map when none exist. Collectors.toMap throws
   * IllegalStateException if two rows share a type name, so at most one active row per type is
   * expected.
   */
  @Override
  public Map<String, VariableThreshold> getMeasuringMetricToBenchMarkMapBySection(
      Long startNodeId, Long endNodeId, List<MeasuredEntityType> measuredEntityTypes) {
    List<VariableThreshold> variableThresholds =
        getByStartNodeIdInAndEndNodeIdInAndMeasuredEntityTypeIn(
            Collections.singletonList(startNodeId),
            Collections.singletonList(endNodeId),
            measuredEntityTypes);
    if (CollectionUtils.isEmpty(variableThresholds)) {
      return Collections.emptyMap();
    }
    return variableThresholds.stream()
        .collect(Collectors.toMap(x -> x.getMeasuredEntityType().name(), Function.identity()));
  }

  private List<VariableThreshold> getByStartNodeIdInAndEndNodeIdInAndMeasuredEntityTypeIn(
      List<Long> startNodeIds,
      List<Long> endNodeIds,
      List<MeasuredEntityType> measuredEntityTypes
  ) {
    // Returns active rows only, and each list acts as an IN filter, so results cover every
    // combination of the given start and end ids.
    return variableThresholdRepository.findByStartNodeIdInAndEndNodeIdInAndMeasuredEntityTypeInAndIsActiveIsTrue(
        startNodeIds,
        endNodeIds,
        measuredEntityTypes
    );
  }

  /**
   * Computes a nearest-rank percentile: it sorts the caller's list in place, then takes the
   * element at rank ceil(p/100*n). For example, p=50 over 4 values gives rank 2, the second
   * smallest, and p=100 gives the largest. A valid rank needs p above 0 and at most 100. Returns
   * null for a null or empty list or a null percentile.
   */
  private Integer getPercentile(List<Integer> values, Integer percentile) {
    if (!CollectionUtils.isEmpty(values) && null != percentile) {
      Collections.sort(values);
      // calculate index
      int index = (int) Math.ceil(((double) percentile / 100) * (double) values.size());

      // return an element from given list
      return values.get(index - 1); // '-1' because index of list starts from 0
    }
    return null;
  }
}
