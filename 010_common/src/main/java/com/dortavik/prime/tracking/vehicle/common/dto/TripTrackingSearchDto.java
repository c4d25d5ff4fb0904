/*
 * Mutable holder of ten string lists, one per filter field, with Lombok getters and setters; only
 * the implicit no-argument constructor exists, so every list stays null until set.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TripTrackingSearchDto {

  private List<String> vehicleNumbers;
  private List<String> vehicleTypes;
  private List<String> clientCodes;
  private List<String> tripCodes;
  private List<String> silos;
  private List<String> tripStatuses;
  private List<String> prevPitstops;
  private List<String> nextPitstops;
  private List<String> vehicleBlockedStatuses;
  private List<String> gpsStatuses;
}
