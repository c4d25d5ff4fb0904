/*
 * Mutable holder of a journey's identifying context: trip code, vehicle number and type, and
 * client; Lombok generates accessors, a builder and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor

public class VehicleContextInfo {
     private Long journeyId;
     private String tripCode;
     private String vehicleNumber;
     private String vehicleType;
     private String clientCode;
     private Long clientId;
     private JourneyType journeyType;
}
