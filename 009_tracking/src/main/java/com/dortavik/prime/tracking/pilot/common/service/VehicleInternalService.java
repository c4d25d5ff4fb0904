/*
 * Declares lookups keyed mostly by vntIds and a few by vehicle number or lhtId, plus one call,
 * submitFuellingInfo, that takes a FuelDataToVehicleDTO and returns a Boolean.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.prime.tracking.pilot.common.dto.ClientWareHouseCoordinatorDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.FuelDataToVehicleDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.FuellingInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleNodeTrackingIdJourneyIdDto;
import com.dortavik.prime.tracking.pilot.common.dto.whatsapp.WhatsAppTripTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.DetentionType;

import java.util.List;
import java.util.Map;

/**
 * The vehicle internal service, implemented by VehicleInternalServiceImpl.
 */
public interface VehicleInternalService {
  List<VehicleNodeTrackingIdJourneyIdDto> getVehicleNodeTrackingJourneyIdMappings(List<Long> vntIds);
  ClientWareHouseCoordinatorDetailsDto getCwhCoordinatorDetails(Long vntId);
  Boolean isVehicleOnTrip(String vehicleNumber);
  /**
   * Takes the planned and the in-progress vehicle numbers as two separate strings and returns a
   * single Long.
   */
  Long getVehicleOnTripUnavailability(String plannedVehicle, String inProgressVehicle);
  Long getExpectedTripClosureTime(Long lhtId);
  FuellingInfoDTO getFuellingInfoForTrackingId(Long vntId);
  Boolean submitFuellingInfo(FuelDataToVehicleDTO fuelData);
  /**
   * Batch form that returns one DetentionType per vntId, keyed by the Long id.
   */
  Map<Long, DetentionType> getDetentionInfo(List<Long> vntIds);
  Long calculateUnsInMillis(Long startVntId, Long endVntId);
  /**
   * Looks up by vehicle number together with nextTripId and returns the same
   * WhatsAppTripTrackingDto type that WhatsAppService.getPilotStatus returns.
   */
  WhatsAppTripTrackingDto getVehicleTrackingDetailsForWhatsApp(String vehicleNumber, Long nextTripId);
}
