/*
 * Holds one map from vehicle key strings to Long values, and Lombok generates its builder,
 * accessors, both constructors and toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class VehiclePilotMappingDto {

  private Map<String, Long> vehicleToPilotMap;
}
