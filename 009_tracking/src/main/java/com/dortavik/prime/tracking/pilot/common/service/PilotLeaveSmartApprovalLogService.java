/*
 * Writes logs for one approval engine run, given its outcomes, the hub's count of active pilots
 * and a run id.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.pojo.Unavailability.UnavailabilityApprovalEngineObject;

import java.util.List;

public interface PilotLeaveSmartApprovalLogService {

  void generateLogs(List<UnavailabilityApprovalEngineObject> approvalEngineOutcomeObjects,
      int totalActivePilotsOnHub, String runId);
}
