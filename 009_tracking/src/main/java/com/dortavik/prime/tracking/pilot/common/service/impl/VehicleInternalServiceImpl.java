/*
 * Wraps HTTP calls to the vehicle service, whose base address comes from vehicle.internalurl. The
 * journey mapping and WhatsApp tracking calls use the RestTemplate bean with the 10s timeout
 * qualifier directly, and the rest go through IPrimeRestClient. Most methods catch any exception,
 * log it and return a fallback such as an empty list, null, FALSE or an empty DTO.
 * getDetentionInfo and calculateUnsInMillis catch nothing, so client failures reach their callers,
 * but they replace a missing body with an empty map or 0.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.prime.tracking.pilot.common.dto.ClientWareHouseCoordinatorDetailsDto;
import com.dortavik.prime.tracking.pilot.common.dto.app.FuelDataToVehicleDTO;
import com.dortavik.prime.tracking.pilot.common.dto.app.FuellingInfoDTO;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleNodeTrackingIdJourneyIdDto;
import com.dortavik.prime.tracking.pilot.common.dto.whatsapp.WhatsAppTripTrackingDto;
import com.dortavik.prime.tracking.pilot.common.enums.DetentionType;
import com.dortavik.prime.tracking.pilot.common.restclient.IPrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.restclient.PrimeResponse;
import com.dortavik.prime.tracking.pilot.common.service.VehicleInternalService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class VehicleInternalServiceImpl implements VehicleInternalService {

  private static final Logger log = LoggerFactory.getLogger(VehicleInternalServiceImpl.class);

  @Value("${vehicle.internalurl}") public String vehicleInternalUrl;

  @Autowired
  @Qualifier("restTemplate_with_10s_timeout")
  RestTemplate restTemplate;

  @Autowired ObjectMapper mapper;

  @Autowired
  private IPrimeRestClient primeRestClient;

  @Override
  @SuppressWarnings("unchecked")
  public List<VehicleNodeTrackingIdJourneyIdDto> getVehicleNodeTrackingJourneyIdMappings(
      List<Long> vntIds) {
    try {
      log.info("Fetching vehicle node trackings of ids{}", vntIds);
      String url = vehicleInternalUrl + "/internal/vehiclenodetrackingjourneyidmappings";
      log.info("fetching data from vehicle : {}", url);

      // The body is read as a raw List, which Jackson fills with one LinkedHashMap per JSON
      // object. Each map is then converted to the DTO through the injected ObjectMapper, and a
      // null body yields an empty list.
      List<LinkedHashMap> response =
          restTemplate.postForEntity(url, vntIds, List.class).getBody();
      if (response == null) {
        return new ArrayList<>();
      } else {
        List<VehicleNodeTrackingIdJourneyIdDto> vnts = new ArrayList<>();
        for (LinkedHashMap x : response) {
          VehicleNodeTrackingIdJourneyIdDto dto =
              mapper.convertValue(x, VehicleNodeTrackingIdJourneyIdDto.class);
          vnts.add(dto);
        }
        log.info("Return list size {}", response.size());
        return vnts;
      }
    } catch (Exception e) {
      // Any failure, including a conversion error on a single element, discards the whole result
      // and returns an empty list.
      log.error("Exception {}", e);
      return new ArrayList<>();
    }
  }

  @Override
  public ClientWareHouseCoordinatorDetailsDto getCwhCoordinatorDetails(Long vntId) {
    try {
      log.info("Getting cwh coordinator details for vntId {}", vntId);
      String url = vehicleInternalUrl + "/internal/coordinator-details/" + vntId;
      // On any exception the method falls through and returns null.
      return primeRestClient.get(url, null, ClientWareHouseCoordinatorDetailsDto.class, false, true);
    } catch (Exception ex) {
      log.error("Error occurred while fetching coordinator details ", ex);
    }
    return null;
  }

  @Override
  public Boolean isVehicleOnTrip(String vehicleNumber) {
    try {
      log.info("Getting vehicle info for vehicleNumber {}", vehicleNumber);
      // The vehicle number is appended to the query string without encoding. On failure the result
      // is null rather than false, so callers must treat null apart from Boolean.FALSE.
      String url = vehicleInternalUrl + "/internal/is_vehicle_on_trip?vehicleNumber=" + vehicleNumber;
      return primeRestClient.get(url, null, Boolean.class, false, true);
    } catch (Exception ex) {
      log.error("Exception occurred while fetching vehicle details ", ex);
    }
    return null;
  }

  @Override
  public Long getVehicleOnTripUnavailability(String plannedVehicle, String inProgressVehicle) {
    try {
      // Both vehicle numbers go into the query string unencoded, and null comes back on failure.
      String url =
          vehicleInternalUrl + "/internal/vehicle_trip_unavailability?plannedVehicle=" + plannedVehicle
              + "&inProgressVehicle=" + inProgressVehicle;
      return primeRestClient.get(url, null, Long.class, false, true);
    } catch (Exception ex) {
      log.error("Error occurred while checking vehicle on trip unavailability ", ex);
    }
    return null;
  }

  @Override
  public Long getExpectedTripClosureTime(Long lhtId) {
    try {
      String url =
          vehicleInternalUrl + "/internal//trip_closure?lhtId=" + lhtId;
      // Unlike the other getters here, the last flag passed to the client is false.
      return primeRestClient.get(url, null, Long.class, false, false);
    } catch (Exception ex) {
      log.error("Error occurred while checking vehicle on trip unavailability ", ex);
    }
    return null;
  }

  @Override
  public FuellingInfoDTO getFuellingInfoForTrackingId(Long vntId) {

    try {
      log.info("Fetching fuelling info for tracking id {}", vntId);
      String url = vehicleInternalUrl + "/fuel_desk/pilot_fuel_detail?vnt_id=" + vntId;
      return primeRestClient.get(url, null, FuellingInfoDTO.class, false, true);

    } catch (Exception e) {
      log.error("Exception {}", e);
    }
    return null;
  }

  @Override
  public Boolean submitFuellingInfo(FuelDataToVehicleDTO fuelData) {

    try {
      log.info("submit fuelling info {}", fuelData);
      String url = vehicleInternalUrl + "/fuel_desk/update_pilot_fuel";
      // The response body is ignored, so TRUE only means the PUT did not throw.
      primeRestClient.put(url, null, fuelData, Boolean.class, false, true);
      return Boolean.TRUE;
    } catch (Exception e) {
      log.error("Exception {}", e);
      return Boolean.FALSE;
    }
  }

  @Override
  public Map<Long, DetentionType> getDetentionInfo(List<Long> vntIds) {
    String url = vehicleInternalUrl + "/internal/detention-info";
    // The anonymous subclass keeps the full generic type, so the reply is read as a PrimeResponse
    // envelope around the map. The map is then unwrapped, or replaced by an empty HashMap when
    // absent.
    ParameterizedTypeReference<PrimeResponse<Map<Long, DetentionType>>> typeReference =
        new ParameterizedTypeReference<PrimeResponse<Map<Long, DetentionType>>>() {};
    PrimeResponse<Map<Long, DetentionType>> response = primeRestClient.post(url, null, vntIds, typeReference, false, true);
    return (null != response && null != response.getResponse()) ? response.getResponse() : new HashMap<>();
  }

  @Override
  public Long calculateUnsInMillis(Long startVntId, Long endVntId) {
    // The placeholders stay literal in the string, and startVntId and endVntId are passed to the
    // client after the flags in placeholder order. An absent result becomes 0, which looks the
    // same as a real zero.
    String url = vehicleInternalUrl + "/internal/uns-between-consecutive-vnts?startVntId={startVntId}&endVntId={endVntId}";
    ParameterizedTypeReference<PrimeResponse<Long>> typeReference =
        new ParameterizedTypeReference<PrimeResponse<Long>>() {};
    PrimeResponse<Long> response =
        primeRestClient.get(url, null, typeReference, false, true, startVntId, endVntId);
    return (null != response && null != response.getResponse()) ? response.getResponse() : 0L;
  }

  @Override
  public WhatsAppTripTrackingDto getVehicleTrackingDetailsForWhatsApp(String vehicleNumber, Long nextTripId) {
    try {
      log.info("Getting vehicle Tracking details from vehicle tracking service for vehicle {}", vehicleNumber);
      // nextTripJourneyId is added only when nextTripId is non-null.
      String url = vehicleInternalUrl + "internal/trip_track_info?vehicleNumber=" +
          vehicleNumber
          + ((nextTripId != null) ? "&nextTripJourneyId=" + nextTripId : "");
      ResponseEntity<WhatsAppTripTrackingDto> response = restTemplate
          .getForEntity(url, WhatsAppTripTrackingDto.class);
      // The body is used only with status 200 and a non-null body. Otherwise, and on any
      // exception, an empty DTO is returned, so this method never returns null.
      if (null != response.getBody() && response.getStatusCode().equals(HttpStatus.OK)) {
        return response.getBody();
      }
    } catch (Exception ex) {
      log.error("Exception while fetching vehicle trip tracking ", ex);
    }
    return new WhatsAppTripTrackingDto();
  }
}
