/*
 * Pairs a vehicle number with a Joda DateTime and a journey. Jackson skips unknown JSON
 * properties, and journeyType is a plain String here.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class VehicleTimeTripInfoDTO {

  private String vehicleNumber;

  private DateTime time;

  private String journeyType;

  private Long journeyId;

}
