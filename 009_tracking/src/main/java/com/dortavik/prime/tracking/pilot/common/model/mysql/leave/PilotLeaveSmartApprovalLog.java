/*
 * Logs the smart-approval result for one pilot leave within one run. The public constructor reads
 * the leave id, the final priority and the status from an UnavailabilityApprovalEngineObject once,
 * then adds the caller's metadata and run id, so the row holds values as they stood when it was
 * built. Unlike its sibling entities, it has no AbstractEntity parent.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.leave;

import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;
import com.dortavik.prime.tracking.pilot.common.pojo.Unavailability.UnavailabilityApprovalEngineObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "pilot_leave_smart_approval_log")
public class PilotLeaveSmartApprovalLog {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Getter
  @Setter
  private Long id;

  @Column(name = "pilot_leave_id")
  @Getter
  @Setter
  private Long pilotLeaveId;

  @Column(name = "metadata")
  @Getter
  @Setter
  private String metadata;

  @Column(name = "pilot_priority_number")
  @Getter
  @Setter
  private Long pilotPriorityNumber;

  /**
   * The status is stored by LeaveStatus constant name, so renaming a constant breaks reading older
   * rows.
   */
  @Column(name = "status")
  @Enumerated(EnumType.STRING)
  @Getter
  @Setter
  private LeaveStatus status;

  @Column(name = "run_id")
  @Getter
  @Setter
  private String runId;

  /**
   * JPA uses this constructor when loading rows; it is protected so application code goes through
   * the public one.
   */
  protected PilotLeaveSmartApprovalLog() {}

  /**
   * The engine object must be non-null because its getters are called without a check; runId lets
   * rows written by the same approval run be grouped.
   */
  public PilotLeaveSmartApprovalLog(
      UnavailabilityApprovalEngineObject unavailabilityApprovalEngineObject,
      final Integer totalActivePilotsCount,
      final String metadata,
      final String runId) {
    this.pilotLeaveId = unavailabilityApprovalEngineObject.getPilotLeaveId();
    // The priority depends on the active-pilot count passed in, so the same leave can log
    // different priority numbers in runs with different counts.
    this.pilotPriorityNumber =
        unavailabilityApprovalEngineObject.getFinalLeavePriority(totalActivePilotsCount);
    this.status = unavailabilityApprovalEngineObject.getStatus();
    this.metadata = metadata;
    this.runId = runId;
  }
}
