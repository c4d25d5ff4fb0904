/*
 * Builds pilot payout penalty breakups from stored duty reports, covering duration-wise penalties
 * (NOT_REPORTED, NOT_CONFIRMED) and late-reporting penalties. For duration-wise penalties, the
 * entry method loads the previous and current period's reports and carries a still-open penalty
 * from the previous reports into the current list. It then walks the reports in start order,
 * pairing each penalty with the report that ends it to get unavailability intervals, which are
 * priced in six-hour blocks. Late-reporting penalties are read directly from PENALTY reports. Both
 * paths fetch the related duties in one batch and join them by id.
 */
package com.dortavik.prime.tracking.pilot.common.service.payout.impl;

import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutCalculationConstants;
import com.dortavik.prime.tracking.pilot.common.dto.payout.DurationWisePenaltyDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutDurationWisePenaltyBreakupDto;
import com.dortavik.prime.tracking.pilot.common.dto.payout.PilotPayoutLateReportingBreakupDto;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutDutyState;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutTransactionType;
import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDutyReport;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutPeriod;
import com.dortavik.prime.tracking.pilot.common.repository.mysql.payout.PilotPayoutDutyReportRepository;
import com.dortavik.prime.tracking.pilot.common.service.DutyService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutDutyReportService;
import com.dortavik.prime.tracking.pilot.common.service.payout.PilotPayoutPeriodService;
import com.dortavik.prime.tracking.pilot.common.util.StringUtilsPrime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.PeriodType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotPayoutDutyReportServiceImpl implements PilotPayoutDutyReportService {

  private static final Logger log = LoggerFactory.getLogger(PilotPayoutDutyReportServiceImpl.class);

  @Autowired PilotPayoutDutyReportRepository pilotPayoutDutyReportRepository;

  @Autowired DutyService dutyService;

  @Autowired PilotPayoutPeriodService pilotPayoutPeriodService;

  @Override
  public List<PilotPayoutDurationWisePenaltyBreakupDto> getDurationWisePenaltyBreakup(
      Long pilotId,
      Long periodId,
      PilotPayoutType payoutType,
      PilotPayoutTransactionType transactionType,
      String penaltyType) {
    PilotPayoutSubPeriodType subPeriodType =
        PilotPayoutSubPeriodType.getSubPeriodFromPayoutTypeAndTransactionType(
            payoutType, transactionType);
    // The sub-period type decides whether a previous period exists; only when it gives a different
    // id is the real previous period id looked up through the period service.
    Long previousPeriodId = subPeriodType.getPreviousPayoutPeriodId(periodId);
    if (previousPeriodId != periodId) {
      previousPeriodId = pilotPayoutPeriodService.getPreviousPayoutPeriodId(periodId);
    }
    // Previous reports always come from SUB_PERIOD_1 of the previous period, whatever the current
    // sub-period is; they are only used to find a penalty still open across the boundary.
    List<PilotPayoutDutyReport> previousReports =
        getDutyReportsByPilotIdAndPeriodIdAndType(
            previousPeriodId, PilotPayoutSubPeriodType.SUB_PERIOD_1, pilotId);
    List<PilotPayoutDutyReport> reports =
        getDutyReportsByPilotIdAndPeriodIdAndType(periodId, subPeriodType, pilotId);
    PilotPayoutPeriod period = pilotPayoutPeriodService.getById(periodId);
    List<DurationWisePenaltyDetailsDto> penaltyDetails =
        getDurationWisePenaltyDetails(
            previousReports,
            reports,
            penaltyType,
            period.getStartTimestamp(),
            period.getEndTimestamp());
    List<PilotDuty> penalizedDuties =
        dutyService.getPilotDutiesById(
            penaltyDetails.stream()
                .map(DurationWisePenaltyDetailsDto::getDutyId)
                .collect(Collectors.toList()));
    // Collectors.toMap throws IllegalStateException if the duty lookup returns two duties with the
    // same id; the conversion below needs every penalty duty id present here, since it reads the
    // duty's created timestamp.
    Map<Long, PilotDuty> dutyMap =
        penalizedDuties.stream().collect(Collectors.toMap(PilotDuty::getId, x -> x));
    return penaltyDetails
        .stream()
        .map(x -> convertToDurationWisePenaltyBreakup(x, dutyMap.get(x.getDutyId())))
        .collect(Collectors.toList());
  }

  private PilotPayoutDurationWisePenaltyBreakupDto convertToDurationWisePenaltyBreakup(
      DurationWisePenaltyDetailsDto penaltyRecord, PilotDuty duty) {

    // The next duty's actual report time is rebuilt as expected report time plus unavailability,
    // which equals the interval end: the next ending report's start, or the period end.
    Integer penaltyAmount = getPenaltyAmount(penaltyRecord.getUnavailabilityTimeInMillis());
    return PilotPayoutDurationWisePenaltyBreakupDto.builder()
        .dutyId(penaltyRecord.getDutyId())
        .dutySentTime(duty.getCreatedTimestamp())
        .dutyExpectedReportTime(new DateTime(penaltyRecord.getExpectedReportTimeInMillis()))
        .nextDutyId(penaltyRecord.getNextDutyId())
        .nextDutyActualReportTime(
            new DateTime(
                penaltyRecord.getExpectedReportTimeInMillis()
                    + penaltyRecord.getUnavailabilityTimeInMillis()))
        .amount(penaltyAmount)
        .unavailabilityHours(
            StringUtilsPrime.getDurationStringFromMillis(
                penaltyRecord.getUnavailabilityTimeInMillis(), PeriodType.time()))
        .build();
  }

  @Override
  public List<PilotPayoutLateReportingBreakupDto> getLateReportingBreakup(
      Long pilotId,
      Long periodId,
      PilotPayoutType payoutType,
      PilotPayoutTransactionType transactionType) {
    PilotPayoutSubPeriodType subPeriodType =
        PilotPayoutSubPeriodType.getSubPeriodFromPayoutTypeAndTransactionType(
            payoutType, transactionType);

    // Only PENALTY reports whose state type is LATE_REPORTED are kept, then ordered by modified
    // start so the breakup reads chronologically.
    List<PilotPayoutDutyReport> dutyReportList =
        pilotPayoutDutyReportRepository
            .findByPilotPayoutPeriodIdAndSubPeriodTypeAndPilotIdAndPilotStateAndIsActiveTrue(
                periodId, subPeriodType, pilotId, PilotPayoutDutyState.PENALTY)
            .stream()
            .filter(
                x -> x.getPilotStateType() != null && x.getPilotStateType().equals("LATE_REPORTED"))
            .collect(Collectors.toList());
    dutyReportList.sort(Comparator.comparing(x -> x.getModifiedStartTimestamp()));
    List<PilotDuty> pilotDuties =
        dutyService.getPilotDutiesById(
            dutyReportList.stream().map(x -> x.getPilotDutyId()).collect(Collectors.toList()));
    Map<Long, PilotDuty> dutyMap =
        pilotDuties.stream().collect(Collectors.toMap(x -> x.getId(), x -> x));

    return dutyReportList
        .stream()
        .map(x -> convertToLateReportingBreakup(x, dutyMap.get(x.getPilotDutyId())))
        .collect(Collectors.toList());
  }

  private PilotPayoutLateReportingBreakupDto convertToLateReportingBreakup(
      PilotPayoutDutyReport penaltyRecord, PilotDuty duty) {
    // Counts started six-hour blocks between the report's expected and modified start; for
    // example, 7 hours late gives ceil(1.17) = 2 blocks, each charged DUTY_NOT_CONFIRMED_PENALTY.
    Integer totalLateReportedPenalty =
        (int)
            Math.ceil(
                (penaltyRecord.getModifiedStartTimestamp().getMillis()
                        - penaltyRecord.getExpectedReportTimestamp().getMillis())
                    / (3600000 * 6d));
    return PilotPayoutLateReportingBreakupDto.builder()
        .dutyId(duty.getId())
        .dutySentTime(duty.getCreatedTimestamp())
        .actualReportingTime(duty.getActualReportTimestamp())
        .dutyAcceptanceTime(duty.getReportingConfirmedTimestamp())
        .expectedReportingTime(duty.getExpectedReportTimestamp())
        .reportingDelayInMillis(
            duty.getActualReportTimestamp() != null && duty.getExpectedReportTimestamp() != null
                ? duty.getActualReportTimestamp().getMillis()
                    - duty.getExpectedReportTimestamp().getMillis()
                : null)
        .amount(
            totalLateReportedPenalty.intValue()
                * PilotPayoutCalculationConstants.DUTY_NOT_CONFIRMED_PENALTY)
        .build();
  }

  @Override
  public Map<Long, List<Long>> getPilotsWithNoDutiesBetween(DateTime startTime, DateTime endTime) {
    // Selects active reports overlapping the window: modified end after startTime and modified
    // start before endTime.
    List<PilotPayoutDutyReport> dutyReports =
        pilotPayoutDutyReportRepository
            .findByModifiedEndTimestampGreaterThanAndModifiedStartTimestampLessThanAndIsActiveTrue(
                startTime, endTime);
    // Keys are the pilots having any overlapping report; each value holds the distinct ids of that
    // pilot's DUTY-state reports, which are report ids rather than duty ids. The list is empty
    // when the pilot has reports but none in DUTY state, and a pilot with no reports at all gets
    // no entry.
    Map<Long, List<Long>> pilotDutyMap = new HashMap<>();
    dutyReports
        .stream()
        .collect(Collectors.groupingBy(PilotPayoutDutyReport::getPilotId))
        .forEach(
            (pilotId, duties) -> {
              List<Long> dutyIds = new ArrayList<>();
              duties.forEach(
                  duty -> {
                    if (duty.getPilotState().equals(PilotPayoutDutyState.DUTY)
                        && !dutyIds.contains(duty.getId())) {
                      dutyIds.add(duty.getId());
                    }
                  });
              pilotDutyMap.put(pilotId, dutyIds);
            });
    return pilotDutyMap;
  }

  @Override
  public List<PilotPayoutDutyReport> getDutyReportsByPilotIdAndPeriodIdAndType(
      Long periodId, PilotPayoutSubPeriodType subPeriodType, Long pilotId) {
    return pilotPayoutDutyReportRepository
        .findByPilotPayoutPeriodIdAndSubPeriodTypeAndPilotIdAndIsActiveTrue(
            periodId, subPeriodType, pilotId);
  }

  /*
    A duration-wise penalty still in progress at the end of the previous reports is carried
    into the current reports before the penalty details are computed.
  */
  @Override
  public List<DurationWisePenaltyDetailsDto> getDurationWisePenaltyDetails(
      List<PilotPayoutDutyReport> previousReports,
      List<PilotPayoutDutyReport> currentReports,
      String penaltyType,
      DateTime startTime,
      DateTime endTime) {
    // Nothing is carried over when the current list is empty, so the result is then empty as well.
    if (!CollectionUtils.isEmpty(currentReports)) {
      PilotPayoutDutyReport previousInProgressPenalty = getInProgressPenalty(previousReports);
      if (previousInProgressPenalty != null) {
        // The copy is clamped to the period: an expected report time before startTime moves
        // expected, start and modified start to startTime, and otherwise modified start takes the
        // expected time. This means the interval counted in this period never begins before it.
        PilotPayoutDutyReport newRecord =
            new PilotPayoutDutyReport(previousInProgressPenalty, null, null);
        if (newRecord.getExpectedReportTimestamp().isBefore(startTime)) {
          newRecord.setExpectedReportTimestamp(startTime);
          newRecord.setStartTimestamp(startTime);
          newRecord.setModifiedStartTimestamp(startTime);
        } else {
          newRecord.setModifiedStartTimestamp(newRecord.getExpectedReportTimestamp());
        }
        // This inserts into the caller's currentReports list, so that list must accept additions.
        addDutyReport(currentReports, newRecord);
      }
    }

    return getDurationWisePenaltyDetails(currentReports, penaltyType, startTime, endTime);
  }

  /**
   * Inserts dto into a list kept in start order, scanning from the tail and skipping JOINED
   * reports. Each non-JOINED report starting at or after dto moves the insert point to it. At the
   * first earlier-starting report, a PENALTY dto whose start falls inside that report's (start,
   * end] is dropped; otherwise the scan stops. Example: starts 1, 3, 5 and dto start 4 gives the
   * list 1, 3, 4, 5, unless dto is a PENALTY and the report at 3 ends at or after 4.
   */
  public void addDutyReport(List<PilotPayoutDutyReport> pilotDutyReport, PilotPayoutDutyReport dto) {
    boolean added = false;
    int insertLoc = pilotDutyReport.size();
    for (int i = pilotDutyReport.size() - 1; i >= 0; i--) {
      if (pilotDutyReport.get(i).getPilotState() != PilotPayoutDutyState.JOINED) {
        if (pilotDutyReport.get(i).getStartTimestamp().getMillis() < dto.getStartTimestamp().getMillis()) {
          if (dto.getPilotState().equals(PilotPayoutDutyState.PENALTY) &&
              dto.getStartTimestamp().getMillis() > pilotDutyReport.get(i).getStartTimestamp().getMillis() &&
              dto.getStartTimestamp().getMillis() <= pilotDutyReport.get(i).getEndTimestamp().getMillis()) {
            return ;
          } else {
            break;
          }
        }
        insertLoc = i;
        added = true;
      }
    }
    if (!added) {
      pilotDutyReport.add(dto);
    } else {
      pilotDutyReport.add(insertLoc, dto);
    }
  }

  private List<DurationWisePenaltyDetailsDto> getDurationWisePenaltyDetails(
      List<PilotPayoutDutyReport> reports,
      String penaltyType,
      DateTime startTime,
      DateTime endTime) {
    List<DurationWisePenaltyDetailsDto> result = new ArrayList<>();
    if (!CollectionUtils.isEmpty(reports)) {

      Long unavailabilityStartTime = null;
      String coveringPenalty = null;
      Long dutyId = null;
      // Reports starting at or after a last working day are ignored by the loop below.
      DateTime lastWorkingDateTime = getLastWorkingDateTimeForFnfPilot(reports, startTime);

      List<PilotPayoutDutyReport> sortedReports =
          reports
              .stream()
              .filter(x -> x.getStartTimestamp() != null)
              .sorted(Comparator.comparing(PilotPayoutDutyReport::getStartTimestamp))
              .collect(Collectors.toList());
      List<PilotPayoutDutyState> penaltyEndStates =
          Arrays.asList(
              PilotPayoutDutyState.DUTY,
              PilotPayoutDutyState.PSEUDO_DUTY,
              PilotPayoutDutyState.INACTIVE,
              PilotPayoutDutyState.LEAVE);
      List<String> durationWisePenalties = Arrays.asList("NOT_REPORTED", "NOT_CONFIRMED");

      // Only one duration-wise penalty covers at a time: the first one opens it, and later
      // penalties are ignored until a report in an end state closes it. A covering penalty of
      // another type than penaltyType still blocks matching penalties, and its close emits nothing
      // because no start time was set.
      for (PilotPayoutDutyReport report : sortedReports) {

        if (lastWorkingDateTime != null
            && report.getStartTimestamp() != null
            && lastWorkingDateTime.getMillis() <= report.getStartTimestamp().getMillis()) {
          break;
        }

        if (report.getPilotStateType() != null
            && durationWisePenalties.contains(report.getPilotStateType())
            && coveringPenalty == null) {

          coveringPenalty = report.getPilotStateType();
          if (coveringPenalty.equals(penaltyType) && unavailabilityStartTime == null) {

            unavailabilityStartTime = report.getExpectedReportTimestamp().getMillis();
            dutyId = report.getPilotDutyId();
          }
        }

        if (penaltyEndStates.contains(report.getPilotState()) && coveringPenalty != null) {
          coveringPenalty = null;
          // Example: a NOT_REPORTED penalty expected at 10:00 followed by a DUTY report starting
          // at 14:00 gives a 4-hour interval tied to that next duty; a report starting after
          // endTime is cut to endTime.
          DurationWisePenaltyDetailsDto dto =
              createDurationWisePenaltyDetailsDto(
                  unavailabilityStartTime,
                  report.getStartTimestamp().isBefore(endTime)
                      ? report.getStartTimestamp().getMillis()
                      : endTime.getMillis(),
                  dutyId,
                  report.getPilotDutyId());
          if (dto != null) {
            result.add(dto);
          }
          unavailabilityStartTime = null;
          dutyId = null;
        }
      }
      // A penalty still open after the last report runs to endTime with no next duty.
      DurationWisePenaltyDetailsDto dto =
          createDurationWisePenaltyDetailsDto(
              unavailabilityStartTime, endTime.getMillis(), dutyId, null);
      if (dto != null) {
        result.add(dto);
      }
      return result;
    }
    return result;
  }

  /**
   * Walks reports from newest start to oldest and stops at the first end-state report. Each
   * duration-wise PENALTY seen before that point overwrites the candidate, so the result is the
   * earliest such penalty after the latest end state. It returns null if the newest report is an
   * end state or no such penalty exists.
   */
  private PilotPayoutDutyReport getInProgressPenalty(List<PilotPayoutDutyReport> reports) {
    List<PilotPayoutDutyState> penaltyEndStates =
        Arrays.asList(
            PilotPayoutDutyState.DUTY,
            PilotPayoutDutyState.PSEUDO_DUTY,
            PilotPayoutDutyState.INACTIVE,
            PilotPayoutDutyState.LEAVE);
    List<String> durationWisePenaltyTypes = Arrays.asList("NOT_REPORTED", "NOT_CONFIRMED");

    reports =
        reports
            .stream()
            .filter(x -> x.getStartTimestamp() != null)
            .sorted(
                (p1, p2) ->
                    Long.compare(p2.getStartTimestamp().getMillis(), p1.getStartTimestamp().getMillis()))
            .collect(Collectors.toList());

    PilotPayoutDutyReport lastPenalty = null;

    for (PilotPayoutDutyReport report : reports) {
      if (penaltyEndStates.contains(report.getPilotState())) {
        break;
      }
      if (report.getPilotState().equals(PilotPayoutDutyState.PENALTY)
          && durationWisePenaltyTypes.contains(report.getPilotStateType())) {
        lastPenalty = report;
      }
    }
    return lastPenalty;
  }

  private DurationWisePenaltyDetailsDto createDurationWisePenaltyDetailsDto(
      Long unavailabilityStartTime, Long unavailabilityEndTime, Long penaltyDutyId, Long nextDutyId) {
    DurationWisePenaltyDetailsDto dto = null;
    // Returns null unless both ends are known and the interval is strictly positive, so
    // zero-length or inverted intervals produce no detail.
    if (unavailabilityStartTime != null
        && unavailabilityEndTime != null
        && unavailabilityEndTime - unavailabilityStartTime > 0) {
      dto =
          DurationWisePenaltyDetailsDto.builder()
              .unavailabilityTimeInMillis(unavailabilityEndTime - unavailabilityStartTime)
              .expectedReportTimeInMillis(unavailabilityStartTime)
              .dutyId(penaltyDutyId)
              .nextDutyId(nextDutyId)
              .build();
    }
    return dto;
  }

  @Override
  public Integer getPenaltyAmount(Long unavailabilityTimeInMillis) {
    int result = 0;
    // Any positive duration under six hours is charged 230. Otherwise the six-hour count is
    // rounded to nearest: 7 hours gives 1 block (230), 9 hours gives 2 blocks (460), and zero
    // gives 0.
    if (unavailabilityTimeInMillis > 0 && unavailabilityTimeInMillis < 3600000 * 6) {
      result = 230;
    } else {
      result =
          (int) Math.round(unavailabilityTimeInMillis / (double) (3600000 * 6))
              * 230;
    }
    return result;
  }

  @Override
  public List<PilotPayoutDutyReport> getDutyReportsByPilotIdAndStateInDuration(
      Long periodId,
      PilotPayoutSubPeriodType subPeriodType,
      Long pilotId,
      PilotPayoutDutyState state) {
    return pilotPayoutDutyReportRepository
        .findByPilotPayoutPeriodIdAndSubPeriodTypeAndPilotIdAndPilotStateAndIsActiveTrue(
            periodId, subPeriodType, pilotId, state);
  }

  @Override
  public Map<Long, List<PilotPayoutDutyReport>> findAllPilotPayoutDutyReportsWithDutyIdsIn(
      List<Long> pilotDutyIds) {
    // Reports are grouped by pilot id, not by the duty ids used in the query.
    List<PilotPayoutDutyReport> piotPayoutDutyReports =
        pilotPayoutDutyReportRepository.findByPilotDutyIdInAndIsActiveTrue(pilotDutyIds);
    return piotPayoutDutyReports
        .stream()
        .collect(Collectors.groupingBy(PilotPayoutDutyReport::getPilotId));
  }

  @Override
  public void saveList(List<PilotPayoutDutyReport> dutyReports) {
    pilotPayoutDutyReportRepository.saveAll(dutyReports);
  }

  @Override
  public DateTime getLastWorkingDateTimeForFnfPilot(
      List<PilotPayoutDutyReport> reports, DateTime periodStartTime) {

    DateTime result = null;

    // Takes the first LAST_WORKING_DAY report in list order and returns null when there is none.
    PilotPayoutDutyReport lastWorkingDate =
        reports
            .stream()
            .filter(y -> y.getPilotState().equals(PilotPayoutDutyState.LAST_WORKING_DAY))
            .findFirst()
            .orElse(null);

    if (lastWorkingDate != null) {
      // a modified start of -1 millis falls back to the period start
      result =
          lastWorkingDate.getModifiedStartTimestamp().getMillis() != -1
              ? lastWorkingDate.getModifiedStartTimestamp()
              : periodStartTime;
    }

    return result;
  }
}
