/*
 * Read-only, builder-made view of a stored trip alert; beyond the creation request it adds the id,
 * creation time, pilot as a UserDto, remarks and status.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.UserDto;
import com.dortavik.prime.tracking.vehicle.common.enums.AlertStatus;
import com.dortavik.prime.tracking.vehicle.common.enums.TripAlertType;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import org.joda.time.DateTime;

@Builder
@Getter
@ToString
public class TripAlertDto {

  private Long id;
  private Long tripId;
  private DateTime createdAt;
  private TripAlertType type;
  private AlertDetails details;
  private String vehicleNumber;
  private UserDto pilot;
  private String remarks;
  private AlertStatus status;
  private Long stoppageAlertId;
  private Long acceptRejectId;

}
