/*
 * Holds one pilot unavailability window as start and end times plus a duration.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PilotAppUnavailabilityDetailsDto {
  private DateTime unavailabilityStartTime;
  private DateTime unavailabilityEndTime;
  /**
   * Set on its own; nothing here derives it from the two timestamps.
   */
  private Long duration;
}
