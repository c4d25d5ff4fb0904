/*
 * Vehicle event listing several journey ids that share one JourneyType. Lombok generates its
 * builder, constructors and accessors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;

import java.util.List;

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
public class OnFuelTripUpdateEvent extends VehicleBaseEvent {
  protected List<Long> journeyIds;
  protected JourneyType journeyType;
}
