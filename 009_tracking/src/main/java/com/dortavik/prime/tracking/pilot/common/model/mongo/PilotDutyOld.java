/*
 * Maps a document in the pilot_duties Mongo collection to a Lombok bean holding pilot, vehicle,
 * status, times, a deleted flag and the embedded duty legs. Two helpers walk the legs in list
 * order and return the first leg carrying a tracking id, or just that id. Both are marked
 * JsonIgnore, so they add no JSON properties.
 */
package com.dortavik.prime.tracking.pilot.common.model.mongo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Getter
@Setter
@ToString
@Document(collection = "pilot_duties")
@Deprecated
public class PilotDutyOld {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private BigInteger id;

	@Field
	private String pilotEmpCode;
	@Field
	private Integer pilotId;
	@Field
	private String vehicleNumber;
	@Field
	private String dutyStatus;
	@Field
	private DateTime startTime;
	@Field
	private DateTime actualStartTime;
	@Field
	private DateTime actualEndTime;
	@Field
	private Boolean deleted;
	@Field
	private List<PilotDutyLeg> dutyLegs = new ArrayList<>();

	@JsonIgnore
	public BigInteger getTrackingIdFromDuty() {
		// Returns on the first match, so legs with ids null, 7, 9 give 7; no match gives null.
		for (PilotDutyLeg dutyLeg : getDutyLegs()) {
			if (null != dutyLeg.getTrackingId()) {
				return dutyLeg.getTrackingId();
			}
		}
		return null;
	}

	@JsonIgnore
	public PilotDutyLeg getDutyLegWithTracking() {
		for (PilotDutyLeg dutyLeg : getDutyLegs()) {
			if (null != dutyLeg.getTrackingId()) {
				return dutyLeg;
			}
		}
		return null;
	}

}
