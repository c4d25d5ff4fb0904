/*
 * Reads active payout metrics for a sub-period, by one or several periods, and for all pilots, a
 * set, or a single pilot.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutMetrics;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotPayoutMetricsRepository extends JpaRepository<PilotPayoutMetrics, Long> {

    List<PilotPayoutMetrics> findByPilotPayoutPeriodIdAndSubPeriodTypeAndPilotIdInAndIsActiveIsTrue(
            Long pilotPayoutPeriodId, PilotPayoutSubPeriodType subPeriodType, List<Long> pilotIds);

    /**
     * Matches any of the given periods, so one pilot may appear once for each matching period.
     */
    List<PilotPayoutMetrics> findByPilotPayoutPeriodIdInAndSubPeriodTypeAndPilotIdInAndIsActiveIsTrue(
            List<Long> pilotPayoutPeriodId, PilotPayoutSubPeriodType subPeriodType, List<Long> pilotIds);

    /**
     * The single return is null when nothing matches and throws when more than one row does.
     */
    PilotPayoutMetrics findByPilotPayoutPeriodIdAndSubPeriodTypeAndPilotIdAndIsActiveTrue(
            Long pilotPayoutPeriodId,PilotPayoutSubPeriodType subPeriodType, Long pilotId);

    List<PilotPayoutMetrics> findByPilotPayoutPeriodIdAndSubPeriodTypeAndIsActiveIsTrue(
            Long pilotPayoutPeriodId, PilotPayoutSubPeriodType subPeriodType);
}
