/*
 * Wraps map lookups: road distance and duration between points, route polylines for a list of
 * points, and forward and reverse geocoding. Distance and directions requests go through a
 * MapsProxy built anew on each call from the configured base URL with client id PRIME-PILOT, while
 * geocoding sends GET requests to the same base URL through the injected RestTemplate with src and
 * CLIENT_ID headers. Durations leave the class in milliseconds and distances in meters, and the
 * failures each method checks for come back as null or an empty collection.
 */
package com.dortavik.prime.tracking.pilot.common.service;

import com.dortavik.maps.client.MapsProxy;
import com.dortavik.maps.common.model.replicagoogle.DirectionsLeg;
import com.dortavik.maps.common.model.replicagoogle.DirectionsResult;
import com.dortavik.maps.common.model.replicagoogle.DirectionsRoute;
import com.dortavik.maps.common.model.replicagoogle.DirectionsStep;
import com.dortavik.maps.common.model.replicagoogle.DistanceMatrix;
import com.dortavik.maps.common.model.replicagoogle.DistanceMatrixElement;
import com.dortavik.maps.common.model.replicagoogle.DistanceMatrixElementStatus;
import com.dortavik.maps.common.model.replicagoogle.DistanceMatrixRow;
import com.dortavik.maps.common.model.replicagoogle.EncodedPolyline;
import com.dortavik.maps.common.model.replicagoogle.LatLng;
import com.dortavik.prime.tracking.pilot.common.dto.GoogleDistanceInfoDto;
import com.dortavik.prime.tracking.pilot.common.dto.PolylineInfoDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A Spring singleton by default, so the injected RestTemplate and base URL are shared by all
 * callers; no per-call state is kept in fields.
 */
@Service
public class GoogleMapUtils {

  private static final Logger log = LoggerFactory.getLogger(GoogleMapUtils.class);

  @Autowired
  private RestTemplate restTemplate;

  /**
   * Read from google.proxy.base.url and used both by MapsProxy and as the prefix of the geocoding
   * URL, so a trailing slash here would give a double slash before GEOCODE_PATH.
   */
  @Value("${google.proxy.base.url}")
  private String GOOGLE_PROXY_BASE_URL;

  private static final String GEOCODE_PATH = "/maps/api/geocode/json";

  /**
   * Locale.ENGLISH keeps the decimal separator a dot under any default locale, at eight decimals:
   * lat 12.5 and lng 77.25 give 12.50000000,77.25000000.
   */
  private static String LatLngToUrlValue(LatLng point) {
    return String.format(Locale.ENGLISH, "%.8f,%.8f", point.lat, point.lng);
  }

  /**
   * Returns road distance and duration for one origin and one destination, converting duration to
   * milliseconds, e.g. 95 s gives 95000. Null when the proxy gives no matrix, the row or element
   * is null, the element status is not OK, or a JSONException occurs; other exceptions are not
   * caught here.
   */
  public GoogleDistanceInfoDto GetDistanceInfoFromGoogleREST(LatLng startLatLng, LatLng endLatLng,
      String source) {
    try {
      MapsProxy mapsProxy = new MapsProxy("PRIME-PILOT", GOOGLE_PROXY_BASE_URL);
      Optional<DistanceMatrix> distanceMatrixOptional = mapsProxy
          .getDistances(startLatLng, endLatLng);
      DistanceMatrix distanceMatrix = null;
      if (distanceMatrixOptional.isPresent()) {
        distanceMatrix = distanceMatrixOptional.get();
      }
      if (distanceMatrix == null) {
        return null;
      }
      log.info("Result from api is {}", distanceMatrix.toString());
      // One origin gives one row and one destination one element in it, so index 0 is the only
      // cell to read.
      DistanceMatrixRow matrixRow = distanceMatrix.rows[0];
      if (matrixRow == null) {
        return null;
      }
      DistanceMatrixElement distMatElement = matrixRow.elements[0];
      if (distMatElement == null) {
        return null;
      }
      log.info("Internal result is {}", distMatElement.toString());
      if (!DistanceMatrixElementStatus.OK.equals(distMatElement.status)) {
        return null;
      }
      log.info("Response was OK");
      GoogleDistanceInfoDto dto = new GoogleDistanceInfoDto(
          distMatElement.duration.inSeconds * 1000L, distMatElement.distance.inMeters);
      return dto;
    } catch (JSONException e) {
      log.error("Error while getting distance resp", e);
      return null;
    }
  }

  /**
   * Batch form: one proxy call covers every origin-destination pair, and results are keyed by
   * source index and destination index as i:j, so 2 sources and 3 destinations give keys 0:0 to
   * 1:2. Pairs whose status is not OK are left out, so a missing key means no usable route.
   */
  public Map<String, GoogleDistanceInfoDto> GetDistanceInfoMapFromGoogleREST(
      List<LatLng> sources, List<LatLng> destinations, String source) {
    Map<String, GoogleDistanceInfoDto> distanceInfoDtoMap = new HashMap<>();
    // Caps the matrix at 100 cells: 10 by 10 passes, while 11 by 10 (110) returns an empty
    // immutable map without calling the proxy.
    if (sources.size() * destinations.size() > 100) {
      log.info("100 distance points can be calculated at a time");
      return Collections.emptyMap();
    }
    try {
      MapsProxy mapsProxy = new MapsProxy("PRIME-PILOT", GOOGLE_PROXY_BASE_URL);
      Optional<DistanceMatrix> responseOptional = mapsProxy
          .getDistances(sources, destinations);
      if (!responseOptional.isPresent()) {
        return Collections.emptyMap();
      }
      DistanceMatrix response = responseOptional.get();
      log.info("Result from many distance matrix api is {}", response.toString());
      DistanceMatrixRow[] rows = response.rows;
      // Indexes rows by source position and elements by destination position, relying on the
      // response keeping the request's order and size.
      for (int i = 0; i < sources.size(); i++) {
        DistanceMatrixElement[] elements = rows[i].elements;
        for (int j = 0; j < destinations.size(); j++) {
          DistanceMatrixElement distanceMatrixElement = elements[j];
          if (DistanceMatrixElementStatus.OK.equals(distanceMatrixElement.status)) {
            GoogleDistanceInfoDto dto = new GoogleDistanceInfoDto(
                distanceMatrixElement.duration.inSeconds * 1000L,
                distanceMatrixElement.distance.inMeters);
            distanceInfoDtoMap.put(String.format("%s:%s", i, j), dto);
          }
        }
      }
      return distanceInfoDtoMap;
    } catch (JSONException e) {
      log.error("Error while getting distance resp", e);
      return Collections.emptyMap();
    }
  }

  /**
   * Builds one entry for each of at most three routes, or an empty list when there is no result or
   * no route. Each entry sums distance and duration over the route's legs, e.g. legs of 5000 m/300
   * s and 7000 m/420 s give 12000 m and 720000 ms, and carries the overview polyline plus a fine
   * polyline built from every step.
   */
  public List<PolylineInfoDto> GetPolylineInfoListFromGoogle(List<LatLng> nodes, String source) {
    DirectionsResult result = getDirectionsResponse(nodes, source);
    if (null != result && null != result.routes && result.routes.length > 0) {
      List<PolylineInfoDto> infoDtosList = new ArrayList<>();
      DirectionsRoute[] routes = result.routes;
      for (int i = 0; i < 3 && i < routes.length; i++) {
        DirectionsRoute directionsRoute = routes[i];
        EncodedPolyline overviewPolyline = directionsRoute.overviewPolyline;
        Long durationInSeconds = 0L, distanceInMeters = 0L;
        List<LatLng> finePolylineList = new ArrayList<>();
        DirectionsLeg[] legs = directionsRoute.legs;
        for (int j = 0; j < legs.length; j++) {
          DirectionsLeg leg = legs[j];
          distanceInMeters += leg.distance.inMeters;
          durationInSeconds += leg.duration.inSeconds;
          DirectionsStep[] steps = leg.steps;
          for (int k = 0; k < steps.length; k++) {
            DirectionsStep step = steps[k];
            // Step paths are decoded and appended in leg and step order, then re-encoded below so
            // the fine path is returned both encoded and as points.
            finePolylineList.addAll(step.polyline.decodePath());
          }
        }

        EncodedPolyline finePolyline = new EncodedPolyline(finePolylineList);

        PolylineInfoDto polylineInfoDto = PolylineInfoDto.builder()
            .durationInMillis(durationInSeconds * 1000L)
            .distanceInMeters(distanceInMeters)
            .overviewPolyline(overviewPolyline.getPoints())
            .finePolyline(finePolyline.getEncodedPath())
            .decodedOverviewPolyline(overviewPolyline.decodePath())
            .decodedFinePolyline(finePolylineList).build();
        infoDtosList.add(polylineInfoDto);
      }
      return infoDtosList;
    }
    return Collections.emptyList();
  }

  /**
   * An empty Optional from the proxy makes get() throw, and the catch turns that, like any other
   * failure, into null.
   */
  private DirectionsResult getDirectionsResponse(List<LatLng> nodes, String source) {
    List<String> urlValues = new ArrayList<>();
    nodes.forEach(node -> {
      urlValues.add(LatLngToUrlValue(node));
    });
    try {
      MapsProxy mapsProxy = new MapsProxy("PRIME-PILOT", GOOGLE_PROXY_BASE_URL);
      DirectionsResult response = mapsProxy.getDirections(nodes, false).get();
      log.info("Result from direction api is {}",
              response.toString());
      return response;
    } catch (Exception e) {
      log.error(Arrays.toString(e.getStackTrace()));
    }
    return null;
  }

  /**
   * @return array of results from the JSON response of google reverse geocoding API
   */
  private JSONArray reverseGeocode(double latitude, double longitude, String source) {
    // Sends a GET to the base URL plus GEOCODE_PATH with a latlng parameter and reads the results
    // array; any failure, including a 4xx or 5xx status that RestTemplate raises as an exception,
    // is logged and yields null.
    try {
      LatLng latlng = new LatLng(latitude, longitude);
      UriComponents uriComponents =
          UriComponentsBuilder.fromHttpUrl(GOOGLE_PROXY_BASE_URL + GEOCODE_PATH).
                  queryParam("latlng", latlng.toUrlValue()).build();
      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.set("src", source);
      httpHeaders.set("CLIENT_ID", "PRIME-PILOT");

      ResponseEntity<String> response = restTemplate.exchange(
              uriComponents.toUri(),
              HttpMethod.GET, new HttpEntity<>(httpHeaders), String.class);

      JSONObject jsonObject = new JSONObject(response.getBody());
      return jsonObject.getJSONArray("results");
    } catch (Exception e) {
      log.error("Error reverse geocoding lat: {}, long: {}, Exception: {}", latitude, longitude, e);
    }
    return null;
  }

  /**
   * Same request shape as reverseGeocode but with an address parameter, returning the location of
   * the first result only; an empty results array makes getJSONObject(0) throw, so no match, like
   * any other failure, gives null.
   */
  public LatLng getLatLongFromAddress(String address, String source) {
    try {
      UriComponents uriComponents =
          UriComponentsBuilder.fromHttpUrl(GOOGLE_PROXY_BASE_URL + GEOCODE_PATH).
                  queryParam("address", address).build();

      HttpHeaders httpHeaders = new HttpHeaders();
      httpHeaders.set("src", source);
      httpHeaders.set("CLIENT_ID", "PRIME-PILOT");

      ResponseEntity<String> response = restTemplate.exchange(
              uriComponents.toUri(),
              HttpMethod.GET, new HttpEntity<>(httpHeaders), String.class);

      JSONObject jsonResult = new JSONObject(response.getBody());
      JSONObject latLong = jsonResult.getJSONArray("results").getJSONObject(0)
              .getJSONObject("geometry").getJSONObject("location");

      return new LatLng(
              latLong.getDouble("lat"),
              latLong.getDouble("lng"));
    } catch (Exception e) {
      log.error("Error occurred while geoCoding for address: {}", address, e);
      return null;
    }
  }

  /**
   * True when any entry's string form equals the wanted type; a null or empty array gives false.
   */
  private boolean checkAddressType(JSONArray objects, String typeToBeChecked) {
    if (null != objects && objects.length() > 0) {
      for (Object object : objects) {
        if (null != object && object.toString().equals(typeToBeChecked)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Prefers the first geocoding result typed locality, else the first result; from it returns the
   * long_name of the first locality address component, else its formatted_address. Null when
   * geocoding failed or found nothing; a null latitude or longitude fails on unboxing for
   * reverseGeocode.
   */
  public String getClosestLocationName(Double latitude, Double longitude, String source) {
    JSONArray geocodingResultArray = reverseGeocode(latitude, longitude, source);
    if (null != geocodingResultArray && geocodingResultArray.length() > 0) {
      JSONObject closestLocalityGeocodingResult = geocodingResultArray.getJSONObject(0);
      for (int i = 0; i < geocodingResultArray.length(); i++) {
        JSONObject geocodingResult = geocodingResultArray.getJSONObject(i);
        // A result without a types array makes getJSONArray throw JSONException, which this method
        // does not catch.
        if (checkAddressType(geocodingResult.getJSONArray("types"), "locality")) {
          closestLocalityGeocodingResult = geocodingResult;
          break;
        }
      }
      JSONArray addressComponents = closestLocalityGeocodingResult.getJSONArray(
          "address_components");
      if (null != addressComponents && addressComponents.length() > 0) {
        for (int i = 0; i < addressComponents.length(); i++) {
          JSONObject addressComponent = addressComponents.getJSONObject(i);
          if (checkAddressType(addressComponent.getJSONArray("types"), "locality")) {
            return addressComponent.getString("long_name");
          }
        }
      }
      return closestLocalityGeocodingResult.getString("formatted_address");
    }
    return null;
  }
}
