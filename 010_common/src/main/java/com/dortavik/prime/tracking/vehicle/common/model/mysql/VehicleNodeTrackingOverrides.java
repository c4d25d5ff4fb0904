/*
 * Maps one row of vehicle_node_tracking_overrides, which records an override of a given type
 * against a vehicle node tracking id, with its override time, initial ETD, reason and updating
 * user. Hibernate Envers audits changes to the row. The JPA lifecycle callbacks fill the non-null
 * bookkeeping columns, so callers and the builder may leave them unset.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.vehicle.common.enums.NodeTrackingOverrideType;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.joda.time.DateTime;

/**
 * The names in ConstructorProperties must stay in the same order as the field declarations,
 * because the all-args constructor takes its parameters in field order.
 */
@Entity
@Table(name = "vehicle_node_tracking_overrides")
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "vehicleNodeTrackingId",
        "overrideType", "overrideTime", "initialEtd", "overrideReason", "updatedBy",
        "updatedTime", "createdTimestamp", "isActive"})))
@ToString
@Setter
public class VehicleNodeTrackingOverrides {
    private static final long serialVersionUID = 2988243687777035575L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "vehicle_node_tracking_id")
    private Long vehicleNodeTrackingId;

    @Column(name = "override_type")
    @Enumerated(EnumType.STRING)
    private NodeTrackingOverrideType overrideType;

    @Column(name = "override_time")
    private DateTime overrideTime;

    @Column(name = "initial_etd")
    private DateTime initialEtd;

    @Column(name = "override_reason")
    private String overrideReason;

    @Column(name = "updated_by")
    private Long updatedBy;

    @Column(nullable = false, name = "updated_time")
    private DateTime updatedTime;

    @Column(nullable = false, name = "created_timestamp")
    protected DateTime createdTimestamp;

    @Column(nullable = false, name = "is_active")
    protected Boolean isActive;

    // Runs before insert. An isActive left null becomes true, while an explicit false is kept.
    // Both timestamps get the same instant, so a new row starts with createdTimestamp equal to
    // updatedTime.
    @PrePersist
    protected void onCreate() {
        this.isActive = null == this.isActive ? true : this.isActive;
        this.createdTimestamp = this.updatedTime = DateTime.now();
    }

    // Runs before each update, so updatedTime moves forward while createdTimestamp keeps its
    // insert instant.
    @PreUpdate
    protected void onUpdate() {
        this.updatedTime = DateTime.now();
    }
}
