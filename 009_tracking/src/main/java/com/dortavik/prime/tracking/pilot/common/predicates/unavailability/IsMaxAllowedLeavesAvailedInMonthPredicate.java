/*
 * Decides whether a pilot's leave in the current payout month has reached a configured day limit.
 * The month runs from the cycle start up to startTime. test keeps leaves that overlap that window
 * and clips each one to it with getUnavailableTimeInSlotFromLeave. It then sums the milliseconds
 * and compares the total with one of two day limits, chosen by whether the node id is in a hub
 * set.
 */
package com.dortavik.prime.tracking.pilot.common.predicates.unavailability;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutCalculationConstants;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveConstants;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;

import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@AllArgsConstructor
@Getter
@Setter
public class IsMaxAllowedLeavesAvailedInMonthPredicate implements Predicate<List<PilotLeave>> {

  private DateTime startTime;
  private NodeDto nodeDto;

  @Override
  public boolean test(List<PilotLeave> pilotLeaves) {
    // The filter already requires overlap, so the helper's overlap check agrees with it; the
    // window start is recomputed for each leave.
    Long unavailabilityInCurrentMonthInMillis = pilotLeaves.stream().filter(y ->
        y.getEndTimestamp().isAfter(getStartOfCurrentMonthFromSlotDateTime(startTime)) &&
            y.getStartTimestamp().isBefore(startTime)).collect(Collectors.summingLong(y ->
        getUnavailableTimeInSlotFromLeave(y, getStartOfCurrentMonthFromSlotDateTime(startTime)
            .getMillis(), startTime.getMillis()))
    );
    if (((HashSet) LeaveConstants.LEAVE_UNAVAILABILITY_HUBS.value()).contains(nodeDto.getNodeId())) {
      // A limit of N days becomes N × 86,400,000 ms, and an exact match counts as reached.
      return unavailabilityInCurrentMonthInMillis >=
          LeaveConstants.LEAVE_UNAVAILABILITY_MAX_DAYS_ALLOWED.integerValue() * (24 * 60 * 60 * 1000L);
    } else {
      return unavailabilityInCurrentMonthInMillis >=
          LeaveConstants.LEAVE_MAX_DAYS_ALLOWED.integerValue() * (24 * 60 * 60 * 1000L);
    }
  }

  /**
   * With payout cycle day D, a slot before day D maps to day D of the previous month at midnight;
   * otherwise it maps to day D of its own month.
   */
  private DateTime getStartOfCurrentMonthFromSlotDateTime(DateTime slotStartTime) {
    int startOfPayoutCycle = PilotPayoutCalculationConstants.PHASE1_PAYOUT_CALCULATION_DAY;
    if (slotStartTime.getDayOfMonth() < startOfPayoutCycle) {
      return slotStartTime.minusMonths(1).withDayOfMonth(startOfPayoutCycle).withTimeAtStartOfDay();
    } else {
      return slotStartTime.withDayOfMonth(startOfPayoutCycle).withTimeAtStartOfDay();
    }
  }

  /**
   * returns time for which pilot was unavailable, in slot provided.
   */
  private Long getUnavailableTimeInSlotFromLeave(
      PilotLeave leave, Long slotStartTimeInMillis, Long slotEndTimeInMillis) {
    // Clips the leave to the slot and returns the overlap length; a leave from 2 to 8 against a
    // slot from 5 to 10 yields 8 − 5 = 3, and no overlap yields 0.
    Long result = 0L;
    if (leave.getEndTimestamp().isAfter(slotStartTimeInMillis) &&
        leave.getStartTimestamp().isBefore(slotEndTimeInMillis)) {
      Long unavailabilityStart = leave.getStartTimestamp().isBefore(slotStartTimeInMillis) ?
          slotStartTimeInMillis : leave.getStartTimestamp().getMillis();
      Long unavailabilityEnd = leave.getEndTimestamp().isAfter(slotEndTimeInMillis) ?
          slotEndTimeInMillis : leave.getEndTimestamp().getMillis();
      result += unavailabilityEnd - unavailabilityStart;
    }
    return result;
  }
}
