/*
 * Holds one pilot's dashboard row: identity and phone, the pilot's availability and next free
 * time, plus the assigned vehicle with its own separate availability. Lombok supplies the
 * accessors, toString and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.Availability;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * Unknown JSON properties are skipped on deserialization, so extra fields in a payload don't fail
 * binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
@ToString(callSuper = true)
@Getter
@Setter
public class PilotDashboardDTO {

  private Long pilotId;

  private String pilotName;

  private String pilotCode;

  private String phoneNumber;

  private Availability pilotAvailability;

  private DateTime nextAvailableTime;

  private String vehicleNumber;

  private Availability vehicleAvailability;
}
