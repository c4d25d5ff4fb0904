/*
 * Read-only value, built through its builder, that ties an alert's id, type and details to a
 * vehicle, pilot and vendor code.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.vehicle.common.enums.TripAlertType;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString
public class AlertRemovalDto {
  private Long id;
  private TripAlertType type;
  private AlertDetails details;
  private String vehicleNumber;
  private Long pilotId;
  private String vendorCode;
}
