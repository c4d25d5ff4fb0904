/*
 * Serializable snapshot of a vehicle's latest refrigeration-unit state: on or off, set
 * temperature, run mode, power mode, door state, and whether the unit is alive and when it was
 * last seen alive.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.FridgePowerMode;
import com.dortavik.prime.tracking.pilot.common.enums.ModeOfOperation;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class EuroscanRecentDataDTO implements Serializable {

	/**
	 * A fixed serialVersionUID keeps earlier serialized forms readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 273899468738022458L;

	private String vehicleNumber;

	private Boolean reeferOn;

	private Double actualSetTemperature;

	private ModeOfOperation actualRunMode;

	private FridgePowerMode fridgePowerMode;

	private Boolean isEuroscanAlive;

	private DateTime euroscanLastAliveAt;
  
  private Boolean doorOpen;
}
