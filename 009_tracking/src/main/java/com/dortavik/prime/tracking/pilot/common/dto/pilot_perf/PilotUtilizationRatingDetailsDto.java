/*
 * Holds one pilot trip's utilization rating record: its ids, vehicle, start and end nodes with
 * their types, time window, role and distances. Lombok's builder sets only these fields, not those
 * of BaseRatingDetailsDto.
 */
package com.dortavik.prime.tracking.pilot.common.dto.pilot_perf;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.dto.BaseRatingDetailsDto;
import com.dortavik.prime.tracking.pilot.common.enums.pilot.PilotRole;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Builder
@ToString
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PilotUtilizationRatingDetailsDto extends BaseRatingDetailsDto {
  private String empCode;
  private Long pilotDutyId;
  private Long pilotTripId;
  private String vehicleNumber;
  private String startNode;
  private NodeType startNodeType;
  private String endNode;
  private NodeType endNodeType;
  private DateTime tripStartTimestamp;
  private DateTime tripEndTimestamp;
  private PilotRole pilotRole;
  /**
   * Primitive, like weightedDistance, so an unset value reads as 0.0 rather than null from both
   * the builder and the no-arg constructor.
   */
  private double distanceCoveredInTrip;
  private double weightedDistance;
}
