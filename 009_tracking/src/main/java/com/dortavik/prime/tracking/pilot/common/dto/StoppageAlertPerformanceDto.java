/*
 * Serializable holder for one stoppage: a pilot id with stoppage start and end values, all as
 * BigInteger. The hand-written accessors and toString take the place of the ones Lombok would
 * generate, and toString prints the same format Lombok uses.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.io.Serializable;
import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class StoppageAlertPerformanceDto implements Serializable {

	/**
	 * Leave this value unchanged so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 1654059737096L;

	protected BigInteger pilotId;
	/**
	 * No unit is given for these values, and nothing here checks that the end comes after the
	 * start.
	 */
	protected BigInteger stoppageStartTime;
	protected BigInteger stoppageEndTime;

	public BigInteger getPilotId() {
		return pilotId;
	}

	public BigInteger getStoppageStartTime() {
		return stoppageStartTime;
	}

	public BigInteger getStoppageEndTime() {
		return stoppageEndTime;
	}

	public void setPilotId(final BigInteger pilotId) {
		this.pilotId = pilotId;
	}

	public void setStoppageStartTime(final BigInteger stoppageStartTime) {
		this.stoppageStartTime = stoppageStartTime;
	}

	public void setStoppageEndTime(final BigInteger stoppageEndTime) {
		this.stoppageEndTime = stoppageEndTime;
	}

	@Override
	public String toString() {
		return "StoppageAlertPerformanceDto(pilotId=" + this.getPilotId() + ", stoppageStartTime="
				+ this.getStoppageStartTime() + ", stoppageEndTime=" + this.getStoppageEndTime() + ")";
	}

}
