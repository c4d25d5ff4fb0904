/*
 * Fetches uploaded payout components for one period and payout type, across a set of pilots.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.enums.payout.PilotPayoutType;
import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutUploadComponent;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotPayoutUploadComponentRepository extends
        JpaRepository<PilotPayoutUploadComponent, Long> {

    /**
     * Only active rows are returned, and pilots with no upload in that period and type add nothing
     * to the list.
     */
    List<PilotPayoutUploadComponent> findByPilotPayoutPeriodIdAndPayoutTypeAndPilotIdInAndIsActiveTrue(
            Long pilotPayoutPeriodId, PilotPayoutType payoutType, List<Long> pilotIds);
}
