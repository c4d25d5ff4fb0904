/*
 * Extends a location with manual in and out timestamps and a tracking id taken from an activity
 * plan. Trip summaries use it as a route point.
 */
package com.dortavik.prime.tracking.pilot.common.dto.app;

import com.dortavik.prime.tracking.pilot.common.model.mysql.activity.PilotActivityPlan;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public final class PilotTripLocationHistoryDTO extends LocationDTO {

  private static final long serialVersionUID = 1654060144645L;
  private DateTime inTime;
  private DateTime outTime;
  private Long vehicleNodeTrackingId;

  /**
   * Copies the location fields through the parent's copy constructor, then fills the rest from the
   * plan; a null pap throws NullPointerException.
   */
  public PilotTripLocationHistoryDTO(LocationDTO locationData, PilotActivityPlan pap) {
    super(locationData);
    setInTime(pap.getManualInTimestamp());
    setOutTime(pap.getManualOutTimestamp());
    setVehicleNodeTrackingId(pap.getVehicleNodeTrackingId());
  }
}
