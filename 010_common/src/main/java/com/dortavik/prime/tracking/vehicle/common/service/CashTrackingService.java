/*
 * Declares the cash handling around a vehicle trip: working out via points, approved amounts and
 * trip expense between a source and a destination node, recording a trip advance, its closure or
 * both together, cancelling an advance, and reading open or closed CashTracking records by node
 * tracking, pilot or trip closure. Lookups take the endpoints as node Strings, with via points as
 * NodeDescriptorDTO lists. Writes take IPrimeNode endpoints, a Vehicle and via points as Long ids.
 * Each write returns a Long, and the pilot update takes an old pilot id together with a list of
 * BasicPilotInfoDTO.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.pilot.common.interfaces.IPrimeNode;
import com.dortavik.prime.tracking.vehicle.common.dto.TripCashDTO;
import com.dortavik.prime.tracking.pilot.common.dto.pilot.BasicPilotInfoDTO;
import com.dortavik.prime.tracking.pilot.common.model.mysql.Vehicle;
import com.dortavik.prime.tracking.vehicle.common.dto.NodeDescriptorDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.TransactionTripContextDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.TripApprovedAmountDTO;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.CashTracking;
import com.dortavik.prime.tracking.vehicle.common.model.VehicleNodeTracking;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface CashTrackingService {
  /**
   * Takes the endpoints twice, once as NodeDescriptorDTO objects and once as node Strings,
   * together with the vehicle number.
   */
  List<String> getAllViaPointsBetweenNodes(
      NodeDescriptorDTO source,
      NodeDescriptorDTO dest,
      String sourceNode,
      String destinationNode,
      String vehicleNumber);

  List<TripApprovedAmountDTO> fetchApprovedAmountBySourceAndDestinationNodeAndViaAndVehicleNumber(
      List<NodeDescriptorDTO> viaPointNameId,
      String sourceNode,
      String destinationNode,
      String vehicleNumber);

  /**
   * isNodeBorder and viaPointLoadStatus are passed as Strings rather than as booleans or enums.
   */
  TripCashDTO fetchTripExpenseForSourceAndDestinationAndViaAndVehicleNumber(
      List<NodeDescriptorDTO> viaPoint,
      String sourceNode,
      String destinationNode,
      String isNodeBorder,
      String viaPointLoadStatus,
      String vehicleNumber);

  Long saveTripAdvance(
      Long linehaulTripId,
      IPrimeNode source,
      IPrimeNode destination,
      Vehicle vehicle,
      List<Long> viaPointIds,
      TripCashDTO tripCashDTO,
      Long pilotId,
      String pilotName,
      String remarks);

  /**
   * Unlike saveTripAdvance, it is addressed by a cash tracking id rather than a linehaul trip id,
   * and it also receives uploaded files as Spring MultipartFile objects.
   */
  Long saveTripClosure(
      Long cashTrackingId,
      IPrimeNode source,
      IPrimeNode destination,
      Vehicle vehicle,
      List<Long> viaPointIds,
      TripCashDTO tripClosureCommand,
      Long pilotId,
      String pilotName,
      String remarks,
      List<MultipartFile> multipartFiles);

  List<CashTracking> getOpenCashTrackingWithSourceNodeTracking(Long sourceNodeTracking);

  TripCashDTO getTxnBreakUp(Long viaPointId, Long endNodeId, String vehicleNumber);

  TripCashDTO getTxnBreakUpByTripClosureId(Long cashTrackingId, String txnType);

  /**
   * This variant filters by destination only, while the next one also takes a source node id.
   */
  List<CashTracking> getClosedCashTrackingWithDestinationNodeTrackingAndSourceNodeTrackingNot(
      Long destinationNodeId);

  List<CashTracking> getClosedCashTrackingWithDestinationNodeTrackingAndSourceNodeTracking(
      Long destinationNodeId, Long sourceNodeId);

  TripCashDTO checkAndFetchFAVCollections(
      TripCashDTO favCollectionCommand,
      List<NodeDescriptorDTO> viaPointInfoCommands,
      String startNode,
      VehicleNodeTracking vehicleNodeTracking);

  /**
   * Takes both a base node and the old source node, plus via point tracking ids, a pilot id and
   * remarks, but no TripCashDTO and no pilot name.
   */
  Long cancelTripAdvance(
      Long cashTrackingId,
      IPrimeNode baseNode,
      IPrimeNode oldSourceNode,
      Vehicle vehicle,
      List<Long> viaPointTrackingIds,
      Long pilotId,
      String remarks);

  List<TransactionTripContextDTO> fetchTransactionTripContext(List<Long> cashTrackingIds);

  List<CashTracking> getOpenCashTrackingForPilotIds(List<Long> pilotIds);

  Map<Long, Boolean> getOpenCashTrackingMapForPilotIds(List<Long> pilotIds);

  void updateCashTrackingAndPilotCashRelationForPilotUpdate(
      Long oldPilotId, List<BasicPilotInfoDTO> infoDTOList);

  /**
   * Combines the inputs of saveTripAdvance and saveTripClosure in one call, adding startTime and
   * endTime as Long values and taking a user id and name where those take a pilot.
   */
  Long saveTripAdvanceAndClosure(
      Long tripId,
      IPrimeNode source,
      IPrimeNode destination,
      Vehicle vehicle,
      List<Long> vntIds,
      TripCashDTO tripCash,
      Long userId,
      String userName,
      String remarks,
      List<MultipartFile> attachments,
      Long startTime,
      Long endTime);

  CashTracking findCashTrackngByTripCloureId(Long tripClosureId);
}
