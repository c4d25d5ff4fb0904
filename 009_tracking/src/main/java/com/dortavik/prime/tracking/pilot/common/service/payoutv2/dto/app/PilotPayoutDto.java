/*
 * Collects the payout summary blocks for the pilot app, built with the default constructor and
 * filled through setters.
 */
package com.dortavik.prime.tracking.pilot.common.service.payoutv2.dto.app;

import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppBlockDto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Includes every field, nested duty details among them, in the generated string.
 */
@ToString
public class PilotPayoutDto {

	@Getter
	@Setter
	private PilotAppBlockDto totalAmount;
	
	@Getter
	@Setter
	private PilotAppBlockDto dutyCount;
	
	@Getter
	@Setter
	private PilotAppBlockDto onTimeReportedDutyCount;
	
	@Getter
	@Setter
	private PilotAppBlockDto dutyAcceptCount;
	
	@Getter
	@Setter
	private PilotAppDutyInfoDetailDto dutyInfoDetailDto;
}
