/*
 * Response object pairing a journey's vehicle hold status with the node it concerns, that node's
 * help line number, its ETA and actual in time. Lombok's @Data generates accessors, equals,
 * hashCode and toString.
 */
package com.dortavik.prime.tracking.pilot.common.dto.trip;

import com.dortavik.athena.utility.enums.NodeType;
import com.dortavik.prime.tracking.pilot.common.enums.VehicleHoldStatus;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.joda.time.DateTime;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class VehicleHoldStatusResponseDto {
  private Long journeyId;
  private VehicleHoldStatus vehicleHoldStatus;
  private NodeType nodeType;
  private Long nodeId;
  private String nodeCode;
  private String nodeHelpLineNumber;
  private DateTime eta; // estimated time of arrival
  /**
   * Joda DateTime, as for eta; stays null unless set.
   */
  private DateTime actualInTimeStamp;
}
