/*
 * Mutable record of one trip's detention data: client code, Joda creation and closing times, and
 * placement and destination points held as lists of doubles.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LineHaulTripDetentionAllowanceDto {
	private Long tripId;
	private String clientCode;
	private DateTime createdTimestamp;
	private List<Double> placementLocation;
	private List<Double> destinationLocation;
	private DateTime closedTimeStamp;
}
