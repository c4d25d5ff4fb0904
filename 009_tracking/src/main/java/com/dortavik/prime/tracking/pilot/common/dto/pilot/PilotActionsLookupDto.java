/*
 * Groups arriving pilots and associated pilots for one vehicle node tracking id. The add methods
 * let callers build either list one pilot at a time.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Contains the list of available {@code arrivingPilots},
 * along with already {@code associatedPilots}.
 */
@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "arrivingPilots",
    "vehicleNodeTrackingId", "associatedPilots" })))
@NoArgsConstructor
@Builder
public class PilotActionsLookupDto {

  private List<PilotActionsProfileDto> arrivingPilots;

  private Long vehicleNodeTrackingId;

  private List<PilotActionsProfileDto> associatedPilots;

  // Creates the list on first use, because the builder and no-arg constructor leave it null. A
  // list set through the setter or builder is appended to directly.
  public void addAssociatedPilots(PilotActionsProfileDto pilot) {
    if (associatedPilots == null) {
      associatedPilots = new ArrayList<>();
    }
    associatedPilots.add(pilot);
  }

  // Uses the same lazy creation as addAssociatedPilots, but for the arriving list.
  public void addArrivingPilots(PilotActionsProfileDto pilot) {
    if (arrivingPilots == null) {
      arrivingPilots = new ArrayList<>();
    }
    arrivingPilots.add(pilot);
  }
}
