/*
 * Fetches the active monthly payout of one pilot that lies within a date range.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotMonthlyPayout;

import org.joda.time.DateTime;
import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotMonthlyPayoutRepository extends JpaRepository<PilotMonthlyPayout, Long> {

  /**
   * A row matches only when its whole period lies inside the range (start ≥ startTimeStamp and end
   * ≤ endTimeStamp). The return is null when nothing matches and an exception when more than one
   * row does.
   */
  public PilotMonthlyPayout findByPilotIdAndStartTimestampGreaterThanEqualAndEndTimestampLessThanEqualAndIsActiveIsTrue(
      Long pilotId, DateTime startTimeStamp, DateTime endTimeStamp);

}
