/*
 * Returns true when no leave overlaps the window from midnight 21 days before startTime up to
 * startTime. It counts leaves that end after the window start and begin before startTime, and
 * checks that the count is zero.
 */
package com.dortavik.prime.tracking.pilot.common.predicates.unavailability;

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
public class IsNoLeaveAppliedInPast21DaysPredicate implements Predicate<List<PilotLeave>> {

  private DateTime startTime;

  @Override
  public boolean test(List<PilotLeave> pilotLeaves) {
    return pilotLeaves.stream().filter(x ->
        x.getEndTimestamp().isAfter(startTime.minusDays(21).withTimeAtStartOfDay()) &&
            x.getStartTimestamp().isBefore(startTime)
    ).collect(Collectors.counting()).equals(0L);
  }
}
