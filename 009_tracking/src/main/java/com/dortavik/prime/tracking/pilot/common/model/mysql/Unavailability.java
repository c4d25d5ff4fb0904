/*
 * Maps one row of unavailability: a period from a start time to an end time, with a reason,
 * remarks, a status and approval details. The row is attached to a referenced record named by
 * refId and refType. Envers audits every change to the row.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql;

import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityReason;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityRefType;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityStatus;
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
import org.joda.time.DateTime;

@Entity
@Table(name = "unavailability")
@Audited
@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class Unavailability extends AbstractEntity {

	private static final long serialVersionUID = 1654060144689L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Kept as a string and read together with refType. No JPA relation is mapped, so loading this
	 * entity never loads the referenced record.
	 */
	@Column(name = "ref_id")
	private String refId;

	@Column(name = "ref_type")
	@Enumerated(EnumType.STRING)
	private UnavailabilityRefType refType;

	/**
	 * The field and column names differ here and for the start and end times. JPQL uses
	 * approvedOnTimestamp, while native SQL uses approved_time.
	 */
	@Column(name = "approved_time")
	private DateTime approvedOnTimestamp;

	@Column(name = "approved_by")
	private Long approvedBy;

	@Column(name = "start_time")
	private DateTime startTimestamp;

	@Column(name = "end_time")
	private DateTime endTimestamp;

	@Column(name = "reason")
	@Enumerated(EnumType.STRING)
	private UnavailabilityReason reason;

	@Column(name = "remarks")
	private String remarks;

	/**
	 * The column stores the enum's name, so renaming an UnavailabilityStatus or
	 * UnavailabilityReason constant breaks the existing rows.
	 */
	@Column(name = "status")
	@Enumerated(EnumType.STRING)
	private UnavailabilityStatus status;

}
