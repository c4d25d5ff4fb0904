/*
 * Contract for creating, reading, saving, cancelling and adjusting VehicleRequest records. A
 * request is tied to a journey by id and JourneyType, and it carries a VehicleRequestType and a
 * VehicleRequestStatus. Several methods take a hub id and an isHQTR flag along with the input DTO.
 * Other methods derive filling-SOP requests from a LineHaulTrip and its VehicleFillingSop list,
 * and they respond to trip deletion, vehicle change, route change and trip change events.
 */
package com.dortavik.prime.tracking.vehicle.common.service;

import com.dortavik.prime.tracking.common.dto.events.PrimeEventType;
import com.dortavik.prime.tracking.common.enums.vehicle.JourneyType;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleRequestInputDTO;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestStatus;
import com.dortavik.prime.tracking.pilot.common.enums.vehicle.VehicleRequestType;
import com.dortavik.prime.tracking.vehicle.common.dto.VehicleJourneyMismatchDTO;
import com.dortavik.prime.tracking.vehicle.common.dto.VehicleRequestDTO;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.LineHaulTrip;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleFillingSop;
import com.dortavik.prime.tracking.vehicle.common.model.mysql.VehicleRequest;
import java.util.List;

public interface VehicleRequestService {

  /**
   * Returns the DTO form; the overload below takes a VehicleJourneyMismatchDTO and returns the
   * entity.
   */
  VehicleRequestDTO createVehicleRequest(VehicleRequestInputDTO requestInputDTO, Long hubId, Boolean isHQTR);

  List<VehicleRequestDTO> createAutoPlanVehicleRequest(List<VehicleRequestInputDTO> requestInputDTOList);

  VehicleRequestDTO convertToVehicleRequestDTO(VehicleRequest vehicleRequest);

  VehicleRequest createVehicleRequest(VehicleJourneyMismatchDTO journeyMismatchDTO);

  /**
   * The list save returns nothing, while the single save returns the saved entity.
   */
  void save(List<VehicleRequest> vehicleRequests);

  VehicleRequest save(VehicleRequest vehicleRequest);

  void updateVehicleRequest(VehicleRequestInputDTO requestInputDTO, Long hubId, Boolean isHQTR);

  List<VehicleRequest> getAllVehicleRequests();

  List<VehicleRequest> getAllVehicleRequests(VehicleRequestStatus requestStatus);

  List<VehicleRequest> getAllVehicleRequest(String vehicleNumber, VehicleRequestStatus requestStatus);

  List<VehicleRequest> createFillingSopVehicleRequests(LineHaulTrip lineHaulTrip, List<VehicleFillingSop> vehicleFillingSops);

  /**
   * Overload of the next method that takes the trip itself rather than its id.
   */
  List<VehicleFillingSop> getUniqueVehicleFillingSops(LineHaulTrip lineHaulTrip, List<VehicleFillingSop> vehicleFillingSops);

  List<VehicleFillingSop> getUniqueVehicleFillingSops(Long lineHaultripId, List<VehicleFillingSop> vehicleFillingSops);

  List<VehicleRequest> getVehicleRequest(Long journeyId, JourneyType journeyType, List<VehicleRequestType> vehicleRequestType);

  List<VehicleRequestDTO> getVehicleRequestDTOList(JourneyType journeyType, Long journeyId);

  List<VehicleRequestDTO> getStateBlockedVehicleRequestDTOList(JourneyType journeyType, Long journeyId);

  List<VehicleRequestDTO> getRejectedVehicleRequestDTOList(JourneyType journeyType, Long journeyId, VehicleRequestType vehicleRequestType);

  /**
   * Takes the acting user's id together with the hub id and the isHQTR flag.
   */
  VehicleRequestDTO cancelVehicleRequest(Long vehicleRequestId, Long userId, Long hubId, Boolean isHQTR);

  List<VehicleRequest> getAllPlacementRevisionRequestForLineHaulTripIds(List<Long> journeyIdList);

  List<VehicleRequestDTO> getAllStateBlockedRequestForLineHaulTripIds(List<Long> journeyIdList);

  /**
   * Keyed by journey id and type, and returns the affected requests.
   */
  List<VehicleRequest> markAllVehicleRequestInactiveOnTripDelete(Long journeyId, JourneyType journeyType);

  List<VehicleRequest> updateFillingSOPRequestOnVehicleChange(Long journeyId, JourneyType journeyType, String vehicleNumber);

  void modifyFuelFillingSOPRequestOnRouteChange(List<VehicleFillingSop> fillingSopList, LineHaulTrip lineHaulTrip);

  void updateVehicleRequestOnLineHaulTripChangeEvent(Long journeyId, JourneyType journeyType, PrimeEventType primeEventType);
}
