/*
 * Carries a request to track a list of journey ids of one journey type. Jackson skips unknown JSON
 * properties when reading it, and Lombok adds a builder and accessors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VehicleTrackingRequestDTO {
	private List<Long> journeyIds;
	private JourneyType journeyType;
}
