/*
 * Carries a pilot update request: pilot id, parent hub id, current location, vendor code and a
 * primary-pilot flag. Jackson skips unknown JSON properties instead of failing on them.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilotManagement;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString
@AllArgsConstructor
public class PilotUpdateRequestDTO {

  private String pilotId;
  private String parentHubId;
  private String currentLocation;
  private String vendorCode;
  private Boolean isPrimaryPilot;

}
