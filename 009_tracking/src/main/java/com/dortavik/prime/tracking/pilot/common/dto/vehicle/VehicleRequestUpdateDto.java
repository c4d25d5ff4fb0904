/*
 * Carries a status change for one vehicle request, naming it by id, with the new status and a
 * rejection reason, plus Lombok accessors, constructors and toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestStatus;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class VehicleRequestUpdateDto {

  private Long vehicleRequestId;

  private String reasonForRejection;

  private VehicleRequestStatus status;
}
