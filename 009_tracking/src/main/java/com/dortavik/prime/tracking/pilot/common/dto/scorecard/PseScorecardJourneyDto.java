/*
 * Holds one journey's scorecard: trip, vehicle and client identifiers, the close timestamp, and
 * nested placement, detention and VNT entries. Unlike the payout DTOs it has no builder, so
 * callers fill it through setters or the all-args constructor.
 */
package com.dortavik.prime.tracking.pilot.common.dto.scorecard;

import com.dortavik.prime.tracking.common.enums.vehicle.ClientBusinessType;

import java.util.List;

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
public class PseScorecardJourneyDto {

  private Long journeyId;
  private String tripCode;
  private String vehicleNumber;
  private String clientCode;
  private ClientBusinessType clientType;
  private Long closedTimestamp;
  private PseScorecardPlacementDto placementDto;
  private PseScorecardDetentionDto detentionDto;
  private List<PseScorecardVntDto> vntDtoList;

}
