/*
 * Describes one stoppage on a journey: where it happened, when it started and ended, its duration,
 * alert type and NodeType reason. Lombok supplies public accessors for the package-private fields
 * and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicletracking;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class StoppageAlertDTO {

  Long journeyId;
  JourneyType journeyType;
  Long previousVntId;
  Long nextVntId;
  Long stoppageId;
  String vehicleNumber;
  AlertType stoppageType;
  String location;
  Double longitude;
  Double latitude;
  DateTime startTime;
  DateTime endTime;
  Long duration;
  NodeType reason;
}
