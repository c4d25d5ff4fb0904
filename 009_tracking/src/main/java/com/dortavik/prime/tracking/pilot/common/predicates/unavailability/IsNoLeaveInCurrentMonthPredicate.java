/*
 * Returns true when no leave overlaps the current payout month up to startTime. A leave counts
 * when it ends after the cycle start from getStartOfCurrentMonthFromDateTime and begins before
 * startTime, and the count must be zero.
 */
package com.dortavik.prime.tracking.pilot.common.predicates.unavailability;

import com.dortavik.prime.tracking.pilot.common.constants.payout.PilotPayoutCalculationConstants;
import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeave;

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
public class IsNoLeaveInCurrentMonthPredicate implements Predicate<List<PilotLeave>> {

  private DateTime startTime;

  @Override
  public boolean test(List<PilotLeave> pilotLeaves) {
    return pilotLeaves.stream().filter(x ->
        x.getEndTimestamp().isAfter(getStartOfCurrentMonthFromDateTime(startTime)) &&
            x.getStartTimestamp().isBefore(startTime)
    ).collect(Collectors.counting()).equals(0L);
  }

  /**
   * Before the payout cycle day, the cycle starts on that day of the previous month; on or after
   * it, it starts on that day of the current month, both at start of day. minusMonths runs before
   * withDayOfMonth, so the day is set in the earlier month.
   */
  private DateTime getStartOfCurrentMonthFromDateTime(DateTime slotStartTime) {
    int startOfPayoutCycle = PilotPayoutCalculationConstants.PHASE1_PAYOUT_CALCULATION_DAY;
    if (slotStartTime.getDayOfMonth() < startOfPayoutCycle) {
      return slotStartTime.minusMonths(1).withDayOfMonth(startOfPayoutCycle).withTimeAtStartOfDay();
    } else {
      return slotStartTime.withDayOfMonth(startOfPayoutCycle).withTimeAtStartOfDay();
    }
  }

}
