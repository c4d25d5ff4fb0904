/*
 * Describes one stoppage on a scorecard: its id, place name and coordinates, start and end times
 * and duration as longs, and a NodeType given as the reason.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.athena.utility.enums.NodeType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class PseScorecardUNSDto {

  private Long stoppageId;
  private String location;
  private Double latitude;
  private Double longitude;
  private Long startTime;
  private Long endTime;
  private Long duration;
  private NodeType reason;

}
