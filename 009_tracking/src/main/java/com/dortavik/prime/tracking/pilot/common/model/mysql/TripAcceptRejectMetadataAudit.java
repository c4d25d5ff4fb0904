/*
 * Read-side mapping of the Envers audit table for trip accept/reject metadata, holding one row per
 * entity id per revision. It repeats the columns of TripAcceptRejectMetadata and adds bookkeeping
 * columns. A column added to the live entity must also be added here before its history can be
 * read.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotTripAction;
import com.dortavik.prime.tracking.pilot.common.pojo.AuditEmbeddedKey;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * This class is not audited and has no generated key. It only maps rows already in the audit
 * table, keyed by id together with rev through AuditEmbeddedKey.
 */
@Entity
@Getter
@Setter
@ToString
@IdClass(AuditEmbeddedKey.class)
@Table(name = "trip_accept_reject_metadata_AUD")
public class TripAcceptRejectMetadataAudit {

    @Id
    private Long id;

    @Column(name = "line_haul_trip_id")
    private Long lineHaulTripId;

    @Column(name = "vehicle_number")
    private String vehicleNumber;

    @Column(name = "pilot_id")
    private Long pilotId;

    @Column(name = "pilot_trip_action")
    @Enumerated(EnumType.STRING)
    private PilotTripAction pilotTripAction;

    @Column(name = "pilot_name")
    private String pilotName;

    @Column(name = "event_fired_timestamp")
    private DateTime eventFiredTimeStamp;

    @Column(name = "event_expired_timestamp")
    private DateTime eventExpiredTimeStamp;

    @Column(name = "rejection_reason_id")
    private Long rejectionReasonId;

    @Column(name = "custom_rejection_reason")
    private String customRejectionReason;

    /**
     * TripAcceptRejectMetadata does not declare these bookkeeping columns among its own fields.
     * The mapping marks the timestamps and the active flag as non-null.
     */
    @Column(name = "created_timestamp", nullable = false)
    private DateTime createdTimestamp;

    @Column(name = "last_updated_timestamp", nullable = false)
    private DateTime lastUpdatedTimestamp;

    @Column(name = "created_by")
    private Long createdBy;

    @Column(name = "last_updated_by")
    private Long lastUpdatedBy;

    @Column(name = "is_active", nullable = false)
    private Boolean isActive;

    /**
     * Holds the revision number. Together with id it forms the composite key, so the same trip
     * record appears once for each revision.
     */
    @Id
    @Column(name = "REV")
    private Long rev;

}
