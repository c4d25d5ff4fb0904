/*
 * Mutable holder for a Long id, a Joda DateTime start time and a vehicle number, filled through
 * setters after the no-argument constructor. JSON fields with no matching property are skipped
 * instead of failing deserialization.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
@NoArgsConstructor
public class VehicleUnavailableDto {

  private Long lhtId;

  private DateTime expectedTripStartTime;

  private String vehicleNumber;


}
