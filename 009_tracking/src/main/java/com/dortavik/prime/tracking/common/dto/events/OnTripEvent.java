/*
 * Carries an on-trip event for a vehicle at a node: the tracking record, the node and its
 * warehouse type, and the current journey together with the one that follows it.
 */
package com.dortavik.prime.tracking.common.dto.events;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OnTripEvent extends PrimeBaseEvent {

  protected Long vehicleNodeTrackingId;
  protected Long nodeId;
  protected NodeType nodeType;
  protected ClientWarehouseType clientWarehouseType;
  /**
   * The current journey and the next one are each identified by an id paired with its JourneyType.
   */
  protected Long journeyId;
  protected JourneyType journeyType;
  protected Long nextJourneyId;
  protected JourneyType nextJourneyType;
}
