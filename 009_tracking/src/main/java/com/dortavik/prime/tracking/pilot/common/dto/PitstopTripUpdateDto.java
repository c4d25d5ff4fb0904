/*
 * Carries a line-haul trip id, a pilot id and a trip start timestamp as a Joda DateTime; the named
 * constructor takes them in that field order.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"lineHaulTripId", "pilotId",
  "tripStartTimestamp"})))
public class PitstopTripUpdateDto {

  private Long lineHaulTripId;
  private Long pilotId;
  private DateTime tripStartTimestamp;

}
