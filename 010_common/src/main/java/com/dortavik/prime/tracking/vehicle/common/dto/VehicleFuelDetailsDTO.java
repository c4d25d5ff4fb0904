/*
 * Groups one vehicle's journey and tracking ids with timing and fuel-sensor data in one flat DTO.
 * Numbers and timestamps stay BigInteger, and categories stay strings.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.math.BigInteger;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Container/DTO for vehicle and fuel details.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class VehicleFuelDetailsDTO {

  private BigInteger trackingId;
  private BigInteger journeyId;
  private BigInteger vehicleRequestId;
  private BigInteger placedTimestamp;
  private BigInteger departureTimestamp;
  private String metaData;
  /**
   * The node id and type come with scheduled and actual in/out times and an ETA for that node.
   */
  private BigInteger nodeId;
  private String nodeType;
  private BigInteger scheduledInTimestamp;
  private BigInteger scheduledOutTimestamp;
  private BigInteger eta;
  private BigInteger actualInTimestamp;
  private BigInteger actualOutTimestamp;
  private String vehicleNumber;
  /**
   * A plain string, so any status value is accepted.
   */
  private String fuelSensorStatus;
  private String vehicleType;
}
