/*
 * Holds detention details for a vehicle at a journey node during loading or unloading. The event
 * start and end times are each kept as a single string.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Builder
public class DetentionDetailsAtLoadingUnloadingDto {
  private BigInteger journeyId;
  private String vehicleNumber;
  private String client;
  private Integer nodeId;
  private String runningStatus;
  private String eventStartTimeList;
  private String eventEndTimeList;

}
