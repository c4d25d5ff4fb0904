/*
 * Holds a pilot code with kilometre distance and rate, the first three fields of PilotDetailDto;
 * Lombok generates accessors, a builder and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
@Setter
@Getter
@Builder
public class TestDto {

	private String pilotCode;
	private BigDecimal kmRunning;
	private BigDecimal kmPayoutRate;
}
