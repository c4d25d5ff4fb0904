/*
 * Lombok data holder for one vehicle journey as a search result: journey and trip identity, client
 * and route codes, Joda timestamps for each trip stage, vehicle status, pilots and location
 * history, with no validation or defaults.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicle;

import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.enums.planning.TripStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.joda.time.DateTime;

/**
 * The all-args constructor takes fields in declaration order, so reordering or inserting fields
 * changes its parameter order for any positional caller.
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
public class VehicleSearchInfoDTO {

  private JourneyType journeyType;
  private Long journeyId;
  private TripStatus tripStatus;
  private String clientCode;
  private String dortavikRoute;
  private String clientRoute;
  private String tripCode;
  private DateTime placementTimestamp;
  private DateTime placedTimestamp;
  private DateTime departureTimestamp;
  private DateTime arrivalTimestamp;
  private DateTime closedTimestamp;
  private String vehicleStatus;
  private List<BasicPilotInfoDTO> currentOrLastPilots;
  private List<VehicleNodeHistoryDTO> locationHistoryDtoList;
}
