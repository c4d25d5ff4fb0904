/*
 * Builds pilot payout data from duty reports: payout metrics for each pilot from current and
 * previous month duty records, and penalty reports for a time window. The penalty path first
 * fetches raw reports and drops pilots that fail the user, joining-date, inactivation and FnF
 * checks. For a given payout type it then clips each remaining report to on-boarding periods of
 * that type. It appends INACTIVE rows for overlapping periods of other types, with CONVERT_TO_TEMP
 * markers placed before them. Times move between epoch-millisecond longs and Joda DateTime, and
 * the class keeps no state beyond its injected services.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.annotation.Lock;
import com.dortavik.prime.tracking.pilot.common.annotation.Locks;
import com.dortavik.prime.tracking.pilot.common.dto.PilotOnBoardingInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCalculationInputParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutMetricsDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.FnfPilotDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PenaltyReportV2Dto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotDojDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotInactiveDto;
import com.dortavik.prime.tracking.pilot.common.enums.erp.PayoutType;
import com.dortavik.prime.tracking.pilot.common.enums.lockspace.LockNamespace;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDutyReport;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutComponentService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDataProcessingService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDataProcessingUtilService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutPeriodService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutTransactionService;
import com.dortavik.prime.tracking.pilot.common.service.report.MonthlyPayoutService;
import com.dortavik.prime.tracking.pilot.common.util.dateTime.TimeUtilsPrime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class MonthlyPayoutServiceimpl implements MonthlyPayoutService {

  private static final Logger log = LoggerFactory.getLogger(MonthlyPayoutServiceimpl.class);
  @Autowired
  PilotPayoutDataProcessingUtilService pilotPayoutDataProcessingUtilService;
  @Autowired
  DriverErpService driverErpService;
  @Autowired
  UserService userService;
  @Autowired
  PilotPayoutTransactionService pilotPayoutTransactionService;
  @Autowired
  PilotPayoutService pilotPayoutService;
  @Autowired
  PilotPayoutPeriodService pilotPayoutPeriodService;
  @Autowired
  PilotPayoutComponentService pilotPayoutComponentService;
  @Autowired
  PilotPayoutDataProcessingService dataProcessingService;

  /**
   * Constant lock key, so the locked report method uses the same key on every call, whatever its
   * arguments.
   */
  private static final String DEFAULT_KEY = "defaultKey";

  @Override
  public List<PilotPayoutMetricsDto> calculatePayoutMetrics(
      PilotPayoutCalculationInputParamsDto inputParams) {
    // Both lists are grouped by pilot id, and groupingBy keeps each pilot's reports in input
    // order.
    Map<Long, List<PilotPayoutDutyReport>> reportMap = inputParams.getDutyData().stream()
        .collect(
            Collectors.groupingBy(PilotPayoutDutyReport::getPilotId, Collectors.toList()));
    Map<Long, List<PilotPayoutDutyReport>> previousMonthReportMap = inputParams
        .getPreviousMonthDutyData().stream()
        .collect(
            Collectors.groupingBy(PilotPayoutDutyReport::getPilotId, Collectors.toList()));
    List<PilotPayoutMetricsDto> metricsList = new ArrayList<>();
    // Only pilots with current-period duty produce metrics, so a pilot found only in the previous
    // month is skipped. For a pilot without previous-month rows, get returns null and that null is
    // passed on. Keys come from a HashMap, so metricsList follows no input order.
    reportMap.keySet().forEach(x -> {
      PilotPayoutCalculationInputParamsDto inputParamsDto = dataProcessingService.getInputParams(
          reportMap.get(x), previousMonthReportMap.get(x),
          inputParams.getStartTime(), inputParams.getEndTime(),
          inputParams.getPilotPayoutPeriodId(), inputParams.getSubPeriodType());
      metricsList.add(pilotPayoutDataProcessingUtilService
          .calculatePayoutMetricsForPilot(x, inputParamsDto));
    });
    return metricsList;
  }

  @Override
  public List<PenaltyReportV2Dto> getPenaltyReportForDurationForPayoutType(Long startTime,
      Long endTime, PilotPayoutTransactionType transactionType, PayoutType payoutType,
      List<Long> pilotIds) {
    // A null or empty id list widens the query to every user with role code 2, including inactive
    // ones.
    if (CollectionUtils.isEmpty(pilotIds)) {
      pilotIds = userService.findByRoleIgnoreIsActive(2).stream().map(User::getId).collect(Collectors.toList());
    }

    List<PenaltyReportV2Dto> result = getPenaltyReportForDuration(startTime, endTime,
        transactionType, pilotIds);

    // With no reports there is nothing to clip, so the empty list is returned without fetching
    // on-boarding history.
    if (!CollectionUtils.isEmpty(result)) {
      // Ids are recomputed from the surviving reports, so pilots removed by the filters are not
      // queried for history.
      pilotIds = result.stream()
          .map(PenaltyReportV2Dto::getPilotId)
          .distinct()
          .collect(Collectors.toList());
      Map<Long, List<PilotOnBoardingInfoDto>> pilotToOnBoardingHistoryMap = driverErpService.getPilotOnBoardingTypeHistory(pilotIds, new DateTime(startTime),
          new DateTime(endTime), true);

      // The filter builds and returns a new ArrayList, which lets addAll below extend it.
      result = filterReportsByOnBoardingTypeDuration(result, pilotToOnBoardingHistoryMap, payoutType);

      // The first report of each pilot only supplies the code, hub, id and name copied onto the
      // INACTIVE rows built next.
      Map<Long, PenaltyReportV2Dto> pilotToReportMap = new HashMap<>();
      result.stream().collect(Collectors.groupingBy(PenaltyReportV2Dto::getPilotId))
          .forEach((pilotId, reportList) -> pilotToReportMap.put(pilotId, reportList.get(0)));
      List<PenaltyReportV2Dto> inactiveReports = getInactivePeriods(pilotToReportMap, pilotToOnBoardingHistoryMap, payoutType,
          new DateTime(startTime), new DateTime(endTime));

      if (!CollectionUtils.isEmpty(inactiveReports)) {
        // Inactive rows are appended after all clipped reports rather than merged in by time.
        result.addAll(inactiveReports);
      }
    }
    return result;
  }

  private List<PenaltyReportV2Dto> getInactivePeriods(Map<Long, PenaltyReportV2Dto> pilotToReportsMap,
      Map<Long, List<PilotOnBoardingInfoDto>> pilotToOnBoardingHistoryMap, PayoutType payoutType,
      DateTime startTime, DateTime endTime) {
    List<PenaltyReportV2Dto> result = new ArrayList<>();
    // A pilot with history but no report gets no INACTIVE rows, since its identity fields would
    // come from that report.
    for (Map.Entry<Long, List<PilotOnBoardingInfoDto>> entry : pilotToOnBoardingHistoryMap.entrySet()) {
      if (pilotToReportsMap.containsKey(entry.getKey())) {
        PenaltyReportV2Dto pilotInfo = pilotToReportsMap.get(entry.getKey());
        // Each on-boarding period of another payout type that overlaps the window becomes an
        // INACTIVE row clipped to the window. For example, window 1000–5000 and period 3000–8000
        // give start 3000 and end 5000 for both raw and modified times.
        List<PenaltyReportV2Dto> inactiveReports = entry.getValue().stream()
            .filter(x -> !payoutType.equals(x.getPayoutType()))
            .filter(x -> TimeUtilsPrime.doTimePeriodsOverlap(x.getStartTimestamp(), x.getEndTimestamp(), startTime, endTime))
            .map(x -> PenaltyReportV2Dto.builder()
                .pilotCode(pilotInfo.getPilotCode())
                .pilotHub(pilotInfo.getPilotHub())
                .pilotId(pilotInfo.getPilotId())
                .pilotName(pilotInfo.getPilotName())
                .pilotState(PilotPayoutDutyState.INACTIVE)
                .startTime(Math.max(x.getStartTimestamp().getMillis(), startTime.getMillis()))
                .modifiedStartTime(Math.max(x.getStartTimestamp().getMillis(), startTime.getMillis()))
                .endTime(Math.min(x.getEndTimestamp().getMillis(), endTime.getMillis()))
                .modifiedEndTime(Math.min(x.getEndTimestamp().getMillis(), endTime.getMillis()))
                .build())
            .collect(Collectors.toList());
        // For each pilot, all of its zero-length CONVERT_TO_TEMP markers go into the list ahead of
        // all of its INACTIVE rows.
        if (!CollectionUtils.isEmpty(inactiveReports)) {
          result.addAll(
              getConversionMarkerStateForInactivePeriods(PilotPayoutDutyState.CONVERT_TO_TEMP,
                  inactiveReports));
          result.addAll(inactiveReports);
        }
      }
    }
    return result;
  }

  private List<PenaltyReportV2Dto> getConversionMarkerStateForInactivePeriods(
      PilotPayoutDutyState markerDutyState, List<PenaltyReportV2Dto> inactivePeriods) {
    // Each marker takes the given state and has both end times set to the row's start, so an
    // inactive row 3000–5000 yields a marker at 3000–3000.
    return inactivePeriods.stream().map(x -> {
      PenaltyReportV2Dto pr = new PenaltyReportV2Dto(x);
      pr.setPilotState(markerDutyState);
      pr.setModifiedStartTime(x.getModifiedStartTime());
      pr.setModifiedEndTime(x.getModifiedStartTime());
      pr.setStartTime(x.getStartTime());
      pr.setEndTime(x.getStartTime());
      return pr;
    }).collect(Collectors.toList());
  }

  /**
   * Lock in the FETCH_PILOT_DUTY_REPORT namespace with a 250-second lease; the key is the constant
   * above, not derived from the arguments.
   */
  @Locks(@Lock(ns = LockNamespace.FETCH_PILOT_DUTY_REPORT, key = DEFAULT_KEY, leaseTimeInSeconds = 250))
  @Override
  public List<PenaltyReportV2Dto> getPenaltyReportForDuration(Long startTime, Long endTime,
      PilotPayoutTransactionType transactionType, List<Long> pilotIds) {
    List<PenaltyReportV2Dto> penaltyReportList = pilotPayoutDataProcessingUtilService
        .getPenaltyReportForDurationForPilot(startTime, endTime, pilotIds);
    // Only pilot ids with at least one report drive the inactivation and joining-date lookups
    // below.
    Map<Long, List<PenaltyReportV2Dto>> pilotToReportListMap = penaltyReportList.stream().collect(
        Collectors.groupingBy(x -> x.getPilotId()));

    List<PilotInactiveDto> pilotInactiveList = driverErpService
        .getPilotsInactivatedBetween(new DateTime(startTime), new DateTime(endTime),
            new ArrayList<>(pilotToReportListMap.keySet()));
    Map<Long, List<PilotInactiveDto>> pilotInactiveMap = pilotInactiveList.stream()
        .collect(Collectors.groupingBy(x -> x.getUserId()));

    // FnF pilots are fetched for the whole window, not only for the reported pilots.
    // Collectors.toMap throws IllegalStateException if a user id appears twice, here and in the
    // user map.
    List<FnfPilotDto> fnfPilotList = driverErpService.getFnfPilotsBetween(startTime, endTime);
    Map<Long, FnfPilotDto> fnfPilotMap = fnfPilotList.stream()
        .collect(Collectors.toMap(x -> x.getUserId(), x -> x));

    Map<Long, User> userMap = userService.findByRoleIgnoreIsActive(2).stream()
        .collect(Collectors.toMap(User::getId, x -> x));

    // Joining dates are looked up for the reported pilots, including pilots who rejoined within
    // the window.
    Map<Long, PilotDojDto> dojDtoMap = driverErpService
        .getDateOfJoiningForPilotIdsAndRejoinPilotsBetween(new ArrayList<>(pilotToReportListMap.keySet()), new DateTime(startTime),
            new DateTime(endTime));

    Map<Long, List<PenaltyReportV2Dto>> filteredPilots = filterPilots(pilotToReportListMap, userMap, dojDtoMap,
        pilotInactiveMap, fnfPilotMap, startTime, endTime);

    // Flattened from a HashMap, so each pilot's reports stay together, but the pilots come in no
    // set order.
    return filteredPilots.values().stream().flatMap(x -> x.stream()).collect(Collectors.toList());
  }

  private Map<Long, List<PenaltyReportV2Dto>> filterPilots(
      Map<Long, List<PenaltyReportV2Dto>> pilotToReportListMap, Map<Long, User> userMap,
      Map<Long, PilotDojDto> dojDtoMap, Map<Long, List<PilotInactiveDto>> pilotInactiveMap,
      Map<Long, FnfPilotDto> fnfPilotDtoMap, Long startTime, Long endTime) {
    Map<Long, List<PenaltyReportV2Dto>> filteredDutyMap = new HashMap<>();
    // A pilot is kept only if it is a known role-2 user, has a joining date at or before endTime,
    // is not wholly covered by its last inactivation record, and has no FnF entry.
    List<Long> pilotIds = pilotToReportListMap.keySet().stream()
        .filter(x -> userMap.containsKey(x))
        .filter(x -> dojDtoMap.get(x) != null
            && dojDtoMap.get(x).getDoj() != null && dojDtoMap.get(x).getDoj().getMillis() <= endTime)
        .filter(x -> pilotInactiveMap.get(x) == null || pilotInactiveMap.get(x)
            .get(pilotInactiveMap.get(x).size() - 1).getEndTimestamp().getMillis() < endTime ||
            pilotInactiveMap.get(x).get(pilotInactiveMap.get(x).size() - 1).getStartTimestamp()
                .getMillis() > startTime)
        .filter(x -> !fnfPilotDtoMap.containsKey(x))
        .collect(Collectors.toList());
    // Kept pilots carry their full report lists through unchanged.
    pilotIds.forEach(x -> filteredDutyMap.put(x, pilotToReportListMap.get(x)));
    return filteredDutyMap;
  }

  /**
   * Clips each report to the on-boarding periods whose payout type matches the given one.
   * Joined and convert-to-regular reports, and reports of pilots without on-boarding history,
   * are kept unchanged.
   */
  private List<PenaltyReportV2Dto> filterReportsByOnBoardingTypeDuration(
      List<PenaltyReportV2Dto> pilotToReportList,
      Map<Long, List<PilotOnBoardingInfoDto>> pilotToOnBoardingHistoryMap, PayoutType payoutType) {
    // A single report can yield zero, one or several rows, so result is built separately from the
    // input.
    List<PenaltyReportV2Dto> result = new ArrayList<>();

    // Reports in these states skip clipping and are added as they are.
    List<PilotPayoutDutyState> ignoredPilotStates = new ArrayList<PilotPayoutDutyState>() {{
      add(PilotPayoutDutyState.JOINED);
      add(PilotPayoutDutyState.CONVERT_TO_REGULAR);
    }};
    pilotToReportList.stream()
        .collect(
            Collectors.groupingBy(PenaltyReportV2Dto::getPilotId))
        .forEach(
            (pilotId, reportList) -> {
              try {
                if (pilotToOnBoardingHistoryMap.containsKey(pilotId)) {
                  // Reports are walked in start-time order, so each pilot's rows come out ordered
                  // by report start, then by on-boarding start.
                  reportList.stream()
                      .sorted(Comparator.comparing(PenaltyReportV2Dto::getStartTime))
                      .forEach(report -> {
                        if (!ignoredPilotStates.contains(report.getPilotState())) {
                          pilotToOnBoardingHistoryMap.get(report.getPilotId()).stream()
                              .sorted(Comparator.comparing(PilotOnBoardingInfoDto::getStartTimestamp))
                              .filter(x -> payoutType.equals(x.getPayoutType()))
                              .forEach(onBoardingDto -> {
                                // Overlap is tested on the modified range, and only the modified
                                // times are clipped; the raw start and end are kept. A report that
                                // overlaps several matching periods yields one copy per period.
                                // For example, range 1000–5000 against period 3000–9000 gives
                                // 3000–5000. A report with no overlapping matching period produces
                                // nothing.
                                if (TimeUtilsPrime
                                    .doTimePeriodsOverlap(new DateTime(report.getModifiedStartTime()),
                                        new DateTime(report.getModifiedEndTime()), onBoardingDto.getStartTimestamp(),
                                        onBoardingDto.getEndTimestamp())) {
                                  PenaltyReportV2Dto nr = new PenaltyReportV2Dto(report);
                                  nr.setModifiedStartTime(Math.max(
                                      report.getModifiedStartTime(),
                                      onBoardingDto.getStartTimestamp()
                                          .getMillis()));
                                  nr.setModifiedEndTime(Math.min(
                                      report.getModifiedEndTime(),
                                      onBoardingDto.getEndTimestamp()
                                          .getMillis()));
                                  result.add(nr);
                                }
                              });
                        } else {
                          result.add(report);
                        }
                      });
                } else {
                  // Without history the pilot's reports are kept whole, and the gap is logged.
                  result.addAll(reportList);
                  log.error("No on boarding history found for pilot id:{}, payout type:{}, report list:{}", pilotId, payoutType, reportList);
                }
              } catch (Exception ex) {
                // An exception stops only this pilot. Copies already added stay, the pilot's
                // remaining reports are left out, and the other pilots are still processed.
                log.error(
                    "Error experienced while filtering by on boarding history: pilot id:{}, payout type:{}, report list:{}",
                    pilotId, payoutType, reportList, ex);
              }
            });
    return result;
  }

  @Override
  public void convertPreviousPayoutTransaction2ToFnfComponent(
      PilotPayoutCalculationInputParamsDto inputParams) {
  }

  @Override
  public void processPendingHoldTransactions(PilotPayoutCalculationInputParamsDto inputParams) {
  }
}
