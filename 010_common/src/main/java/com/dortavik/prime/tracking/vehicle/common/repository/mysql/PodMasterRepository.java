/*
 * Spring Data JPA repository that reads pod_master rows by their Long id or by a derived query.
 */
package com.dortavik.prime.tracking.vehicle.common.repository.mysql;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodMaster;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PodMasterRepository extends JpaRepository<PodMaster, Long> {

    /**
     * Spring derives the query from the method name, and it returns only rows whose inherited
     * isActive flag is true.
     */
    List<PodMaster> findByJourneyTypeAndClientIdAndIsActiveIsTrue(JourneyType journeyType,
            Long clientId);

}
