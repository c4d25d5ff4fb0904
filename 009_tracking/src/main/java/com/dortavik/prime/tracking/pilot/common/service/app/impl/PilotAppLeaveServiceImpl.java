/*
 * Carries out the pilot app's leave actions (apply, delete, convert to absent and reschedule).
 * Each action runs its LeaveValidationService check first and makes its change through
 * LeaveService only if that check does not throw. The leave history view reads the pilot's cached
 * home node and date of joining and fetches leaves for the current leave window and at least a
 * month ahead. It then computes the allowed leave count and attaches the actions each leave may
 * take. getLeaveWindow defines the monthly window used by the history view. getSlotLengths picks
 * slot lengths by home hub, and getProbabilityDistribution returns a fixed per-day map.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.constants.ChronosConstants;
import com.dortavik.prime.tracking.pilot.common.constants.PilotAppConstants;
import com.dortavik.prime.tracking.pilot.common.converter.app.PilotLeaveConverter;
import com.dortavik.prime.tracking.pilot.common.dto.PilotLeaveAppDto;
import com.dortavik.prime.tracking.pilot.common.dto.PilotLeavesDto2;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppLeaveDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppLeaveResponseDTO;
import com.dortavik.prime.tracking.pilot.common.dto.report.PilotDojDto;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveActionableType;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveConstants;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotLeaveReason;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;
import com.dortavik.prime.tracking.pilot.common.pojo.LeaveApprovalProbabilityObject;
import com.dortavik.prime.tracking.pilot.common.service.DriverErpService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveService;
import com.dortavik.prime.tracking.pilot.common.service.LeaveValidationService;
import com.dortavik.prime.tracking.pilot.common.service.UserService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppLeaveService;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.pojo.PilotCacheObject;
import com.dortavik.prime.tracking.pilot.common.service.v2.allocation.service.PilotPoolCacheService;
import com.dortavik.prime.tracking.pilot.common.util.Constants;
import com.dortavik.prime.tracking.pilot.common.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PilotAppLeaveServiceImpl implements PilotAppLeaveService {

  private static final Logger log = LoggerFactory.getLogger(PilotAppLeaveServiceImpl.class);

  @Autowired private LeaveService leaveService;

  @Autowired private UserService userService;

  @Autowired private DriverErpService driverErpService;

  @Autowired private LeaveValidationService leaveValidationService;

  @Autowired private PilotPoolCacheService pilotPoolCacheService;

  @Override
  public PilotAppLeaveResponseDTO applyNewLeave(User user, PilotAppLeaveDTO pilotAppLeaveDTO)
      throws Exception {

    // The reason is derived from the leave type before validation so the validator sees it; any
    // reason sent by the app is overwritten.
    pilotAppLeaveDTO.setLeaveReason(getLeaveReasonFromLeaveDto(pilotAppLeaveDTO));

    leaveValidationService.validateLeaveCreationFromPilotApp(user, pilotAppLeaveDTO);
    Optional<PilotLeave> pilotLeave =
        leaveService.addNewLeave(
            user.getId(),
            pilotAppLeaveDTO.getStartTime(),
            pilotAppLeaveDTO.getEndTime(),
            pilotAppLeaveDTO.getLeaveReason(),
            pilotAppLeaveDTO.getRemarks(),
            false,
            user.getId(),
            pilotAppLeaveDTO.getLeaveType());

    // An empty Optional from addNewLeave gives a null response rather than an error.
    return pilotLeave.map(PilotLeaveConverter::convertToResponseFrom).orElse(null);
  }

  private PilotLeaveReason getLeaveReasonFromLeaveDto(PilotAppLeaveDTO leaveDTO) {
    // REGULAR leaves count as planned; every other leave type counts as unplanned.
    if (leaveDTO.getLeaveType().equals(LeaveType.REGULAR)) {
      return PilotLeaveReason.PLANNED_LEAVE;
    } else {
      return PilotLeaveReason.UNPLANNED_LEAVE;
    }
  }

  @Override
  public void deleteLeave(final Long userId, final Long pilotLeaveId) throws PrimeException {
    leaveValidationService.validateLeaveDeletionFromPilotApp(userId, pilotLeaveId);
    // Deletion runs only after validation returns normally; a validation exception leaves the
    // leave untouched.
    leaveService.deleteLeave(pilotLeaveId);
  }

  @Override
  public PilotAppLeaveResponseDTO convertLeaveToAbsent(final Long userId, final Long leaveId)
      throws PrimeException {

    leaveValidationService.validateAbsentFromPilotApp(userId, leaveId);

    // The reason is switched to ABSENT before approval, as a separate call, and the leave returned
    // by the status change is the one converted to the response.
    leaveService.modifyLeaveReason(leaveId, PilotLeaveReason.ABSENT, "Absent requested by pilot");

    PilotLeave pilotLeave =
        leaveService.modifyLeaveStatus(
            leaveId, userId, LeaveStatus.APPROVED, "Absent requested by pilot", false);

    return PilotLeaveConverter.convertToResponseFrom(pilotLeave);
  }

  @Override
  public PilotAppLeaveResponseDTO updateLeaveTime(
      Long userId, Long id, DateTime startTime, DateTime endTime) throws PrimeException {

    PilotLeave pilotOriginalLeave = leaveService.getPilotLeave(id);
    User user = userService.findById(userId);

    // The leave and user are both fetched before this check; a missing leave ends the call with
    // IllegalArgumentException.
    if (pilotOriginalLeave == null) {
      throw new IllegalArgumentException("Pilot leave does not exist!");
    }

    // The validation DTO keeps the original leave's id, reason and type but carries the requested
    // new times, so the update is checked against the original leave.
    PilotAppLeaveDTO pilotAppLeaveDTO = new PilotAppLeaveDTO();
    pilotAppLeaveDTO.setId(pilotOriginalLeave.getId());
    pilotAppLeaveDTO.setLeaveReason(pilotOriginalLeave.getReason());
    pilotAppLeaveDTO.setLeaveType(pilotOriginalLeave.getLeaveType());
    pilotAppLeaveDTO.setStartTime(startTime);
    pilotAppLeaveDTO.setEndTime(endTime);
    pilotAppLeaveDTO.setDays(pilotAppLeaveDTO.getDays());

    leaveValidationService.validateLeaveUpdateFromPilotApp(
        user, pilotOriginalLeave, pilotAppLeaveDTO);

    // The reason passed to the update is fixed to PLANNED_LEAVE, whatever the original leave's
    // reason was.
    Optional<PilotLeave> pilotLeave =
        leaveService.updateLeaveTime(
            id, userId, startTime, endTime, PilotLeaveReason.PLANNED_LEAVE, null, userId, true);

    return pilotLeave.map(PilotLeaveConverter::convertToResponseFrom).orElse(null);
  }

  @Override
  public PilotLeavesDto2 getPilotLeaveHistory(User user) throws PrimeException {
    if (null == user) {
      throw new PrimeException("PILOT LEAVE : User getting null");
    }

    // The home node is required later for the allowed leave count, so a missing cache entry or
    // home node fails here with PrimeException.
    PilotCacheObject pilotCacheObject = pilotPoolCacheService.get(user.getId(), true);
    requireNonNull(pilotCacheObject);
    Map<Long, PilotDojDto> pilotDojDtoMap =
        driverErpService.getDateOfJoining(Collections.singletonList(user.getId()));
    // A date of joining is required; an empty map, a missing entry for this user or a null date
    // all throw.
    if (CollectionUtils.isEmpty(pilotDojDtoMap)
        || pilotDojDtoMap.get(user.getId()) == null
        || pilotDojDtoMap.get(user.getId()).getDoj() == null) {
      throw new PrimeException("PILOT LEAVE : No user information from driver ERP");
    }

    List<Long> pilotIds = Collections.singletonList(user.getId());

    DateTime timeNow = new DateTime(ChronosConstants.IST);
    Pair<DateTime, DateTime> leaveWindow = getLeaveWindow(timeNow);
    DateTime windowStartTimestamp = leaveWindow.getKey();
    DateTime windowEndTimestamp = leaveWindow.getValue();

    // Leaves are fetched up to the later of the window end and now plus DAY_IN_MONTH days. If the
    // window ends in three days, the fetch still reaches a full month ahead.
    DateTime maxWindowTimestamp =
        windowEndTimestamp.isAfter(timeNow.plusDays(Constants.DAY_IN_MONTH.intValue()))
            ? windowEndTimestamp
            : timeNow.plusDays(Constants.DAY_IN_MONTH.intValue());

    List<PilotLeave> pilotLeaves =
        leaveService.pilotLeaveHistoryByStatus(
            pilotIds, windowStartTimestamp.getMillis(), maxWindowTimestamp.getMillis(), null);
    // Includes inactive users, so the history view can still resolve users who are no longer
    // active.
    Map<Long, User> userMap = userService.getUserMapIgnoreIsActive();

    // The allowance is computed against the window end, not the wider fetch range.
    int allowedLeaves =
        leaveService.getAllowedLeaves(
            pilotDojDtoMap.get(user.getId()).getDoj(),
            windowEndTimestamp,
            pilotCacheObject.getHomeNode());

    log.info("PILOT LEAVE : No user information from driver ERP, allowedLeaves{} :", allowedLeaves);

    PilotLeavesDto2 pilotLeavesDto2 =
        new PilotLeavesDto2(user, pilotLeaves, allowedLeaves, userMap);

    // Leave days are counted only inside the window, even though the list may extend past it.
    pilotLeavesDto2.updateLeaveDayCount(windowStartTimestamp, windowEndTimestamp);

    // The temp flag is read once and reused for every leave below.
    boolean isTemp = driverErpService.isTemp(user.getId());

    if (null != pilotLeavesDto2.getLeaves()) {
      // One shared instant is used, so every leave is judged against the same moment; isAfter
      // compares instants, so the default zone here does not clash with IST.
      DateTime executionTimestamp = DateTime.now();
      pilotLeavesDto2
          .getLeaves()
          .forEach(
              l -> {
                List<LeaveActionableType> actionableTypes =
                    getActionableTypes(
                        l, executionTimestamp, pilotLeavesDto2.getActualLeaveDays(), isTemp);
                log.info("LeaveActionableTypes received {} for leave id {}", actionableTypes, l.getId());
                l.setActionableTypes(actionableTypes);
              });
    }

    return pilotLeavesDto2;
  }

  @Override
  public Pair<DateTime, DateTime> getLeaveWindow(DateTime timestamp) {
    DateTime windowStartTimestamp;
    // Before the window start day, the window opens on that day of the previous month; otherwise
    // it opens in this month. Were the start day 16, a timestamp on the 10th would give a window
    // from the 16th of last month to one millisecond before the 16th of this month.
    if (timestamp.dayOfMonth().get() < LeaveConstants.LEAVE_WINDOW_START_DATE.integerValue()) {
      windowStartTimestamp =
          timestamp
              .minusMonths(1)
              .withDayOfMonth(LeaveConstants.LEAVE_WINDOW_START_DATE.integerValue())
              .withTimeAtStartOfDay();
    } else {
      windowStartTimestamp =
          timestamp
              .withDayOfMonth(LeaveConstants.LEAVE_WINDOW_START_DATE.integerValue())
              .withTimeAtStartOfDay();
    }
    // Ending one millisecond before the next start makes consecutive windows touch without
    // overlapping.
    DateTime windowEndTimestamp = windowStartTimestamp.plusMonths(1).minusMillis(1);
    return new Pair<>(windowStartTimestamp, windowEndTimestamp);
  }

  @Override
  public List<Integer> getSlotLengths(User user) {
    if (null == user) {
      throw new PrimeException("PILOT LEAVE : User getting null");
    }

    PilotCacheObject pilot = pilotPoolCacheService.get(user.getId(), true);
    requireNonNull(pilot);

    // Pilots whose home hub node id is in the unavailability set get the alternate slot lengths
    // list.
    if (((HashSet) LeaveConstants.LEAVE_UNAVAILABILITY_HUBS.value())
        .contains(pilot.getHomeNode().getNodeId())) {
      return (List<Integer>) LeaveConstants.LEAVE_UNAVAILABILITY_SLOT_LENGTHS.value();
    } else {
      return (List<Integer>) LeaveConstants.LEAVE_SLOT_LENGTHS.value();
    }
  }

  /**
   * PrimeException is thrown here from getSlotLengths, which declares no checked exceptions, so it
   * is unchecked.
   */
  private void requireNonNull(PilotCacheObject pilotCacheObject) {
    if (pilotCacheObject == null || pilotCacheObject.getHomeNode() == null) {
      throw new PrimeException(
          "PILOT LEAVE EXCEPTION : Either pilot not present or pilot home Node is null");
    }
  }

  @Override
  public Map<Long, LeaveApprovalProbabilityObject> getProbabilityDistribution(
      String hubCode, DateTime startTimestamp, DateTime endTimestamp) {
    // Yields one entry per IST calendar day from start to end inclusive, keyed by start-of-day
    // millis. Start and end on the same day give one entry, three days apart give four, and start
    // after end gives an empty map.
    DateTime currentDate = startTimestamp.withZone(ChronosConstants.IST).withTimeAtStartOfDay();
    DateTime endDate = endTimestamp.withZone(ChronosConstants.IST).withTimeAtStartOfDay();
    Map<Long, LeaveApprovalProbabilityObject> resultMap = new HashMap<>();
    while (!currentDate.isAfter(endDate)) {

      // Every day gets the same fixed values: probability 1.0, the first colour code and 100
      // percent unavailability.
      resultMap.put(
          currentDate.getMillis(),
          LeaveApprovalProbabilityObject.builder()
              .approvalProbability(1.0)
              .colorCode(PilotAppConstants.probabilityBucketToColorCodeArr.get(0))
              .unavailabilityPercent(100.0F)
              .build());

      currentDate = currentDate.plusDays(1);
    }
    return resultMap;
  }

  /**
   * Works out which app actions a leave offers. An approved leave can be withdrawn only if it
   * starts later than now plus the withdraw window. A pending leave that has not started can be
   * withdrawn and also offers absent or update. Other statuses, and pending leaves already
   * started, get no actions.
   */
  private List<LeaveActionableType> getActionableTypes(
      PilotLeaveAppDto leaveDto,
      DateTime executionTimestamp,
      int actualLeaveDays,
      boolean isTemp) {
    List<LeaveActionableType> actionableTypes = new LinkedList<>();
    if (LeaveStatus.APPROVED.equals(leaveDto.getStatus())) {

      if (leaveDto
          .getStartTime()
          .isAfter(
              executionTimestamp.plus(
                  LeaveConstants.LEAVE_WITHDRAW_WINDOW_IN_MILLIS.longValue().longValue()))) {
        actionableTypes.add(LeaveActionableType.WITHDRAW_ACTION);
      }

    } else if (LeaveStatus.PENDING.equals(leaveDto.getStatus())
        && leaveDto.getStartTime().isAfter(executionTimestamp)) {
      actionableTypes.add(LeaveActionableType.WITHDRAW_ACTION);

      if (Boolean.TRUE.equals(leaveDto.getEvaluatedByApprovalEngine())) {
        // Absent replaces update only when the approval engine evaluated the leave and the
        // window's actual leave days have reached the maximum allowed.
        if (actualLeaveDays >= LeaveConstants.LEAVE_MAX_DAYS_ALLOWED.integerValue()) {
          actionableTypes.add(LeaveActionableType.ABSENT_ACTION);
        } else {
          actionableTypes.add(LeaveActionableType.UPDATE_ACTION);
        }
      } else {
        actionableTypes.add(LeaveActionableType.UPDATE_ACTION);
      }
    }

    if (actionableTypes.size() > 2) {
      log.error("Generating more than 2 actionableTypes {}", leaveDto);
    }

    // Temp pilots should not get absent and update actions
    if (isTemp) {
      // For temp pilots this leaves at most the withdraw action.
      actionableTypes.removeIf(LeaveActionableType.ABSENT_ACTION::equals);
      actionableTypes.removeIf(LeaveActionableType.UPDATE_ACTION::equals);
    }

    return actionableTypes;
  }
}
