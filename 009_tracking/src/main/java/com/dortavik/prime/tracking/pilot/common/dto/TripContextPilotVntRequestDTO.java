/*
 * Holds a pilot id and a start VNT id as a request value. Equals and hashCode compare both fields,
 * so two requests with the same pair are equal.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pilotId", "startVntId"})))
public class TripContextPilotVntRequestDTO {
  private Long pilotId;
  private Long startVntId;

}
