/*
 * Extends the pilot unavailability record with a status and a reference type, so a reply holds the
 * pilot id, the inherited fields and these two enums.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityRefType;
import com.dortavik.prime.tracking.pilot.common.enums.UnavailabilityStatus;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The generated constructor takes only the two enums, so pilotId and the inherited fields must be
 * set through setters; toString also leaves them out.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"unavailabilityStatus",
    "refType"})))
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PilotUnavailabilityResponseDto extends PilotUnavailabilityDto {

  private UnavailabilityStatus unavailabilityStatus;
  private UnavailabilityRefType refType;

}
