/*
 * Describes one trip by a pilot: its endpoints, vehicle, three distance figures as nullable
 * Doubles, start and end times as Longs, and nested ActivityDto and UnsDto lists.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TripDto {
  Long tripId;
  Long pilotId;
  String fromNode;
  String toNode;
  String tripType;
  String vehicleNumber;
  Double distanceCoveredInTrip;
  Double sectionalDistance;
  Double weightedDistance;
  Long tripStartTime;
  Long tripEndTime;
  List<ActivityDto> activities;
  List<UnsDto> uns;
}
