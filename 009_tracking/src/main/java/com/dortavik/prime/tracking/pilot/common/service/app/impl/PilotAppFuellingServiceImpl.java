/*
 * Serves the pilot app's fuelling screens by calling the vehicle internal service, the duty action
 * service, and two remote HTTP services (vehicle tracking and the vendor portal) through
 * PrimeRestClient. A fuelling submit first checks the action location, stamps the session pilot's
 * id on the data, and records the pilot action on the duty only when the vehicle service accepts
 * the submit. Monthly fuel history is read from vehicle tracking for one IST calendar month, then
 * each entry is joined by id with its vendor portal bill record. Most HTTP paths catch every
 * exception, log it and return null or a 400 response instead of throwing; the bill lookup lets
 * errors propagate.
 */
package com.dortavik.prime.tracking.pilot.common.service.app.impl;

import com.dortavik.prime.tracking.common.model.User;
import com.dortavik.prime.tracking.pilot.common.dto.app.FuelDataToVehicleDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.FuelSubmitDataDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.FuellingInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.PilotAppDutyDTO;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelBillDTO;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelHistoryResponseDTO;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelHistoryResponseDTO.VehicleTrackingFuelHistoryDTO;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelHistoryResponseDTO.VendorPortalFuelHistoryDTO;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelTrackingRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.fueldesk.FuelTrackingResponseDto;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidAccessTokenException;
import com.dortavik.prime.tracking.pilot.common.exception.app.InvalidActionException;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.DutyActionService;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppFuellingService;
import com.dortavik.prime.tracking.pilot.common.service.app.PilotAppSessionService;
import com.dortavik.prime.tracking.pilot.common.service.primePro.PilotVehicleMappingService;
import com.dortavik.prime.tracking.pilot.common.util.CommonUtils;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class PilotAppFuellingServiceImpl implements PilotAppFuellingService {

  private static final Logger log = LoggerFactory.getLogger(PilotAppFuellingServiceImpl.class);

  @Autowired VehicleInternalService vehicleInternalService;

  @Autowired DutyActionService dutyActionService;

  @Autowired PilotVehicleMappingService pilotVehicleService;

  @Autowired PilotAppSessionService pilotAppSessionService;

  @Autowired PrimeRestClient primeRestClient;

  @Value("${vehicle.tracking.baseurl}")
  private String VEHICLE_TRACKING_BASE_URL;

  @Value("${vendor.portal.baseurl}")
  private String VENDOR_PORTAL_BASE_URL;

  @Override
  public FuellingInfoDTO getFuellingInfoForVntId(final Long vntId) {
    final FuellingInfoDTO info = vehicleInternalService.getFuellingInfoForTrackingId(vntId);
    return info;
  }

  @Override
  public PilotAppDutyDTO submitFuellingInfo(
      final FuelSubmitDataDTO fuelData, final Integer appBuildNumber)
      throws InvalidActionException, InvalidAccessTokenException {

    final FuelDataToVehicleDTO fuellingInfoForVehicle = fuelData.getFuelDataToVehicleDTO();
    // Location validation runs before the session pilot is read or any fuelling data is sent, so a
    // failing check stops the call with nothing submitted.
    dutyActionService.validateActionLocation(fuelData.getPilotActionDTO());

    final User pilot = pilotAppSessionService.getSessionPilot();
    // The pilot id always comes from the session pilot, replacing whatever pilot id the request
    // carried.
    fuellingInfoForVehicle.setPilotId(pilot.getId());
    final Boolean response = vehicleInternalService.submitFuellingInfo(fuellingInfoForVehicle);
    if (response) {
      // The duty action is updated only after the vehicle service reports success, so a rejected
      // submit never records the pilot action.
      return dutyActionService.updatePilotActionFromApp(
          fuelData.getDutyId(), fuelData.getPilotActionDTO(), appBuildNumber);
    }

    // A false result from the vehicle service gives null rather than an exception, so callers must
    // treat null as "not submitted".
    return null;
  }

  @Override
  public FuelTrackingResponseDto getFuelTrackingListForTrip(final Long pilotId) {
    try {
      final String url =
          VEHICLE_TRACKING_BASE_URL + "/api/v1/fuel_desk/fuel_nodes?pilot_id=" + pilotId;
      final ParameterizedTypeReference<FuelTrackingResponseDto> typeReference =
          new ParameterizedTypeReference<FuelTrackingResponseDto>() {};

      FuelTrackingResponseDto returnObject =
          primeRestClient.get(url, null, typeReference, true, true);
      log.info("Return FuelTrackingResponseDto {}", returnObject);
      return returnObject;
    } catch (Exception e) {
      log.error("error communicating from vehicle tracking. unable to fetch Fuel details!");
      return null;
    }
  }

  @Override
  public List<FuelHistoryResponseDTO> getFuelTrackingListHistory(
      final Long pilot, String vehicleNumber, final Long monthTimestamp) {
    try {
      // An empty or null vehicle number falls back to the vehicle on the pilot's latest created
      // mapping.
      vehicleNumber =
          (StringUtils.isEmpty(vehicleNumber))
              ? pilotVehicleService
                  .getLatestCreatedMappingByPilotId(pilot)
                  .getVehicleNumber() // todo: what if cant find pilot?
              : vehicleNumber;
      // Start is the first instant of day 1, in IST, of the month containing monthTimestamp; a
      // mid-month timestamp gives midnight IST on the 1st of that month.
      final long startTimestamp =
          new DateTime(monthTimestamp)
              .withZone(CommonUtils.IST)
              .dayOfMonth()
              .withMinimumValue()
              .withTimeAtStartOfDay()
              .getMillis();
      // End is one millisecond before day 1 of the next month in IST, which covers 28- to 31-day
      // months without counting days.
      final long endTimestamp =
          new DateTime(monthTimestamp)
              .withZone(CommonUtils.IST)
              .plusMonths(1)
              .dayOfMonth()
              .withMinimumValue()
              .withTimeAtStartOfDay()
              .minusMillis(1)
              .getMillis();

      // getVehicleFuelHistory also caps the end at the current time.
      List<VehicleTrackingFuelHistoryDTO> returnObject =
          getVehicleFuelHistory(vehicleNumber, startTimestamp, endTimestamp);

      // Each history id becomes a "fntIds=<id>" pair; the vendor lookup joins them with "&". For
      // example, ids 7 and 9 give "fntIds=7&fntIds=9".
      List<String> fntIds =
          returnObject
              .stream()
              .map(fuelHistoryResponseDTO -> "fntIds=" + fuelHistoryResponseDTO.getId())
              .collect(Collectors.toList());
      log.info("Return FuelHistoryResponseDTO {}", returnObject);

      Map<Long, VendorPortalFuelHistoryDTO> map = getVendorFuelHistoryMap(fntIds);

      // The output keeps the vehicle tracking order; the vendor part is null for entries with no
      // matching vendor record.
      return returnObject
          .stream()
          .map(
              vehicleTrackingFuelHistoryDTO -> {
                FuelHistoryResponseDTO fuelHistoryResponseDTO = new FuelHistoryResponseDTO();
                fuelHistoryResponseDTO.setVehicleTrackingFuelHistoryDTO(
                    vehicleTrackingFuelHistoryDTO);
                fuelHistoryResponseDTO.setVendorPortalFuelHistoryDTO(
                    map.get(vehicleTrackingFuelHistoryDTO.getId()));
                return fuelHistoryResponseDTO;
              })
          .collect(Collectors.toList());

    } catch (Exception e) {
      // Reached on a failed fallback mapping lookup, a failed HTTP call, or a failed map build;
      // all of these collapse to null.
      log.error("error communicating from vehicle tracking. unable to fetch Fuel details!");
      return null;
    }
  }

  @Override
  public FuelBillDTO getFuelBillDetails(Long billId) {

    // Unlike the other HTTP methods here, there is no try/catch, so rest client errors reach the
    // caller.
    final String vendorUrl =
        VENDOR_PORTAL_BASE_URL + "/api/v1/fuel-bill-internal/billid/" + billId + "/view";
    final ParameterizedTypeReference<FuelBillDTO> vendorTypeReference =
        new ParameterizedTypeReference<FuelBillDTO>() {};

    FuelBillDTO vendorReturnObject =
        primeRestClient.get(vendorUrl, null, vendorTypeReference, false, false);
    return vendorReturnObject;
  }

  /**
   * Builds one repeated-parameter GET to the vendor portal for all fuel ids and indexes the answer
   * by fuel id for the join in getFuelTrackingListHistory.
   */
  private Map<Long, VendorPortalFuelHistoryDTO> getVendorFuelHistoryMap(List<String> fntIds) {
    final String vendorUrl =
        VENDOR_PORTAL_BASE_URL + "/api/v1/fuel-bill-internal/fuel-bill/fnt?" + String.join("&", fntIds);
    final ParameterizedTypeReference<List<VendorPortalFuelHistoryDTO>> vendorTypeReference =
        new ParameterizedTypeReference<List<VendorPortalFuelHistoryDTO>>() {};

    List<VendorPortalFuelHistoryDTO> vendorReturnObject =
        primeRestClient.get(vendorUrl, null, vendorTypeReference, false, false);
    // Collectors.toMap throws IllegalStateException when two vendor records share an fnt id; the
    // caller's catch then turns this into a null history.
    return vendorReturnObject
        .stream()
        .collect(
            Collectors.toMap(VendorPortalFuelHistoryDTO::getFntId, Function.identity()));
  }

  private List<VehicleTrackingFuelHistoryDTO> getVehicleFuelHistory(
      String vehicleNumber, Long startTimestamp, Long endTimestamp) {
    // Math.min clamps the end time to now, so a query for the current month never asks for future
    // readings.
    final String url =
        VEHICLE_TRACKING_BASE_URL
            + "/api/v1/fuel_desk/fnt-history?vehicle-number="
            + vehicleNumber
            + "&start-time="
            + startTimestamp
            + "&end-time="
            + Math.min(endTimestamp, DateTime.now().getMillis());
    final ParameterizedTypeReference<List<VehicleTrackingFuelHistoryDTO>> typeReference =
        new ParameterizedTypeReference<List<VehicleTrackingFuelHistoryDTO>>() {};

    List<VehicleTrackingFuelHistoryDTO> returnObject =
        primeRestClient.get(url, null, typeReference, true, true);
    return returnObject;
  }

  @Override
  public ResponseEntity<Object> processFuelTrackingRequests(
      final FuelTrackingRequestDto fuelTrackingRequestDto) {
    try {
      final String url = VEHICLE_TRACKING_BASE_URL + "/api/v1/fuel_desk/requests";
      final ParameterizedTypeReference<Object> typeReference =
          new ParameterizedTypeReference<Object>() {};

      // The remote response body is passed back with 200 whatever it contains.
      return new ResponseEntity<Object>(
          primeRestClient.post(url, null, fuelTrackingRequestDto, typeReference, true, true), HttpStatus.OK);
    } catch (Exception e) {
      log.error("error communicating from vehicle tracking. unable to Post Fuel details!");
      // Any failure becomes a 400 whose body is the exception message.
      return new ResponseEntity<Object>(e.getMessage(), HttpStatus.BAD_REQUEST);
    }
  }
}
