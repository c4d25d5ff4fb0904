/*
 * Carries one row of an excess dry-run report, pairing a pilot's incoming activity at the home
 * pitstop with an outgoing activity at an away pitstop, plus the first allocation time and counts
 * of manual and system deallocations. Lombok generates accessors, toString and a fourteen-argument
 * constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.report;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * The ConstructorProperties names must stay in field declaration order, because the all-args
 * constructor takes its parameters in that order and property-based binding maps names to
 * positions by this list.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties(
								{
																"pilotCode", "name", "homePitstop",
																"incomingActivityId", "inTimeStamp",
																"incomingVehicleNumber", "awayPitstop",
																"outGoingActivityId", "outTimeStamp",
																"outGoingVehicleNumber", "outGoingPilotRole",
																"firstAllocationTimeStamp", "countOfManualDeallocations",
																"countOfSystemDeallocations"
								}
								)))
public class ExcessDryRunDto {
				String pilotCode;
				String name;
				String homePitstop;
				Long incomingActivityId;
				DateTime inTimeStamp;
				String incomingVehicleNumber;
				String awayPitstop;
				Long outGoingActivityId;
				DateTime outTimeStamp;
				String outGoingVehicleNumber;
				String outGoingPilotRole;
				DateTime firstAllocationTimeStamp;
				Integer countOfManualDeallocations;
				Integer countOfSystemDeallocations;
}
