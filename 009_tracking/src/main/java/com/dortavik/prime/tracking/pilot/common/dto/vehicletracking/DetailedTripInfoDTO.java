/*
 * Holds everything gathered about one journey in a single mutable object: the trip, its
 * VehicleNodeTracking list with a previous and next entry, stoppage lists, placement delay,
 * expense maps, pod tracking, change requests, tickets and overrides. Nothing is computed here,
 * and any field may stay null until a caller sets it.
 */
package com.dortavik.prime.tracking.pilot.common.dto.vehicletracking;

import com.dortavik.prime.tracking.pilot.common.dto.TicketInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.trip.LinehaulTripOnlyDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.CwhDetentionTimeDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicletracking.cash.CashTransactionSqliteDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.LineHaulTripPlacementDelay;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.PodDocumentTracking;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.PodImageTracking;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleNodeTracking;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleNodeTrackingOverrides;
import com.dortavik.prime.tracking.pilot.common.model.mysql.vehicletracking.VehicleTrackingChangeRequest;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class DetailedTripInfoDTO {

  /**
   * Lombok's all-args constructor takes these fields in declaration order, so inserting or moving
   * a field changes its parameter list and breaks positional callers.
   */
  Long journeyId;
  Long closedTimestamp;
  LinehaulTripOnlyDto lineHaulTrip;
  List<VehicleNodeTracking> vehicleNodeTrackings;
  /**
   * This list and the next share the StoppageAlertDTO type, so only the field they are stored in
   * tells them apart.
   */
  List<StoppageAlertDTO> psWaitingStoppage;
  List<StoppageAlertDTO> unscheduledStoppages;
  VehicleNodeTracking previousVnt;
  VehicleNodeTracking nextVnt;
  LineHaulTripPlacementDelay placementDelay;
  /**
   * Each Long key maps to a whole list, so several CashTransactionSqliteDTO entries can share one
   * key.
   */
  Map<Long, List<CashTransactionSqliteDTO>> vntIdToTripExpensesMap;
  Map<Long, Long> vntIdToPseMap;
  List<PodDocumentTracking> podDocumentTrackings;
  Map<Long, PodImageTracking> podImageTrackingMap;
  List<VehicleTrackingChangeRequest> vehicleTrackingChangeRequestList;
  List<TicketInfoDto> ticketInfo;
  Map<Long, VehicleNodeTrackingOverrides> vehicleNodeTrackingOverridesMap;
  CwhDetentionTimeDto cwhDetentionTimeDto;
}
