/*
 * MongoDB audit snapshot of a vehicle's hub, ETA, trip, device and driver details; onSave stamps
 * the time and derives the id.
 */
package com.dortavik.prime.tracking.vehicle.common.model.mongo;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@Builder
@Document(collection = "trimble_non_gps_vehicle_audit")
public class TrimbleNonGpsVehicleAudit {

	@Id
	private String id;

	@Indexed
	private String vehicle;

	private String hub;

	private DateTime eta;

	private DateTime hubInTime;

	private String tripStatus;

	private Integer isGPSWorking;

	private Integer isFuelWorking;

	private Integer isBlocked;

	private String blockedType;

	private String driverName;

	private String driverContactNumber;

	@Indexed
	private DateTime createdDate;

	/**
	 * Sets createdDate to now in Asia/Kolkata, then builds the id from vehicle, ':' and that
	 * timestamp's ISO text, so a null vehicle gives a 'null:' prefix and each call makes a new id.
	 */
	public void onSave() {
		this.createdDate = new DateTime(System.currentTimeMillis())
		    .withZone(DateTimeZone.forID("Asia/Kolkata"));
		this.id = this.vehicle + ":" + this.createdDate;
	}

}
