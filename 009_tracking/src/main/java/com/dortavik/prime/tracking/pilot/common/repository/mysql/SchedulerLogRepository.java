/*
 * Persistence for SchedulerLog rows with Long ids, using only the save, find and delete methods
 * inherited from JpaRepository.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql;

import com.dortavik.prime.tracking.pilot.common.model.mysql.SchedulerLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SchedulerLogRepository extends JpaRepository<SchedulerLog, Long> {

}
