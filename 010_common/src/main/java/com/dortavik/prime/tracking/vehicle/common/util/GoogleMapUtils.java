/*
 * Wraps the Google Maps Directions API. Coordinates are formatted as text and sent through one
 * shared context as origin, destination and waypoints. The first returned route is reduced to a
 * PolylineInfoDto with total distance, total duration in milliseconds, and the overview and fine
 * polylines in both encoded and decoded form. Request failures yield null rather than an
 * exception.
 */
package com.dortavik.prime.tracking.vehicle.common.util;

import com.google.maps.DirectionsApi;
import com.google.maps.GeoApiContext;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.DirectionsStep;
import com.google.maps.model.EncodedPolyline;
import com.google.maps.model.LatLng;
import com.dortavik.prime.tracking.vehicle.common.dto.PolylineInfoDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMapUtils {

  // One context is shared by all calls so its HTTP client and threads are reused.
  private static final GeoApiContext GEO_CONTEXT = new GeoApiContext().setApiKey(
      "YOUR_GOOGLE_MAPS_API_KEY");

  /**
   * Locale.ENGLISH keeps a dot as the decimal separator whatever the default locale is. For
   * example, lat 12.5 and lng 77.25 become "12.50000000,77.25000000".
   */
  private static String LatLngToUrlValue(LatLng point) {
    return String.format(Locale.ENGLISH, "%.8f,%.8f", point.lat, point.lng);
  }

  public static PolylineInfoDto GetPolylineInfoFromGoogle(List<LatLng> nodes) {
    DirectionsResult result = getDirectionsResponse(nodes);
    // Null comes back when there is no result or no route, and only the first route is used.
    if ((null != result) && (null != result.routes) && (result.routes.length > 0)) {
      DirectionsRoute directionsRoute = result.routes[0];
      EncodedPolyline overviewPolyline = result.routes[0].overviewPolyline;
      Long durationInSeconds = 0L;
      Long distanceInMeters  = 0L;
      // the fine polyline is built from the paths of all steps of all legs
      List<LatLng> finePolylineList = new ArrayList<>();
      // Each leg adds to the totals. For example, legs of 1200 m/120 s and 800 m/30 s give 2000 m
      // and 150000 ms.
      for (DirectionsLeg leg : directionsRoute.legs) {
        distanceInMeters  += leg.distance.inMeters;
        durationInSeconds += leg.duration.inSeconds;
        for (DirectionsStep step : leg.steps) {
          finePolylineList.addAll(step.polyline.decodePath());
        }
      }
      EncodedPolyline finePolyline = new EncodedPolyline(finePolylineList);
      return (PolylineInfoDto.builder()
          .durationInMillis(durationInSeconds * 1000)
          .distanceInMeters(distanceInMeters)
          .overviewPolyline(overviewPolyline.getEncodedPath())
          .finePolyline(finePolyline.getEncodedPath())
          .decodedOverviewPolyline(overviewPolyline.decodePath())
          .decodedFinePolyline(finePolylineList).build());
    }
    return (null);
  }

  private static DirectionsResult getDirectionsResponse(List<LatLng> nodes) {
    // first and last nodes are origin and destination, the ones between are waypoints
    List<String> urlValues = new ArrayList<>();
    nodes.forEach(node -> urlValues.add(LatLngToUrlValue(node)));
    try {
      GeoApiContext geoContext = GEO_CONTEXT;
      // With exactly two nodes, the waypoint array is empty. With fewer than two, the get or
      // subList call throws inside the try, so the caller gets null. Exceptions are printed and
      // never rethrown.
      return DirectionsApi.getDirections(geoContext,
          urlValues.get(0), urlValues.get(urlValues.size() - 1))
          .waypoints(urlValues.subList(1, urlValues.size() - 1).toArray(new String[urlValues.size() - 2]))
          .await();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
