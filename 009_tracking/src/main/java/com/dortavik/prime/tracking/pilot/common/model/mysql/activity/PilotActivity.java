/*
 * JPA entity for the pilot_activity table, audited by Envers, recording one pilot activity within
 * a duty: its type, status, vehicle, start and end nodes, and its expected, actual and manual
 * times. The tracking constructor fills these from the first and last VehicleNodeTrackingDto of a
 * stretch of tracking. A version column gives optimistic locking, from which the expected times
 * are excluded. Equality and hashing rest on the generated id alone, and natural ordering is by
 * actual completion time.
 */
package com.dortavik.prime.tracking.pilot.common.model.mysql.activity;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.context.UserContext;
import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.InputSource;
import com.dortavik.prime.tracking.pilot.common.enums.activity.ActivityType;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.activity.ActivityStatus;
import com.dortavik.prime.tracking.pilot.common.hibernate.AbstractEntity;
import com.dortavik.prime.tracking.pilot.common.model.mysql.PilotDuty;
import com.dortavik.prime.tracking.pilot.common.util.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.OptimisticLock;
import org.hibernate.envers.Audited;
import org.joda.time.DateTime;

@Entity
@Table(name = "pilot_activity")
@Audited
@Getter
@Setter
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor
@Builder
@ToString
public class PilotActivity extends AbstractEntity
		implements Comparable<PilotActivity> {
	private static final long serialVersionUID = 1654060144692L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "pilot_id")
	private Long pilotId;

	@Column(name = "pilot_duty_id")
	private Long pilotDutyId;

	@Column(name = "activity_type")
	@Enumerated(EnumType.STRING)
	private ActivityType activityType;

	@Column(name = "is_placement_dry_run")
	private boolean isPlacementDryRun = false;

	@Column(name = "is_verified")
	private boolean isVerified = false;

	@Column(name = "vehicle_number")
	private String vehicleNumber;

	/**
	 * Mapped to the associated_location_id column; the tracking constructor sets it to the first
	 * DTO's node id, the same value as startNodeId.
	 */
	@Column(name = "associated_location_id")
	private Long associatedNodeId;

	/**
	 * Set once from the first DTO's ETA in the tracking constructor, alongside
	 * expectedStartTimestamp, so the two are equal at creation.
	 */
	@Column(name = "expected_start_time_at_creation")
	private DateTime expectedStartTimeAtCreation;

	/**
	 * Excluded from optimistic locking, so changing this or the expected completion time does not
	 * bump recordVersionNumber and cannot alone cause a version conflict with a concurrent update.
	 */
	@Column(name = "expected_start_time")
	@OptimisticLock(excluded = true)
	private DateTime expectedStartTimestamp;

	@Column(name = "expected_completion_time")
	@OptimisticLock(excluded = true)
	private DateTime expectedCompletionTimestamp;

	@Column(name = "actual_start_time")
	private DateTime actualStartTimestamp;

	@Column(name = "actual_completion_time")
	private DateTime actualCompletionTime;

	@Column(name = "manual_start_time")
	private DateTime manualStartTimestamp;

	@Column(name = "manual_completion_time")
	private DateTime manualCompletionTimestamp;

	@Column(name = "activity_status")
	@Enumerated(EnumType.STRING)
	private ActivityStatus activityStatus;

	@Column(name = "driving_pilot")
	private Boolean drivingPilot = Boolean.FALSE;

	@Column(name = "scanned_at_start")
	private Boolean scannedAtStart = Boolean.FALSE;

	private String comments;

	@Column(name = "input_source")
	@Enumerated(EnumType.STRING)
	private InputSource inputSource;

	@Column(name = "start_node_id")
	private Long startNodeId;

	@Column(name = "start_node_type")
	@Enumerated(EnumType.STRING)
	private NodeType startNodeType;

	@Column(name = "end_node_id")
	private Long endNodeId;

	@Column(name = "end_node_type")
	@Enumerated(EnumType.STRING)
	private NodeType endNodeType;

	@Column(name = "pilot_trip_id")
	private Long pilotTripId;

	/**
	 * Hibernate increments this on each update and rejects a flush whose version no longer matches
	 * the row.
	 */
	@Version
	@Column(nullable = false, name = "record_version_number")
	private Integer recordVersionNumber;

	@Column(name = "is_ETD_calculated_from_current_time")
	private Boolean isETDCalculatedFromCurrentTime = Boolean.FALSE;

	/**
	 * Builds a verified activity for the duty's pilot, spanning from firstDTO's node to lastDTO's
	 * node; both DTOs and newPilotDuty are dereferenced, so none may be null.
	 */
	public PilotActivity(PilotDuty newPilotDuty,
			VehicleNodeTrackingDto firstDTO, VehicleNodeTrackingDto lastDTO,
			ActivityType activityType, ActivityStatus activityStatus,
			Long associatedUserId, Boolean drivingPilot) {
		this.setPilotId(newPilotDuty.getPilotId());
		this.setPilotDutyId(newPilotDuty.getId());
		this.setActivityType(activityType);
		this.setVerified(true);
		this.setVehicleNumber(firstDTO.getVehicleNumber());
		this.setAssociatedNodeId(firstDTO.getNodeId());
		this.setExpectedStartTimestamp(firstDTO.getEta());
		this.setExpectedStartTimeAtCreation(firstDTO.getEta());
		this.setExpectedCompletionTimestamp(lastDTO.getEta());
		// With no actual out time the ETA stands in, so an activity whose first DTO has ETA 10:00
		// and no out time gets an actual start of 10:00; the completion time below follows the
		// same rule with the last DTO's in time.
		this.setActualStartTimestamp(firstDTO.getActualOutTimestamp() == null
				? firstDTO.getEta() : firstDTO.getActualOutTimestamp());
		this.setActualCompletionTime(lastDTO.getActualInTimestamp() == null
				? lastDTO.getEta() : lastDTO.getActualInTimestamp());
		this.setActivityStatus(activityStatus);
		// Only a user id of exactly 1 marks the activity AUTO; null or any other id gives MANUAL.
		if (associatedUserId != null && associatedUserId.equals(1l)) {
			this.setInputSource(InputSource.AUTO);
		} else {
			this.setInputSource(InputSource.MANUAL);
		}
		this.setStartNodeId(firstDTO.getNodeId());
		this.setStartNodeType(firstDTO.getNodeType());
		this.setEndNodeId(lastDTO.getNodeId());
		this.setEndNodeType(lastDTO.getNodeType());
		this.setDrivingPilot(drivingPilot);
	}

	/**
	 * Sets type and id together so the end node is never half updated; setStartNode below does the
	 * same for the start.
	 */
	public void setEndNode(NodeType endNodeType, Long endNodeId) {
		this.endNodeType = endNodeType;
		this.endNodeId = endNodeId;
	}

	public void setStartNode(NodeType startNodeType, Long startNodeId) {
		this.startNodeType = startNodeType;
		this.startNodeId = startNodeId;
	}

	/**
	 * A new NodeDto is built on each call from the current id and type, which may be null.
	 */
	public NodeDto getStartNode() {
		return new NodeDto(getStartNodeId(), getStartNodeType());
	}

	public NodeDto getEndNode() {
		return new NodeDto(getEndNodeId(), getEndNodeType());
	}

	/**
	 * Returns a fresh, modifiable two-element list, start node first and end node second.
	 */
	public List<NodeDto> getStartAndEndNodes() {
		return new ArrayList<>(Arrays.asList(getStartNode(), getEndNode()));
	}

	@Override
	public int hashCode() {
		// The hash is the generated id alone; an unsaved entity without an id hashes to 0.
		return this.getId() == null ? 0 : this.getId().intValue();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		PilotActivity pilotActivity = (PilotActivity) o;
		// Identity is the database id only; two instances with the same id are equal whatever
		// their other fields hold. An unsaved entity without an id equals only itself.
		return id != null && id.equals(pilotActivity.id);
	}

	@Override
	public int compareTo(PilotActivity o) {
		// Activities without an actual completion time sort before those with one; both missing
		// compares equal.
		if (null == getActualCompletionTime()
				&& null == o.getActualCompletionTime())
			return 0;
		if (null == getActualCompletionTime())
			return -1;
		if (null == o.getActualCompletionTime())
			return 1;
		// Otherwise ascending by instant, so a 09:00 completion sorts before a 11:30 one.
		return actualCompletionTime.compareTo(o.getActualCompletionTime());
	}

	@Override
	public Long getSessionUserId() {
		// The session user is whatever UserContext holds as current when this is called, not a
		// value stored on the entity.
		return UserContext.current().getUserId();
	}

	@Override
	public Long getCreatedBy() {
		// A missing creator is reported as Constants.SYSTEM_USER rather than null.
		if(createdBy == null) {
			return Constants.SYSTEM_USER;
		}
		return createdBy;
	}
}
