/*
 * Maps one row of vehicle_node_tracking_overrides, which records an override applied to a vehicle
 * node tracking entry: its type, its time, the ETD held before it, a reason and the id of the user
 * who made it. Lombok generates the accessors, builder and constructors. JPA lifecycle callbacks
 * fill the non-null audit columns, so callers need not set them before saving. Envers keeps a
 * revision history of each row.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.NodeTrackingOverrideType;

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

@Entity
@Getter
@Setter
@ToString
@Table(name = "vehicle_node_tracking_overrides")
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class VehicleNodeTrackingOverrides {
  private static final long serialVersionUID = 2988243687777035575L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Held as a bare id, not a mapped relation, so loading an override never loads the tracking row
   * it belongs to.
   */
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

  /**
   * Runs before the first insert, so the non-null columns are filled even when the builder left
   * them unset.
   */
  @PrePersist
  protected void onCreate() {
    // Only a null flag defaults to true; an explicit false from the caller is kept.
    isActive = null == isActive ? true : isActive;
    // Both columns get the same instant, replacing any value the caller set.
    createdTimestamp = updatedTime = DateTime.now();
  }

  @PreUpdate
  protected void onUpdate() {
    // Only updatedTime is refreshed; createdTimestamp keeps its insert-time value.
    updatedTime = DateTime.now();
  }
}
