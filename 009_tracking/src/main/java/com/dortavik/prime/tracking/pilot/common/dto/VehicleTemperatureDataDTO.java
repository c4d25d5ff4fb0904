/*
 * Holds one vehicle's live reefer readings next to its ideal temperature range and run mode.
 * Lombok supplies accessors, toString and both standard constructors, and a further constructor
 * fills the live readings from a Euroscan snapshot.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.FridgePowerMode;
import com.dortavik.prime.tracking.pilot.common.enums.ModeOfOperation;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class VehicleTemperatureDataDTO {
	private String vehicleNumber;
	private String clientCode;
	private String tripCode;
	private String commodity;
	private Boolean reeferOn;
	private Double actualSetTemperature;
	private Integer idealMinTemperature;
	private Integer idealMaxTemperature;
	private Integer idealTemperature;
	private ModeOfOperation actualRunMode;
	private ModeOfOperation idealRunMode;
	private FridgePowerMode fridgePowerMode;
	private Boolean isEuroscanAlive;
	private DateTime euroscanLastAliveAt;
	private Boolean doorOpen;

	/**
	 * Copies only the eight live-reading fields. Client, trip, commodity, the three ideal
	 * temperatures and the ideal run mode stay null until set through setters. A null snapshot
	 * throws NullPointerException at the first getter call.
	 */
	public VehicleTemperatureDataDTO(EuroscanRecentDataDTO euroscanRecentDataDTO) {
		this.vehicleNumber = euroscanRecentDataDTO.getVehicleNumber();
		this.reeferOn = euroscanRecentDataDTO.getReeferOn();
		this.actualSetTemperature = euroscanRecentDataDTO.getActualSetTemperature();
		this.actualRunMode = euroscanRecentDataDTO.getActualRunMode();
		this.fridgePowerMode = euroscanRecentDataDTO.getFridgePowerMode();
		this.isEuroscanAlive = euroscanRecentDataDTO.getIsEuroscanAlive();
		this.euroscanLastAliveAt = euroscanRecentDataDTO.getEuroscanLastAliveAt();
		this.doorOpen = euroscanRecentDataDTO.getDoorOpen();
	}
}
