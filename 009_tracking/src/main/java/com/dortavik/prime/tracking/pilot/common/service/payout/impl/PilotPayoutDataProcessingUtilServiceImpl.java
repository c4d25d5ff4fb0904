package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.dto.PilotOnBoardingInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.DurationWisePenaltyDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutCalculationInputParamsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutMetricsDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PenaltyReportV2Dto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotDojDto;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotInactiveDto;
import com.dortavik.prime.tracking.pilot.common.enums.DutyDeletionReason;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveConstants;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveType;
import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.enums.erp.OnBoardingType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotPenalty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotTrip;
import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDutyReport;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.app.PilotPenaltyRepository;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.PilotTripService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDataProcessingUtilService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDutyReportService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutPeriodService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Builds the duty report of pilots for a window (one row per duty, leave, inactive period, joining
 * and penalty) and the monthly payout metrics from those rows.
 */
@Service
public class PilotPayoutDataProcessingUtilServiceImpl implements PilotPayoutDataProcessingUtilService {

  private static final long SIX_HOURS_IN_MILLIS = 6 * DateTimeConstants.MILLIS_PER_HOUR;

  private static final List<PenaltyType> DUTY_PENALTY_TYPES =
      Arrays.asList(PenaltyType.NOT_CONFIRMED, PenaltyType.NOT_REPORTED, PenaltyType.LATE_REPORTED);

  @Autowired
  DutyService dutyService;

  @Autowired
  PilotTripService pilotTripService;

  @Autowired
  LeaveService leaveService;

  @Autowired
  PilotPenaltyRepository pilotPenaltyRepository;

  @Autowired
  DriverErpService driverErpService;

  @Autowired
  UserService userService;

  @Autowired
  PilotPayoutDutyReportService pilotPayoutDutyReportService;

  @Autowired
  PilotPayoutPeriodService pilotPayoutPeriodService;

  /**
   * The pilot's period runs from the window start, or the joining time inside it, to the window
   * end, or the last working time of an FnF pilot. Absent time is the unavailability after
   * NOT_CONFIRMED and NOT_REPORTED penalties, SYSTEM leaves are the non-payable duty-not-given
   * time, and rest is what remains after duty, leave, inactive and absent time. Pay days are the
   * period less inactive, absent, duty-not-given and leave beyond the allowed days.
   */
  @Override
  public PilotPayoutMetricsDto calculatePayoutMetricsForPilot(Long pilotId,
      PilotPayoutCalculationInputParamsDto inputParams) {
    List<PilotPayoutDutyReport> reports = inputParams.getDutyData();
    DateTime lastWorkingTimestamp = pilotPayoutDutyReportService
        .getLastWorkingDateTimeForFnfPilot(reports, inputParams.getStartTime());
    // The window end is its last millisecond.
    long end = inputParams.getEndTime().getMillis() + 1;
    if (lastWorkingTimestamp != null && lastWorkingTimestamp.getMillis() < end) {
      end = lastWorkingTimestamp.getMillis();
    }
    long periodEnd = end;
    long start = reports.stream()
        .filter(x -> PilotPayoutDutyState.JOINED.equals(x.getPilotState()))
        .map(x -> x.getModifiedStartTimestamp().getMillis())
        .filter(x -> x < periodEnd)
        .reduce(inputParams.getStartTime().getMillis(), Math::max);
    long maxPeriod = Math.max(0, end - start);

    long onDuty = timeIn(reports, start, end, null, PilotPayoutDutyState.DUTY, PilotPayoutDutyState.PSEUDO_DUTY);
    long allLeave = timeIn(reports, start, end, null, PilotPayoutDutyState.LEAVE);
    long nonPayableDng = timeIn(reports, start, end, LeaveType.SYSTEM.name(), PilotPayoutDutyState.LEAVE);
    long onLeave = allLeave - nonPayableDng;
    long inactive = timeIn(reports, start, end, null, PilotPayoutDutyState.INACTIVE);
    long notConfirmed = getUnavailability(inputParams, PenaltyType.NOT_CONFIRMED);
    long notReported = getUnavailability(inputParams, PenaltyType.NOT_REPORTED);
    long absent = notConfirmed + notReported;
    int leavesAllowed = LeaveConstants.LEAVE_MAX_DAYS_ALLOWED.integerValue();
    long unpaidLeave = Math.max(0, onLeave - (long) leavesAllowed * DateTimeConstants.MILLIS_PER_DAY);

    // Each late report costs one penalty per started 6 hours of delay, as in the late reporting
    // breakup.
    int lateReported = reports.stream()
        .filter(x -> PilotPayoutDutyState.PENALTY.equals(x.getPilotState())
            && PenaltyType.LATE_REPORTED.name().equals(x.getPilotStateType())
            && x.getExpectedReportTimestamp() != null)
        .mapToInt(x -> (int) Math.ceil((x.getModifiedStartTimestamp().getMillis()
            - x.getExpectedReportTimestamp().getMillis()) / (double) SIX_HOURS_IN_MILLIS))
        .sum();
    List<PilotPayoutDutyReport> duties = reports.stream()
        .filter(x -> PilotPayoutDutyState.DUTY.equals(x.getPilotState())
            && x.getModifiedStartTimestamp().getMillis() < periodEnd)
        .collect(Collectors.toList());
    DateTime monthStart = inputParams.getStartTime().withZone(ChronosConstants.IST);

    return PilotPayoutMetricsDto.builder()
        .pilotId(pilotId)
        .totalOnDutyTimeInMillis(onDuty)
        .totalNonPayableDngTimeInMillis(nonPayableDng)
        .totalOnLeaveTimeInMillis(onLeave)
        .totalInActiveTimeInMillis(inactive)
        .totalAbsentTimeInMillis(absent)
        .totalOnRestTimeInMillis(Math.max(0, maxPeriod - onDuty - allLeave - inactive - absent))
        .totalNotConfirmedPenalty(getTotalNumberOfPenalties(notConfirmed))
        .totalLateReportedPenalty(lateReported)
        .totalNotReportedPenalty(getTotalNumberOfPenalties(notReported))
        .totalPayDaysInMillis(Math.max(0, maxPeriod - inactive - absent - nonPayableDng - unpaidLeave))
        .leavesAllowed(leavesAllowed)
        .totalMaxPeriodDaysInMillis(maxPeriod)
        .totalDuties(duties.size())
        .totalTrips(duties.stream().filter(x -> x.getNoOfTrips() != null)
            .mapToInt(PilotPayoutDutyReport::getNoOfTrips).sum())
        .maxDaysInMonth(getMaxDaysInMonth(monthStart.getYear(), monthStart.getMonthOfYear()))
        // whole days of the window left after the last working time of an FnF pilot
        .totalExtraolatedDays(lastWorkingTimestamp != null
            ? (int) ((inputParams.getEndTime().getMillis() + 1 - end) / DateTimeConstants.MILLIS_PER_DAY) : 0)
        .lastWorkingTimestamp(lastWorkingTimestamp)
        .build();
  }

  /**
   * Time of the reports in the given states (and of the given state type, when one is given)
   * that falls inside start to end.
   */
  private long timeIn(List<PilotPayoutDutyReport> reports, long start, long end, String stateType,
      PilotPayoutDutyState... states) {
    List<PilotPayoutDutyState> stateList = Arrays.asList(states);
    return reports.stream()
        .filter(x -> stateList.contains(x.getPilotState())
            && (stateType == null || stateType.equals(x.getPilotStateType()))
            && x.getModifiedStartTimestamp() != null && x.getModifiedEndTimestamp() != null)
        .mapToLong(x -> Math.max(0, Math.min(end, x.getModifiedEndTimestamp().getMillis())
            - Math.max(start, x.getModifiedStartTimestamp().getMillis())))
        .sum();
  }

  private long getUnavailability(PilotPayoutCalculationInputParamsDto inputParams, PenaltyType penaltyType) {
    // The service inserts a penalty carried from the previous month into the list it is given.
    List<DurationWisePenaltyDetailsDto> details = pilotPayoutDutyReportService
        .getDurationWisePenaltyDetails(inputParams.getPreviousMonthDutyData(),
            new ArrayList<>(inputParams.getDutyData()), penaltyType.name(),
            inputParams.getStartTime(), inputParams.getEndTime());
    return details.stream().mapToLong(DurationWisePenaltyDetailsDto::getUnavailabilityTimeInMillis).sum();
  }

  @Override
  public Integer getMaxDaysInMonth(int year, int month) {
    return new LocalDate(year, month, 1).dayOfMonth().getMaximumValue();
  }

  /**
   * Counts penalty units in an unavailability time, the units the penalty amount is paid in: any
   * time under 6 hours is one unit, longer times one unit per rounded 6 hours.
   */
  @Override
  public int getTotalNumberOfPenalties(Long unavailabilityTimeInMillis) {
    if (unavailabilityTimeInMillis > 0 && unavailabilityTimeInMillis < SIX_HOURS_IN_MILLIS) {
      return 1;
    }
    return (int) Math.round(unavailabilityTimeInMillis / (double) SIX_HOURS_IN_MILLIS);
  }

  /**
   * Loads the duties, trips, duty penalties, leaves, inactive periods, joining dates and onboarding
   * history of the pilots in bulk. No pilot ids means no report.
   */
  @Override
  public List<PenaltyReportV2Dto> getPenaltyReportForDurationForPilot(Long startTime, Long endTime,
      List<Long> pilotIds) {
    if (CollectionUtils.isEmpty(pilotIds)) {
      return new ArrayList<>();
    }
    DateTime start = new DateTime(startTime);
    DateTime end = new DateTime(endTime);
    List<PilotTrip> trips = pilotTripService.findTripsCompletedInBetweenForPilots(pilotIds, start, end);
    List<PilotDuty> duties = getRelevantDutiesBetweenForPilots(startTime, endTime, trips, pilotIds);
    List<Long> dutyIds = duties.stream().map(PilotDuty::getId).collect(Collectors.toList());
    Map<Long, PilotPenalty> penalties = dutyIds.isEmpty() ? new HashMap<>() : pilotPenaltyRepository
        .findByPilotDutyIdInAndPilotTripIdIsNullAndIsActiveIsTrue(dutyIds).stream()
        .filter(x -> DUTY_PENALTY_TYPES.contains(x.getType()))
        .collect(Collectors.toMap(PilotPenalty::getPilotDutyId, x -> x, (p1, p2) -> p1.getId() > p2.getId() ? p1 : p2));
    Map<Long, List<PilotInactiveDto>> inactive = driverErpService
        .getPilotsInactivatedBetween(start, end, pilotIds).stream()
        .collect(Collectors.groupingBy(PilotInactiveDto::getUserId));
    // Nothing in tracking marks an activity as yellow-zone, so no pseudo duties are loaded.
    return getPenaltyReportForDuration(startTime, endTime,
        leaveService.getApprovedPilotLeaves(pilotIds, start, end), inactive,
        userService.getUserMapIgnoreIsActive(pilotIds),
        trips.stream().filter(x -> x.getPilotDutyId() != null)
            .collect(Collectors.groupingBy(PilotTrip::getPilotDutyId)),
        duties.stream().collect(Collectors.groupingBy(PilotDuty::getPilotId)), penalties,
        new HashMap<>(),
        driverErpService.getDateOfJoiningForPilotIdsAndRejoinPilotsBetween(pilotIds, start, end),
        driverErpService.getPilotOnBoardingTypeHistory(pilotIds, start, end, false));
  }

  /**
   * One report per pilot of the user map, in start order: joining inside the window, completed
   * duties (with the trips of the window), pseudo duties, approved leaves (typed by leave type),
   * inactive periods, a CONVERT_TO_REGULAR marker where a regular onboarding begins, and the
   * NOT_CONFIRMED, NOT_REPORTED or LATE_REPORTED penalty of each duty (typed by penalty). Penalties
   * are keyed by duty id, trips by duty id, everything else by pilot id. Modified times are the
   * times clipped to the window; rows outside the window are left out.
   */
  @Override
  public List<PenaltyReportV2Dto> getPenaltyReportForDuration(Long startTime, Long endTime,
      Map<Long, List<PilotLeave>> pilotLeaves, Map<Long, List<PilotInactiveDto>> pilotInactiveList,
      Map<Long, User> podUser, Map<Long, List<PilotTrip>> allTripsForPayoutPeriod,
      Map<Long, List<PilotDuty>> pilotDuties, Map<Long, PilotPenalty> pilotPenaltiesGenerated,
      Map<Long, List<PilotActivity>> pilotYellowZoneActivitiesForPeriod,
      Map<Long, PilotDojDto> pilotDojInfo,
      Map<Long, List<PilotOnBoardingInfoDto>> listOfOnBoardingInfos) {
    List<PenaltyReportV2Dto> result = new ArrayList<>();
    podUser.forEach((pilotId, user) -> {
      List<PenaltyReportV2Dto> rows = new ArrayList<>();
      PilotDojDto doj = pilotDojInfo.get(pilotId);
      if (doj != null && doj.getDoj() != null) {
        rows.add(row(pilotId, user, null, PilotPayoutDutyState.JOINED, null, doj.getDoj(), doj.getDoj(), null, null));
      }
      List<PilotDuty> duties = pilotDuties.getOrDefault(pilotId, Collections.emptyList());
      duties.stream()
          .filter(x -> PilotDutyState.COMPLETED.equals(x.getDutyState()) && Boolean.TRUE.equals(x.getIsActive())
              && x.getActualReportTimestamp() != null && x.getActualCompletionTimestamp() != null)
          .forEach(x -> {
            List<PilotTrip> trips = allTripsForPayoutPeriod.getOrDefault(x.getId(), Collections.emptyList());
            PenaltyReportV2Dto duty = row(pilotId, user, x.getId(), PilotPayoutDutyState.DUTY, null,
                x.getActualReportTimestamp(), x.getActualCompletionTimestamp(), x.getExpectedReportTimestamp(), trips.size());
            duty.setTripsIds(trips.stream().map(t -> String.valueOf(t.getId())).collect(Collectors.joining(",")));
            rows.add(duty);
          });
      pilotYellowZoneActivitiesForPeriod.getOrDefault(pilotId, Collections.emptyList()).stream()
          .filter(x -> x.getActualStartTimestamp() != null && x.getActualCompletionTime() != null)
          .forEach(x -> rows.add(row(pilotId, user, x.getPilotDutyId(), PilotPayoutDutyState.PSEUDO_DUTY, null,
              x.getActualStartTimestamp(), x.getActualCompletionTime(), null, null)));
      pilotLeaves.getOrDefault(pilotId, Collections.emptyList()).forEach(x -> rows.add(row(pilotId, user, null,
          PilotPayoutDutyState.LEAVE, x.getLeaveType() != null ? x.getLeaveType().name() : null,
          x.getStartTimestamp(), x.getEndTimestamp(), null, null)));
      pilotInactiveList.getOrDefault(pilotId, Collections.emptyList()).forEach(x -> rows.add(row(pilotId, user, null,
          PilotPayoutDutyState.INACTIVE, x.getStatus(), x.getStartTimestamp(), x.getEndTimestamp(), null, null)));
      listOfOnBoardingInfos.getOrDefault(pilotId, Collections.emptyList()).stream()
          .filter(x -> OnBoardingType.REGULAR.equals(x.getOnBoardingType()) && x.getStartTimestamp().getMillis() > startTime)
          .forEach(x -> rows.add(row(pilotId, user, null, PilotPayoutDutyState.CONVERT_TO_REGULAR, null,
              x.getStartTimestamp(), x.getStartTimestamp(), null, null)));
      rows.removeIf(x -> !clip(x, startTime, endTime));
      rows.sort(Comparator.comparing(PenaltyReportV2Dto::getStartTime));
      // Penalties go in last, so one falling inside an earlier duty, leave or inactive period is
      // dropped.
      duties.stream().filter(x -> pilotPenaltiesGenerated.containsKey(x.getId())).forEach(x -> {
        PilotPenalty penalty = pilotPenaltiesGenerated.get(x.getId());
        DateTime time = PenaltyType.LATE_REPORTED.equals(penalty.getType()) ? x.getActualReportTimestamp()
            : x.getExpectedReportTimestamp() != null ? x.getExpectedReportTimestamp() : penalty.getCreatedTimestamp();
        PenaltyReportV2Dto report = row(pilotId, user, x.getId(), PilotPayoutDutyState.PENALTY,
            penalty.getType().name(), time, time, x.getExpectedReportTimestamp(), null);
        if (time != null && clip(report, startTime, endTime)) {
          addNewDutyReport(rows, report);
        }
      });
      result.addAll(rows);
    });
    return result;
  }

  private PenaltyReportV2Dto row(Long pilotId, User user, Long dutyId, PilotPayoutDutyState state,
      String stateType, DateTime start, DateTime end, DateTime expectedReport, Integer noOfTrips) {
    PenaltyReportV2Dto report = new PenaltyReportV2Dto(pilotId, user, dutyId, state,
        start != null ? start.getMillis() : null, end != null ? end.getMillis() : null,
        expectedReport != null ? expectedReport.getMillis() : null, null, noOfTrips, null);
    report.setPilotStateType(stateType);
    return report;
  }

  /**
   * Sets the modified times to the times clipped to the window; false when the row lies outside
   * it or has no times.
   */
  private boolean clip(PenaltyReportV2Dto report, Long startTime, Long endTime) {
    if (report.getStartTime() == null || report.getEndTime() == null
        || report.getStartTime() > endTime || report.getEndTime() < startTime) {
      return false;
    }
    report.setModifiedStartTime(Math.max(report.getStartTime(), startTime));
    report.setModifiedEndTime(Math.min(report.getEndTime(), endTime));
    return true;
  }

  /**
   * A duty deleted because its pilot did not report for it.
   */
  @Override
  public Boolean isNotReported(PilotDuty duty) {
    return DutyDeletionReason.NOT_REPORTED.name().equals(duty.getDeletionReason());
  }

  /**
   * Duties of the pilots created in the window, and the duties of the given trips created before
   * it.
   */
  @Override
  public List<PilotDuty> getRelevantDutiesBetweenForPilots(Long startTime, Long endTime,
      List<PilotTrip> listPilotTrip, List<Long> pilotIds) {
    List<PilotDuty> duties = new ArrayList<>(dutyService
        .getDutiesBetweenForPilots(new DateTime(startTime), new DateTime(endTime), pilotIds));
    Set<Long> dutyIds = duties.stream().map(PilotDuty::getId).collect(Collectors.toCollection(HashSet::new));
    List<Long> tripDutyIds = listPilotTrip.stream().map(PilotTrip::getPilotDutyId)
        .filter(x -> x != null && !dutyIds.contains(x)).distinct().collect(Collectors.toList());
    if (!tripDutyIds.isEmpty()) {
      duties.addAll(dutyService.getPilotDutiesById(tripDutyIds));
    }
    return duties;
  }

  /**
   * Inserts the report into a list ordered by start time, before the earliest trailing non-JOINED
   * report that starts at or after it. A PENALTY starting inside the nearest earlier report's
   * (start, end] span is dropped. The same rule as the duty report service applies to stored rows.
   */
  @Override
  public void addNewDutyReport(List<PenaltyReportV2Dto> dailyReportList, PenaltyReportV2Dto penaltyReport) {
    int insertLoc = dailyReportList.size();
    for (int i = dailyReportList.size() - 1; i >= 0; i--) {
      PenaltyReportV2Dto report = dailyReportList.get(i);
      if (report.getPilotState() != PilotPayoutDutyState.JOINED) {
        if (report.getStartTime() < penaltyReport.getStartTime()) {
          if (PilotPayoutDutyState.PENALTY.equals(penaltyReport.getPilotState())
              && penaltyReport.getStartTime() <= report.getEndTime()) {
            return;
          }
          break;
        }
        insertLoc = i;
      }
    }
    dailyReportList.add(insertLoc, penaltyReport);
  }

  /**
   * The end of the most recent payout period, or its start while that period is still running.
   * With no period yet, the start of the reference month in IST.
   */
  @Override
  public DateTime getLatestProcessedPayoutDate(DateTime referenceTime) {
    PilotPayoutPeriod period = pilotPayoutPeriodService.getMostRecentPayoutPeriod();
    if (period == null) {
      return referenceTime.withZone(ChronosConstants.IST).withDayOfMonth(1).withTimeAtStartOfDay();
    }
    return period.getEndTimestamp().isAfter(referenceTime) ? period.getStartTimestamp() : period.getEndTimestamp();
  }

  /**
   * Distance in km of the pilot's trips completed in the window; trips without a distance count 0.
   */
  @Override
  public Double getTotalRunningKmByPilotId(Long pilotId, DateTime startDate, DateTime endDate) {
    return pilotTripService.findTripsCompletedInBetweenForPilots(Collections.singletonList(pilotId), startDate, endDate)
        .stream().map(PilotTrip::getDistance).filter(Objects::nonNull).mapToDouble(Double::doubleValue).sum();
  }
}
