/*
 * Reads vehicle documents, the workshop list and a vehicle's tyre positions from the asset
 * tracking service through the shared REST client, each call wrapping its list in a Response
 * envelope. @Primary makes this class the one injected wherever AssetTrackingApiService is
 * requested. The three methods handle failure differently: null, empty list or cached data, as
 * described at each method.
 */
package com.dortavik.prime.tracking.pilot.common.service.impl;

import com.dortavik.prime.tracking.pilot.common.dto.DocumentAssetDto;
import com.dortavik.prime.tracking.pilot.common.dto.Response;
import com.dortavik.prime.tracking.pilot.common.dto.trip.WorkshopDto;
import com.dortavik.prime.tracking.pilot.common.restclient.impl.PrimeRestClient;
import com.dortavik.prime.tracking.pilot.common.service.AssetTrackingApiService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Primary
@Service
public class AssetTrackingApiServiceImpl implements AssetTrackingApiService {

  private static final Logger LOG = LoggerFactory.getLogger(AssetTrackingApiServiceImpl.class);

  /**
   * Protected and non-final, like the client below, so subclasses in the same package can reuse or
   * replace them.
   */
  @Value("${asset.url}")
  protected String ASSET_TRACKING_BASE_URL;

  @Autowired
  protected PrimeRestClient primeRestClient;

  /**
   * The result has three outcomes. Null means no body, a FAILURE status or an empty list. An empty
   * list means the call threw. Otherwise the documents are returned. Callers must handle both null
   * and empty.
   */
  @Override
  public List<DocumentAssetDto> getDocumentAssetForVehicle(final String vehicleNumber) {
    try {
      // The vehicle number is appended without encoding, so it must already be safe to use in a
      // query string.
      String url = new StringBuilder(ASSET_TRACKING_BASE_URL)
          .append("/api/v1/document/softcopy?vehicleNumber=").append(vehicleNumber).toString();

      LOG.info("fetching vehicle document list with docs for vehicle number - {}", vehicleNumber);

      ParameterizedTypeReference<Response<List<DocumentAssetDto>>> typeRef =
          new ParameterizedTypeReference<Response<List<DocumentAssetDto>>>() {
          };
      Response<List<DocumentAssetDto>> responseEntity = primeRestClient
          .get(url, null, typeRef,
              true, true);
      if (null == responseEntity || null == responseEntity.getResponse()) {
        return null;
      }
      if (Response.RequestStatus.FAILURE.equals(responseEntity.getStatus()) || CollectionUtils
          .isEmpty(responseEntity.getResponse())) {
        return null;
      }
      return responseEntity.getResponse();
    } catch (Exception ex) {
      LOG.warn("Not able to fetch vehicle documents data - {} !!", ex);
      return new ArrayList<>();
    }
  }

  /**
   * The key is only the method name, so the cache holds a single entry. A null or empty result,
   * including the empty list returned on an exception, is not cached.
   */
  @Override
  @Cacheable(value = "workshopCache", key = "{#root.methodName}",
      unless = "#result == null || #result.isEmpty()")
  public List<WorkshopDto> getAllWorkshops() {
    String url = ASSET_TRACKING_BASE_URL + "/api/v1/internal/location/sm_service_center";
    LOG.info("getWorkshopByIds url is {}", url);
    try {
      ParameterizedTypeReference<Response<List<WorkshopDto>>> typeRef =
          new ParameterizedTypeReference<Response<List<WorkshopDto>>>() {
          };
      // If the client returns null, getResponse throws inside the try. The catch then returns an
      // empty list, which the cache condition keeps out of the cache.
      Response<List<WorkshopDto>> response = primeRestClient
          .get(url, null, typeRef, true, true);
      return response.getResponse();
    } catch (Exception ex) {
      LOG.error("error occurred in getWorkshopByIds, {}", ex);
      return Collections.emptyList();
    }
  }

  /**
   * Unlike the other two calls, this passes false as the first flag to the client.
   */
  @Override
  public List<String> getTyrePositionsForVehicle(String vehicleNumber) {
    try {
      String endPoint =
          ASSET_TRACKING_BASE_URL + "/api/v1/asset/vehicle/" + vehicleNumber;

      ParameterizedTypeReference<Response<List<String>>> typeReference =
          new ParameterizedTypeReference<Response<List<String>>>() {
          };
      Response<List<String>> response =
          primeRestClient.get(endPoint, null, typeReference, false, true);

      // Success is judged only by a null error message, not by the status field. A missing
      // response or an error gives an empty list, never null.
      if (response != null && response.getErrorMessage() == null) {
        return response.getResponse();
      }
    } catch (Exception ex) {
      LOG.error("error while fetching tyre positions for vehicle number: {}",
          vehicleNumber, ex);
    }
    return new ArrayList<>();
  }

}
