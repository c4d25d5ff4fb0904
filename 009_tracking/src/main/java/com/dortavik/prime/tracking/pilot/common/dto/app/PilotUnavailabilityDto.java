/*
 * Carries an unavailability record for one pilot by adding a pilot id to the UnavailabilityDto
 * fields. Unknown JSON properties are skipped when it is read.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pilotId"})))
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PilotUnavailabilityDto extends UnavailabilityDto {

  private Long pilotId;
}
