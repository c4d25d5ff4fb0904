/*
 * Holds one journey's vehicle, pilot and current-trip details as a mutable data object, with
 * getters, setters, a builder and both constructors generated by Lombok.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.pod;

import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.enums.CommodityNature;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.common.enums.vehicle.VehicleType;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

/**
 * The builder needs the all-arguments constructor, which must be declared explicitly once the
 * no-arguments constructor is added.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class TripPodDTO {

  /**
   * Ids and timestamps are boxed, so any of them may be null when unset.
   */
  Long journeyId;

  JourneyType journeyType;

  Long podTrackingId;

  String vehicleNumber;

  VehicleType vehicleType;

  List<BasicPilotInfoDTO> lastPilots;

  String tripCode;

  Long arrivalTimestamp;

  Long currentTripId;

  String currentTripState;

  CommodityNature commodityNature;
}
