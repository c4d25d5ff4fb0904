/*
 * Carries one detention record for a vehicle: its identifiers, the start and end of the period,
 * and an event type label, built via builder, setters or named constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"vcId", "vehicleNumber",
    "startTime", "endTime", "eventType"})))
@NoArgsConstructor
@Setter
public class VehicleDetentionInfoDto {

  private Long vcId;
  private String vehicleNumber;
  private DateTime startTime;
  private DateTime endTime;
  private String eventType;
}
