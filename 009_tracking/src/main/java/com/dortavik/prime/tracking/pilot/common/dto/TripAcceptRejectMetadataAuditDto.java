/*
 * An audit record of a pilot accepting or rejecting a line-haul trip. Jackson ignores unknown JSON
 * properties. With no constructors declared, only the implicit no-argument constructor exists.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class TripAcceptRejectMetadataAuditDto {

	private Long lineHaulTripId;
	private String vehicleNumber;
	private String pilotTripAction;
	private String pilotName;
	private DateTime eventFiredTimeStamp;
	private DateTime eventExpiredTimeStamp;
	/**
	 * The rejection is given either as a reason id or as free text in the next field.
	 */
	private Long rejectionReasonId;
	private String customRejectionReason;
	private DateTime createdTimestamp;
	private DateTime lastUpdatedTimestamp;
	private Long createdBy;
	private Long lastUpdatedBy;
	private Boolean isActive;
}
