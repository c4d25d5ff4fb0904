/*
 * Pairs a trip id and an order id with that trip's vehicle node tracking entries. The no-args
 * constructor and setters allow bean-style filling, while the all-args constructor takes fields in
 * declaration order.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.pilot.common.dto.trip.VehicleNodeTrackingDto;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"tripId", "orderId", "vehicleNodeTrackingDTOs"})))
@Getter
@Setter
@ToString
public class TripDetailsDTO {

  private Long tripId;
  private String orderId;
  private List<VehicleNodeTrackingDto> vehicleNodeTrackingDTOs;

}
