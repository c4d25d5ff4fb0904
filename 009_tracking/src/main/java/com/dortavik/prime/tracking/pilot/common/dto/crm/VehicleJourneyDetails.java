/*
 * Carries a vehicle's number with the journey identifiers of its previous trip, the non-trip
 * journey tied to that trip, and its next trip, using Lombok-generated accessors and constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.crm;

import com.dortavik.prime.tracking.pilot.common.dto.trip.JourneyIdTypeDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class VehicleJourneyDetails {

  String vehicleNumber;

  JourneyIdTypeDto prevTrip;

  // Non-trip journey connected to the previous trip
  JourneyIdTypeDto prevTripConnectedNonTrip;

  JourneyIdTypeDto nextTrip;
}
