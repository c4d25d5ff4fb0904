/*
 * Reads PilotCacheChangeLog rows for one pilot, on top of the inherited CRUD by Long id.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.log;

import com.dortavik.prime.tracking.pilot.common.model.mysql.log.PilotCacheChangeLog;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotCacheChangeLogRepository extends JpaRepository<PilotCacheChangeLog, Long> {
    /**
     * Keeps only rows whose isActive is true; when nothing matches, the result is an empty list
     * rather than null.
     */
    List<PilotCacheChangeLog> findByPilotIdAndIsActiveIsTrue(Long pilotId);
}
