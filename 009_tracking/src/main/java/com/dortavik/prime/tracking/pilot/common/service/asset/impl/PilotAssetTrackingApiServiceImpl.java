/*
 * Implements the asset tracking calls by building URLs on the inherited ASSET_TRACKING_BASE_URL
 * and sending them through the inherited primeRestClient. The client decodes a Response envelope
 * whose getResponse() holds the payload. Each method declares its own ParameterizedTypeReference
 * so the nested generic type survives erasure for decoding. Failure handling differs: the handover
 * and item calls return null, the metadata call falls back to an empty map, and the servicing call
 * throws PrimeException.
 */
package com.dortavik.prime.tracking.pilot.common.service.asset.impl;

import com.dortavik.prime.tracking.pilot.common.dto.Response;
import com.dortavik.prime.tracking.pilot.common.dto.handover.HandOverItemsData;
import com.dortavik.prime.tracking.pilot.common.dto.handover.VehicleAssetDto;
import com.dortavik.prime.tracking.pilot.common.dto.handover.VehicleAssetRequestDto;
import com.dortavik.prime.tracking.pilot.common.dto.vehicle.VehicleServicingDto;
import com.dortavik.prime.tracking.pilot.common.enums.AlertType;
import com.dortavik.prime.tracking.pilot.common.exception.PrimeException;
import com.dortavik.prime.tracking.pilot.common.service.asset.PilotAssetTrackingApiService;
import com.dortavik.prime.tracking.pilot.common.service.impl.AssetTrackingApiServiceImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;

@Slf4j
@Service("PilotAssetTrackingApiServiceImpl")
public class PilotAssetTrackingApiServiceImpl extends AssetTrackingApiServiceImpl implements PilotAssetTrackingApiService {

  @Override
  public VehicleAssetDto updateHandoverOnAssetErp(VehicleAssetRequestDto vehicleAssetRequestDto) {
    try {
      String url = new StringBuilder(ASSET_TRACKING_BASE_URL).append("/api/v1/action/verify-handover").toString();
      log.info("update vehicle handover for vehicle number - {}", vehicleAssetRequestDto);
      ParameterizedTypeReference<Response<VehicleAssetDto>> typeRef = new ParameterizedTypeReference<Response<VehicleAssetDto>>() {
      };
      // Posts the request object as the body to the verify-handover endpoint and keeps the whole
      // envelope, so both status and payload can be checked below.
      Response<VehicleAssetDto> responseEntity = primeRestClient.post(url, null, vehicleAssetRequestDto, typeRef, false, true);
      // The null checks run before the status check, so a missing envelope or an empty payload
      // returns null without the status being read.
      if (null == responseEntity || null == responseEntity.getResponse()) {
        log.info("Handover: Asset-erp response getting null!! vehicle Number - {}", vehicleAssetRequestDto.getVehicleNumber());
        return null;
      }

      // A FAILURE status returns null even when a payload is present, so callers get the same null
      // for every unsuccessful case, exceptions included.
      if (Response.RequestStatus.FAILURE.equals(responseEntity.getStatus())) {
        log.info("Handover: Asset-Erp returning Failure. response {}", responseEntity);
        return null;
      }

      log.info("Handover: fetch response from Asset-Erp {}", responseEntity);
      return responseEntity.getResponse();
    } catch (Exception ex) {
      log.warn("Not able to update handover data - {} !!", ex);
      return null;
    }
  }

  @Override
  public HandOverItemsData getAllAssetMap(String vehicleNumber) {
    // A null vehicle number returns null before any request, but an empty string is not caught and
    // is appended to the path as is.
    if (vehicleNumber == null)
      return null;
    String url = ASSET_TRACKING_BASE_URL.concat("/api/v1/action/handover-items/").concat(vehicleNumber);
    try {
      ParameterizedTypeReference<Response<HandOverItemsData>> typeReference = new ParameterizedTypeReference<Response<HandOverItemsData>>() {
      };
      // If the client returns no envelope, the getResponse() call throws, and the catch below
      // turns that into a null result.
      return primeRestClient.get(url, null, typeReference, false, true).getResponse();
    } catch (Exception e) {
      log.warn("error fetching all asset map fom asset for vehicle {}", vehicleNumber);
      return null;
    }
  }


  @Override
  public Map<String, String> getMetaDataFromAssetErp(String vehicleNumber, AlertType alertType) {
    if (vehicleNumber == null)
      return new HashMap<>();
    String url = ASSET_TRACKING_BASE_URL.concat("/api/v1/asset/ticketInfo?vehicleNumber=")
        .concat(vehicleNumber)
        .concat("&ticketType=")
        .concat(alertType.toString());
    try {
      ParameterizedTypeReference<Response<Map<String, String>>> typeReference =
          new ParameterizedTypeReference<Response<Map<String, String>>>() {
          };
      Response<Map<String, String>> response = primeRestClient.get(url, null, typeReference, false, true);
      // A non-null envelope returns its payload directly, which may itself be null; only a missing
      // envelope or an exception reaches the empty map below.
      if (null != response) {
        return response.getResponse();
      }
    } catch (Exception e) {
      log.warn("error fetching all asset map fom asset for vehicle {}", vehicleNumber);
    }
    return new HashMap<>();
  }

  @Override
  public List<VehicleServicingDto> getVehicleServicingDtoForVehicle(String vehicleNumber, DateTime startTime, DateTime endTime) {
    // Blank covers null, empty and whitespace-only numbers; this PrimeException is thrown before
    // the try block, so it reaches the caller unchanged.
    if (StringUtils.isBlank(vehicleNumber)) {
      throw new PrimeException("Vehicle number cannot be null.");
    }
    try {
      ParameterizedTypeReference<Response<List<VehicleServicingDto>>> typeReference
          = new ParameterizedTypeReference<Response<List<VehicleServicingDto>>>() {
      };
      // String.valueOf writes each Joda DateTime in its ISO-8601 toString form, and a null bound
      // becomes the text null in the query.
      String url = ASSET_TRACKING_BASE_URL.concat("/api/v1/vehicle_servicing/servicings/timerange?vehicleNumber=")
          .concat(vehicleNumber)
          .concat("&startTime=")
          .concat(String.valueOf(startTime))
          .concat("&endTime=")
          .concat(String.valueOf(endTime));
      // A null envelope makes getResponse() throw here, and the catch below rewraps that as
      // PrimeException like any other failure.
      return primeRestClient.get(url, null, typeReference, false, true).getResponse();
    } catch (Exception e) {
      log.error("Error occurred while fetching vehicle servicing details for vehicle number: {}. Exception {}", vehicleNumber, e.getMessage());
      throw new PrimeException("Failed to fetch vehicle servicing details for vehicle number: %s", vehicleNumber);
    }
  }
}
