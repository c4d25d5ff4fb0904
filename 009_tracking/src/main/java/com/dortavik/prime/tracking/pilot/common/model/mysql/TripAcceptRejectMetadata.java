/*
 * Maps one row of trip_accept_reject_metadata. Each row records a pilot's action on a line-haul
 * trip, with the vehicle, the pilot, the times the event fired and expired, and a rejection reason
 * given both as an id and as free text. Envers writes every change to the row into an audit table,
 * which TripAcceptRejectMetadataAudit maps for reading.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotTripAction;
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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.envers.Audited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.joda.time.DateTime;

/**
 * The builder fills only the fields declared in this class, through the all-args constructor. JPA
 * uses the no-args constructor when it loads rows.
 */
@Entity
@Table(name = "trip_accept_reject_metadata")
@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TripAcceptRejectMetadata extends AbstractEntity {

	private static final long serialVersionUID = 1654060144688L;

	/**
	 * The database assigns the key on insert, so id stays null until the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "line_haul_trip_id")
	private Long lineHaulTripId;

	@Column(name = "vehicle_number")
	private String vehicleNumber;

	/**
	 * The column stores the constant's name, so renaming a PilotTripAction constant leaves
	 * existing rows unreadable.
	 */
	@Column(name = "pilot_trip_action")
	@Enumerated(EnumType.STRING)
	private PilotTripAction pilotTripAction;

	@Column(name = "pilot_id")
	private Long pilotId;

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

}
