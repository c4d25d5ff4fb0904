/*
 * Describes a pilot-to-vehicle mapping over a start and end time with a status, and offers no
 * setters. Because the all-args constructor is package-private, code outside this package creates
 * instances through the builder.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotVehicleMappingStatus;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@ToString
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"pilotId",
    "vehicleNumber", "startTime", "endTime", "status"})))
public class PilotVehicleMappingDTO {

  private Long pilotId;
  private String vehicleNumber;
  private DateTime startTime;
  private DateTime endTime;
  private PilotVehicleMappingStatus status;
}
