/*
 * Links a line-haul trip to an order and its placement hold flag and message; Jackson skips
 * unknown JSON properties.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LineHaulTripVyomOrderDto {

	private Long lineHaulTripId;
	private String orderId;
	/**
	 * Primitive, so a missing JSON value leaves it false.
	 */
	private boolean placementOnHold;
	private String placementOnHoldMessage;
}
