/*
 * Loads the fixed payout components that are currently active.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.payout;

import com.dortavik.prime.tracking.pilot.common.model.mysql.payout.PilotPayoutFixedComponent;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotPayoutFixedComponentRepository extends
        JpaRepository<PilotPayoutFixedComponent, Long> {

    /**
     * Applies no filter other than the active flag.
     */
    List<PilotPayoutFixedComponent> findByIsActiveIsTrue();

}
