/*
 * Carries progress details of a running trip as a mutable Lombok bean with builder and toString,
 * without an annotation telling Jackson to ignore unknown properties.
 */
package com.dortavik.prime.tracking.vehicle.common.pojo;

import com.dortavik.prime.tracking.vehicle.common.dto.JourneyDetailsDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Builder
@ToString
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RunningTripData {
  private DateTime eta;
  private Integer tripCompletionPercentage;
  private String currentPilotName;
  private String currentPilotContactNumber;
  private String remarks;
  private String vehicleStatus;
  private DateTime dispatchTimestamp;
  private JourneyDetailsDto journeyDetailsDto;
  private String vehicleType;
  private String commodity;
  /**
   * As a Boolean wrapper it can be null when unset, and Lombok names its accessors getIsDelayed
   * and setIsDelayed.
   */
  private Boolean isDelayed;
  private DateTime tripCompletionTime;
  private String displayVehicleType;
}
