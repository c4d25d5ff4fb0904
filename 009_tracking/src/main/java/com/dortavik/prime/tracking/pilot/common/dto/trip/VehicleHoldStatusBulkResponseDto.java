/*
 * Wraps a list of per-vehicle hold status responses so that a bulk result is returned as one
 * object.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class VehicleHoldStatusBulkResponseDto {

  private List<VehicleHoldStatusResponseDto> vehicleHoldStatusResponse;
}
