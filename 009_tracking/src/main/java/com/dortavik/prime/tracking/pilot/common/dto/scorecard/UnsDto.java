/*
 * Carries one stoppage: its ids, Long start, end and duration values, vehicle number, a location
 * with coordinates, and a NodeType reason.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.athena.utility.enums.NodeType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UnsDto {

  /**
   * Field order sets the parameter order of the Lombok all-args constructor, so moving a field
   * changes that constructor.
   */
  Long stoppageId;
  Long previousVntId;
  Long stoppageStartTime;
  Long stoppageEndTime;
  Long stoppageDuration;
  String vehicleNumber;
  String location;
  Double latitude;
  Double longitude;
  NodeType reason;

}
