/*
 * Reads active detention allowances for a payout period and sub-period, either for all pilots or
 * for a set of them.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutSubPeriodType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutDetentionAllowance;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface PilotPayoutDetentionAllowanceRepository  extends JpaRepository<PilotPayoutDetentionAllowance,Long> {
    List<PilotPayoutDetentionAllowance> findByPeriodIdAndSubPeriodTypeAndIsActiveTrue(Long PeriodId, PilotPayoutSubPeriodType subPeriodType);
    /**
     * Same filters as the method above, plus pilotId membership; both methods require an exact
     * sub-period match.
     */
    List<PilotPayoutDetentionAllowance> findByPeriodIdAndSubPeriodTypeAndPilotIdInAndIsActiveTrue(Long PeriodId, PilotPayoutSubPeriodType subPeriodType, List<Long> pilotIds);

}
