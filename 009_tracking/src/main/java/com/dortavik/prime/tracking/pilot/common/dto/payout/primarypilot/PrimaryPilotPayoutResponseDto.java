/*
 * Pairs a pilot code with a titled S3 link for a payout response; Lombok supplies accessors, a
 * builder, toString and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.payout.primarypilot;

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
public class PrimaryPilotPayoutResponseDto {

	private String pilotCode;

	private String urlTitle;

	private String s3url;
}
