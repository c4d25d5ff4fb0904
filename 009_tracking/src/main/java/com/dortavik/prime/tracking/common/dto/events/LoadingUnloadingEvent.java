/*
 * Carries a loading or unloading event at a node: the tracking record, the node and its warehouse
 * type, the vehicle, the pilot and the warehouse name, with type and time from the base event.
 */
package com.dortavik.prime.tracking.common.dto.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.ClientWarehouseType;

import lombok.Getter;
import lombok.Setter;

/**
 * Unknown JSON properties are skipped on read instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class LoadingUnloadingEvent extends PrimeBaseEvent {

  protected Long vehicleNodeTrackingId;
  protected Long nodeId;
  protected NodeType nodeType;
  protected ClientWarehouseType clientWarehouseType;
  protected String vehicleNumber;
  protected String cwhName;
  protected Long pilotId;
}
