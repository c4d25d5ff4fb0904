/*
 * Request for a pilot dry run: the associated user, start and end nodes, a start time, a vehicle
 * number and the pilots involved. Lombok gives accessors, toString and both constructors.
 */
package com.dortavik.prime.tracking.pilot.common.dto;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.PilotDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@ToString
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class PilotDryRunRequestDto {

  private Long      associatedUserId;
  private NodeDto   startNode;
  private NodeDto   endNode;
  private DateTime  startTime;
  private String    vehicleNumber;
  private List<PilotDto> pilots;
}
