/*
 * Maps a pilot's leave record to the pilot_leave table through JPA, with Lombok generating
 * accessors, a builder and constructors, and Envers auditing its changes. Instances order by start
 * time, so lists of leaves can be sorted chronologically.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.leave;

import com.dortavik.prime.tracking.pilot.common.enums.LeaveStatus;
import com.dortavik.prime.tracking.pilot.common.enums.LeaveType;
import com.dortavik.prime.tracking.pilot.common.enums.PilotLeaveReason;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.hibernate.envers.Audited;
import org.joda.time.DateTime;

/**
 * Audited makes Hibernate Envers record a revision for each change to this entity.
 */
@Entity
@Table(name = "pilot_leave")
@Audited
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PilotLeave extends AbstractEntity implements Comparable<PilotLeave> {

  private static final long serialVersionUID = 1654060144734L;
  /**
   * IDENTITY leaves key generation to the database, so id stays null until the row is inserted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "pilot_id")
  private Long pilotId;

  @Column(name = "approved_time")
  private DateTime approvedOnTimestamp;

  @Column(name = "approved_by")
  private Long approvedBy;

  @Column(name = "start_time")
  private DateTime startTimestamp;

  @Column(name = "end_time")
  private DateTime endTimestamp;

  /**
   * EnumType.STRING stores the constant name, so renaming a LeaveType constant breaks reading
   * existing rows.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "leave_type")
  private LeaveType leaveType;

  @Enumerated(EnumType.STRING)
  @Column(name = "reason")
  private PilotLeaveReason reason;

  @Column(name = "remarks")
  private String remarks;

  @Column(name = "evaluated_by_approval_engine")
  private Boolean evaluatedByApprovalEngine;

  /**
   * With no Column annotation, the column name comes from the field name under the naming strategy
   * in use.
   */
  @Enumerated(EnumType.STRING)
  private LeaveStatus status;

  @Override
  public int compareTo(PilotLeave pilotLeave) {
    // Compares start instants in milliseconds, so both leaves need a non-null startTimestamp;
    // starts of 1000 and 2000 ms give -1, and equal starts give 0 whatever the other fields hold.
    if (this.getStartTimestamp()
        .getMillis() < pilotLeave.getStartTimestamp()
        .getMillis()) {
      return -1;
    }
    else if (this.getStartTimestamp()
        .getMillis() > pilotLeave.getStartTimestamp()
        .getMillis()) {
      return 1;
    }
    else {
      return 0;
    }
  }
}
