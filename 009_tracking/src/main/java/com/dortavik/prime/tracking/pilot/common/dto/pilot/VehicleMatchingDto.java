/*
 * Holds expected trip start and close times as Joda DateTime values. Jackson skips unknown
 * properties, and only the implicit default constructor exists.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class VehicleMatchingDto {

  private DateTime expectedTripStartTime;

  private DateTime expectedTripClosedTime;
}
