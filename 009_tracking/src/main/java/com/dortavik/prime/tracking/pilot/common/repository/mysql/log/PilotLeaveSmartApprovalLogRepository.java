/*
 * Spring Data JPA repository with only the inherited CRUD for PilotLeaveSmartApprovalLog rows
 * keyed by Long id.
 */
package com.dortavik.prime.tracking.pilot.common.repository.mysql.log;

import com.dortavik.prime.tracking.pilot.common.model.mysql.leave.PilotLeaveSmartApprovalLog;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PilotLeaveSmartApprovalLogRepository extends JpaRepository<PilotLeaveSmartApprovalLog, Long> {
}
