/*
 * Carries the input for creating a pilot activity: the pilot, vehicle and role, a reason, and a
 * list of tracking entries. Lombok generates the accessors, a builder, and no-argument and
 * all-argument constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.dto.pilot.TrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ActivityCreationDto {

  private Long pilotId;
  private Long vntId;
  private String vehicleNumber;
  private PilotRole pilotRole;
  private String creationReason;
  /**
   * Lombok's builder and setters keep the given list reference as passed, so it is never copied,
   * and it stays null unless it is set.
   */
  private List<TrackingDto> trackings;
}
