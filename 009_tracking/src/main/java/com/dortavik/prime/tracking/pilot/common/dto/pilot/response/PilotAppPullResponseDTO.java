/*
 * Response for a vehicle that pairs its number and latest trip status with an optional nested
 * pending trip, availability, next available time and running trip id.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot.response;

import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotLatestTripStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class PilotAppPullResponseDTO {

  private String vehicleNumber;
  private PilotLatestTripStatus pilotLatestTripStatus;
  private PendingTripDetailsDTO pendingTripDetailsDto;
  /**
   * This is a boxed Boolean, so it stays null when the builder or a setter never assigns it, and
   * callers must check for null before unboxing.
   */
  private Boolean isAvailable;
  private DateTime nextAvailableTime;
  private Long runningLineHaulTripId;

}
