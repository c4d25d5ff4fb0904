/*
 * Spring Data JPA repository for AutoAllocationPilotPoolLog rows keyed by Long ids; it declares no
 * queries beyond the inherited CRUD and paging methods.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.autoAllocation;

import com.dortavik.prime.tracking.pilot.common.model.mysql.AutoAllocationPilotPoolLog;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AutoAllocationPilotPoolLogRepository extends JpaRepository<AutoAllocationPilotPoolLog, Long> {

}
