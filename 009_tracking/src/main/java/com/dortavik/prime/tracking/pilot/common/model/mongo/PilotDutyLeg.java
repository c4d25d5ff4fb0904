/*
 * Holds one leg of a duty as a plain bean with Lombok getters, setters and toString. PilotDutyOld
 * embeds a list of these.
 */
package com.dortavik.prime.tracking.pilot.common.model.mongo;

import java.math.BigInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@Deprecated
public class PilotDutyLeg {

	private String dutyStatus;
	private String pilotDutyType;
	/**
	 * PilotDutyOld treats the first leg with a non-null value here as the duty's tracked leg.
	 */
	private BigInteger trackingId;
	private String createdByEmpCode;
	private DateTime createdAt;

	private String sourceType;
	private String sourceCode;

	private String destType;
	private String destCode;

	// All dates possible for a duty leg.
	private DateTime startTime;
	private DateTime actualStartTime;
	private DateTime actualEndTime;
	private DateTime estimatedTimeOfCompletion;

}
