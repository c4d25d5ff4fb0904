/*
 * Vehicle event naming a single journey by id together with its JourneyType, unlike the fuel trip
 * update, which carries a list of ids.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@Builder
@NoArgsConstructor
@Getter
@Setter
public class OnTripVntUpdateEvent extends VehicleBaseEvent {
  protected Long journeyId;
  protected JourneyType journeyType;
}
