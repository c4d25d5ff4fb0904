/*
 * Describes one tyre by its serial number and position, and whether its rim comes with it, for
 * reading from JSON.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.actions.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"serialNumber", "rimIncluded", "tyrePosition"})))
@NoArgsConstructor
public class TyreDetailDto {
  private String serialNumber;
  // Boxed, so null means the value was not given.
  private Boolean rimIncluded;
  private String tyrePosition;
}
