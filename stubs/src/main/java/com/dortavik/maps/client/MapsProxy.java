// Stand-in for the maker's maps library: a client of the maker's Google maps proxy service, called
// over HTTP at the base URL it is given (only the members this project calls). It asks the proxy's
// Google-style paths /maps/api/distancematrix/json and /maps/api/directions/json and sends the
// client name in the CLIENT_ID header.
package com.dortavik.maps.client;

import com.dortavik.maps.common.model.replicagoogle.DirectionsResult;
import com.dortavik.maps.common.model.replicagoogle.DistanceMatrix;
import com.dortavik.maps.common.model.replicagoogle.LatLng;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class MapsProxy {

  private static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);

  private final String clientName;
  private final String baseUrl;
  private final RestTemplate restTemplate = new RestTemplate();

  public MapsProxy(String clientName, String baseUrl) {
    this.clientName = clientName;
    this.baseUrl = baseUrl;
  }

  public Optional<DistanceMatrix> getDistances(LatLng origin, LatLng destination) {
    return getDistances(Collections.singletonList(origin), Collections.singletonList(destination));
  }

  public Optional<DistanceMatrix> getDistances(List<LatLng> origins, List<LatLng> destinations) {
    URI uri = UriComponentsBuilder.fromHttpUrl(baseUrl + "/maps/api/distancematrix/json")
        .queryParam("origins", join(origins))
        .queryParam("destinations", join(destinations))
        .build().encode().toUri();
    return get(uri, DistanceMatrix.class);
  }

  /** Route through the points in order: first is the origin, last the destination, the rest waypoints. */
  public Optional<DirectionsResult> getDirections(List<LatLng> points, boolean alternatives) {
    if (points == null || points.size() < 2) {
      return Optional.empty();
    }
    UriComponentsBuilder b = UriComponentsBuilder.fromHttpUrl(baseUrl + "/maps/api/directions/json")
        .queryParam("origin", points.get(0).toUrlValue())
        .queryParam("destination", points.get(points.size() - 1).toUrlValue())
        .queryParam("alternatives", alternatives);
    if (points.size() > 2) {
      b.queryParam("waypoints", join(points.subList(1, points.size() - 1)));
    }
    return get(b.build().encode().toUri(), DirectionsResult.class);
  }

  private static String join(List<LatLng> points) {
    return points.stream().map(LatLng::toUrlValue).collect(Collectors.joining("|"));
  }

  private <T> Optional<T> get(URI uri, Class<T> type) {
    HttpHeaders headers = new HttpHeaders();
    headers.set("CLIENT_ID", clientName);
    try {
      ResponseEntity<String> response =
          restTemplate.exchange(uri, HttpMethod.GET, new HttpEntity<>(headers), String.class);
      if (response.getBody() == null) {
        return Optional.empty();
      }
      return Optional.ofNullable(MAPPER.readValue(response.getBody(), type));
    } catch (RestClientException | IOException e) {
      return Optional.empty();
    }
  }
}
