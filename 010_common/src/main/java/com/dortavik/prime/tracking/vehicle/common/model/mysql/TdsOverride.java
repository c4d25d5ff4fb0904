/*
 * Maps each row of the tds_override table to a vehicle node tracking id and the time of its
 * override, audited by Envers without auditing related entities. Lombok generates accessors, a
 * builder and both constructors; the all-args one names its parameters in field order so mappers
 * can bind them by name.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties( {"vehicleNodeTrackingId", "overrideTimestamp"})))
@NoArgsConstructor
@Entity
@Table(name = "tds_override")
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
public class TdsOverride extends AbstractEntity {
  private static final long serialVersionUID = 298824423553275L;
  // The tracking id is itself the primary key, so each id has at most one override row.
  @Id
  @Column(name = "vehicle_node_tracking_id")
  Long vehicleNodeTrackingId;

  @Column(name = "override_timestamp")
  DateTime overrideTimestamp;
}
