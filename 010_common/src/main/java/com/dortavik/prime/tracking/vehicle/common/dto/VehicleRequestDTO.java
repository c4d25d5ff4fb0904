/*
 * Carries one vehicle request as a mutable bean. Lombok generates getters, setters, a builder, and
 * both no-args and all-args constructors, so callers can build it fluently or fill it field by
 * field.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestStatus;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class VehicleRequestDTO {
  private Long vehicleRequestId;
  private Long journeyId;
  private JourneyType journeyType;
  private String vehicleNumber;
  private VehicleRequestType vehicleRequestType;
  /**
   * The approval and timestamp fields are boxed Longs, so they stay null until set. The builder
   * also leaves any field it is not given as null.
   */
  private Long approvedById;
  private Long approvalTimestamp;
  private String metaData;
  private VehicleRequestStatus vehicleRequestStatus;
  private String reasonForRejection;
  private Long creationTimestamp;
  private String remarks;
  /**
   * The previous and suggested vehicle numbers and the two placement timestamps sit beside the
   * current values, so one object holds both before and after values.
   */
  private String previousVehicleNumber;
  private String reason;
  private String additionalReason;
  private String suggestedVehicleNumber;
  private Long updatedPlacementTimestamp;
  private Long previousPlacementTimestamp;

}
