/*
 * Groups a vehicle's previous, current and next node tracking entries with an ordered node list,
 * and maps a trip to a client priority number from 1 to 6. The overload that takes this object
 * reads the business type, baby-trip flag and dry-run flag from the current entry and delegates to
 * the three-argument overload, so the current entry must be non-null.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CustomVehicleNodeTrackingDto {

    VehicleNodeTrackingDto previousTrackingDto;
  VehicleNodeTrackingDto currentTrackingDto;
  VehicleNodeTrackingDto nextTrackingDto;
  /**
   * Without this, instances made by the builder would get a null list instead of an empty one.
   */
  @Builder.Default
  List<VehicleNodeTrackingDto> orderedNodes = new ArrayList<>();

  public static Integer getClientPriority(CustomVehicleNodeTrackingDto trackingDto) {
    ClientBusinessType clientBusinessType = trackingDto.getCurrentTrackingDto().getClientBusinessType();
    Boolean isBabyTrip = trackingDto.getCurrentTrackingDto().getIsBabyTrip();
    Boolean isPlacementDryRun = trackingDto.getCurrentTrackingDto().getIsTripPlacementDryRun();
    return getClientPriority(clientBusinessType, isBabyTrip, isPlacementDryRun);
  }

  /**
   * Nulls become UNKNOWN and false, then the checks run in order and the first match wins, so
   * GREEN with a dry run gives 4, not 5, and a null type on a baby trip gives 3.
   */
  public static Integer getClientPriority(ClientBusinessType clientBusinessType, Boolean isBabyTrip,
      Boolean isPlacementDryRun) {
    if (clientBusinessType == null) {
      clientBusinessType = ClientBusinessType.UNKNOWN;
    }
    if (isBabyTrip == null) {
      isBabyTrip = Boolean.FALSE;
    }
    if (isPlacementDryRun == null) {
      isPlacementDryRun = Boolean.FALSE;
    }
    if (clientBusinessType.equals(ClientBusinessType.ECOM)) {
      return 1;
    }
    if (clientBusinessType.equals(ClientBusinessType.RZM)) {
      return 2;
    }
    if (isBabyTrip) {
      return 3;
    }
    if (isPlacementDryRun) {
      return 4;
    }
    if (clientBusinessType.equals(ClientBusinessType.GREEN)) {
      return 5;
    }
    return 6;
  }
}
