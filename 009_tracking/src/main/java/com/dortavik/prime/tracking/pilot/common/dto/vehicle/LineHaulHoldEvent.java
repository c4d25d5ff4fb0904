/*
 * Pairs a line-haul trip id with a hold flag; Lombok gives it getters, a builder and constructors
 * but no setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@Getter
@ToString
@Builder
@NoArgsConstructor
public class LineHaulHoldEvent {
	private boolean onHold;
	private Long lineHaulTripId;
}
