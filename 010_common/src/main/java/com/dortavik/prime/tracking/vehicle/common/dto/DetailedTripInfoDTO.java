/*
 * Mutable holder that gathers one journey's tracking data into a single object: the linehaul trip,
 * its node trackings and the nodes around the current position, two stoppage lists, placement
 * delay, expenses, POD records, change requests, tickets, overrides and destination waiting time.
 * Lombok generates accessors plus an empty and a full constructor, so callers either build it
 * empty and fill it with setters or pass every field at once.
 */
package com.dortavik.prime.tracking.vehicle.common.dto;

import com.dortavik.prime.tracking.vehicle.common.dto.TicketInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripOnlyDto;
import com.dortavik.prime.tracking.common.dto.vehicle.DestinationCwhWaitingTimeDto;
import com.dortavik.prime.tracking.vehicle.common.dto.cash.CashTransactionSqliteDTO;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTripPlacementDelay;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.PodDocumentTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.PodImageTracking;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleNodeTrackingOverrides;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleTrackingChangeRequest;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The generated all-args constructor takes its parameters in field declaration order, so adding or
 * reordering a field changes its signature for every positional caller.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DetailedTripInfoDTO {
  /**
   * These fields have no access modifier, so code in this package can also read and write them
   * directly, bypassing the getters and setters.
   */
  Long journeyId;
  Long closedTimestamp;
  LinehaulTripOnlyDto lineHaulTrip;
  List<VehicleNodeTracking> vehicleNodeTrackings;
  List<StoppageAlertDTO> psWaitingStoppage;
  List<StoppageAlertDTO> unscheduledStoppages;
  VehicleNodeTracking previousVnt;
  VehicleNodeTracking nextVnt;
  LineHaulTripPlacementDelay placementDelay;
  Map<Long, List<CashTransactionSqliteDTO>> vntIdToTripExpensesMap;
  Map<Long, Long> vntIdToPseMap;
  List<PodDocumentTracking> podDocumentTrackings;
  Map<Long, PodImageTracking> podImageTrackingMap;
  List<VehicleTrackingChangeRequest> vehicleTrackingChangeRequestList;
  List<TicketInfoDto> ticketInfo;
  Map<Long, VehicleNodeTrackingOverrides> vehicleNodeTrackingOverridesMap;
  DestinationCwhWaitingTimeDto destinationCwhWaitingTimeDto;
}
