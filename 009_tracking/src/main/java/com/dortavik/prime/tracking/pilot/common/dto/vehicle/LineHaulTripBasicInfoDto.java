/*
 * Holds a trip's id, trip code and client code, with Lombok-generated accessors, builder and
 * constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class LineHaulTripBasicInfoDto {
	private Long tripId;
	private String tripCode;
	private String clientCode;
}
