/*
 * Pairs a requested vehicle-node tracking with the trackings that follow it. The two list
 * accessors treat a null or empty list as "no next trackings".
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.util.CollectionUtils;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class NextVehicleNodeTrackingsResponse {

  VehicleNodeTrackingDto requestTracking;
  List<VehicleNodeTrackingDto> nextTrackings;

  /**
   * Returns a new empty ArrayList when the list is null or empty, so anything added to that
   * returned list is not stored in this response.
   */
  public List<VehicleNodeTrackingDto> getNextTrackings() {
    if (CollectionUtils.isEmpty(nextTrackings)) {
      return new ArrayList<>();
    }
    return nextTrackings;
  }

  /**
   * Returns the final element of the next trackings, or null when there are none.
   */
  public VehicleNodeTrackingDto getLastTracking() {
    if (CollectionUtils.isEmpty(nextTrackings)) {
      return null;
    }
    return nextTrackings.get(nextTrackings.size() - 1);
  }
}
