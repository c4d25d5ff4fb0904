/*
 * Carries a pilot id with an available time and away and home pitstop ids, all nullable Longs; the
 * fields are package-private but exposed through the generated getters and setters.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"pilotId",
    "availableTime",
    "awayPitstopId", "homePitstopId"})))
@Getter
@Setter
public class PilotVisibilityDto {
  Long pilotId;
  Long availableTime;
  Long awayPitstopId;
  Long homePitstopId;
}
