/*
 * Links one vehicleNodeTrackingId to a list of empCodes strings, with Lombok accessors, toString
 * and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotManagement;

import java.util.List;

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
public class SimplePilotDto {
	private Long vehicleNodeTrackingId;
	private List<String> empCodes;
}
