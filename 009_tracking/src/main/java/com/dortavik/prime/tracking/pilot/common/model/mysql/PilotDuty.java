/*
 * Hibernate entity for the pilot_duty table, audited by Envers, recording one pilot duty: its
 * expected and actual report and completion times from several sources, its reporting and
 * completion nodes, and its state. The reporting status getters are worked out from timestamps
 * rather than read from the deprecated boolean columns. Equality and hash use only id, so two
 * instances with the same id, or both with a null id, are equal.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.enums.PenaltyType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotDutyState;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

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
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.hibernate.envers.Audited;
import org.joda.time.DateTime;
import org.joda.time.Duration;

@Data
@EqualsAndHashCode(of = "id")
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Entity
@Table(name = "pilot_duty")
@Audited
public class PilotDuty extends AbstractEntity {

    private static final long serialVersionUID = 1654060144673L;

    /**
     * Kept out of JSON output. It combines the reporting node id and type into a NodeDto, and
     * either part may be null.
     */
    @JsonIgnore
    public NodeDto getReportingNode() {
        return new NodeDto(getReportingNodeId(), getReportingNodeType());
    }
    @JsonIgnore
    public Boolean getHasReported() {
        // Writing this getter stops Lombok from generating one for the hasReported field, so
        // callers get true only when actualReportTimestamp is set, whatever the column holds.
        return getActualReportTimestamp() != null;
    }
    @JsonIgnore
    public Boolean getIsConfirmed() {
        // Works the same way for isConfirmed: a null reportingConfirmedTimestamp gives false, even
        // if the deprecated column is true.
        return getReportingConfirmedTimestamp() != null;
    }

    @Override
    public Long getSessionUserId() {
        // The session user comes from UserContext.current() at call time, not from a stored field.
        return UserContext.current().getUserId();
    }

    @Override
    public Long getCreatedBy() {
        // When createdBy is null, the getter reports Constants.SYSTEM_USER, while the field itself
        // stays null.
        if (createdBy == null) {
            return Constants.SYSTEM_USER;
        }

        return createdBy;
    }

    /**
     * The database assigns the id on insert, so it is null until the entity is persisted.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "pilot_id")
    private Long pilotId;

    @Column(name = "expected_report_time")
    private DateTime expectedReportTimestamp;

    @Column(name = "pilot_called_early_for_placement")
    private Boolean pilotCalledEarlyForPlacement = false;

    @Column(name = "is_confirmed")
    @Deprecated
    private Boolean isConfirmed = false;

    @Column(name = "reporting_confirmed_at")
    private DateTime reportingConfirmedTimestamp;

    @Column(name = "has_reported")
    @Deprecated
    private Boolean hasReported = false;

    @Column(name = "reporting_node_id")
    private Long reportingNodeId;

    @Column(name = "reporting_node_type")
    @Enumerated(EnumType.STRING)
    private NodeType reportingNodeType;

    @Column(name = "completion_node_id")
    private Long completionNodeId;

    @Column(name = "completion_node_type")
    @Enumerated(EnumType.STRING)
    private NodeType completionNodeType;

    /**
     * Set once the pilot has reported, and read by getHasReported.
     */
    @Column(name = "actual_report_time")
    private DateTime actualReportTimestamp;

    @Column(name = "pilot_app_gps_report_time")
    private DateTime pilotAppGpsReportTimestamp;

    @Column(name = "pilot_app_report_time")
    private DateTime pilotAppReportTimestamp;

    @Column(name = "pse_report_time")
    private DateTime pseReportTimestamp;

    @Column(name = "duty_state")
    @Enumerated(EnumType.STRING)
    private PilotDutyState dutyState;

    @Deprecated
    @Column(name = "penalty_stage")
    @Enumerated(EnumType.STRING)
    private PenaltyType penaltyStage;

    @Deprecated
    @Column(name = "penalty_applied")
    private Boolean penaltyApplied = false;

    @Column(name = "actual_completion_time")
    private DateTime actualCompletionTimestamp;

    @Column(name = "pilot_app_completion_time")
    private DateTime pilotAppCompletionTimestamp;

    @Column(name = "pse_completion_time")
    private DateTime pseCompletionTimestamp;

    @Column(name = "vehicle_completion_time")
    private DateTime vehicleCompletionTimestamp;

    @Column(name = "deletion_reason")
    private String deletionReason;

    @Column(name = "rest_duration")
    private Duration restDuration;
}
