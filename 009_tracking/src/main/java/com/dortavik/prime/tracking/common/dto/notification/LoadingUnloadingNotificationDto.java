/*
 * Plain data holder with Lombok accessors, builder and both constructors; Jackson skips unknown
 * JSON properties when reading it.
 */
package com.dortavik.prime.tracking.common.dto.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoadingUnloadingNotificationDto {
  private String vehicleNumber;
  private String cwhName;
  private Long pilotId;
  private ClientWarehouseType clientWarehouseType;
  private Long vehicleNodeTrackingId;
}
