/*
 * Holds a pilot id, a vehicleInTime value and a node type string in package-private fields, with
 * Lombok accessors, toString and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotManagement;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class PilotAtNodeDto {
	BigInteger pilotId;
	BigInteger vehicleInTime;
	String nodeType;
}
