/*
 * Request payload that pairs a current temperature with client, route and commodity names, built
 * through Lombok's builder or setters.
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
@NoArgsConstructor
@AllArgsConstructor
public class VehicleMismatchRequestDTO {

	private Double currentTemperature;
	private String clientCode;
	private String routeName;
	private String commodityName;
}
