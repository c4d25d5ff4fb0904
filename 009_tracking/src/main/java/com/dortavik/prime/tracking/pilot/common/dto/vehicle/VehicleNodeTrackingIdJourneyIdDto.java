/*
 * Pairs a vehicle node tracking id with a journey id and its JourneyType in a small Lombok bean.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VehicleNodeTrackingIdJourneyIdDto {

	private Long vehicleNodeTrackingId;
	private Long journeyId;
	private JourneyType journeyType;
}
