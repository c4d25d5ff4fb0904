/*
 * Extends PilotDto with profile fields for display: current hub, display state, trip count, reset
 * permission, duty list, birth and joining dates, marital status, image URL and a utilization
 * figure.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotDto;
import com.dortavik.prime.tracking.pilot.common.enums.DisplayPilotState;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.DateTime;

@Getter
@Setter
@ToString
public class UserProfileDto extends PilotDto {

  private Long userId;
  private String currentHub;
  private DisplayPilotState pilotState;
  private Integer numTrips;
  private Boolean resetAllowed;
  private List<PilotDutyDto> dutyDto;
  private DateTime dateOfBirth;
  private DateTime dateOfJoining;
  private String maritalStatus;
  private String imgUrl;
  private Double uitilization;

}
