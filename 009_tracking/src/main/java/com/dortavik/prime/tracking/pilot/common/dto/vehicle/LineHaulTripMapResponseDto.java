/*
 * Wraps a map from trip id to order details for deserialising a response; unknown JSON properties
 * are ignored rather than failing the read.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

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
@JsonIgnoreProperties(ignoreUnknown = true)
public class LineHaulTripMapResponseDto {

	private Map<Long, LineHaulTripVyomOrderDto> lineHaulTripVyomOrderDtoMap;
}
