/*
 * Event that names a journey by id and JourneyType when its fuel trip data changes, on top of the
 * fields of VehicleBaseEvent.
 */
package com.dortavik.prime.tracking.vehicle.common.dto.events;

import com.dortavik.prime.tracking.pilot.common.dto.events.VehicleBaseEvent;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The Lombok builder and all-args constructor cover only journeyId and journeyType. Inherited
 * fields are not part of them.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class OnFuelTripUpdateEvent extends VehicleBaseEvent {
  protected Long journeyId;
  protected JourneyType journeyType;
}
