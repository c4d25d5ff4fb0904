/*
 * Request for a round-trip amount for one vehicle. It has no builder, so code creates it through
 * the all-args constructor or setters. It is nested inside each TripNodeDetailsDto.
 */
package com.dortavik.prime.tracking.pilot.common.dto.events.cashless;

import com.dortavik.prime.tracking.common.dto.NodeDto;
import com.dortavik.prime.tracking.pilot.common.dto.NodeDescriptorPairDTO;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.joda.time.DateTime;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"vehicleNumber", "toList", "froList",
    "roundTripStartNode", "startTime", "endTime"})}))
@ToString
@NoArgsConstructor
public class RoundTripAmountRequestDto {
  private String vehicleNumber;
  // toList and froList hold node descriptor pairs as two separate lists.
  private List<NodeDescriptorPairDTO> toList;
  private List<NodeDescriptorPairDTO> froList;
  private NodeDto roundTripStartNode;
  // startTime and endTime bound the round trip as Joda DateTime values.
  private DateTime startTime;
  private DateTime endTime;
}
