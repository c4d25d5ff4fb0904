/*
 * Spring Data JPA repository for PilotActivityMileageLog entities with Long ids, using only the
 * inherited CRUD operations.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.activity;

import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityMileageLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotActivityMileageLogRepository
    extends JpaRepository<PilotActivityMileageLog, Long> {

}
