/*
 * Rebuilds each pilot's timeline of typed intervals for a day-aligned time window and stores both
 * the raw intervals and a merged, gap-filled version. The bulk entry point loads ERP data for all
 * pilots in one pass into a BulkParams (activity audit, home hub audit, onboarding history,
 * joining dates). It deletes stored intervals overlapping the window and then runs one task per
 * pilot on a thread pool. Each pilot task runs in its own transaction: it gathers duties,
 * activities, rests, penalties, leaves and distances into Params, and RunnerUtils turns these into
 * raw intervals. The raw intervals are saved, priority-merged, trimmed to the window, gap-filled
 * and saved again as PCInterval rows.
 */
package com.dortavik.prime.tracking.pilot.common.service.continuum;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.algorithm.Interval;
import com.dortavik.prime.tracking.pilot.common.algorithm.PriorityIntervalMerge;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.dto.HopPolylineDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotOnBoardingInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.PrimeNodePair;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.BulkParams;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.Params;
import com.dortavik.prime.tracking.pilot.common.dto.continuum.PilotDNGInfo;
import com.dortavik.prime.tracking.pilot.common.dto.external.DriverAuditDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotDojDto;
import com.dortavik.prime.tracking.pilot.common.enums.DetentionType;
import com.dortavik.prime.tracking.pilot.common.enums.DutyDeletionReason;
import com.dortavik.prime.tracking.pilot.common.enums.UserRole;
import com.dortavik.prime.tracking.pilot.common.enums.continuum.PCIntervalType;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.external.DriverProperty;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Hub;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotPenalty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;
import com.dortavik.prime.tracking.pilot.common.model.mysql.continuum.PCInterval;
import com.dortavik.prime.tracking.pilot.common.model.mysql.continuum.PCIntervalRaw;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.continuum.PCIntervalRawRepository;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.continuum.PCIntervalRepository;
import com.dortavik.prime.tracking.pilot.common.service.ActivityService;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.HopPolylineService;
import com.dortavik.prime.tracking.pilot.common.service.HubService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.PilotPenaltyService;
import com.dortavik.prime.tracking.pilot.common.service.PilotRestService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripHistoryService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class RunnerImpl implements Runner {

  private static final Logger log = LoggerFactory.getLogger(RunnerImpl.class);

  @Autowired private DutyService dutyService;

  @Autowired private ActivityService activityService;

  @Autowired private PCIntervalRawRepository pcIntervalRawRepository;

  @Autowired private PCIntervalRepository pcIntervalRepository;

  @Autowired private LeaveService leaveService;

  @Autowired private UserService userService;

  @Autowired private HubService hubService;

  @Autowired private PilotRestService pilotRestService;

  @Autowired private PilotPenaltyService pilotPenaltyService;

  @Autowired private HopPolylineService hopPolylineService;

  @Autowired private ApplicationContext applicationContext;

  @Autowired private DriverErpService driverErpService;

  @Autowired private PilotTripHistoryService pilotTripHistoryService;

  @Autowired private VehicleInternalService vehicleInternalService;

  private Runner getSpringProxy() {
    return applicationContext.getBean(getClass());
  }

  @Override
  public void generate() {
    // The default window ends at midnight IST today and starts twelve days earlier, so a run at
    // any hour covers exactly twelve whole days.
    DateTime endTime = DateTime.now().withZone(ChronosConstants.IST).withTimeAtStartOfDay();
    DateTime startTime = endTime.minusDays(12);
    generate(startTime, endTime);
  }

  @Override
  public void generate(DateTime startTimestamp, DateTime endTimestamp) {
    // An empty filter set means no filtering: every pilot is processed.
    generate(startTimestamp, endTimestamp, new HashSet<>());
  }

  @Override
  public void generate(
      DateTime startTimestamp, DateTime endTimestamp, Set<Long> filteredPilotIds) {
    RunnerUtils.validate(startTimestamp, endTimestamp);

    // Inactive pilots are included too, so history is rebuilt for pilots who have since been
    // deactivated.
    List<User> pilots = userService.findByRoleIgnoreIsActive(UserRole.PILOT.getValue());
    if (!CollectionUtils.isEmpty(filteredPilotIds)) {
      pilots =
          pilots
              .stream()
              .filter(u -> filteredPilotIds.contains(u.getId()))
              .collect(Collectors.toList());
      if (pilots.isEmpty()) {
        log.info("No pilots match filter {}", filteredPilotIds);
        return;
      }
    }

    int pilotCount = pilots.size();
    List<Long> pilotIds = pilots.stream().map(User::getId).collect(Collectors.toList());
    // ERP data is fetched once for the whole pilot list here and shared read-only by every task,
    // instead of being fetched per pilot.
    BulkParams bulkParams = getBulkParams(pilotIds, startTimestamp, endTimestamp);
    // Stored intervals in the window are cleared before any task starts, so each task begins from
    // an empty window for its pilot.
    runCleanup(startTimestamp, endTimestamp, pilotIds);
    AtomicInteger counter = new AtomicInteger(0);
    // Up to 30 pilots are processed at once; tasks are submitted in ascending pilot id order.
    ExecutorService executorService = Executors.newFixedThreadPool(30);
    pilots
        .stream()
        .sorted(Comparator.comparing(User::getId))
        .forEach(
            pilot ->
                executorService.submit(
                    () -> {
                      // The counter is incremented when a task starts, so the logged count shows
                      // tasks started, not finished.
                      log.info(
                          "Generating for pilot count {}/{}",
                          counter.addAndGet(1),
                          pilotCount);
                      try {
                        // Each pilot goes through the proxy so that a failure rolls back only that
                        // pilot's transaction; the exception is logged and the remaining pilots
                        // still run.
                        getSpringProxy()
                            .generate(pilot.getId(), startTimestamp, endTimestamp, bulkParams);
                      } catch (Exception ex) {
                        log.error("Exception while generating for pilot id {}", pilot.getId(), ex);
                      }
                    }));
    // let the pool threads end once the submitted tasks are done
    executorService.shutdown();
  }

  /**
   * Deletes raw and merged intervals that overlap the window (end after start and start before
   * end), so intervals that only partly overlap are removed too. With an empty id list the delete
   * covers every pilot's rows in the window.
   */
  private void runCleanup(DateTime startTimestamp, DateTime endTimestamp, List<Long> pilotIds) {
    if (CollectionUtils.isEmpty(pilotIds)) {
      pcIntervalRawRepository.deleteByEndTimestampAfterAndStartTimestampBefore(
          startTimestamp, endTimestamp);
      pcIntervalRepository.deleteByEndTimestampAfterAndStartTimestampBefore(
          startTimestamp, endTimestamp);
    } else {
      pcIntervalRawRepository.deleteByEndTimestampAfterAndStartTimestampBeforeAndPilotIdIn(
          startTimestamp, endTimestamp, pilotIds);
      pcIntervalRepository.deleteByEndTimestampAfterAndStartTimestampBeforeAndPilotIdIn(
          startTimestamp, endTimestamp, pilotIds);
    }
  }

  /**
   * Single-pilot entry point: loads bulk data for just this pilot but runs no window cleanup, so
   * existing overlapping raw rows are read back and merged with the new ones.
   */
  @Override
  public void generate(Long pilotId, DateTime startTimestamp, DateTime endTimestamp) {
    RunnerUtils.validate(startTimestamp, endTimestamp);
    BulkParams bulkParams =
        getBulkParams(Collections.singletonList(pilotId), startTimestamp, endTimestamp);
    getSpringProxy().generate(pilotId, startTimestamp, endTimestamp, bulkParams);
  }

  @Override
  @Transactional(rollbackFor = Exception.class)
  public void generate(
      Long pilotId, DateTime startTimestamp, DateTime endTimestamp, BulkParams params) {
    // Both bounds are snapped to IST midnight and validated again. For example, a start at 10:30
    // IST on some day becomes 00:00 IST of that same day.
    startTimestamp = startTimestamp.withZone(ChronosConstants.IST).withTimeAtStartOfDay();
    endTimestamp = endTimestamp.withZone(ChronosConstants.IST).withTimeAtStartOfDay();
    RunnerUtils.validate(startTimestamp, endTimestamp);
    log.info(
        "Generation for pilotId {} start {} end {}", pilotId, startTimestamp, endTimestamp);

    // skip pilots who join after the window
    DateTime doj = params.getDojDtoMap().get(pilotId);
    // DOJ is present only when ERP returned a date, so a pilot with no joining date is never
    // skipped here.
    if (null != doj && doj.isAfter(endTimestamp)) {
      log.info("pilotId {} DOJ {} is after endTimestamp {}", pilotId, doj, endTimestamp);
      return;
    }

    // Raw intervals are persisted first. The returned list also holds previously stored raw rows
    // overlapping the window, so the merge sees both.
    List<PCIntervalRaw> pcIntervalsRaw =
        generateIntervals(pilotId, startTimestamp, endTimestamp, params);
    // The tag-updated and split raw list is also passed to getIntervals later, so merged intervals
    // are matched back against these same objects.
    pcIntervalsRaw = RunnerUtils.updateTagInfoAndSplit(pcIntervalsRaw);

    List<Interval> intervals =
        pcIntervalsRaw.stream().map(RunnerUtils::getInterval).collect(Collectors.toList());

    // Overlaps between raw intervals are resolved by priority. The trim then cuts the result to
    // the window, and updateVoids fills the uncovered stretches inside it.
    List<Interval> merge = PriorityIntervalMerge.merge(intervals);
    merge = RunnerUtils.trimBulk(startTimestamp, endTimestamp, merge);
    merge = RunnerUtils.updateVoids(merge, startTimestamp, endTimestamp);

    List<PCInterval> pcIntervals = getIntervals(merge, pcIntervalsRaw, pilotId, doj);
    log.info(
        "Generated rawIntervals {} pcIntervals {}",
        pcIntervalsRaw.size(),
        pcIntervals.size());
  }

  /**
   * Runs one batch of ERP calls for all pilots and reshapes the results into per-pilot maps keyed
   * by user id.
   */
  private BulkParams getBulkParams(List<Long> pilotIds, DateTime startTimestamp, DateTime endTimestamp) {

    // active audit
    Map<Long, List<DriverAuditDto>> activeAuditData = driverErpService.getAudit(pilotIds, DriverProperty.ACTIVE, startTimestamp, endTimestamp);
    // Only audit entries whose value is the string "true" count as active periods, grouped per
    // user into (start, end) pairs.
    Map<Long, List<Pair<DateTime, DateTime>>> activeList =
        activeAuditData
            .values()
            .stream()
            .flatMap(List::stream)
            .filter(p -> "true".equals(p.getValue()))
            .peek(i -> {
              // A missing start becomes the epoch and a missing end becomes the largest instant,
              // so an open-ended audit entry covers every window. The DTO itself is modified in
              // place.
              if (null == i.getStartTime()) {
                i.setStartTime(new DateTime(0L));
              }
              if (null == i.getEndTime()) {
                i.setEndTime(new DateTime(Long.MAX_VALUE));
              }
            })
            .collect(
                Collectors.groupingBy(
                    DriverAuditDto::getUserId,
                    Collectors.mapping(
                        p -> new Pair<>(p.getStartTime(), p.getEndTime()), Collectors.toList())));

    // on boarding info
    Map<Long, List<PilotOnBoardingInfoDto>> pilotOnBoardingTypeHistory =
        driverErpService.getPilotOnBoardingTypeHistory(
            pilotIds, startTimestamp, endTimestamp, false);

    // fetching pilot DOJ for bulk
    Map<Long, DateTime> dojDtoMap =
        driverErpService
            .getDateOfJoining(pilotIds)
            .entrySet()
            .stream()
            .filter(e -> null != e.getValue().getDoj())
            .collect(
                Collectors.toMap(
                    Map.Entry::getKey,
                    e -> e.getValue().getDoj().withZone(ChronosConstants.IST)));

    // homeNodeId audit data
    Map<Long, List<DriverAuditDto>> homeNodeAuditData =
        driverErpService.getAudit(pilotIds, DriverProperty.HOME_HUB, startTimestamp, endTimestamp);
    // Maps each user to (start, end) pairs and the home hub id parsed from the audit value. Two
    // entries for one user with the same start and end make toMap throw, and a value that is not a
    // number makes the Long parse throw.
    Map<Long, Map<Pair<DateTime, DateTime>, Long>> homeNodeAuditMap = homeNodeAuditData
        .values()
        .stream()
        .flatMap(List::stream)
        .filter(p ->  (null != p.getValue()))
        .peek(
            i -> {
              // Same open-ended bounds as the active audit: a missing start becomes the epoch and
              // a missing end becomes the maximum instant.
              if (null == i.getStartTime()) {
                i.setStartTime(new DateTime(0L));
              }

              if (null == i.getEndTime()) {
                i.setEndTime(new DateTime(Long.MAX_VALUE));
              }
            })
        .collect(
            Collectors.groupingBy(
                DriverAuditDto::getUserId,
                Collectors.toMap(p -> new Pair<>(p.getStartTime(), p.getEndTime()), p -> new Long(p.getValue()))
            )
        );

    // The per-pilot code reads these maps and falls back to empty defaults for pilots missing from
    // them.
    return BulkParams.builder()
        .activeList(activeList)
        .onBoardingHistory(pilotOnBoardingTypeHistory)
        .dojDtoMap(dojDtoMap)
        .homeNodeIdMap(homeNodeAuditMap)
        .build();
  }

  /**
   * Each interval's type holds the id of the raw rows it came from. The raw row of that id
   * overlapping the interval supplies the data for the stored PCInterval.
   */
  private List<PCInterval> getIntervals(
      List<Interval> mergedIntervals,
      List<PCIntervalRaw> pcIntervalsRaw,
      Long pilotId,
      DateTime doj) {
    List<PCInterval> intervals = new LinkedList<>();
    Map<String, List<PCIntervalRaw>> rawMap =
        pcIntervalsRaw.stream().collect(Collectors.groupingBy(PCIntervalRaw::getId));
    for (Interval interval : mergedIntervals) {
      PCIntervalRaw raw =
          RunnerUtils.getOverlappingInterval(interval, rawMap.get(interval.getType()));
      // A non-empty type with no overlapping raw row is logged and dropped. An empty type goes on
      // to getPCInterval with a null raw row.
      if (null == raw && !interval.getType().equals("")) {
        log.error("PCInterval doesnt exist for key {}", interval.getType());
        continue;
      }
      intervals.add(RunnerUtils.getPCInterval(raw, interval, pilotId));
    }

    // Filtering comes before saving, so rows removed here are never written.
    cleanup(doj, intervals);
    return save(intervals);
  }

  private void cleanup(DateTime doj, List<PCInterval> intervals) {
    // Intervals are adjusted by joining date only when ERP supplied one.
    if (null != doj) {
      RunnerUtils.skipIntervalsBasisDoj(intervals, doj);
    }

    // cleanup data defined for non-active users for the instant
    intervals.removeIf(i -> (null != i.getContext()) && !Boolean.TRUE.equals(i.getContext().getActive()));
  }

  private List<PCInterval> save(List<PCInterval> intervals) {
    // Existing rows whose ids match the new intervals' computed ids are deleted first, so a rerun
    // replaces them instead of keeping both.
    deleteConflictingIntervals(intervals);
    return pcIntervalRepository.saveAll(intervals);
  }

  private List<PCIntervalRaw> generateIntervals(
      Long pilotId, DateTime startTimestamp, DateTime endTimestamp, BulkParams bulkParams) {
    // Params bundles every per-pilot input. The raw intervals are generated from it, broken down,
    // filtered by nonBeforeEndTimestamp and then saved.
    Params params = getParams(pilotId, startTimestamp, endTimestamp, bulkParams);
    List<PCIntervalRaw> pcIntervals =
        RunnerUtils.nonBeforeEndTimestamp(
            RunnerUtils.rawBreakdown(RunnerUtils.generateIntervals(params), params));

    return save(pilotId, startTimestamp, endTimestamp, pcIntervals);
  }

  @NotNull
  private List<PCIntervalRaw> save(
      Long pilotId, DateTime startTimestamp, DateTime endTimestamp, List<PCIntervalRaw> pcIntervals) {
    // The conflicting-row delete must run before the overlap query; otherwise rows about to be
    // replaced would be read back and returned twice.
    deleteConflictingRawIntervals(pcIntervals);
    List<PCIntervalRaw> overlappingIntervals =
        getOverlappingIntervals(pilotId, startTimestamp, endTimestamp);
    // The list holds the earlier overlapping rows first, then the freshly saved ones.
    overlappingIntervals.addAll(pcIntervalRawRepository.saveAll(pcIntervals));
    return overlappingIntervals;
  }

  private List<PCIntervalRaw> getOverlappingIntervals(Long pilotId, DateTime startTimestamp, DateTime endTimestamp) {
    // The overlap test is end > window start and start < window end, so intervals touching the
    // window only at a boundary are excluded.
    return pcIntervalRawRepository.findByPilotIdAndEndTimestampGreaterThanAndStartTimestampLessThan(
            pilotId, startTimestamp, endTimestamp);
  }

  private void deleteConflictingRawIntervals(List<PCIntervalRaw> pcIntervals) {
    // Bulk delete.
    List<String> ids =
        pcIntervals
            .stream()
            .map(PCIntervalRaw::getComputedId)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    // Intervals without a computed id never match an existing row and are simply inserted.
    pcIntervalRawRepository.deleteByIdIn(ids);
  }

  private void deleteConflictingIntervals(List<PCInterval> pcIntervals) {
    // Bulk delete.
    List<String> ids =
        pcIntervals
            .stream()
            .map(PCInterval::getComputedId)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    pcIntervalRepository.deleteByIdIn(ids);
  }

  private Params getParams(
      Long pilotId, DateTime startTimestamp, DateTime endTimestamp, BulkParams bulkParams) {
    // The bulk data is attached first; several later steps read their per-pilot slice of it
    // through getParams.
    Params params = new Params();
    params.setParams(bulkParams);

    User pilot = userService.findById(pilotId);
    // The pilot's current location is used as a hub code, and the hub id becomes the default node
    // id.
    Hub homeNode = hubService.findByHubCodeIgnoreIsActive(pilot.getCurrentLocation());

    params.setPilot(pilot);
    params.setStartTimestamp(startTimestamp);
    params.setEndTimestamp(endTimestamp);
    params.setDefaultNodeId(homeNode.getId());
    params.setDefaultOnBoardingType(
        pilot.getEmpCode().contains("TDR") ? OnBoardingType.TEMP : OnBoardingType.REGULAR);

    List<PilotDuty> duties = dutyService.getOverlappingActiveDuties(pilotId, startTimestamp, endTimestamp);

    // Duties that were deactivated with reason DUTY_OUT_MARKED_WITHOUT_ACTIVITY are still included
    // alongside the active ones.
    duties.addAll(
      dutyService.getOverlappingInactiveDutiesByReason(
              pilotId, startTimestamp, endTimestamp, DutyDeletionReason.DUTY_OUT_MARKED_WITHOUT_ACTIVITY.name()));

    PilotDuty latestDuty = dutyService.getLatestDutyByUserId(pilotId);
    if (null != latestDuty) {
      // An IN_PROGRESS duty is kept only if it is the pilot's latest duty; stale in-progress
      // duties are dropped.
      duties.removeIf(
          d -> !latestDuty.getId().equals(d.getId()) && PilotDutyState.IN_PROGRESS.equals(d.getDutyState()));
    }

    // orderedDutyIds follows creation time. The rest and previous-duty maps built below follow
    // duty id order instead.
    duties.sort(Comparator.comparing(AbstractEntity::getCreatedTimestamp));
    params.setOrderedDutyIds(duties.stream().map(PilotDuty::getId).collect(Collectors.toList()));
    params.setDutyMap(duties.stream().collect(Collectors.toMap(PilotDuty::getId, Function.identity())));

    PilotDuty previousDuty;
    if (!duties.isEmpty()) {
      // The previous completed duty is found relative to the earliest-created duty in the window,
      // or relative to the window start when there are none.
      previousDuty = dutyService.getPreviousDuty(duties.get(0), PilotDutyState.COMPLETED);
    } else {
      previousDuty = dutyService.getPreviousDuty(pilotId, startTimestamp, PilotDutyState.COMPLETED);
    }
    if (null != previousDuty && PilotDutyState.COMPLETED.equals(previousDuty.getDutyState())) {
      // Only a COMPLETED previous duty joins the duty map. That way its activities and plans are
      // loaded below, since the plan map is built from the duty map keys.
      params.getDutyMap().put(previousDuty.getId(), previousDuty);
      params.setPrevDutyId(previousDuty.getId());
    }

    Map<PilotActivity, List<PilotActivityPlan>> activityToPlanMap =
        activityService.getActivityToPlanMap(new ArrayList<>(params.getDutyMap().keySet()));
    params.setPlanMap(activityToPlanMap);

    // activityId vs distance
    List<Long> activityIds =
        activityToPlanMap.keySet().stream().map(PilotActivity::getId).collect(Collectors.toList());
    Map<Long, Double> activityIdToActualDistanceMap =
        pilotTripHistoryService.getActivityIdToActualDistanceMap(activityIds);
    params.setActivityIdToActualDistanceMap(activityIdToActualDistanceMap);

    // Activities are grouped by duty and sorted by creation time, so the last element of each list
    // is the duty's latest activity; duties with no activities get no entry.
    Map<Long, List<PilotActivity>> dutyToActivityMap =
        activityToPlanMap
            .keySet()
            .stream()
            .collect(
                Collectors.groupingBy(
                    PilotActivity::getPilotDutyId,
                    CommonUtils.toSortedArrayList(Comparator.comparing(AbstractEntity::getCreatedTimestamp))));
    params.setDutyIdToActivityMap(dutyToActivityMap);

    Map<Long, Long> dutyRestMillisMap = new HashMap<>();
    Map<Long, Long> dutyToPrevDutyIdMap = new HashMap<>();
    List<PilotDuty> orderedDuties =
        params
            .getDutyMap()
            .values()
            .stream()
            .sorted(Comparator.comparing(PilotDuty::getId))
            .collect(Collectors.toList());
    PilotDuty tempPrevDuty = null;
    // Walks duties in ascending id order: each duty records its rest after completion, and each
    // duty except the first is linked to the one before it.
    for (PilotDuty duty : orderedDuties) {
      List<PilotActivity> activities = params.getDutyIdToActivityMap().get(duty.getId());
      Duration duration = new Duration(0L);
      // Rest is measured from actual completion to the next availability time. It is zero when the
      // duty has no activities or no completion time, and negative results are clamped to zero.
      if (!CollectionUtils.isEmpty(activities) && null != duty.getActualCompletionTimestamp()) {
        duration =
            new Duration(
                duty.getActualCompletionTimestamp(),
                pilotRestService.getNextAvailabilityTimeAfterDuty(
                    duty, dutyToActivityMap.get(duty.getId())));
      }

      dutyRestMillisMap.put(duty.getId(), Math.max(duration.getMillis(), 0L));

      if (null != tempPrevDuty) {
        dutyToPrevDutyIdMap.put(duty.getId(), tempPrevDuty.getId());
      }

      tempPrevDuty = duty;
    }

    params.setDutyRestMillisMap(dutyRestMillisMap);
    params.setDutyToPrevDutyIdMap(dutyToPrevDutyIdMap);

    Map<Long, Long> activityRestMillis = new HashMap<>();
    // Each duty maps to the id of its latest activity by creation time.
    Map<Long, Long> dutyIdToLastActivityIdMap =
        dutyToActivityMap
            .values()
            .stream()
            .map(l -> l.get(l.size() - 1))
            .collect(Collectors.toMap(PilotActivity::getPilotDutyId, PilotActivity::getId));

    for (Map.Entry<PilotActivity, List<PilotActivityPlan>> entry : activityToPlanMap.entrySet()) {
      PilotActivity activity = entry.getKey();
      List<PilotActivityPlan> plans = entry.getValue();
      Long restMillis = 0L;
      // Pitstop rest is computed only for activities ending at a pitstop that are not the last of
      // their duty, using the role on the first plan; every other activity gets zero.
      if (NodeType.PITSTOP.equals(activity.getEndNode().getNodeType())
          && !dutyIdToLastActivityIdMap.get(activity.getPilotDutyId()).equals(activity.getId())) {
        restMillis =
            pilotRestService.getPitstopRestMillis(
                dutyToActivityMap.get(activity.getPilotDutyId()), activity, plans.get(0).getPilotRole());
      }

      activityRestMillis.put(activity.getId(), restMillis);
    }

    params.setActivityRestMillis(activityRestMillis);

    // Distinct non-null vehicle node tracking ids from all plans are sent in one detention lookup.
    List<Long> vntIds = activityToPlanMap
        .values()
        .stream()
        .flatMap(List::stream)
        .map(PilotActivityPlan::getVehicleNodeTrackingId)
        .filter(Objects::nonNull)
        .distinct()
        .collect(Collectors.toList());

    Map<Long, DetentionType> detentionMap = vehicleInternalService.getDetentionInfo(vntIds);
    params.setDetentionMap(detentionMap);

    // If the previous duty completed before the window start, penalties are fetched from that
    // completion instead. For example, a completion at 22:00 the night before a window starting at
    // 00:00 moves the penalty start to 22:00.
    DateTime penaltyStartWindow =
        null != previousDuty && previousDuty.getActualCompletionTimestamp().isBefore(startTimestamp)
            ? previousDuty.getActualCompletionTimestamp()
            : startTimestamp;

    params.setPenalties(
        pilotPenaltyService.getByPilotIdAndPenaltyTypeInAndCreatedTimeBetween(penaltyStartWindow, endTimestamp,
                RunnerUtils.penaltyTypes, pilotId));
    // Loads the duties the fetched penalties refer to, keyed by id, so penalties on duties outside
    // the window can still be resolved.
    params.setPenaltyDutyMap(
        dutyService
            .getPilotDutiesById(
                params
                    .getPenalties()
                    .stream()
                    .map(PilotPenalty::getPilotDutyId)
                    .distinct()
                    .collect(Collectors.toList()))
            .stream()
            .collect(Collectors.toMap(PilotDuty::getId, Function.identity())));
    List<PilotLeave> overlappingLeaves =
        leaveService.getOverlappingLeaves(pilotId, startTimestamp, endTimestamp);
    params.setLeaves(overlappingLeaves);

    Map<Long, Long> activityPlanDistanceMap = getDistanceMap(params.getPlanMap().values());
    params.setActivityPlanIdToDistanceInMMap(activityPlanDistanceMap);
    // A pilot with no home hub audit gets an empty map.
    params.setHomeNodeIdMap(params.getParams().getHomeNodeIdMap().getOrDefault(pilotId, new HashMap<>()));

    Map<Long, List<PilotOnBoardingInfoDto>> onBoardingHistory = params.getParams().getOnBoardingHistory();

    // Fill gaps in the onboarding history with the default onboarding type
    Map<Pair<DateTime, DateTime>, OnBoardingType> onBoardingTypeMap = new HashMap<>();
    if (!onBoardingHistory.isEmpty()
        && onBoardingHistory.containsKey(pilotId)
        && !CollectionUtils.isEmpty(onBoardingHistory.get(pilotId))) {

      List<PilotOnBoardingInfoDto> infoDtoList = onBoardingHistory.get(pilotId);
      // Only history entries with both timestamps, a type, and start strictly before end are kept.
      // They keep their own bounds and are not clipped to the window.
      Map<Pair<DateTime, DateTime>, OnBoardingType> pairMap =
        infoDtoList.stream()
          .filter(
            i ->
              i.getStartTimestamp() != null
                && null != i.getOnBoardingType()
                && i.getEndTimestamp() != null
                && i.getStartTimestamp().isBefore(i.getEndTimestamp()))
          .collect(
            Collectors.toMap(
              i -> new Pair<>(i.getStartTimestamp(), i.getEndTimestamp()),
              PilotOnBoardingInfoDto::getOnBoardingType));

      // The parts of the window not covered by any history range are filled with the default
      // onboarding type. If subtract returns the uncovered parts, a window of days 1–13 with TEMP
      // history on days 3–6 gives default for 1–3 and 6–13 plus TEMP for 3–6.
      List<Pair<DateTime, DateTime>> subtractResult
        = CommonUtils.subtract(Collections.singletonList(new Pair<>(startTimestamp, endTimestamp)), new ArrayList<>(pairMap.keySet()));

      for (Pair<DateTime, DateTime> pair : subtractResult) {
        onBoardingTypeMap.put(new Pair<>(pair.getKey(), pair.getValue()), params.getDefaultOnBoardingType());
      }

      onBoardingTypeMap.putAll(pairMap);

    } else { // Use the default onboarding type for the whole window when there is no history
      onBoardingTypeMap.put(new Pair<>(startTimestamp, endTimestamp), params.getDefaultOnBoardingType());
    }

    params.setOnBoardingTypeMap(onBoardingTypeMap);

    // A pilot with no "true" active audit entries gets an empty active list.
    List<Pair<DateTime, DateTime>> activeList = params.getParams().getActiveList().getOrDefault(pilotId, new ArrayList<>());
    params.setActiveList(activeList);
    return params;
  }

  @Override
  public Map<Long, Long> getDistanceMap(Collection<List<PilotActivityPlan>> values) {
    // Consecutive plans in each list form node pairs; invalid pairs are dropped and duplicates
    // across lists are removed before the single lookup.
    List<PrimeNodePair> pairs =
        values
            .stream()
            .map(
                p -> {
                  List<PrimeNodePair> subPairs = new LinkedList<>();
                  PilotActivityPlan prevPlan = null;
                  for (PilotActivityPlan plan : p) {
                    if (null != prevPlan) {
                      subPairs.add(
                          PrimeNodePair.getNew(
                              prevPlan.getNodeType(),
                              prevPlan.getNodeId(),
                              plan.getNodeType(),
                              plan.getNodeId()));
                    }
                    prevPlan = plan;
                  }

                  return subPairs;
                })
            .flatMap(List::stream)
            .filter(PrimeNodePair::isValid)
            .distinct()
            .collect(Collectors.toList());

    List<HopPolylineDto> hopPolylineDtos =
        hopPolylineService.getHopPolyline(pairs, false);
    // The hash is updated on every returned DTO before keying the map by it; lookups only hit if
    // it matches PrimeNodePair.startEndNodeHash for the same pair.
    hopPolylineDtos.forEach(HopPolylineDto::updateStartEndNodeHash);
    Map<String, Long> hashMap =
        hopPolylineDtos
            .stream()
            .collect(
                Collectors.toMap(
                    HopPolylineDto::getStartEndNodeHash, HopPolylineDto::getDistanceInMeters));
    Map<String, PrimeNodePair> query =
        pairs.stream().collect(Collectors.toMap(PrimeNodePair::startEndNodeHash, Function.identity()));
    // Query hashes with no polyline result are the pairs that still need a distance.
    Set<String> missingPairs = CommonUtils.minus(query.keySet(), hashMap.keySet());
    if (!CollectionUtils.isEmpty(missingPairs)) {
      List<PrimeNodePair> nodePairs =
          query
              .entrySet()
              .stream()
              .filter(e -> missingPairs.contains(e.getKey()))
              .map(Map.Entry::getValue)
              .collect(Collectors.toList());

      Map<String, Double> haversineDistanceMap =
          hopPolylineService.getHaversineDistanceMap(nodePairs);
      // Fallback distances are multiplied by 1000 and truncated to a long. For example, 2.3456
      // becomes 2345.
      hashMap.putAll(
          haversineDistanceMap
              .entrySet()
              .stream()
              .collect(
                  Collectors.toMap(
                      Map.Entry::getKey, e -> (long) (e.getValue() * 1000.0))));
    }

    return values
        .stream()
        .map(
            p -> {
              PilotActivityPlan prevPlan = null;
              Map<Long, Long> distanceMap = new HashMap<>();
              for (PilotActivityPlan plan : p) {
                // Each plan is keyed by its own id with the distance to the following plan. The
                // pair is rebuilt exactly as in the query, and an invalid pair or one with no
                // known distance gets 0.
                if (null != prevPlan) {
                  Long distance = 0L;
                  PrimeNodePair pair =
                      PrimeNodePair.getNew(
                          prevPlan.getNodeType(),
                          prevPlan.getNodeId(),
                          plan.getNodeType(),
                          plan.getNodeId());
                    if (pair.isValid() && hashMap.containsKey(pair.startEndNodeHash())) {
                      distance = hashMap.get(pair.startEndNodeHash());
                    }
                  distanceMap.put(prevPlan.getId(), distance);
                }

                prevPlan = plan;
              }

              return distanceMap.entrySet();
            })
        .flatMap(Set::stream)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  @Override
  public List<PilotDNGInfo> getDNGInfo(List<Long> pilotIds, DateTime startTimestamp, DateTime endTimestamp) {
    // Reads merged intervals of type DUTY_NOT_GIVEN overlapping the window for the given pilots;
    // each interval's context id is reported as the previous duty id.
    List<PCInterval> dngIntervals =
        pcIntervalRepository.findByEndTimestampAfterAndStartTimestampBeforeAndPilotIdInAndIntervalType(
                startTimestamp, endTimestamp, pilotIds, PCIntervalType.DUTY_NOT_GIVEN);
    List<PilotDNGInfo> resultList = new ArrayList<>();
    dngIntervals.stream()
        .map(
            pcInterval ->
                PilotDNGInfo.builder()
                    .startTimestamp(pcInterval.getStartTimestamp())
                    .endTimestamp(pcInterval.getEndTimestamp())
                    .pilotId(pcInterval.getPilotId())
                    .prevDutyId(pcInterval.getContext().getId())
                    .build())
        .forEach(resultList::add);
    return resultList;
  }
}
